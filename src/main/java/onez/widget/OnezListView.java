/*
 * Builds Android row views from JSON objects, choosing a layout by each object's "type" string and
 * filling it from the object's other fields, mostly as HTML through Html.fromHtml. getView builds
 * one row and then applies shared decoration from generic keys: tag, id, background, padding and
 * grey separator lines chosen by looking at the neighbouring rows. SetList clears a LinearLayout
 * and stacks one getView row per object, and several row types call SetList again for nested
 * arrays, so rows can contain whole sub-lists. Clicks go back to the caller's Handler as a Message
 * with what 0 and a JSON object in obj, usually the row's own item. The row item is also written
 * to at build time and on clicks, so the JSON passed in is shared, changing state. The two
 * adapters at the end feed the grids of the "quan_pics" and "tab" rows.
 */
package onez.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import onez.activity.PageActivity;
import onez.api.Talk;
import onez.api.URL;
import onez.app.R;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.holocolorpicker.ColorPicker;
import onez.widget.holocolorpicker.GrayBar;
import onez.widget.holocolorpicker.SVBar;
import onez.widget.image.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only: no instance state is used, and the shared state lives in the JSON items,
 * the caller's Handler and static fields of other classes.
 */
public class OnezListView
{

	public static ArrayList<String> images		= new ArrayList<String>();
	/**
	 * Copies each element of the array into a new LinkedList by index. An element that is not a
	 * JSON object throws JSONException, which is printed and the element dropped, so the list can
	 * be shorter than the array. Example: [{...}, "x", {...}] gives a list of two, and the second
	 * object moves from index 2 to index 1.
	 */
	public static LinkedList<JSONObject> Json2Link(JSONArray info)
	{  
	    LinkedList<JSONObject> newinfo = new LinkedList<JSONObject>();  
	    for (int i = 0; i < info.length(); i++) {
	        try {
	            newinfo.add(info.getJSONObject(i)); 
	        } catch (JSONException e) {
	            e.printStackTrace();  
	        }  
	    }
	    return newinfo;
	}
	/**
	 * Convenience overload: converts the array with Json2Link and fills the box from the resulting
	 * list.
	 */
	public static void SetList(final LinearLayout listbox, final LayoutInflater inflater, 
			JSONArray info, final Handler clickHandler)
	{ 
		SetList(listbox, inflater, Json2Link(info), clickHandler);
	}
	/**
	 * Fills listbox with one view per item, in list order. views is passed as null, so nothing is
	 * cached and getView takes its non-list branches (0.5dp lines, and pic_item_normal for rows
	 * without "link").
	 */
	public static void SetList(final LinearLayout listbox, final LayoutInflater inflater, 
			final LinkedList<JSONObject> info, final Handler clickHandler)
	{ 
		// Clearing first makes a repeated call replace the box's rows instead of appending after
		// the old ones.
		listbox.removeAllViews();
		for(int position = 0; position < info.size(); position++)
		{
			// getView reads info.get(position - 1) and info.get(position + 1) for separator lines,
			// which is why the whole list is passed and not just the item.
			ViewGroup convertView = (ViewGroup)getView(listbox.getContext(), position, info, inflater, clickHandler, null); 
			 // A final copy of the loop index, needed because the click listener below captures
			 // it.
			 final int i = position; 

			// getView replaces a null view with an empty RelativeLayout, so null here only comes
			// back when a JSONException stopped getView before any view was assigned.
			if((convertView != null)){
				listbox.addView(convertView);
				JSONObject item = info.get(i);
				// Only rows with a "link" or "token" key get a row-level click listener; other
				// rows can still send messages from their own inner buttons.
				if(item.has("link") || item.has("token")){ 
					convertView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) { 
							// Looks the item up again at click time by the captured index; the
							// list is not changed after this loop, so it is the same object,
							// including any keys written into it since the row was built.
							JSONObject item = info.get(i);
								// With a null handler the row still takes clicks but nothing is
								// sent.
								if(clickHandler != null){
									Message msg = clickHandler.obtainMessage();
									msg.what = 0;
									msg.obj = item;
									clickHandler.sendMessage(msg);
								} 
							} 
						});
					}
				} 
			}
				 
 	} 
	/**
	 * Converts the whole array with Json2Link on every call, so position indexes the converted
	 * list, and neighbours for the separator logic come from that same list.
	 */
	public static View getView(Context mContext, int position, JSONArray info,
			LayoutInflater inflater, Handler clickHandler, HashMap<Integer, View> views) { 
		return getView(mContext, position, Json2Link(info), inflater, clickHandler, views);
	}
	public static View getView(final Context mContext, final int position, final LinkedList<JSONObject> info,
			final LayoutInflater inflater, final Handler clickHandler, HashMap<Integer, View> views) { 
		// Stays null until a type branch assigns a view; a null after the chain becomes an empty
		// RelativeLayout further down.
		View convertView = null;
		JSONObject item;
		// Separator lines are on by default; most decorative types switch them off, and an item's
		// "line" key can override either way.
		boolean hasLine = true;
		try {

			// Only JSONException is caught below, so a position outside the list throws
			// IndexOutOfBoundsException to the caller.
			item = info.get(position); 
			String type = Onez.getStr(item,"type");
			// "tip" is tested in its own if, apart from the long else-if chain below; the chain's
			// final branch excludes "tip" so the view built here is not overwritten.
			if(type.equals("tip")){
				hasLine = false;
				String status = Onez.getStr(item,"status");
				convertView = (ViewGroup) inflater.inflate(R.layout.list_tip, null);
				TextView name = (TextView)convertView.findViewById(R.id.name);
				name.setText(Html.fromHtml(Onez.getStr(item,"text")));
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				// Only "success" and "warn" change the icon and tint the row with a translucent
				// colour; any other status keeps the layout's own icon and background.
				if(status.equals("success")){
					icon.setImageResource(R.drawable.status_right);
					convertView.setBackgroundColor(0x1F3FB838);
				}else if(status.equals("warn")){
					icon.setImageResource(R.drawable.status_warn);
					convertView.setBackgroundColor(0x1FDE5556);
				}
			}
			// Writes the row index into the shared item, for every type including "tip", so click
			// messages carry their position. Grid cells and nested lists write their own sub-list
			// index into their own items.
			item.put("position", position);
			if(type.equals("link")){
				hasLine = false;
				convertView = (ViewGroup) inflater.inflate(R.layout.list_link, null);
				TextView text_label = (TextView)convertView.findViewById(R.id.label);
				text_label.setText(Html.fromHtml(Onez.getStr(item,"label")));
				// A "current" value of "1" marks the selected link.
				if(Onez.getStr(item,"current").equals("1")){
					text_label.setBackgroundResource(R.drawable.border_link);
					text_label.setTextColor(Color.WHITE);
				}
			}else if(type.equals("pictext2")){
				// Two-line picture row. With no "icon" the image is removed (GONE) and the text
				// padding zeroed so the text moves left into the freed space.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_pictext2, null);
				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);
				String icon = Onez.getStr(item,"icon");
				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				String subject = Onez.getStr(item,"subject"); 
				text_subject.setText(Html.fromHtml(subject));
				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				text_summary.setText(Html.fromHtml(Onez.getStr(item,"summary"))); 
				TextView text_time = (TextView)convertView.findViewById(R.id.time); 
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}else{
					pic_icon.setVisibility(View.GONE);
					text_subject.setPadding(0, 0, 0, 0);
					text_summary.setPadding(0, 0, 0, 0);
				}
				String time = Onez.getStr(item,"time");
				text_time.setText(Html.fromHtml(time));
				TextView dot = (TextView)convertView.findViewById(R.id.dot);
				TextView dot2 = (TextView)convertView.findViewById(R.id.dot2);
				String num = Onez.getStr(item,"num");
				// Badge: an empty or "false" num shows nothing. Otherwise num is also read with
				// getInt, so text that is not a number throws JSONException and ends the row
				// build. Example: "3" shows a dot reading 3; "0" and "-2" leave the dot hidden.
				if(!num.equals("") && !num.equals("false")){
					int numInt = item.getInt("num");
					if(num.equals("0") || numInt <= 0){
					}else{
						dot.setText(num);
						dot.setVisibility(View.VISIBLE);
					} 
				}
			}else if(type.equals("icontext")){
				// Small icon comes from "ico", the large picture from "icon" with "pic" as
				// fallback; without either picture the picture view is removed and the text
				// padding zeroed.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_icontext, null);
				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject")));
				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				text_summary.setText(Html.fromHtml(Onez.getStr(item,"summary")));
				TextView text_status = (TextView)convertView.findViewById(R.id.status);
				text_status.setText(Html.fromHtml(Onez.getStr(item,"status")));
				TextView text_pos = (TextView)convertView.findViewById(R.id.pos);
				text_pos.setText(Html.fromHtml(Onez.getStr(item,"pos")));
				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);
				String icon = Onez.getStr(item,"ico");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
				String pic = Onez.getStr(item,"icon");
				// Fallback: "pic" is read only when "icon" is empty.
				if(pic.equals("")){
					pic = Onez.getStr(item,"pic");
				}
				if(!pic.equals("")){
					Onez.SetImageUrl(pic_pic, pic,0,0);
				}else{
					pic_pic.setVisibility(View.GONE);
					text_subject.setPadding(0, 0, 0, 0);
					text_summary.setPadding(0, 0, 0, 0);
				}
				TextView dot = (TextView)convertView.findViewById(R.id.dot);
				TextView dot2 = (TextView)convertView.findViewById(R.id.dot2);
				String num = Onez.getStr(item,"num");
				if(!num.equals("") && !num.equals("false")){
					int numInt = item.getInt("num");
					if(num.equals("0") || numInt <= 0){
					}else{
						dot.setText(num);
						dot.setVisibility(View.VISIBLE);
					} 
				}
			}else if(type.equals("pictext3")){
				// Like pictext2 plus a status line, but an empty "icon" keeps the image view in
				// place rather than removing it.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_pictext3, null);

				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);

				String icon = Onez.getStr(item,"icon");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}

				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 

				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				text_summary.setText(Html.fromHtml(Onez.getStr(item,"summary"))); 

				TextView text_time = (TextView)convertView.findViewById(R.id.time);
				String time = Onez.getStr(item,"time");
				text_time.setText(Html.fromHtml(time));

				TextView text_status = (TextView)convertView.findViewById(R.id.status);
				String status = Onez.getStr(item,"status");
				text_status.setText(Html.fromHtml(status));

				TextView dot = (TextView)convertView.findViewById(R.id.dot);
				TextView dot2 = (TextView)convertView.findViewById(R.id.dot2);
				String num = Onez.getStr(item,"num");
				if(!num.equals("") && !num.equals("false")){
					int numInt = item.getInt("num");
					if(num.equals("0") || numInt <= 0){
					}else{
						dot.setText(num);
						dot.setVisibility(View.VISIBLE);
					} 
				}

			}else if(type.equals("checkbox")){
				// The box is ticked only when "checked" is exactly "1"; any other value, including
				// "true", leaves it unticked.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_checkbox, null);
				CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
				String checked = Onez.getStr(item,"checked");
				checkbox.setChecked(checked.equals("1")); 

				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);

				String icon = Onez.getStr(item,"icon");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}

				TextView text_name = (TextView)convertView.findViewById(R.id.name);
				text_name.setText(Html.fromHtml(Onez.getStr(item,"name"))); 
			}else if(type.equals("title")){
				hasLine = false;
				// Section heading with no separator line; a title row also counts as a group
				// boundary for the rows next to it.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_title, null);
				TextView single_subject = (TextView)convertView.findViewById(R.id.subject);


				single_subject.setText(Html.fromHtml(Onez.getStr(item,"subject")));
				Talk.HtmlText(single_subject, 12);

				String align = Onez.getStr(item,"align");
				// Only "center" and "right" change the gravity; any other value keeps the layout's
				// gravity.
				if(align.equals("center")){
					single_subject.setGravity(Gravity.CENTER);
				}else if(align.equals("right")){
					single_subject.setGravity(Gravity.RIGHT);
				} 
			}else if(type.equals("space")){
				hasLine = false;
				// Blank spacer built in code, 10dp high by default. "height" is in dp: for example
				// 20 gives dip2px(20) pixels. A spacer also counts as a group boundary for its
				// neighbours' lines.
				RelativeLayout line = new RelativeLayout(mContext);
				AbsListView.LayoutParams p = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, Onez.dip2px(mContext, 10) ); 
				if(item.has("height")){
					p.height = Onez.dip2px(mContext, (float)item.getDouble("height") );
				}
				line.setLayoutParams(p);
				convertView = line;
			}else if(type.equals("video")){
				// "video" and "video_thumb" share the same layout and only fill the thumbnail from
				// "pic".
				convertView = (ViewGroup) inflater.inflate(R.layout.list_video_thumb, null);
				ImageView pic_thumb = (ImageView)convertView.findViewById(R.id.thumb);
				String pic = Onez.getStr(item,"pic");
				if(!pic.equals("")){
					Onez.SetImageUrl(pic_thumb, pic,0,0);
				}
			}else if(type.equals("video_thumb")){
				convertView = (ViewGroup) inflater.inflate(R.layout.list_video_thumb, null);
				ImageView pic_thumb = (ImageView)convertView.findViewById(R.id.thumb);
				String pic = Onez.getStr(item,"pic");
				if(!pic.equals("")){
					Onez.SetImageUrl(pic_thumb, pic,0,0);
				}
			}else if(type.equals("info")){
				// Label/value row. An empty label is hidden, and the arrow image is hidden when
				// there is no "link", with the value's padding zeroed to take its space. The value
				// is left-aligned unless "align" is "right" or "center".
				convertView = (ViewGroup) inflater.inflate(R.layout.list_info, null);
				String value = Onez.getStr(item,"value"); 
				TextView single_label = (TextView)convertView.findViewById(R.id.label);
				single_label.setText(Html.fromHtml(Onez.getStr(item,"label")));
				if(Onez.getStr(item,"label").equals("")){
					single_label.setVisibility(View.GONE);
				}
				TextView single_value = (TextView)convertView.findViewById(R.id.value);
				single_value.setText(Html.fromHtml(value));

				Onez.SetTextView(single_value, item);
				ImageView pic_link = (ImageView)convertView.findViewById(R.id.link);

				String link = Onez.getStr(item,"link");
				if(link.equals("")){
					pic_link.setVisibility(View.GONE);
					single_value.setPadding(0, 0, 0, 0);
				}

				String align = Onez.getStr(item,"align");
				if(align.equals("right")){
					single_value.setGravity(Gravity.RIGHT);
				}else if(align.equals("center")){
					single_value.setGravity(Gravity.CENTER);
				}
				else{
					single_value.setGravity(Gravity.LEFT);
				}

				// Only values containing "href=" get link handling through URL.set with the click
				// handler.
				if(value.indexOf("href=") != -1){
					if(item.has("linkcolor")){
						// URL.color is a static field, so a "linkcolor" set by one row stays in
						// force for rows built after it until another row sets it again.
						URL.color = item.getInt("linkcolor");
					}
					URL.set(mContext, single_value, clickHandler);

				}
			}else if(type.equals("linetext")){
 				// Single text row; the arrow image is hidden when there is no "link".
 				convertView = (ViewGroup) inflater.inflate(R.layout.list_text, null); 
 				
				TextView single_value = (TextView)convertView.findViewById(R.id.value);
 				single_value.setText(Html.fromHtml(Onez.getStr(item,"value"))); 
				ImageView pic_link = (ImageView)convertView.findViewById(R.id.link);

 				String link = Onez.getStr(item,"link");
 				if(link.equals("")){
 					pic_link.setVisibility(View.GONE); 
 				} 
 			}else if(type.equals("textarea")){ 
				// Multi-line text field, 120dp high by default; a "height" key (in dp) replaces
				// that and pins the text to the top.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_input, null); 

				TextView single_label = (TextView)convertView.findViewById(R.id.label);

				String label = Onez.getStr(item,"label");
				if(label.equals("")){
					single_label.setVisibility(View.GONE); 
				}else{
					single_label.setText(Html.fromHtml(label));
				}
				
				final EditText input = (EditText)convertView.findViewById(R.id.input);
				input.setText(Html.fromHtml(Onez.getStr(item,"value")));
				input.setHint(Onez.getStr(item,"hint"));

				// Sets only the multi-line flag without a text class bit, and the following two
				// calls turn off single-line mode and horizontal scrolling so the text wraps.
				input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				input.setSingleLine(false);
				input.setHorizontallyScrolling(false); 
				int padding = Onez.dip2px(mContext,10);
				input.setPadding(0, padding, 0, padding);
				// The EditText is a child inside the inflated layout, so it has layout params from
				// its XML parent even though the root was inflated with a null parent.
				ViewGroup.LayoutParams params = input.getLayoutParams();
				params.height = Onez.dip2px(mContext, 120);
				if(item.has("height")){
					input.setGravity(Gravity.TOP);
					params.height = Onez.dip2px(mContext, (float) item.getDouble("height"));
				}
				input.setLayoutParams(params);  
				input.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Records the touched field in the static OnezPage.TopInput; returning
						// false lets the EditText handle the touch normally (focus, cursor).
						OnezPage.TopInput = input;
						return false;
					}});
			} else if(type.equals("input")){
				// Single field whose keyboard comes from "inputype": "password", "number" or
				// "textarea". Any other value keeps the layout's input type.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_input, null); 

				TextView single_label = (TextView)convertView.findViewById(R.id.label);

				String label = Onez.getStr(item,"label");
				if(label.equals("")){
					single_label.setVisibility(View.GONE); 
				}else{
					single_label.setText(Html.fromHtml(label));
				}
				
				final EditText input = (EditText)convertView.findViewById(R.id.input);
				input.setText(Html.fromHtml(Onez.getStr(item,"value")));
				input.setHint(Onez.getStr(item,"hint"));
				String inputype = Onez.getStr(item,"inputype");
				if(inputype.equals("password")){
					input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				}else if(inputype.equals("number")){
					input.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
				}else if(inputype.equals("textarea")){
					// The textarea variant defaults to 80dp, and only sets padding and top gravity
					// when "height" is given, unlike the "textarea" row type above.
					input.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
					input.setSingleLine(false);
					input.setHorizontallyScrolling(false);

					ViewGroup.LayoutParams params = input.getLayoutParams();
					params.height = Onez.dip2px(mContext, 80);
					if(item.has("height")){
						int padding = Onez.dip2px(mContext,10);
						input.setPadding(0, padding, 0, padding);
						input.setGravity(Gravity.TOP);
						params.height = Onez.dip2px(mContext, (float) item.getDouble("height"));
					}
					input.setLayoutParams(params);//将设置好的布局参数应用到控件中
				}
				input.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						OnezPage.TopInput = input;
						return false;
					}});
			} else if(type.equals("button")){
				// "style" values 1 to 4 pick a background, with "danger" matching 3; any other
				// value keeps the layout's default button background.
				hasLine = false;
				convertView = (ViewGroup) inflater.inflate(R.layout.list_button, null); 
				Button button = (Button)convertView.findViewById(R.id.button);
				button.setText(Onez.getStr(item,"name"));
				String style = Onez.getStr(item,"style");
				if(style.equals("1")){
					button.setBackgroundResource(R.drawable.button1);
				}else if(style.equals("2")){
					button.setBackgroundResource(R.drawable.button2);
				}else if(style.equals("3") || style.equals("danger")){
					button.setBackgroundResource(R.drawable.button3);
				}else if(style.equals("4")){
					button.setBackgroundResource(R.drawable.button4);
				} 
				button.setOnClickListener(new View.OnClickListener(){  
					@Override 
					public void onClick(View view) {  
						// clickHandler is used here without a null check, so a button row needs a
						// non-null handler when clicked.
						Message msg = clickHandler.obtainMessage();
						msg.what = 0;
						msg.obj = item;
						clickHandler.sendMessage(msg);
					}  
				});
			} else if(type.equals("switch")){
				// Toggle row. switch_btn.init gets the key, the starting state ("value" equal to
				// "1") and a handler that is non-null only when "submit" is set.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_switch, null); 

 				TextView single_label = (TextView)convertView.findViewById(R.id.label);
 				single_label.setText(Html.fromHtml(Onez.getStr(item,"label")));

				final Switch switch_btn = (Switch)convertView.findViewById(R.id.switch_btn);
				
 				String submit = Onez.getStr(item,"submit");
				Handler handler = null;
  				if(!submit.equals("")){
					// When this handler gets a message it sends the switch's current value to the
					// server's submit action with the row's key and the device udid; the reply
					// handler takes no action.
					handler = new Handler(){
						@Override
						public void handleMessage(Message message) {
							RemoteData remote = new RemoteData();
							remote.load(Onez.homepage + "/onez.php?action=submit-"+ submit +"&key="+ Onez.getStr(item,"key") +"&value=" 
							+ switch_btn.getValue() +"&udid="+ Onez.udid, new Handler(){
								@Override
								public void handleMessage(Message msg) {
									if(msg.what == 2){ 
									}
								}
							});				
						}
					};
				} 
 				switch_btn.init(Onez.getStr(item,"key"), Onez.getStr(item,"value").equals("1"), handler); 
  			}else if(type.equals("text")){
				hasLine = false;
 				// Rich text block: SetTextView applies item-driven text settings, then URL.set is
 				// called with no click handler.
 				convertView = (ViewGroup) inflater.inflate(R.layout.list_content_item, null);
				TextView single_content = (TextView)convertView.findViewById(R.id.content);
				single_content.setText(Html.fromHtml(Onez.getStr(item,"text"))); 

				Onez.SetTextView(single_content, item);  
				URL.set(mContext, single_content); 
			}else if(type.equals("pic")){
				hasLine = false;
				convertView = (ViewGroup) inflater.inflate(R.layout.list_pic, null); 
				ImageView pic = (ImageView)convertView.findViewById(R.id.pic); 
				if(item.has("height")){  
					// Only replaces the picture's layout params when "height" is given; the 80dp
					// in the constructor is overwritten at once by the given height (dp).
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, Onez.dip2px(mContext, 80) ); 
					p.height = Onez.dip2px(mContext, (float)item.getDouble("height") ); 
					pic.setLayoutParams(p);
				}
				String picurl = Onez.getStr(item,"pic");
				if(!picurl.equals("")){
					Onez.SetImageUrl(pic, picurl);
				} 
			}else if(type.equals("slide")){
				hasLine = false;
				// Auto-advancing picture carousel: one full-size ImageView page per entry of
				// "slide", with a row of dots beneath it. Without a "slide" key the inflated
				// layout is kept with an empty pager and decorated like any other row.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_slide, null); 

				ViewPager viewPager = (ViewPager) convertView.findViewById(R.id.adPages);  
				ViewGroup group = (ViewGroup) convertView.findViewById(R.id.adPoint);   
				ArrayList<View> pageViews = new ArrayList<View>();

				if(item.has("slide")) {
					final JSONArray slide = item.getJSONArray("slide");
					// With fewer than two slides the row becomes an empty layout and returns at once.
					// It then gets no tag, id or line, and it is not cached in views.
					if(slide.length() < 2){
						return new RelativeLayout(mContext);
					}
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					for(int i=0; i<slide.length(); i++) {
						// Each page's click sends that slide's own object, not the row item, so
						// the handler can tell which slide was tapped.
						final JSONObject obj = slide.getJSONObject(i); 
						ImageView img = new ImageView(mContext);
						img.setLayoutParams(params);
						img.setAdjustViewBounds(false); 
						img.setScaleType(ScaleType.FIT_XY);
						Onez.SetImageUrl(img, Onez.getStr(obj, "pic")); 
						pageViews.add(img);
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Message msg = clickHandler.obtainMessage();
								msg.what = 0;
								msg.obj = obj;
								clickHandler.sendMessage(msg);
							}
						}); 
					}
					// One dot fewer than pages: the step logic below shows page count-1 with dot 0
					// and then jumps back to page 0 without animation.
					final ImageView[] imageViews = new ImageView[pageViews.size()-1];		 

					final AdPageAdapter adAdapter = new AdPageAdapter(pageViews); 
					viewPager.setAdapter(adAdapter);  
					LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(Onez.dip2px(mContext,10), Onez.dip2px(mContext,10));  
					// The dots are 10dp square, but this left margin is 5 raw pixels, not dp.
					pointParams.setMargins(5, 0, 0, 0);
					for (int i = 0; i < imageViews.length; i++) {  
						ImageView imageView = new ImageView(mContext);  
						imageView.setLayoutParams(pointParams);  
						imageView.setScaleType(ScaleType.FIT_XY);  
						imageViews[i] = imageView; 
						if(i == 0){
							imageViews[i].setBackgroundResource(R.drawable.bg_white_point);
						}else{
							imageViews[i].setBackgroundResource(R.drawable.bg_black_point);
						} 
						group.addView(imageViews[i]);  
					} 

					// This Handler serves only the first delayed run; later runs are posted
					// through viewPager itself.
					final Handler handler = new Handler();   
					final Runnable runnable = new Runnable() {  
						@Override  
						public void run() {  
							// Each step moves one page forward. Example with 4 pages and 3 dots:
							// from page 0 it animates to page 1 and lights dot 1; from page 2 it
							// goes to page 3 and wraps the dot index to 0; from page 3 it first
							// jumps to page 0 unanimated, then animates to page 1.
							int count = adAdapter.getCount();  
							if (count < 1) {  
								return;  
							}  
							int index = viewPager.getCurrentItem();  
							if (index >= count-1 ) {  
								index = 0;  
								viewPager.setCurrentItem(index, false); 
							}   
							index ++;
							viewPager.setCurrentItem(index, true);
							// Wraps the dot index so the last page lights the first dot.
							index = index >= imageViews.length ?0 :index;							
							for (int i = 0; i < imageViews.length; i++) {  
								if (index == i) {  
									imageViews[i]  
											.setBackgroundResource(R.drawable.bg_white_point);  
								} else {  
									imageViews[i]  
											.setBackgroundResource(R.drawable.bg_black_point);  
								}  
							}  

							// The runnable posts itself again after every step, through the pager, so it
							// waits while the pager is off the window.
							viewPager.postDelayed(this, 5000);  
						}  
					};  

					// Starts the cycle from page 0 with the first step after five seconds; a pager
					// with one page or fewer is not advanced.
					if (adAdapter.getCount() > 1) {  
						viewPager.setCurrentItem(0, false);
						handler.postDelayed(runnable, 5000);  
					} 

				}

			}else if(type.equals("search")){ 
				hasLine = false;
				// Search bar row with no separator line; it is only inflated here, and also counts
				// as a group boundary for its neighbours.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_search, null); 
				
			}else if(type.equals("image")){
				hasLine = false;
				// Full picture row loaded through Image.load rather than Onez.SetImageUrl.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_image_item, null);
				ImageView pic = (ImageView)convertView.findViewById(R.id.pic);
				String picurl = Onez.getStr(item,"pic");
				if(!picurl.equals("")){ 
					Image.load(pic, picurl); 
				} 
			}else if(type.equals("head")){
				hasLine = false;
				// Profile header: nickname and signature as HTML, a head picture and an avatar,
				// each loaded only when its URL is non-empty.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_head, null);
				TextView text_nickname = (TextView)convertView.findViewById(R.id.nickname);
				text_nickname.setText(Html.fromHtml(Onez.getStr(item,"nickname")));
				TextView text_sign = (TextView)convertView.findViewById(R.id.sign);
				text_sign.setText(Html.fromHtml(Onez.getStr(item,"sign")));

				ImageView pic_head = (ImageView)convertView.findViewById(R.id.head);
				String head = Onez.getStr(item,"head");
				if(!head.equals("")){ 
					Onez.SetImageUrl(pic_head, head,0,0);
				}
				// Only items with a "me" key make the head picture clickable. The click writes
				// token "handler" and what 3 into the row item itself, so those keys stay on it
				// for later clicks and messages.
				if(item.has("me")){
					pic_head.setOnClickListener(new View.OnClickListener(){  
						@Override 
						public void onClick(View view) {  
							try {
								item.put("token", "handler");
								item.put("what", 3);
							} catch(JSONException e) {
								e.printStackTrace();
							} 
							Message msg = clickHandler.obtainMessage();
							msg.what = 0;
							msg.obj = item;
							clickHandler.sendMessage(msg);
						}  
					});
				}
				
				ImageView pic_avatar = (ImageView)convertView.findViewById(R.id.avatar);
				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){ 
					Onez.SetImageUrl(pic_avatar, avatar,0,0);
				}

			}else if(type.equals("tab")){
				hasLine = false;
				convertView = (ViewGroup) inflater.inflate(R.layout.list_tab, null);
				
				String tab_index = Onez.getStr(item,"index");
				final JSONArray tabs = item.getJSONArray("tabs");
				ArrayList<HashMap<String, String>> tabList = new ArrayList<HashMap<String, String>>();
				for(int i=0; i< tabs.length(); i++){
					final JSONObject tab = tabs.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("text", Onez.getStr(tab,"name"));
					map.put("token", Onez.getStr(tab,"token"));
					map.put("action", Onez.getStr(tab,"action"));
					tabList.add(map);
				}
				
				// Tab bar. tabList only holds "text", "token" and "action", so TabViewAdapter
				// finds no "current" or "num" entry and shows neither the underline nor the badge
				// for these tabs.
				final TabViewAdapter tabViewAdapter = new TabViewAdapter(mContext, tabList);
				final GridView tab = (GridView)convertView.findViewById(R.id.tab);
				tab.setTag(tabViewAdapter);
				// One grid column per tab keeps all tabs on a single line.
				tab.setNumColumns(tabs.length());
				tab.setAdapter(tabViewAdapter); 
				tab.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
					@Override 
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int index, long arg3) { 
						// A tab click writes token "action" and the tab's action into the row item
						// and sends the row item, so the handler reads the chosen tab from the
						// item's "action".
						String action = tabList.get(index).get("action");
						tabViewAdapter.notifyDataSetChanged();
						try {
							item.put("token", "action");
							item.put("action", action);
						} catch(JSONException e) {
							e.printStackTrace();
						} 
						Message msg = clickHandler.obtainMessage();
						msg.what = 0;
						msg.obj = item;
						clickHandler.sendMessage(msg);
					} 
				}); 
			}else if(type.equals("userinfo")){ 
				// User card with rounded avatar, nickname and signature. The QR code button is
				// shown only while Onez.uid is non-empty, otherwise it is removed.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_userinfo, null); 
				RoundAngleImageView pic_avatar = (RoundAngleImageView)convertView.findViewById(R.id.avatar);
				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(pic_avatar, avatar,0,0);
				}
				TextView nickname = (TextView)convertView.findViewById(R.id.nickname);
				nickname.setText(Html.fromHtml(Onez.getStr(item,"nickname")));  
				
				TextView sign = (TextView)convertView.findViewById(R.id.sign);
				sign.setText(Html.fromHtml(Onez.getStr(item,"sign")));  
 
				ImageView myqrcode = (ImageView)convertView.findViewById(R.id.myqrcode);
				if(!Onez.uid.equals("")){
					myqrcode.setOnClickListener(new View.OnClickListener(){  
						@Override 
						public void onClick(View view) {  
							try { 
								// Works on a copy rebuilt from the item's JSON text, so the
								// "myqrcode" token never lands on the row item itself; the copy
								// goes straight to OnezPage.Event instead of the click handler.
								JSONObject json = new JSONObject(item.toString());
 								json.put("token", "myqrcode");
 								OnezPage.Event(mContext, json);
							}catch (JSONException e) { 
	 							e.printStackTrace();
							} 
						}  
					});
				}else{
					myqrcode.setVisibility(View.GONE);
				}
			}else if(type.equals("pictext")){ 
				// Main picture row. "iconbg" is read as an int colour for the icon's background,
				// the badge follows the same num rules as pictext2, and "ic_right" equal to "1"
				// shows the arrow.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_pictext, null);

				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);

				if(item.has("iconbg")){ 
					int bg = item.getInt("iconbg");
					pic_icon.setBackgroundColor(bg);
				}

				String icon = Onez.getStr(item,"icon");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}
				TextView text_name = (TextView)convertView.findViewById(R.id.name);
				text_name.setText(Html.fromHtml(Onez.getStr(item,"name"))); 
				String userid = Onez.getStr(item,"userid");
				
				TextView dot = (TextView)convertView.findViewById(R.id.dot);
				TextView dot2 = (TextView)convertView.findViewById(R.id.dot2);
				String num = Onez.getStr(item,"num");
				if(!num.equals("") && !num.equals("false")){
					int numInt = item.getInt("num");
					if(num.equals("0") || numInt <= 0){
					}else{
						dot.setText(num);
						dot.setVisibility(View.VISIBLE);
					} 
				}

				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				text_summary.setText(Html.fromHtml(Onez.getStr(item,"summary")));
				Onez.SetTextView(text_summary,item); 
				
				ImageView pic_link = (ImageView)convertView.findViewById(R.id.link);
				String ic_right = Onez.getStr(item,"ic_right");
				if(ic_right.equals("1")){
					pic_link.setVisibility(View.VISIBLE);
				} 
				
	   			// Nested rows: "items" is built into the row's own box with SetList, so sub-rows
	   			// get their own positions and click wiring through the same handler.
	   			if(item.has("items") ){
					final JSONArray items = item.getJSONArray("items");
					LinearLayout box = (LinearLayout) convertView.findViewById(R.id.items);
					box.setVisibility(View.VISIBLE);
  					SetList(box, inflater, items, clickHandler);
  				}
				
			}else if(type.equals("itemicon")){
				hasLine = false;
				// Icon tile with no line. The "new" dot shows when the key exists at all, whatever
				// its value.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_icon, null);
				ImageView pic_icon = (ImageView)convertView.findViewById(R.id.icon);
				String icon = Onez.getStr(item,"icon");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}
				View dot = (View) convertView.findViewById(R.id.dot); 
				if(item.has("new")){
					dot.setVisibility(View.VISIBLE);
				} 
 			}else if(type.equals("pic2col")){
 				hasLine = false;
 				convertView = (ViewGroup) inflater.inflate(R.layout.list_pic2col, null);
				ImageView pic_pic1 = (ImageView)convertView.findViewById(R.id.pic1);
 				String pic1 = Onez.getStr(item,"pic1");
 				if(!pic1.equals("")){
 					Onez.SetImageUrl(pic_pic1, pic1,0,0);
 				}
 				// Replaces the layout id with a number derived from the row, so the two pictures
 				// of row 3 get ids 6 and 7; after this, R.id.pic1 and R.id.pic2 no longer find
 				// these views.
 				pic_pic1.setId(position*2);
				ImageView pic_pic2 = (ImageView)convertView.findViewById(R.id.pic2);

				String pic2 = Onez.getStr(item,"pic2");
				if(!pic2.equals("")){
					Onez.SetImageUrl(pic_pic2, pic2,0,0);
				}else{
  					LinearLayout box2 = (LinearLayout) convertView.findViewById(R.id.box2);
  					// INVISIBLE, not GONE, so the empty second column still takes its space and
  					// the first picture keeps its half width.
  					box2.setVisibility(View.INVISIBLE);
				}
 				pic_pic2.setId(position*2+1);

 				TextView text_name1 = (TextView)convertView.findViewById(R.id.name1);
				text_name1.setText(Html.fromHtml(Onez.getStr(item,"name1"))); 

 				TextView text_name2 = (TextView)convertView.findViewById(R.id.name2);
				text_name2.setText(Html.fromHtml(Onez.getStr(item,"name2"))); 

 				TextView text_flower1 = (TextView)convertView.findViewById(R.id.flower1);
 				text_flower1.setText(Html.fromHtml(Onez.getStr(item,"flower1"))); 

 				TextView text_flower2 = (TextView)convertView.findViewById(R.id.flower2);
 				text_flower2.setText(Html.fromHtml(Onez.getStr(item,"flower2"))); 

 			}else if(type.equals("color")){
 				hasLine = false;
 				// Colour picker row with a saturation/value bar and a gray bar tied to it.
 				convertView = (ViewGroup)inflater.inflate(R.layout.list_color, null);

				ColorPicker colorPicker = (ColorPicker) convertView.findViewById(R.id.picker);
				SVBar svBar = (SVBar) convertView.findViewById(R.id.svbar);
				GrayBar graybar = (GrayBar) convertView.findViewById(R.id.graybar); 
				colorPicker.addSVBar(svBar); 
  
				if(item.has("color")){
					// Color.parseColor throws IllegalArgumentException for text it cannot parse,
					// which the JSONException catch here does not handle. The gray bar starts at
					// the red channel over 255: "#8040C0" gives 128/255, about 0.5.
					int color = Color.parseColor(Onez.getStr(item,"color"));
					colorPicker.setColor(color);
					colorPicker.setOldCenterColor(color);
					colorPicker.setNewCenterColor(color);
					graybar.setColor(0xffFFFFFF);
					graybar.setValue(Color.red(color)/255f); 
				}
				graybar.setColorPicker(colorPicker);
			}else if(type.equals("seek")){
				// Label plus slider; "value" is set directly as the progress and must be readable
				// as an int.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_seek, null);

 				TextView single_label = (TextView)convertView.findViewById(R.id.label);
 				single_label.setText(Html.fromHtml(Onez.getStr(item,"label")));
 				SeekBar seekbar = (SeekBar) convertView.findViewById(R.id.seekbar);
  
				if(item.has("value")){ 
					seekbar.setProgress(item.getInt("value"));
				}  
   			}else if(type.equals("icon")){
				hasLine = false;
				// The root is kept as a plain View with no ViewGroup cast, so the line logic
				// further down must not run for it; hasLine is false for that reason.
				convertView = inflater.inflate(R.layout.grid_icon, null);
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				String picurl = Onez.getStr(item,"icon");
				if(!picurl.equals("")){
					Onez.SetImageUrl(icon, picurl);
				}
			}else if(type.equals("iconname")){
				hasLine = false;
				convertView = inflater.inflate(R.layout.list_iconname, null);
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				String picurl = Onez.getStr(item,"icon");
				if(!picurl.equals("")){
					Onez.SetImageUrl(icon, picurl);
				}
				TextView text_name = (TextView)convertView.findViewById(R.id.name);
				text_name.setText(Html.fromHtml(Onez.getStr(item,"name"))); 
			}else if(type.equals("grid") || type.equals("table")){
				hasLine = false; 
				final JSONArray items = item.getJSONArray(type.equals("grid")?"items":"childs"); 
				final int total = items.length();
				int cols = 2;
				if(item.has("col")){
					cols = item.getInt("col");
				}
				// Rows are total divided by cols, rounded up: 5 children in 2 columns give 3 rows,
				// the last holding one child and one empty cell. A "col" of 0 makes this modulo
				// throw ArithmeticException, which is not caught here.
				int rows = 0;
				if( total % cols == 0){
					rows = total / cols;
				}else{
					rows = (total / cols)+1;
				}
				AbsListView.LayoutParams p1 = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
				AbsListView.LayoutParams p2 = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
				final LinearLayout boxP = new LinearLayout(mContext);
				boxP.setOrientation(LinearLayout.VERTICAL);
				boxP.setLayoutParams(p1);
				for(int y=0;y<rows;y++){
					final LinearLayout boxC = new LinearLayout(mContext);
					boxC.setOrientation(LinearLayout.HORIZONTAL);
					boxC.setLayoutParams(p2); 
					for(int x=0;x<cols;x++){ 
						final int i = y*cols + x;
						RelativeLayout block = new RelativeLayout(mContext);
						// Width MATCH_PARENT with weight 1 gives every cell the same share of the
						// row, including empty cells past the last child.
						LinearLayout.LayoutParams params = 
								new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT, 
										ViewGroup.LayoutParams.WRAP_CONTENT,
										1.0f);
						block.setLayoutParams(params);  
						if(i<total){
							// Each child is built from the whole child array by index, so its
							// separator logic looks at its neighbours inside the grid.
							View view = getView(mContext, i,
									items, inflater, clickHandler, null);
							block.addView(view);
							// On press (ACTION_DOWN, not release) the child at index i is stored
							// as a string in the parent item's "click_event", and the parent item
							// is sent only when it has "link". Returning true on ACTION_MOVE
							// consumes drag events; other events return false.
							block.setOnTouchListener(new View.OnTouchListener(){ 
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									Onez.Log(event.getAction()); 
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											try {
												item.put("click_event", items.getString(i));
											} catch (JSONException e) {
												e.printStackTrace();
											} 
											if(item.has("link")){
												Message msg = clickHandler.obtainMessage();
												msg.what = 0;
												msg.obj = item;
												clickHandler.sendMessage(msg);
											}
							                break; 
										case MotionEvent.ACTION_MOVE: 
							                return true;
									} 
					        		return false;
								}});
						}
						boxC.addView(block); 
					}
					boxP.addView(boxC);
				}
				convertView = boxP;
  			}else if(type.equals("spinner")){
				// Drop-down row: "values" holds the shown choices separated by "|" (the regex
				// needs the escape), and "keys" holds matching keys in the same order.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_spinner, null);

				TextView single_label = (TextView)convertView.findViewById(R.id.label);

				String label = Onez.getStr(item,"label");
				if(label.equals("")){
					single_label.setVisibility(View.GONE); 
				}else{
					single_label.setText(Html.fromHtml(label));
				}
				
  				Spinner spinner = (Spinner)convertView.findViewById(R.id.spinner);  
  				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, 
  						Onez.getStr(item, "values").split("\\|"));
  		 
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				spinner.setAdapter(adapter);
				spinner.setBackgroundColor(0x00000000);  
   				// Selects the index whose key equals "value": values "Red|Blue", keys "r|b", value
   				// "b" selects 1. With no match the spinner stays on its first entry.
   				if(item.has("value")){
   					String value = Onez.getStr(item, "value");
  					String[] keys = Onez.getStr(item, "keys").split("\\|"); 
  					for(int i=0; i<keys.length; i++) {
  						if(keys[i].equals(value)){
  	  						spinner.setSelection(i);
	  						break;
  						}
  					}
  				} 
			}else if(type.equals("info_pic")){
				// Labelled picture button; tapping the picture sends the row item.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_info_pic, null);

				TextView single_label = (TextView)convertView.findViewById(R.id.label);

				String label = Onez.getStr(item,"label");
				if(label.equals("")){
					single_label.setVisibility(View.GONE); 
				}else{
					single_label.setText(Html.fromHtml(label));
				}
				
  				ImageButton pic_pic = (ImageButton)convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item, "pic");
  				if(!pic.equals("")){
  					Onez.SetImageUrl(pic_pic, pic, 0, 0);
   				}
  				
				pic_pic.setOnClickListener(new View.OnClickListener(){  
					@Override 
					public void onClick(View view) {  
						Message msg = clickHandler.obtainMessage();
						msg.what = 0;
						msg.obj = item;
						clickHandler.sendMessage(msg);
					}  
				});
  			}else if(type.equals("info_pics")){
				hasLine = false;
				// Reuses the title layout and fills only the subject.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_title, null);
				TextView single_subject = (TextView)convertView.findViewById(R.id.subject);
				single_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 
			}else if(type.equals("thumb_text")){
				hasLine = false;
				// "thumb_text" and "cell" build the same layout: picture, subject, and a summary
				// hidden when empty.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_thumb_text, null);
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item,"pic");
  				if(!pic.equals("")){
  					Onez.SetImageUrl(pic_pic, pic,0,0);
 				}
  				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 

				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				
				String summary = Onez.getStr(item,"summary");
				if(summary.equals("")){ 
					text_summary.setVisibility(View.GONE); 
				}else{
					text_summary.setText(Html.fromHtml(summary));
				}
			}else if(type.equals("cell")){
				hasLine = false;
				convertView = (ViewGroup)inflater.inflate(R.layout.list_thumb_text, null);
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item,"pic");
  				if(!pic.equals("")){
  					Onez.SetImageUrl(pic_pic, pic,0,0);
 				}
  				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 

				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				
				String summary = Onez.getStr(item,"summary");
				if(summary.equals("")){ 
					text_summary.setVisibility(View.GONE); 
				}else{
					text_summary.setText(Html.fromHtml(summary));
				}
			}else if(type.equals("thumb_text2")){
				hasLine = false;
				// Same filling as thumb_text with its own layout.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_thumb_text2, null);
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item,"pic");
  				if(!pic.equals("")){
  					Onez.SetImageUrl(pic_pic, pic,0,0);
 				}
  				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 

				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				
				String summary = Onez.getStr(item,"summary");
				if(summary.equals("")){ 
					text_summary.setVisibility(View.GONE); 
				}else{
					text_summary.setText(Html.fromHtml(summary));
				}
			}else if(type.equals("thumb_text3")){
				hasLine = false;
				// Picture and subject only, with no summary.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_thumb_text3, null);
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item,"pic");
  				if(!pic.equals("")){
  					Onez.SetImageUrl(pic_pic, pic,0,0);
 				}
  				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 
			}else if(type.equals("quan")){
				hasLine = false;
				// Feed post: "list" becomes nested rows through SetList, and avatar, h1, and h2
				// with h3 are only made visible when their text is non-empty.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan, null);
				LinearLayout box = (LinearLayout) convertView.findViewById(R.id.box);
  				if(item.has("list")){
  					JSONArray items = item.getJSONArray("list");
  					SetList(box, inflater, items, clickHandler);
  				}
 				String avatar = Onez.getStr(item,"avatar");
				String h1 = Onez.getStr(item,"h1");
				String h2 = Onez.getStr(item,"h2");
				String h3 = Onez.getStr(item,"h3");
				if(!avatar.equals("")){
					// The avatar view is cast to the package's Image class, so the list_quan
					// layout must declare that type for this id.
					Image pic_avatar = (Image) convertView.findViewById(R.id.avatar);
					pic_avatar.setVisibility(View.VISIBLE);
					if(!avatar.equals("")){
						Onez.SetImageUrl(pic_avatar, avatar,0,0);
					}
				}
				if(!h1.equals("")){
					// h1 is shown alone; h2 and h3 are switched on together by a non-empty h2,
					// even when h3 is empty.
					TextView text_h1 = (TextView)convertView.findViewById(R.id.h1);
					text_h1.setVisibility(View.VISIBLE);
					text_h1.setText(Html.fromHtml(h1)); 
				}
				if(!h2.equals("")){
					TextView text_h2 = (TextView)convertView.findViewById(R.id.h2);
					text_h2.setText(Html.fromHtml(h2)); 

					TextView text_h3 = (TextView)convertView.findViewById(R.id.h3);
					text_h3.setText(Html.fromHtml(h3)); 

					text_h2.setVisibility(View.VISIBLE);
					text_h3.setVisibility(View.VISIBLE);
				}
				((ViewGroup) convertView).addView(getline(mContext, 0,true,views != null,false,true));
 			}else if(type.equals("quan_bar")){ 
				hasLine = false;
				// Bar layout only; nothing is read from the item.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_bar, null); 
  			}else if(type.equals("quan_name")){ 
				hasLine = false;
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_name, null); 
				// Name line for a feed post: the subject only.
				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 
  			}else if(type.equals("quan_time")){ 
				hasLine = false;
				// Time and comment footer of a feed post. The ping button opens a popup with like
				// and comment actions, and both update the comment text in place from the server's
				// reply.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_time, null); 
				TextView text_time = (TextView)convertView.findViewById(R.id.time);
				text_time.setText(Html.fromHtml(Onez.getStr(item,"time")));  
				final TextView text_comment = (TextView)convertView.findViewById(R.id.comment);
				String comment = Onez.getStr(item,"comment");
				if(!comment.equals("")){
					text_comment.setVisibility(View.VISIBLE);
					text_comment.setText(Html.fromHtml(comment));
					Talk.HtmlText(text_comment, 16);
				}
				ImageView btn_quan_ping = (ImageView)convertView.findViewById(R.id.btn_quan_ping);
	 			btn_quan_ping.setOnClickListener(new View.OnClickListener(){  
					@Override 
					public void onClick(View view) {  

							//初始化PopupWindow  
							LinearLayout layout2 = new LinearLayout(mContext);
					        LayoutInflater inflater = LayoutInflater.from(mContext);
							View box = inflater.inflate(R.layout.widget_popmenu_quan, null);
					        // Created around an empty layout whose content is replaced right
					        // after; focusable so it takes key and touch focus while open.
					        final PopupWindow popupWindow = new PopupWindow(layout2, 
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    true);
							popupWindow.setFocusable(true);
							//点击外边取消显示
							popupWindow.setOutsideTouchable(true);
							//设置弹出窗体的视图
							popupWindow.setContentView(box);
							// A transparent background drawable is set along with outside touch,
							// so tapping outside the popup dismisses it.
							popupWindow.setBackgroundDrawable(new ColorDrawable(0)); 
				
					        int[] location=new int[2];
					        view.getLocationOnScreen(location); 
					        // Shows the popup at the button's own screen position, lifted 10dp,
					        // with no gravity.
					        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,location[0],location[1]-Onez.dip2px(mContext, 10));      
							 
							final IcoButton btn1 = (IcoButton)box.findViewById(R.id.btn1);
							btn1.init(R.drawable.ico_digg, "赞");
				  			// "digg_text" replaces the default like label, and a successful like
				  			// writes the server's new text back into the item so a rebuilt row
				  			// shows it.
				  			if(item.has("digg_text")){ 
				  				btn1.setText(Onez.getStr(item,"digg_text")); 
				  			}
							btn1.setOnClickListener(new View.OnClickListener(){  
								@Override 
								public void onClick(View view) {  
									popupWindow.dismiss(); 
									 
									RemoteData remote = new RemoteData(); 
									// Sends the like to the item's "action" on the server. Only
									// replies with what == 2 are handled, and their bytes are
									// decoded with the platform default charset before parsing as
									// JSON.
									remote.load(Onez.homepage + "/onez.php?action=submit-"
											+ Onez.getStr(item,"action") +"&type=digg&udid="+ Onez.udid, 
											new Handler(){
										@Override
										public void handleMessage(Message msg) {
											if(msg.what == 2){ 
												String data = new String(msg.getData().getByteArray("data")); 
												try { 
													final JSONObject json = new JSONObject(data);
													if(json.has("digg_text")){
														item.put("digg_text", Onez.getStr(json,"digg_text")); 
														btn1.setText(Onez.getStr(json,"digg_text"));
													}
													if(json.has("comment")){
														text_comment.setVisibility(View.VISIBLE);
														text_comment.setText(Html.fromHtml(Onez.getStr(json,"comment")));
														Talk.HtmlText(text_comment, 16);
													}
													// The whole reply object is also passed to
													// OnezPage.Event after the in-place updates.
													OnezPage.Event(mContext, json);
												} catch (JSONException e1) { 
													e1.printStackTrace();
												}
												
											}
										}
									});
								}  
							});
							IcoButton btn2 = (IcoButton)box.findViewById(R.id.btn2);
							btn2.init(R.drawable.ico_comment, "评论");
							btn2.setOnClickListener(new View.OnClickListener(){  
								@Override 
								public void onClick(View view) {  
									popupWindow.dismiss();
									// BottomForm returns the typed text as message.obj; it is
									// URL-encoded before being put into the comment request.
									BottomForm.show(mContext, view, new Handler(){
										@Override
										public void handleMessage(Message message) {
											final String text = (String)message.obj;
											RemoteData remote = new RemoteData(); 
											remote.load(Onez.homepage + "/onez.php?action=submit-"
													+ Onez.getStr(item,"action") +"&type=comment&text="+ Onez.UrlEncode(text) 
													+"&udid="+ Onez.udid, 
													new Handler(){
												@Override
												public void handleMessage(Message msg) {
													if(msg.what == 2){ 
														String data = new String(msg.getData().getByteArray("data")); 
														try { 
															final JSONObject json = new JSONObject(data);
															if(json.has("comment")){
																text_comment.setVisibility(View.VISIBLE);
																text_comment.setText(Html.fromHtml(Onez.getStr(json,"comment")));
																// Unlike the first comment update above, this call
																// passes no size argument.
																Talk.HtmlText(text_comment); 
															}
															OnezPage.Event(mContext, json);
														} catch (JSONException e1) { 
															e1.printStackTrace();
														}
														
													}
												}
											});
										}
									});
								}  
							});
					}  
				});
 			}else if(type.equals("quan_pictext")){ 
				hasLine = false;
				// Subject and icon of a feed post, the icon loaded into the package's Image type.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_pictext, null); 
				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject"))); 

				Image pic_icon = (Image)convertView.findViewById(R.id.icon);
				String icon = Onez.getStr(item,"icon");
				if(!icon.equals("")){
					Onez.SetImageUrl(pic_icon, icon,0,0);
				}
 			}else if(type.equals("quan_pic")){ 
				hasLine = false;
				// Single feed picture, loaded only when "pic" is non-empty.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_pic, null);
				Image pic_pic = (Image)convertView.findViewById(R.id.pic);
				String pic = Onez.getStr(item,"pic");
				if(!pic.equals("")){
					Onez.SetImageUrl(pic_pic, pic,0,0);
				} 
   			}else if(type.equals("quan_pics")){ 
				hasLine = false;
				// Picture grid with three columns; each entry keeps its picture URL and action.
				convertView = (ViewGroup)inflater.inflate(R.layout.list_quan_pics, null);
				final JSONArray pics = item.getJSONArray("pics");
				ArrayList<HashMap<String, String>> picList = new ArrayList<HashMap<String, String>>();
				for(int i=0; i< pics.length(); i++){
					final JSONObject picItem = pics.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("pic", Onez.getStr(picItem,"pic"));
					map.put("action", Onez.getStr(picItem,"action"));
					picList.add(map);
				}
				
				final PicViewAdapter picViewAdapter = new PicViewAdapter(mContext, picList);
				final MyGridView picsGrid = (MyGridView)convertView.findViewById(R.id.pics); 
				picsGrid.setNumColumns(3);
				picsGrid.setAdapter(picViewAdapter); 
				picsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
					@Override 
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int index, long arg3) { 
						// A picture tap sends a new object holding token "viewphoto" and that
						// picture's action, not the row item.
						try {
							HashMap<String, String> map = picList.get(index);  
							final JSONObject obj = new JSONObject();
							obj.put("token", "viewphoto");
							obj.put("action", map.get("action")); 
							Message msg = clickHandler.obtainMessage();
							msg.what = 0;
							msg.obj = obj;
							clickHandler.sendMessage(msg); 
						} catch(JSONException e) {
							e.printStackTrace();
						} 
					} 
				}); 
  			}else if(type.equals("thumb")){
				hasLine = false;
				// Thumbnail through Image.load, no line.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thumb_item, null);
				ImageView pic = (ImageView)convertView.findViewById(R.id.pic);
				String picurl = Onez.getStr(item,"pic");
				if(!picurl.equals("")){ 
					Image.load(pic, picurl);
				} 
			}else if(type.equals("text2")){ 
				// Subject, optional summary (hidden when empty) and time, with the default
				// separator lines.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_text2, null);
				TextView text_subject = (TextView)convertView.findViewById(R.id.subject);
				text_subject.setText(Html.fromHtml(Onez.getStr(item,"subject")));
				
				TextView text_summary = (TextView)convertView.findViewById(R.id.summary);
				String summary = Onez.getStr(item,"summary"); 
				text_summary.setText(Html.fromHtml(summary));
				if(summary.equals("")){ 
					text_summary.setVisibility(View.GONE); 
				}
				TextView text_time = (TextView)convertView.findViewById(R.id.time); 
 				text_time.setText(Html.fromHtml(Onez.getStr(item,"time")));
 			}else if(type.equals("faq")){
 				hasLine = false;
  				// Q&A row. When "btn" is non-empty, a button layout replaces it and is returned at
  				// once, so that view gets no tag, id, background, padding or lines and is not
  				// stored in views; its click listener takes no action.
  				convertView = inflater.inflate(R.layout.item_faq, null);
  				
 				String btn = Onez.getStr(item,"btn");
  				if(!btn.equals("")){  
  					convertView = inflater.inflate(R.layout.item_faq_btn, null);
  	 				Button btn_info = (Button)convertView.findViewById(R.id.btn_info); 
  	 				btn_info.setOnClickListener(new View.OnClickListener(){  
  	 					@Override 
  	 					public void onClick(View arg0) { 
  	 					}  
  	 				}); 
  	 				return convertView;
  				}
  				
  				RelativeLayout best = (RelativeLayout)convertView.findViewById(R.id.best); 

				TextView subject = (TextView)convertView.findViewById(R.id.subject);
				subject.setText(Html.fromHtml(Onez.getStr(item,"subject")));

				TextView summary = (TextView)convertView.findViewById(R.id.summary); 
				summary.setText(Html.fromHtml(Onez.getStr(item,"summary")));
				
				TextView username = (TextView)convertView.findViewById(R.id.username); 
				username.setText(Onez.getStr(item,"username"));
				
				TextView time = (TextView)convertView.findViewById(R.id.time); 
				time.setText(Onez.getStr(item,"time"));
				
 				// With a "best" value the best block shows and the subject hides; without it the
 				// best block hides. An empty subject is hidden either way.
 				if(Onez.getStr(item,"best").equals("")){
 					best.setVisibility(View.GONE); 
 				}else{
 					subject.setVisibility(View.GONE); 
 				}
 				if(Onez.getStr(item,"subject").equals("")){
 					subject.setVisibility(View.GONE); 
 				} 
 			}else if(type.equals("category")){
				hasLine = false;
  				// Section header with a "更多" button that sends the row item.
  				convertView = (ViewGroup) inflater.inflate(R.layout.list_category, null);
  				TextView text_label = (TextView)convertView.findViewById(R.id.label);
  				text_label.setText(Html.fromHtml(Onez.getStr(item,"label")));
  				
  				Button more = (Button)convertView.findViewById(R.id.more);
  				more.setText("更多");
 				more.setOnClickListener(new View.OnClickListener(){  
 					@Override 
 					public void onClick(View view) {  
 						Message msg = clickHandler.obtainMessage();
						msg.what = 0;
						msg.obj = item;
						clickHandler.sendMessage(msg);
 					}  
 				}); 
			}else if(type.equals("mulpics")){
				hasLine = false;
  				// Multi-picture view built in code; init gets the handler but no item data.
  				MulPics mp = new MulPics(mContext);
 				mp.init(clickHandler, null);
 				convertView = mp;
 			}else if(type.equals("single")){
				hasLine = false;
				// Article card: title, date, picture and description. The picture is set even when
				// "pic" is empty.
				convertView = inflater.inflate(R.layout.dialog_single, null);
				String title = Onez.getStr(item,"subject");
				String picurl = Onez.getStr(item,"pic");
				String desc = Onez.getStr(item,"summary");

 				TextView textview = (TextView)convertView.findViewById(R.id.title);
 				textview.setText(Html.fromHtml(title));
 				
 				TextView date = (TextView)convertView.findViewById(R.id.date);
 				date.setText(Html.fromHtml(Onez.getStr(item,"date")));
 				
 				ImageView pic = (ImageView)convertView.findViewById(R.id.pic);
				Onez.SetImageUrl(pic, picurl,0,0);
  				
  				TextView textdesc = (TextView)convertView.findViewById(R.id.desc);
 				textdesc.setText(Html.fromHtml(desc));
 			}else if(type.equals("news")){
				hasLine = false;
  				// Article list: each entry of "news" with type "pic" or "item" gets its layout;
  				// entries of any other type are skipped. Errors in this part are caught here so
  				// the rest of the row still builds.
  				convertView = inflater.inflate(R.layout.dialog_news, null);
  				final LinearLayout listbox = (LinearLayout) convertView.findViewById(R.id.box);
  				
  				try {
					JSONArray news = item.getJSONArray("news");
					listbox.removeAllViews();
 					for(int i=0;i<news.length();i++){
  						View convertView2 = null;
  						JSONObject obj = news.getJSONObject(i);
  						String type2 = Onez.getStr(obj,"type");
  						if(type2.equals("pic")){
							convertView2 = inflater.inflate(R.layout.dialog_news_pic, null);
							ImageView pic = (ImageView)convertView2.findViewById(R.id.pic);
							Onez.SetImageUrl(pic, Onez.getStr(obj, "pic"),0,0);
							TextView subject = (TextView)convertView2.findViewById(R.id.subject);
							subject.setText(Html.fromHtml(Onez.getStr(obj, "subject")));
  						}else if(type2.equals("item")){
							convertView2 = inflater.inflate(R.layout.dialog_news_item, null);
							ImageView pic = (ImageView)convertView2.findViewById(R.id.pic);
							Onez.SetImageUrl(pic, Onez.getStr(obj, "pic"),0,0);
							TextView subject = (TextView)convertView2.findViewById(R.id.subject);
							subject.setText(Html.fromHtml(Onez.getStr(obj, "subject")));
  						}
  						
  						if(convertView2 != null){
 	  						listbox.addView(convertView2);
							final JSONObject obj2 = obj;
 	 						// On press the tapped entry is stored as "click_event" in the row item
 	 						// and false is returned so the touch goes on; no message is sent here.
 	 						// ACTION_MOVE returns true.
 	 						convertView2.setOnTouchListener(new View.OnTouchListener(){ 

								@Override
								public boolean onTouch(View v, MotionEvent event) {

									Onez.Log(event.getAction());
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											try {
												item.put("click_event", obj2);
											} catch(JSONException e) {
												e.printStackTrace();
											}
											return false;
										case MotionEvent.ACTION_UP:
											break;
										case MotionEvent.ACTION_MOVE:
											return true;
									}
					        		return false;
								}});
  						}
 					}

				} catch(JSONException e) {
					e.printStackTrace();
				} 
			}else if(type.equals("thread")){
				hasLine = false;
				// Forum thread. Empty avatar, replies, rt, date, summary or content hide or skip
				// their views; the subject and nickname are plain text, not HTML.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thread, null);
				
				CircleImageView contact_pic = (CircleImageView) convertView.findViewById(R.id.avatar);
  				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(contact_pic, Onez.getStr(item,"avatar"),0,0);
  				}
				
				// Only items with "uid" get an avatar that opens PageActivity for that user, with
				// the uid URL-encoded into the action.
				if(item.has("uid")){
					contact_pic.setOnClickListener(new View.OnClickListener(){  
						@Override 
						public void onClick(View v) {  
			                Intent intent = new Intent(mContext,PageActivity.class);
			                intent.putExtra("pagetype", "line");
			                intent.putExtra("action", "viewuser&userid="+ 
			                	Onez.UrlEncode(Onez.getStr(item,"uid")));
					        mContext.startActivity(intent);
						}});
				}

				// "noborder" equal to "1" paints the inner box white.
				if(Onez.getStr(item,"noborder").equals("1")){
					LinearLayout box = (LinearLayout) convertView.findViewById(R.id.box);
					box.setBackgroundColor(Color.WHITE);
				}

				TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
  				nickname.setText(Onez.getStr(item,"nickname"));
				
				TextView singlelink_subject = (TextView) convertView.findViewById(R.id.subject);
   				singlelink_subject.setText(Onez.getStr(item,"subject"));

				TextView replies = (TextView) convertView.findViewById(R.id.replies);
				String replies_text = Onez.getStr(item,"replies");
  				replies.setText(Html.fromHtml(replies_text));
				if(replies_text.equals("")){
					replies.setVisibility(View.GONE); 
  				}

				TextView rt = (TextView) convertView.findViewById(R.id.rt);
				String rt_text = Onez.getStr(item,"rt");
   				rt.setText(Html.fromHtml(rt_text));
				if(rt_text.equals("")){
					rt.setVisibility(View.GONE); 
  				}

				TextView date = (TextView) convertView.findViewById(R.id.date);
				String date_text = Onez.getStr(item,"date");
   				date.setText(Html.fromHtml(date_text));
				if(date_text.equals("")){
					date.setVisibility(View.GONE);
  				}

				TextView summary = (TextView) convertView.findViewById(R.id.summary);
				String summary_text = Onez.getStr(item,"summary");
   				summary.setText(Html.fromHtml(summary_text));
				if(summary_text.equals("")){
					summary.setVisibility(View.GONE); 
  				}else{
   					summary.setVisibility(View.VISIBLE); 
				}
				
				TextView content = (TextView) convertView.findViewById(R.id.content);
				String content_text = Onez.getStr(item,"content");
   				content.setText(Html.fromHtml(content_text));
				if(content_text.equals("")){
					content.setVisibility(View.GONE); 
  				}

				LinearLayout picbox = (LinearLayout) convertView.findViewById(R.id.picbox);
  				// "pics" and "comments" become nested rows through SetList. An empty array hides
  				// its container, while a missing key leaves the container as the layout defines
  				// it.
  				if(item.has("pics")){
  					final JSONArray pics = item.getJSONArray("pics");
  					if(pics.length()>0){
  						SetList(picbox, inflater, pics, clickHandler);
  					}else{
  						picbox.setVisibility(View.GONE);
  					}
  				} 

				LinearLayout comments = (LinearLayout) convertView.findViewById(R.id.comments);
  				if(item.has("comments")){
  					final JSONArray commentItems = item.getJSONArray("comments");
  					if(commentItems.length()>0){
  						SetList(comments, inflater, commentItems, clickHandler);
  					}else{
  						comments.setVisibility(View.GONE);
  					}
  				}
			}else if(type.equals("thread_pic")){
				hasLine = false;
				// Single thread picture, loaded only when "pic" is non-empty.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thread_pic, null);
				
				ImageView image = (ImageView) convertView.findViewById(R.id.pic);
  				String pic = Onez.getStr(item,"pic");
				if(!pic.equals("")){
					Onez.SetImageUrl(image, pic,0,0);
  				}	
			}else if(type.equals("thread_text")){
				hasLine = false;

				// Avatar plus HTML text for one line of a thread.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thread_text, null);

				CircleImageView image = (CircleImageView) convertView.findViewById(R.id.avatar);
  				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(image, avatar,0,0);
  				}	

				TextView text = (TextView) convertView.findViewById(R.id.text);
				text.setText(Html.fromHtml(Onez.getStr(item,"text")));
			}else if(type.equals("thread_reply")){
				hasLine = false;

				// Reply row: avatar, optional rt, text and nested comments. Unlike "thread", an
				// empty comments array leaves the container visible.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thread_reply, null);

				CircleImageView image = (CircleImageView) convertView.findViewById(R.id.avatar);
  				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(image, avatar,0,0);
  				}	

				TextView rt = (TextView) convertView.findViewById(R.id.rt);
				String rt_text = Onez.getStr(item,"rt");
   				rt.setText(Html.fromHtml(rt_text));
				if(rt_text.equals("")){
					rt.setVisibility(View.GONE); 
  				} 
				
				TextView content = (TextView) convertView.findViewById(R.id.text);
    			content.setText(Html.fromHtml(Onez.getStr(item,"text")));

				LinearLayout comments = (LinearLayout) convertView.findViewById(R.id.comments);
  				if(item.has("comments")){
  					final JSONArray commentItems = item.getJSONArray("comments");
  					if(commentItems.length()>0){
  						SetList(comments, inflater, commentItems, clickHandler);
  					} 
  				} 
			}else if(type.equals("thread2")){
				hasLine = false;
				// Compact thread item: avatar, plain-text subject and HTML summary.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_thread2_item, null);
				
				ImageView contact_pic = (ImageView) convertView.findViewById(R.id.avatar);
  				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(contact_pic, Onez.getStr(item,"avatar"),0,0);
  				}
				
				TextView singlelink_subject = (TextView) convertView.findViewById(R.id.subject);
   				singlelink_subject.setText(Onez.getStr(item,"subject"));

				TextView summary = (TextView) convertView.findViewById(R.id.summary);
   				summary.setText(Html.fromHtml(Onez.getStr(item,"summary")));
					
			}else if(type.equals("replyuser")){
				hasLine = false;
				// Reply user line: avatar with plain-text nickname and time.
				convertView = (ViewGroup) inflater.inflate(R.layout.list_replyuser_item, null);
				
				ImageView contact_pic = (ImageView) convertView.findViewById(R.id.avatar);
  				String avatar = Onez.getStr(item,"avatar");
				if(!avatar.equals("")){
					Onez.SetImageUrl(contact_pic, Onez.getStr(item,"avatar"),0,0);
  				}
				
				TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
  				nickname.setText(Onez.getStr(item,"nickname"));
				
				TextView time = (TextView) convertView.findViewById(R.id.time);
  				time.setText(Onez.getStr(item,"time"));
				
			}else if(!type.equals("tip")){ 
				// Any other type except the tip built above is built by UI.get.
				convertView = UI.get(type, item); 
			}

			// An unknown type with nothing built ends up as an empty RelativeLayout with no tag,
			// id or decoration; it is still stored in views below.
			if(convertView == null){
				convertView = new RelativeLayout(mContext); 
			}else{ 
				// The tag carries the item so callers can get the JSON back from the view; the id
				// is set to the row position, replacing any id from the layout.
				convertView.setTag(item);
				convertView.setId(position);
				// "bg" is an int colour and "background" a colour string; when both are set,
				// "background" wins because it is applied second. For rows that keep their lines,
				// the background resource set further down replaces both.
				if(item.has("bg")){ 
					int bg = item.getInt("bg");
					convertView.setBackgroundColor(bg);
				}
				if(item.has("background")){  
					convertView.setBackgroundColor(
							Color.parseColor( Onez.getStr(item, "background") ));
				}
				// Despite its name, "margin" is applied as padding in dp. One value sets all four
				// sides ("10" gives 10dp each); four values are top, right, bottom, left; any
				// other count gives zero padding. A non-number throws NumberFormatException, which
				// is not caught here.
				if(item.has("margin")){ 
					int top=0,right=0,bottom=0,left=0; 
					String[] margin = Onez.getStr(item, "margin").split(" ");

					if(margin.length == 1){
						top = right = bottom = left = Onez.dip2px(mContext, Float.parseFloat(margin[0]));
					}else if(margin.length == 4){
						top = Onez.dip2px(mContext, Float.parseFloat(margin[0]));
						right = Onez.dip2px(mContext, Float.parseFloat(margin[1]));
						bottom = Onez.dip2px(mContext, Float.parseFloat(margin[2]));
						left = Onez.dip2px(mContext, Float.parseFloat(margin[3]));
					}
					convertView.setPadding(left, top, right, bottom);
				}
				// "line" overrides the type's default: "1" turns lines on, and any other value
				// turns them off.
				if(item.has("line")){
					hasLine = Onez.getStr(item, "line").equals("1");
				}
				// Rows are drawn as groups: a row is first when it starts the list or follows a
				// title, space, search, map or "nobg" = "1" row, and last when it ends the list or
				// comes before one of those.
				if(hasLine){
					boolean is_first = false;
					boolean is_last = false;
					if(position == 0){ 
						is_first = true; 
					}else{ 
						JSONObject prev = info.get(position-1); 
						if(Onez.getStr( prev ,"type").equals("title") 
								|| Onez.getStr( prev ,"type").equals("space") 
								|| Onez.getStr( prev ,"type").equals("search") 
								|| Onez.getStr( prev ,"nobg").equals("1") 
								|| Onez.getStr( prev ,"type").equals("map")){ 
							is_first = true; 
						}
					}
					if(position == info.size() -1){ 
						is_last = true; 
					}else{ 
						JSONObject next = info.get(position+1); 
						if(Onez.getStr(next,"type").equals("title") 
								|| Onez.getStr(next,"type").equals("space")
								|| Onez.getStr(next,"type").equals("search") 
								|| Onez.getStr(next,"nobg").equals("1") 
								|| Onez.getStr(next,"type").equals("map")){ 
							is_last = true;
							((ViewGroup) convertView).addView(getline(mContext,0,true,views != null,is_first,is_last));
						}
					} 
					// "first" and "last" force the flags by key presence alone, after the
					// neighbour checks.
					if(item.has("first")){
						is_first = true;
					} 
					if(item.has("last")){
						is_last = true;
					} 
					// Lined rows get item_normal, except rows built for SetList (views null)
					// without "link", which get pic_item_normal instead.
					convertView.setBackgroundResource(R.drawable.item_normal);  
					if(views == null && !item.has("link")){
						convertView.setBackgroundResource(R.drawable.pic_item_normal);  
					} 
					// This cast assumes the row root is a ViewGroup; type branches whose root is a
					// plain View set hasLine false.
					ViewGroup box = (ViewGroup)convertView;
					if(!Onez.getStr(item,"noline").equals("1")){
						// A row that is both first and last gets a top line (inserted at index 0)
						// and a bottom line; first gets only the top, last only a full-width
						// bottom, and a middle row a bottom line inset 15dp.
						if(is_first && is_last){
							box.addView(getline(mContext,0,false,views != null,is_first,is_last),0);
							box.addView(getline(mContext,0,true,views != null,is_first,is_last));
						}else if(is_first){
							box.addView(getline(mContext,0,false,views != null,is_first,is_last),0);
						}else if(is_last){
							box.addView(getline(mContext,0,true,views != null,is_first,is_last));
						}else{
							box.addView(getline(mContext,15,true,views != null,is_first,is_last));
						} 
						// Adds another 15dp-inset bottom line to the first row of the list and to
						// rows after a title, space or map row.
						if(position > 0){
							JSONObject prev = info.get(position-1); 
							if(Onez.getStr( prev ,"type").equals("title") 
									|| Onez.getStr( prev ,"type").equals("space")
									|| Onez.getStr( prev ,"type").equals("map")){ 
								box.addView(getline(mContext,15,true,views != null,is_first,is_last));
							}  
						}else if(position == 0){
							box.addView(getline(mContext,15,true,views != null,is_first,is_last));
						}
					}
				} 
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		// Caches the finished row by position, including the empty fallback; the early returns for
		// a short "slide" and the "faq" button skip this.
		if(views != null){
			views.put(position, convertView);
		}
		return convertView;
	}
	/**
	 * Builds one grey separator line sized in dp for a RelativeLayout parent. It is 1dp thick when
	 * islist is set and the row is not last, and 0.5dp otherwise. left is a dp inset from the
	 * start, and isbottom pins the line to the parent's bottom; a line without it sits at the top.
	 */
	private static View getline(Context mContext, int left, boolean isbottom, 
			boolean islist, boolean is_first,boolean is_last){ 
		View line = new View(mContext);
		// The 1dp height here is always overwritten by one of the two branches below.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Onez.dip2px(mContext, 1) );
		if(islist && !is_last){
			p.height = Onez.dip2px(mContext, 1) ;
		}else{
			p.height = Onez.dip2px(mContext, 0.5f) ;
		}
		if(left > 0){
			p.setMargins(Onez.dip2px(mContext, left), 0, 0, 0);
		}
		// ALIGN_PARENT_BOTTOM only takes effect when the row root is a RelativeLayout; in other
		// parents the rule is ignored.
		if(isbottom){
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		line.setLayoutParams(p); 
		line.setBackgroundColor(0xFFE5E5E5);
		return line;
	}
	
	/**
	 * Grid adapter for "quan_pics": one picture per map, read from its "pic" entry.
	 */
	public static class PicViewAdapter extends BaseAdapter 
	{ 
	    Context mContext;   
		 ArrayList<HashMap<String, String>> info;
	 
	    /**
	     * Taken from the context passed to the constructor and used to inflate each cell.
	     */
	    LayoutInflater mLayoutInflater;
	    public PicViewAdapter(Context mContext, ArrayList<HashMap<String, String>> info) 
	    { 
	    	this.info = info;
		    mLayoutInflater = LayoutInflater.from(mContext);
	    }
	 
		 /**
		  * Swaps in a new list and redraws; the grid's click handler in getView still reads the
		  * list it captured when the row was built.
		  */
		 public void update(ArrayList<HashMap<String, String>> info)
		 {
			 this.info = info;
			 notifyDataSetChanged();
		 }
	    @Override
	    public int getCount()
	    {
	        return info.size();
	    }
	 
	    @Override
	    public Object getItem(int position)
	    {
	        // Returns the position itself, not the map; callers index the list directly instead.
	        return position;
	    }
	 
	    @Override
	    public long getItemId(int position)
	    {
	        return position;
	    }
	 
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent)
		    { 
		    	// Recycles the cell view when given one. When "pic" is empty nothing is loaded, so
		    	// a recycled cell keeps the picture it showed before.
		    	if (convertView == null){ 
		        	convertView = mLayoutInflater.inflate(R.layout.pics_item, null);
		        }
		       
	    		HashMap<String, String> item = info.get(position);
		        
				ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);
				String pic = item.get("pic");
				if(!pic.equals("")){
					Onez.SetImageUrl(pic_pic, pic,0,0);
				}  
		      
		        return convertView;
	    }
	}

	/**
	 * Grid adapter for the tab bar; each map supplies "text" and optionally "current" and "num".
	 */
	public static class TabViewAdapter extends BaseAdapter
	{ 
		Context mContext;
		ArrayList<HashMap<String, String>> info;

		LayoutInflater mLayoutInflater;
		public TabViewAdapter(Context mContext, ArrayList<HashMap<String, String>> info)
		{
			this.mContext = mContext;
			this.info = info;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		public void update(ArrayList<HashMap<String, String>> info)
		{
			this.info = info;
			notifyDataSetChanged();
		}
		@Override
		public int getCount()
		{
			return info.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
			if (convertView == null){
				convertView = mLayoutInflater.inflate(R.layout.tab_item, null);
			}

			HashMap<String, String> item = info.get(position);

			TextView subject = (TextView)convertView.findViewById(R.id.text);
			RelativeLayout line = (RelativeLayout)convertView.findViewById(R.id.line);

			subject.setText(item.get("text"));
			// The constant-first equals handles a missing "current"; only "1" shows the underline.
			if("1".equals(item.get("current"))){ 
				line.setVisibility(View.VISIBLE);
			}else{
				line.setVisibility(View.GONE);
			} 
			
			TextView dot = (TextView)convertView.findViewById(R.id.dot); 
			
			// Badge: a missing or empty num hides it. A value starting with "-" is cleared and
			// shown as a bare 10dp dot; for example "5" shows "5" and "-1" shows a small empty
			// dot.
			String tmpnum = item.get("num");

 			if(tmpnum != null && !tmpnum.equals("")){ 
 				if(tmpnum.startsWith("-")){
 					tmpnum = "";
 				}
  				dot.setText(tmpnum);
		 		dot.setVisibility(View.VISIBLE); 
				 if(tmpnum.equals("")){
				   	// The cast needs the dot's parent in tab_item to be a RelativeLayout. Once
				   	// resized to 10dp, a recycled cell keeps that size for later values.
				   	RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)
							dot.getLayoutParams();
				   	p.width = Onez.dip2px(mContext, 10);
				   	p.height = Onez.dip2px(mContext, 10);
					dot.setLayoutParams(p);
				}
		 	}else{
		 		dot.setVisibility(View.GONE);
		 	} 
			return convertView;
		}
	}  
	 
}
