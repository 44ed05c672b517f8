/*
 * Shows a dialog as soon as it is constructed, with one full-width text button per entry's "name".
 * Thin grey lines separate the buttons. Tapping one closes the dialog and, when a handler is
 * given, sends that entry's JSON object with what 0x1001.
 */
package onez.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
	/**
	 * Assigned only after all the listeners are created, but they read it at tap time, when the
	 * dialog is already built.
	 */
	private Dialog menu = null;
	private Context context;
	public Menu(Context tmpcontext, final JSONArray menus, final Handler handler){
		context=tmpcontext;
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	
    	LinearLayout layout = new LinearLayout(context);  
    	layout.setOrientation(LinearLayout.VERTICAL);
    	
    	for (int i=0; i<menus.length(); i++){
    		try {
    			// An entry that is not a JSON object is skipped after printing the error, and so
    			// is its separator line.
    			final JSONObject item=menus.getJSONObject(i);
    			
				layout.addView(GetButton(Onez.getStr(item, "name"),new View.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(View view) {
						menu.dismiss();

						if(handler !=null){
							Message msg = handler.obtainMessage();
							msg.what = 0x1001;
							msg.obj = item;
							handler.sendMessage(msg);
						}
					}
				}));
				// Separators go only between entries, so 3 entries get 2 lines.
				if(i != menus.length()-1){
					View line = new View(context);
			        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Onez.dip2px(context, 0.5f));
					line.setLayoutParams(p);
					line.setBackgroundColor(0xFFe5e5e5);
					layout.addView(line);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	builder.setView(layout);
    	menu=builder.create();
    	menu.show();
	}
	
	/**
	 * Builds one menu row: full width, left-aligned, padded 10 dip on the sides and 15 dip top and
	 * bottom.
	 */
	private TextView GetButton(String name,View.OnClickListener click){
        TextView btn=new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(params);
        
        btn.setGravity(Gravity.LEFT);
        
        btn.setPadding(Onez.dip2px(context, 10), Onez.dip2px(context, 15), Onez.dip2px(context, 10), Onez.dip2px(context, 15));
    	
        btn.setText(name);
        
        btn.setBackgroundResource(R.drawable.item_normal);
       
		btn.setTextColor(0xFF666666);
    	// The plain setTextSize(float) call is in scaled pixels, so the text follows the user's
    	// font size setting.
    	btn.setTextSize(16);
        
        btn.setOnClickListener(click);

        return btn;
        
    }
	
	
}
