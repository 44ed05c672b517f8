/*
 * Builds the top bar and fills its left and right slots from JSON. The constructor inflates the
 * header, inserts it as the container's first child and colors it from Onez.config. SetLeft and
 * SetRight take one item, or an item whose "sub" array lists several, and hand them to SetItems.
 * SetItems turns each item into an icon, back or text button. Every button posts its own JSON item
 * to the handler with what 0x1002, and SetTitle and hide change the bar afterwards.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Header {
	private Context context = null;
	public LinearLayout headerBox = null;
	private RelativeLayout header = null;
	private LinearLayout headerLeft = null;
	private LinearLayout headerRight = null;
	private TextView title = null;
	/**
	 * The first SetLeft/SetRight call adds to whatever the inflated layout already holds; each
	 * later call first removes the slot's views, so the new items replace the old ones.
	 */
	private boolean init_left = false;
	private boolean init_right = false;

	
	private Handler handler = null;
	private LayoutInflater inflater;

	
	public Header(ViewGroup convertView, Handler hdl){
		handler = hdl;
		context = convertView.getContext();
		inflater = LayoutInflater.from(context);
        headerBox = (LinearLayout) inflater.inflate(R.layout.item_header, null);
        
        header = (RelativeLayout) headerBox.findViewById(R.id.header);
        headerLeft = (LinearLayout) headerBox.findViewById(R.id.headerLeft);
        headerRight = (LinearLayout) headerBox.findViewById(R.id.headerRight);
        title  = (TextView) headerBox.findViewById(R.id.title);
        
        // Index 0 puts the header above the container's other children.
        convertView.addView(headerBox, 0);

        try {
            JSONObject info = Onez.config.getJSONObject("info");
            
            String header_bgcolor = Onez.getStr(info, "header_bgcolor");
            if (header_bgcolor.equals("#000000")) {
                header_bgcolor = "#000000";
            }
            header.setBackgroundColor(Color.parseColor(header_bgcolor));
            
            String header_color = Onez.getStr(info, "header_color");
            // A black title color is replaced by white; for example, "#000000" becomes "#ffffff".
            if (header_color.equals("#000000")) header_color = "#ffffff";
            title.setTextColor(Color.parseColor(header_color));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
	}
	
	/**
	 * An item with "sub" expands to that array. If "sub" is not an array, the error is printed and
	 * an empty array is used, which just clears a slot that has been set before.
	 */
	public void SetLeft(JSONObject item){
		JSONArray array=new JSONArray();
		
		if(item.has("sub")){
			try {
				array=item.getJSONArray("sub");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			array.put(item);
		}
		
		SetLeft(array);
	}
	
	public void SetLeft(JSONArray array){
		
		if (init_left) headerLeft.removeAllViews();
		init_left = true;
		
		SetItems(headerLeft,array);
	}
	
	public void SetRight(JSONObject item){
		JSONArray array=new JSONArray();
		
		if(item.has("sub")){
			try {
				array=item.getJSONArray("sub");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			array.put(item);
		}
		SetRight(array);
	}
	
	public void SetRight(JSONArray array){

        if (init_right) headerRight.removeAllViews();
        init_right = true;
		
		SetItems(headerRight,array);
	}
	
	/**
	 * Appends views without clearing the box; SetLeft and SetRight do the clearing. An item with
	 * no "type" but an "icon" key becomes an icon button, "back" becomes a text button, and any
	 * other type becomes a transparent text button.
	 */
	public void SetItems(LinearLayout box, JSONArray array){
		for (int i=0; i<array.length(); i++){
			try {
				final JSONObject item = array.getJSONObject(i);

		  		String type = Onez.getStr(item, "type");
		  		
		  		//未指定类型但带有图标时按图标处理
		  		if (type.equals("")&&item.has("icon")) type="icon";
		  		
		  		ViewGroup convertView = null;
		  		
		  		if (type.equals("icon")){
		  		    convertView =(ViewGroup) inflater.inflate(R.layout.item_header_icon, null);
		  			ImageButton pic_icon = (ImageButton)convertView.findViewById(R.id.icon);
		  			
		  			String icon = Onez.getStr(item, "icon");
		  			// With an empty icon, the button keeps whatever image the layout gives it.
		  			if (!icon.equals("")) Onez.SetImageUrl(pic_icon, icon,0,0);
		  			
		  			pic_icon.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if(handler !=null){
	                            Message msg = handler.obtainMessage();
	                            // All three button kinds send the same what value, so the receiver
	                            // tells them apart only by the JSON item in obj.
	                            msg.what = 0x1002;
	                            msg.obj = item;
	                            handler.sendMessage(msg);
	                        }
	                    }
	                });
		  			
		  		}else{
		  			if(type.equals("back")){
		  			    convertView =(ViewGroup) inflater.inflate(R.layout.item_header_text, null);
		  				TextView btn  = (TextView)convertView.findViewById(R.id.btn);
		  				String subject = Onez.getStr(item, "subject");
		  				btn.setText(subject);
		  				
		  				btn.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View v) {
		                        if(handler !=null){
		                            Message msg = handler.obtainMessage();
		                            msg.what = 0x1002;
		                            msg.obj = item;
		                            handler.sendMessage(msg);
		                        }
		                    }
		                });
		  			}else{
		  			    convertView =(ViewGroup) inflater.inflate(R.layout.item_header_text2, null);
		  				TextView btn  = (TextView)convertView.findViewById(R.id.btn);
		  				btn.setBackgroundColor(Color.TRANSPARENT);
		  				String subject = Onez.getStr(item, "subject");
		  				// The mere presence of a "new" key, whatever its value, shows the dot.
		  				if(item.has("new")){
		  				    TextView dot = (TextView)convertView.findViewById(R.id.dot);
		  				    dot.setVisibility(View.VISIBLE);
		  				}
		  				btn.setText(subject); 
		  				
		  				btn.setOnClickListener(new View.OnClickListener() {
		                    public void onClick(View v) {
		                        if(handler !=null){
		                            Message msg = handler.obtainMessage();
		                            msg.what = 0x1002;
		                            msg.obj = item;
		                            handler.sendMessage(msg);
		                        }
		                    }
		                });
		  			}
		  		}
				if(convertView != null) {
				    box.addView(convertView);
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void SetTitle(String subject){
		if (title!=null) title.setText(subject);
	}
	
	/**
	 * GONE also frees the header's space in the layout.
	 */
	public void hide(){
		headerBox.setVisibility(View.GONE);
	}

}
