/*
 * Builds Android views at runtime from JSON layout templates. Init parses the cached "ui.onez"
 * text into UIList, then requests a newer copy from the server and, when one arrives, stores it
 * and parses it again. ParseList keeps each template under its "key"; get builds a fresh view tree
 * from a stored template and fills its keyed children from a data object. Parse works recursively:
 * "block" and "line" become containers whose "subs" are parsed as children, and the parent's token
 * decides which layout params each child gets. The static context must be set by Init before
 * ParseList, Parse or get runs.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UI{
	
	/**
	 * Used to create every view. Init sets it.
	 */
	public static Context context;
	/**
	 * Templates by key. A later entry with the same key replaces the earlier one, including when a
	 * server reply is parsed.
	 */
	static public HashMap<String,UIItem> UIList = new HashMap<String,UIItem>();
	
	/**
	 * A template's root view and its JSON, plus the bound child views indexed by their "key".
	 */
	static public class UIItem{
		public ViewGroup view;
		public JSONObject json;
		public HashMap<String,UIOne> item = new HashMap<String,UIOne>();
	}
	
	/**
	 * One keyed view with its token and the template's default value. SetValue applies a string to
	 * the view according to key or token.
	 */
	static public class UIOne{
		public String key;
		public String token;
		public String value;
		public View view;
		
		public UIOne(String key,String token,View view,String value){
			this.key = key;
			this.token = token;
			this.view = view;
			this.value = value;
			this.SetValue(value);
		}
		
		public void SetValue(String value){
			// An empty value falls back to the template default, so passing "" restores the
			// default text or image.
			if(value.equals("")) value = this.value;
			// The key is checked before the token. A child keyed "bgcolor" or "background" takes
			// the value as a color or background whatever its token.
			if(key.equals("bgcolor")){
				view.setBackgroundColor(Color.parseColor(value));
			}else if(key.equals("background")){
				Onez.SetBackground(view,value);
			}else if(token.equals("block")){
				// Containers take no value; the casts only require the view to be of that type.
				RelativeLayout block = (RelativeLayout) view;
			}else if(token.equals("line")){
				LinearLayout line = (LinearLayout) view;
			}else if(token.equals("text")){
				TextView text = (TextView) view;
				// the text part
				text.setText(value);
			}else if(token.equals("input")){
				EditText input = (EditText) view;
				// the text part
				input.setText(value);
			}else if(token.equals("image")){
				ImageView image = (ImageView) view;
				// the image part
				if(value.equals("")){
					// Resource id 0 clears the image.
					image.setImageResource(0);
				}else{
					Onez.SetImageUrl(image, value, 0, 0);
				}
			}else if(token.equals("button")){
				Button btn = (Button) view;
				btn.setText(value);
			}
		}
	}

	static public void Init(Context c){
		context = c;
		
		String data = Onez.ReadOver("ui.onez");
		try {
			JSONObject json = new JSONObject(data);
			Onez.WriteOver("ui.onez", data.getBytes());
			
			if(json.has("list")){
				JSONArray list = json.getJSONArray("list");
				UI.ParseList(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The stored version is sent with the request, and the reply's version replaces it.
		String onez_uiversion = Onez.mSharedPreferences.getString("onez_uiversion","");
		RemoteData remoteLoader = new RemoteData();
		remoteLoader.load(Onez.homepage+"/ui.php"+"?appid="+Onez.appid+"&package="+Onez.packageName+"&onez_uiversion="+Onez.UrlEncode(onez_uiversion)+"&udid="+Onez.udid,
			new Handler(){
				public void handleMessage(Message msg){
					// Only what == 2 carries a body; other messages are ignored.
					if (msg.what == 2) {
						String data = new String(msg.getData().getByteArray("data"));
						// An empty body or "[cache]" leaves the templates and stored version as
						// they are.
						if(data.equals("") || data.equals("[cache]")) return;
						try {
							JSONObject json = new JSONObject(data);
							Onez.WriteOver("ui.onez", data.getBytes());
							Onez.editor.putString("onez_uiversion",Onez.getStr(json,"onez_uiversion"));
							Onez.editor.commit();
							if(json.has("list")){
								JSONArray list = json.getJSONArray("list");
								// Parsing again replaces UIList entries. Views that get built
								// earlier are separate trees and keep their old content.
								UI.ParseList(list);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		});
	}
	
	/**
	 * For a known key, builds a new root from the template and binds every keyed child from data,
	 * so each call gets a view of its own. An unknown key gets a new, empty RelativeLayout.
	 */
	static public ViewGroup get(String key,JSONObject data){
		ViewGroup view;
    	if(UIList.containsKey(key)){
    		UIItem uItem = new UIItem();
    		view = new RelativeLayout(context);
    		// The stored template already has "parent" set to "block" by ParseList, so this root
    		// gets RelativeLayout params that suit its new RelativeLayout container.
    		view.addView(Parse(UIList.get(key).json,uItem));
    		Iterator<Map.Entry<String, UIOne>> iter = uItem.item.entrySet().iterator();
    		while(iter.hasNext()){
    			Map.Entry<String, UIOne> entry = iter.next();
    			String key2 = entry.getKey();
				UIOne UIobject = entry.getValue();
				// Each bound child receives data's value for its own key. An empty result falls
				// back to the template default through SetValue.
				UIobject.SetValue(Onez.getStr(data, key2));
    		}
    	}else{
    		view = new RelativeLayout(context);
    	}
    	return view;
	}
	
	/**
	 * An entry without a "value" object throws on the lookup below and is skipped by the empty
	 * catch, and the loop goes on with the next entry.
	 */
	static public void ParseList(JSONArray list){
		for(int i=0;i<list.length();i++){
			JSONObject item;
			try {
				item = list.getJSONObject(i);
		        String key = Onez.getStr(item, "key");
		        
		        UIItem uItem = new UIItem();
		        RelativeLayout root = new RelativeLayout(context);
		        // This writes into the template itself, so the root is laid out as a
		        // RelativeLayout child both here and in later get calls.
		        item.getJSONObject("value").put("parent", "block");
		        root.addView(Parse(item.getJSONObject("value"),uItem));
		        uItem.view = root;
		        uItem.json = item.getJSONObject("value");

		        UIList.put(key, uItem);
			} catch (JSONException e) {}
	        
		}
	}
	
	/**
	 * Returns the view for one node. A missing or unknown token gives an empty RelativeLayout that
	 * is not treated as a container, so its "subs" are ignored. Every bound node is recorded in
	 * uItem under its "key".
	 */
	static public View Parse(JSONObject item,UIItem uItem){
		String key = Onez.getStr(item, "key");
		String token = Onez.getStr(item, "token");
		String value = Onez.getStr(item, "value");
		String parent = Onez.getStr(item, "parent");
		
		View view = null;
		
		boolean isBox = false;
		if(token.equals("block")){
			view = new RelativeLayout(context);
			isBox = true;
        }else if(token.equals("line")){
        	LinearLayout line = new LinearLayout(context);
        	String dir = Onez.getStr(item, "dir");
        	if(dir.equals("h")){
        		line.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        	}else{
        		line.setOrientation(android.widget.LinearLayout.VERTICAL);
        	};
        	isBox = true;
        	view = line;
		}else if(token.equals("text")){
			TextView text = new TextView(context);
			// "size" goes straight to setTextSize, while "lineheight" is converted from dp to
			// pixels first.
			if(item.has("size")) text.setTextSize(Float.parseFloat(Onez.getStr(item, "size")));
			if(item.has("lineheight")) text.setLineSpacing(Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "lineheight"))), -1);
			if(item.has("color")) text.setTextColor(Color.parseColor(Onez.getStr(item, "color")));
			String align = Onez.getStr(item, "textAlign");
			if(align.equals("center")){
				text.setGravity(Gravity.CENTER);
			}else if(align.equals("right")){
				text.setGravity(Gravity.RIGHT);
			}
			view = text;
		}else if(token.equals("input")){
			EditText input = new EditText(context);
			if(item.has("size")) input.setTextSize(Float.parseFloat(Onez.getStr(item, "size")));
			if(item.has("lineheight")) input.setLineSpacing(Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "lineheight"))), -1);
			if(item.has("color")) input.setTextColor(Color.parseColor(Onez.getStr(item, "color")));
			String align = Onez.getStr(item, "textAlign");
			if(align.equals("center")){
				input.setGravity(Gravity.CENTER);
			}else if(align.equals("right")){
				input.setGravity(Gravity.RIGHT);
			}
			view = input;
		}else if(token.equals("image")){
			ImageView image = new ImageView(context);
			view = image;
		}else if(token.equals("button")){
			Button btn = new Button(context);
			view = btn;
		}
		if(view == null){
			view = new RelativeLayout(context);
		}
		
		//bgcolor
        String bgcolor = Onez.getStr(item, "bgcolor");
        if(!bgcolor.equals("")){
        	view.setBackgroundColor(Color.parseColor(bgcolor));
        }
        // "background" is applied after "bgcolor".
        if(true){
        	String bg = Onez.getStr(item, "background");
        	if(!bg.equals("")) Onez.SetBackground(view,bg);
        }
        
		String width = Onez.getStr(item, "width");
		String height = Onez.getStr(item, "height");

		// Layout params follow the parent's token, not the view's own type. "100%" fills the
		// parent, and any other non-empty width or height is read as dp; "48", for example,
		// becomes Onez.dip2px(context, 48). A non-numeric value throws NumberFormatException,
		// which no handler in this method catches.
		if(parent.equals("block")){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(width.equals("100%")){
				layoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
			}else if(!width.equals("")){
				layoutParams.width = Onez.dip2px(context,Float.parseFloat(width));
			}
			
			if(height.equals("100%")){
				layoutParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
			}else if(!height.equals("")){
				layoutParams.height = Onez.dip2px(context,Float.parseFloat(height));
			}
			
			int mLeft	= 0;
			int mRight	= 0;
			int mTop	= 0;
			int mBottom	= 0;
			if(item.has("mLeft")) mLeft = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mLeft")));
			if(item.has("mRight")) mRight = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mRight")));
			if(item.has("mTop")) mTop = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mTop")));
			if(item.has("mBottom")) mBottom = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mBottom")));
			// setMargins takes left, top, right, bottom, in that order.
			layoutParams.setMargins(mLeft, mTop, mRight, mBottom);
			
			String align = Onez.getStr(item, "align");
			// "align" adds a horizontal rule and "valign" a vertical one, so "center" and "center"
			// together center the view both ways.
			if(align.equals("left")){
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}else if(align.equals("center")){
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}else if(align.equals("right")){
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			String valign = Onez.getStr(item, "valign");
			if(valign.equals("top")){
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}else if(valign.equals("center")){
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}else if(valign.equals("bottom")){
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			
			view.setLayoutParams(layoutParams);
		}else if(parent.equals("line")){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			if(item.has("weight")){
				try {
					float weight = (float) item.getDouble("weight");
					layoutParams.weight = weight;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(width.equals("100%")){
				layoutParams.width = LinearLayout.LayoutParams.FILL_PARENT;
			}else if(!width.equals("")){
				layoutParams.width = Onez.dip2px(context,Float.parseFloat(width));
			}
			
			if(height.equals("100%")){
				layoutParams.height = LinearLayout.LayoutParams.FILL_PARENT;
			}else if(!height.equals("")){
				layoutParams.height = Onez.dip2px(context,Float.parseFloat(height));
			}
			
			int mLeft	= 0;
			int mRight	= 0;
			int mTop	= 0;
			int mBottom	= 0;
			if(item.has("mLeft")) mLeft = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mLeft")));
			if(item.has("mRight")) mRight = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mRight")));
			if(item.has("mTop")) mTop = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mTop")));
			if(item.has("mBottom")) mBottom = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "mBottom")));
			layoutParams.setMargins(mLeft, mTop, mRight, mBottom);
			
			view.setLayoutParams(layoutParams);
		}
		
		if(!key.equals("")){
        	// A later node with the same key replaces this one in uItem. The UIOne constructor
        	// applies the node's own value at once.
        	uItem.item.put(key, new UIOne(key,token,view,value));
		}

		int pLeft	= 0;
		int pRight	= 0;
		int pTop	= 0;
		int pBottom	= 0;
		if(item.has("pLeft")) pLeft = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "pLeft")));
		if(item.has("pRight")) pRight = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "pRight")));
		if(item.has("pTop")) pTop = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "pTop")));
		if(item.has("pBottom")) pBottom = Onez.dip2px(context,Float.parseFloat(Onez.getStr(item, "pBottom")));
		// Padding applies to every token, read in dp like the margins.
		view.setPadding(pLeft, pTop, pRight, pBottom);
		
		// Only "block" and "line" nodes read "subs". Each child is marked with this node's token
		// as its parent, and because this mutates the template, get can reuse it.
		if(isBox && item.has("subs")){
			try {
				JSONArray subs = item.getJSONArray("subs");
				for(int i=0;i<subs.length();i++){
					try {
						item = subs.getJSONObject(i);
				        // A child that fails with JSONException is skipped and the rest are still
				        // added.
				        item.put("parent", token);
				        ((ViewGroup) view).addView(UI.Parse(item, uItem));
					} catch (JSONException e) {}
				}
			} catch (JSONException e) {}
		}
		
		return view;
	}
	
}
