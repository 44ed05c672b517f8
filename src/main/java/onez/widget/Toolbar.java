/*
 * Builds a row of icon-and-text buttons from a JSON array inside a given container and reports
 * taps to the caller's Handler. init removes a toolbar_footerbox found in the container, inflates
 * a new box and binds a FooterViewAdapter, whose cells show each entry's "icon" and "text". A tap
 * sends a message with what = 2 and the tapped JSON entry as obj.
 */
package onez.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.app.R;
import onez.common.Onez;
import onez.widget.image.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Toolbar extends RelativeLayout {
	
	public Toolbar(Context context ) {
		super( context );
	}
	public Toolbar( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	public Toolbar( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public void init(ViewGroup main,final JSONArray info,final Handler listHandler){
		// An empty array returns at once and leaves any existing toolbar in place.
		if(info.length()<1) return;
		
		Context context = this.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		LinearLayout lastBox = (LinearLayout) main.findViewById(R.id.toolbar_footerbox);
		// Dropping the box from an earlier call keeps repeated init calls from stacking toolbars.
		if(lastBox!=null) main.removeView(lastBox);
		
		ViewGroup box = (ViewGroup) inflater.inflate(R.layout.toolbar_box, null);
		main.addView(box);
		
		GridView footer = (GridView) box.findViewById(R.id.toolbar_footer);
		final FooterViewAdapter footerViewAdapter = new FooterViewAdapter(context,info);
		footer.setAdapter(footerViewAdapter);
		// One column per entry, so all buttons share one row.
		footer.setNumColumns(info.length());
		
		footer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				try {
					Message msg = listHandler.obtainMessage();
					msg.what = 2;
					// The whole entry object is sent, so the receiver can read any field the JSON
					// carries.
					msg.obj = info.getJSONObject(position);
					listHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public class FooterViewAdapter extends BaseAdapter{
		  Context mContext;
		  JSONArray info;
		  LayoutInflater mLayoutInflater;
		  /**
		   * Swaps in a new array and redraws, and getCount follows the new length.
		   */
		  public void update(JSONArray info){
			  this.info = info;
			  this.notifyDataSetChanged();
		  }
		  public FooterViewAdapter( Context context, JSONArray info ) {
			  mContext		= context;
			  this.info = info;
			  mLayoutInflater = LayoutInflater.from( mContext );
		  }
		  
		  public int getCount() { return info.length(); }
		  /**
		   * Returns the position, not the JSON entry.
		   */
		  public Object getItem( int index ) { return index; }
		  public long getItemId( int i ) { return i; }
		  
		  /**
		   * A cell is filled only when it is first inflated, and a recycled convertView is
		   * returned unchanged. The "text" value is parsed as HTML, so markup in it is rendered.
		   */
		  public View getView( int position, View convertView, ViewGroup parent ) {
			  if(convertView==null){
				  try {
					  JSONObject item = info.getJSONObject(position);
					  
					  convertView  = mLayoutInflater.inflate( R.layout.toolbar_item, null );
					  ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
					  TextView text = (TextView) convertView.findViewById(R.id.text);
					  
					  Image.load(icon,Onez.getStr(item, "icon"));
					  
					  text.setText(Html.fromHtml(Onez.getStr(item, "text")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			  }
			  return convertView;
		  }
	}
}
