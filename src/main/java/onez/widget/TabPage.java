/*
 * Builds a tabbed screen from a JSON description: a header, a row of tab labels in a GridView, and
 * a swipeable pager with one OnezPage per entry in "tabs". Each page is stored under its "action"
 * string, which also serves as the tab's token. tabList holds the per-label state ("current",
 * "num") that the grid adapter draws. Tapping a label goes through SelTab to move the pager, and a
 * swipe arrives in onPageSelected, which marks the label and runs that page's initOnce. numUpdate
 * and onPageSelected use the adapter and pager without checks, so init must run first; SelTab does
 * nothing before it.
 */
package onez.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabPage extends RelativeLayout implements ViewPager.OnPageChangeListener {
	
	private Context context;
	private JSONObject json;
	private Header header;
	public Footer footer;
	
	/**
	 * Pages keyed by token, the tab's "action". Two tabs with the same action share one key, so
	 * the later page replaces the earlier one here while both stay in the pager.
	 */
	private HashMap<String,OnezPage> TabPages = new HashMap<String,OnezPage>();
	
	private View convertView;
	private LayoutInflater inflater;
	
	private OnezViewPager pageBox;
	private LinearLayout pageMain; //HeaderBox + PageBox
	
	private ArrayList<HashMap<String, String>> tabList = new ArrayList<HashMap<String, String>>();
	/**
	 * Token of the selected tab. It is empty until init takes the "index" value or the first tab's
	 * token.
	 */
	private String tabIndex = "";
	private OnezListView.TabViewAdapter tabViewAdapter;
	
	/**
	 * Sum of every page's newMsgNum as of the last numUpdate call.
	 */
	public int newMsgNum = 0;
	
	public TabPage(Context context) {
		super(context);
		this.context = context;
		// Only this constructor gives the view a fixed id.
		this.setId(1001);
	}

	public TabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public TabPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * Recounts from the pages themselves. For example, pages with 2 and 0 new messages give
	 * newMsgNum 2 and labels "2" and "", because a zero count shows as empty text. A token with no
	 * page in TabPages throws here.
	 */
	public void numUpdate(){
		newMsgNum = 0;
		for(int i=0;i<tabList.size();i++){
			String key = tabList.get(i).get("token");
			OnezPage page = TabPages.get(key);
			newMsgNum += page.newMsgNum;
			tabList.get(i).put("num", page.newMsgNum>0?""+page.newMsgNum:"");
		}
		tabViewAdapter.notifyDataSetChanged();
		if(footer!=null){
			footer.numUpdate();
		}
	}
	
	public void init(JSONObject json){
		this.json = json;
		
		try {
			// getJSONArray throws JSONException when "tabs" is missing, and the empty catch below
			// swallows it, so the view stays empty.
			JSONArray tabs = json.getJSONArray("tabs");
			if(tabs!=null){
				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.oneztab, null);
				this.addView(convertView);
				
				pageMain = (LinearLayout) convertView.findViewById(R.id.pageMain);
				pageBox = (OnezViewPager) convertView.findViewById(R.id.onezPageBox);
				pageBox.setOnPageChangeListener(this);
				
				//TabPage Header
				ViewGroup tabBox = (ViewGroup) inflater.inflate(R.layout.list_tab, null);
				// Index 0 puts the tab strip above the pager inside pageMain.
				pageMain.addView(tabBox, 0);
				header = new Header(pageMain, clickHandler);
				if(json.has("left")) header.SetLeft(json.getJSONObject("left"));
				if(json.has("right")) header.SetRight(json.getJSONObject("right"));
				if(json.has("title")) header.SetTitle(json.getString("title"));
				// "name" is applied after "title", so when both are present the header shows
				// "name".
				if(json.has("name")) header.SetTitle(json.getString("name"));
				
				//加载多个子栏目
				tabIndex = Onez.getStr(json, "index");
				tabList = new ArrayList<HashMap<String, String>>();
				ArrayList<View> pageViews = new ArrayList<View>();
				
				for(int i=0;i<tabs.length();i++){
					JSONObject item = tabs.getJSONObject(i);
					String name = Onez.getStr(item, "name");
					String token = Onez.getStr(item, "action");
					String action = Onez.getStr(item, "action");
					// With no "index" given, the first tab becomes the selected one.
					if(tabIndex.equals("")){
						tabIndex = token;
					}
					
					OnezPage page = new OnezPage(context);
					page.pageJson = item;
					page.tab = this;
					TabPages.put(token, page);
					String ptype = Onez.getStr(page.pageJson, "pagetype");
					// Each page gets initOnce here with "hidden" and its action. onPageSelected
					// calls it again for whichever page the user reaches.
					page.initOnce((Activity) context, OnezPage.GetPageType(ptype), "hidden", action);
					pageViews.add(page);
					
					//NavBar CheckedIndex
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("text", Onez.getStr(item, "name"));
					map.put("token", Onez.getStr(item, "action"));
					map.put("pagetype", Onez.getStr(item, "pagetype"));
					map.put("action", Onez.getStr(item, "action"));
					// This compares against tabIndex as it stands now, which is still right when
					// "index" names a later tab.
					map.put("current", tabIndex.equals(token)?"1":"0");
					map.put("num", "");
					tabList.add(map);
				}
				AdPageAdapter adapter = new AdPageAdapter(pageViews);
				pageBox.setAdapter(adapter);
				
				tabViewAdapter = new OnezListView.TabViewAdapter(context, tabList);
				GridView tab = (GridView) tabBox.findViewById(R.id.tab);
				tab.setTag(tabViewAdapter);
				// One column per tab keeps all the labels in a single row.
				tab.setNumColumns(tabs.length());
				tab.setAdapter(tabViewAdapter);
				tab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						String index = tabList.get(position).get("token");
						SelTab(index);
					}
				});
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * Flags the label whose token matches and moves the pager to its position. A token that
	 * matches nothing clears every flag and leaves the pager where it is.
	 */
	public void SelTab(String index){
		if(tabViewAdapter!=null){
			tabIndex = index;
			
			for(int i=0;i<tabList.size();i++){
				String tabToken = tabList.get(i).get("token");
				tabList.get(i).put("current", tabIndex.equals(tabToken)?"1":"0");
				if(tabIndex.equals(tabToken)){
					pageBox.setCurrentItem(i);
				}
			}
			tabViewAdapter.notifyDataSetChanged();
		}
	}
	
	public void onDestroy(){
		for(OnezPage page : TabPages.values()){
			page.onDestroy();
		}
	}

    /**
     * Receives header actions as a JSONObject in msg.obj. "back" does nothing here, "menu" builds
     * a Menu from the "menus" array, and every other token goes to OnezPage.Event.
     */
    public Handler clickHandler = new Handler(){
        public void handleMessage(Message msg){
        	JSONObject json = (JSONObject) msg.obj;
        	String token = Onez.getStr(json, "token");
        	if(token.equals("back")){
        		
        	}else{
        		if(token.equals("menu")){
        			try {
						JSONArray menus = json.getJSONArray("menus");
        				// The Menu is not kept. It receives this same handler.
        				Menu pageMenu = new Menu(context, menus, clickHandler);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}else{
	        		OnezPage.Event(context, json);
        		}
        	}
        }
    };
	
    @Override  
    public void onPageScrollStateChanged(int arg0){
    }

    @Override  
    public void onPageScrolled(int arg0,float arg1,int arg2){
    }
    
	@Override
	public void onPageSelected(int index) {
		for(int i=0;i<tabList.size();i++){
			if(i==index){
				String tabToken = tabList.get(i).get("token");
				tabIndex = tabToken;
				tabList.get(i).put("current", "1");
				
				OnezPage page = TabPages.get(tabToken);
				String ptype = Onez.getStr(page.pageJson, "pagetype");
				// The page now shown gets initOnce again with its tab's action.
				page.initOnce((Activity) context, OnezPage.GetPageType(ptype), "hidden", tabList.get(i).get("action"));
			}else{
				tabList.get(i).put("current", "0");
			}
		}
		tabViewAdapter.notifyDataSetChanged();
	}
}
