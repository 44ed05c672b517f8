/*
 * Builds a bottom navigation bar from a JSON array of nav items and switches the page shown above
 * it. Init makes one page per item: a TabPage when the item has "tabs", otherwise an OnezPage. It
 * adds each page to the container, registers it in the static pages map under its "pagetoken", and
 * decodes the item's icons into the static pics map. A GridView, fed by FooterViewAdapter over the
 * same array, draws each item's icon, name and badge. A tap goes through SelFooter, which sets
 * curPage, redraws the grid and shows only the matching page. numUpdate recomputes the badges from
 * the pages' counts, so Init must run before it or SelFooter.
 */
package onez.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import onez.activity.WebActivity;
import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Footer {
    public static HashMap<String, String>  nums  = new HashMap<String, String>();
	/**
	 * Icon bitmaps keyed by pagetoken plus "_normal" or "_selected", and optionally "_normal2" or
	 * "_selected2"; getView reads them by the same keys.
	 */
	public static HashMap<String, Bitmap>  pics  = new HashMap<String, Bitmap>();
	/**
	 * Page views keyed by pagetoken, filled by Init and read by numUpdate, SelFooter and
	 * onDestroy; being static, every Footer instance shares it.
	 */
	public static HashMap<String, ViewGroup> pages = new HashMap<String, ViewGroup>();
	private JSONArray   navs       = null;
	private Context     context    = null;
	public RelativeLayout   footerBox  = null;
	private GridView    footer     = null;
	private ViewGroup   convertView= null;
    private Handler handler = null;
    /**
     * Token of the page now shown; getView compares each item's token with it to pick the selected
     * icon and text color.
     */
    private String curPage="";
    public int newMsgNum=0;

	public FooterViewAdapter footerViewAdapter;
	private LayoutInflater inflater;
	
	/**
	 * Requires convertView to already have a parent ViewGroup and RelativeLayout.LayoutParams;
	 * otherwise the casts below fail. The footer is added to that parent, not to the page
	 * container itself.
	 */
	public Footer(ViewGroup tmpConvertView, Handler hdl){
		handler = hdl;
		context = tmpConvertView.getContext();
		convertView = tmpConvertView;
		inflater = LayoutInflater.from(context);
		footerBox = (RelativeLayout) inflater.inflate(R.layout.item_footer, null);
		
		//给页面容器留出底部 50 dip 的边距
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) convertView.getLayoutParams();
		p.setMargins(0, 0, 0, Onez.dip2px(context, 50));
		convertView.setLayoutParams(p);
		
		((ViewGroup)convertView.getParent()).addView(footerBox);
	}
	
	/**
	 * Resets newMsgNum, then adds each page's own newMsgNum to it and writes that page's "num"
	 * into its nav item. A count of 3 becomes "3"; zero or below becomes "", which getView treats
	 * as no badge. The counts are then broadcast as one token-to-count object, and the grid is
	 * redrawn.
	 */
	public void numUpdate(){
	    newMsgNum = 0;
	    
	    try {
	        JSONObject numUpdates=new JSONObject();
	        for(int i = 0;i<navs.length();i++){
	            JSONObject item = navs.getJSONObject(i);
                String myToken = Onez.getStr(item, "pagetoken");
                ViewGroup page = pages.get(myToken);
                
                // A page with id 1001 is handled as a TabPage; any other id is cast to OnezPage.
                if(page.getId()==1001){
                    TabPage tabpage=((TabPage)page);
                    newMsgNum += tabpage.newMsgNum;
                    item.put("num", tabpage.newMsgNum > 0 ? "" + tabpage.newMsgNum : "");
                    numUpdates.put(myToken, tabpage.newMsgNum);
                }else{
                    OnezPage onezpage=((OnezPage)page);
                    newMsgNum += onezpage.newMsgNum;
                    item.put("num", onezpage.newMsgNum > 0 ? "" + onezpage.newMsgNum : "");
                    numUpdates.put(myToken, onezpage.newMsgNum);
                }
	        }
	        
	        Onez.Board("numupdate", context, numUpdates);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    
	    // The adapter holds this same navs array, so redrawing is enough to show the new "num"
	    // values.
	    footerViewAdapter.notifyDataSetChanged();
	    
	}

	/**
	 * Only the first item (i == 0) becomes curPage and starts visible; every other page starts
	 * GONE.
	 */
	public void Init(JSONArray tmpnavs){
		navs = tmpnavs;
		
		//先缓存一下页面，一次性提取
		try {
		for(int i = 0;i<navs.length();i++){
			JSONObject item = navs.getJSONObject(i);
			String myToken = Onez.getStr(item, "pagetoken");
			String action = Onez.getStr(item, "action");
	        if(item.has("tabs")){
	            TabPage tabpage=new TabPage(context);
	            tabpage.footer = this;
	            tabpage.init(item);
	            
	            if(i==0){
	                curPage=myToken;
	                tabpage.setVisibility(View.VISIBLE);
	            }else{
	                tabpage.setVisibility(View.GONE);
	            }
	            pages.put(myToken, tabpage);
	            convertView.addView(tabpage);
	        }else{
	            OnezPage page = new OnezPage(context);
	            page.footer = this;
	            page.pageJson = item; 
	            if(i==0){
	                curPage=myToken;
	                page.setVisibility(View.VISIBLE);
	            }else{
	                page.setVisibility(View.GONE);
	            }
	            // An OnezPage's content is built here only for the first item or when "preload" is
	            // "1"; the others get initOnce when SelFooter runs.
	            if(i==0||Onez.getStr(item, "preload").equals("1")){
	            	String ptype = Onez.getStr(item, "pagetype");
    	            page.initOnce((Activity)context,OnezPage.GetPageType(ptype),Onez.getStr(item, "name"),action); 
	            }

	            pages.put(myToken, page);
	            convertView.addView(page);
	        }
	        
            
            // Decodes everything from index 22 of "icon1" and "icon2". If either key is missing,
            // getString throws, the loop stops, and footerViewAdapter is never created.
            pics.put(myToken+"_normal", Onez.stringToBitmap(item.getString("icon1").substring(22)));
            pics.put(myToken+"_selected", Onez.stringToBitmap(item.getString("icon2").substring(22)));
            if(item.has("icon3")){
            	pics.put(myToken+"_normal2", Onez.stringToBitmap(item.getString("icon3").substring(22)));
            }
            if(item.has("icon4")){
            	pics.put(myToken+"_selected2", Onez.stringToBitmap(item.getString("icon4").substring(22)));
            }
            
            // Starts every badge at "0", which getView hides, until numUpdate writes real counts.
            item.put("num", "0");
		}
		       
        footerViewAdapter = new FooterViewAdapter(navs);
        
        }catch(JSONException e) {
		     e.printStackTrace();
		}

		
		footer  = (GridView)footerBox.findViewById(R.id.footer);
		
		footer.setAdapter(footerViewAdapter);
		footer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				SelFooter(index);
			}
		});
		// One column per nav item keeps every entry on a single row.
		footer.setNumColumns(navs.length());
		
		//设置颜色
		try {
	        // Colors come from the "info" object of Onez.config. Color.parseColor throws
	        // IllegalArgumentException on a malformed string, and this block does not catch it.
	        JSONObject info = Onez.config.getJSONObject("info");
	        footer.setBackgroundColor(Color.parseColor(info.getString("footer_bgcolor")));
	        RelativeLayout line_footer = (RelativeLayout) footerBox.findViewById(R.id.line_footer);
	        line_footer.setBackgroundColor(Color.parseColor(info.getString("footer_linecolor")));
	    } catch (JSONException e) {
	        e.printStackTrace();
	    };
	}
	
	/**
	 * When the item has "login" equal to "1" and Onez.uid is empty, this opens the web login page
	 * instead of switching. A JSONException is swallowed silently here.
	 */
	public void SelFooter(int index){
		try {
			JSONObject json = navs.getJSONObject(index);

			String token = Onez.getStr(json, "pagetoken");
			if(Onez.getStr(json, "login").equals("1") && Onez.uid.equals("")){
			    Intent intent = new Intent(context, WebActivity.class);
			    intent.putExtra("url", Onez.pagepath+"/index.php#login");
			    intent.putExtra("subject", "hidden");
		        context.startActivity(intent);
			}else{
				SelFooter(token);
			}
		}catch(JSONException e) {
		}
		
	}
	
	/**
	 * The adapter is redrawn first so the selected icon and color follow curPage. Every OnezPage
	 * then gets initOnce, not just the one being shown. A token that matches no item leaves all
	 * pages GONE.
	 */
	public void SelFooter(String token){
	    curPage = token;
	    if(footerViewAdapter!=null){

			footerViewAdapter.notifyDataSetChanged();
	    }
	    
	    //底部点击后重绘页面

	    for(int i = 0;i<navs.length();i++){
	        try {
		    	JSONObject item = navs.getJSONObject(i);
	            String myToken = Onez.getStr(item, "pagetoken");
	            String action = Onez.getStr(item, "action");
	            
	            ViewGroup page = pages.get(myToken); 
	            if(page.getId()!=1001)
	            {
	                OnezPage onezpage=(OnezPage)page;
        	    	String ptype = Onez.getStr(onezpage.pageJson, "pagetype");
	                onezpage.initOnce((Activity)context,OnezPage.GetPageType(ptype),Onez.getStr(onezpage.pageJson, "name"),action);
	            }
	            if(myToken.equals(curPage)){
	                page.setVisibility(View.VISIBLE);
	            }else{
	                page.setVisibility(View.GONE);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	}
	/**
	 * Works like SelFooter(String), but also passes tabToken to every TabPage, hidden ones
	 * included. A JSONException here ends the whole loop, whereas the one-argument overload skips
	 * only the failing item.
	 */
	public void SelFooter(String token,String tabToken){
        curPage = token;
        if(footerViewAdapter!=null){ 
            footerViewAdapter.notifyDataSetChanged();
        }
        
        //底部点击后重绘页面

        try {
	        for(int i = 0;i<navs.length();i++){
	            JSONObject item = navs.getJSONObject(i);
	            String myToken = Onez.getStr(item, "pagetoken");
	            String action = Onez.getStr(item, "action");
	            
	            ViewGroup page = pages.get(myToken); 
	            if(page.getId()==1001)
	            {
	                TabPage tabpage=((TabPage)page);
	                tabpage.SelTab(tabToken);
	            }
	            else
	            {
	                OnezPage onezpage=(OnezPage)page;
        	    	String ptype = Onez.getStr(onezpage.pageJson, "pagetype");
	                onezpage.initOnce((Activity)context,OnezPage.GetPageType(ptype),Onez.getStr(onezpage.pageJson, "name"),action);
	            }
	            if(myToken.equals(curPage)){
	                page.setVisibility(View.VISIBLE);
	            }else{
	                page.setVisibility(View.GONE);
	            }
	        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Iterates the static map, so it also reaches pages registered by any other Footer instance.
	 */
	public void onDestroy(){
		 Iterator<Map.Entry<String, ViewGroup>> iter = pages.entrySet().iterator(); 
         while (iter.hasNext()) { 
             Map.Entry<String, ViewGroup> entry = iter.next(); 
             ViewGroup page = entry.getValue();
             if(page.getId()==1001){
            	 TabPage tabpage=(TabPage)page;
            	 tabpage.onDestroy(); 
             }else{
	             OnezPage onezpage=(OnezPage)page;
	        	 onezpage.onDestroy();
			 } 
         }
	}

	/**
	 * Produces one grid cell per entry of the nav array.
	 */
	public class FooterViewAdapter extends BaseAdapter{

		JSONArray info;
			
		public FooterViewAdapter(JSONArray tmpinfo){
			info = tmpinfo;
		}
			
		public void update(JSONArray tmpinfo){
			info = tmpinfo;
			this.notifyDataSetChanged(); 
		}
		
		@Override
		public int getCount() {
			return info.length();
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON item.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the cell the GridView recycles and inflates only when none is supplied.
			if (convertView==null){
				convertView = inflater.inflate(R.layout.footer_item, null);
			}
			try {
				JSONObject item = info.getJSONObject(position);
		
				TextView  subject  = (TextView) convertView.findViewById(R.id.text);
				TextView  dot  = (TextView) convertView.findViewById(R.id.dot);
				
				subject.setText(Onez.getStr(item, "name")); 
				String token=Onez.getStr(item, "pagetoken");
				
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				
				String tmpnum=Onez.getStr(item, "num");
                // "0" or "" hides the dot. A negative count such as "-1" is rewritten to "" and
                // shows as an empty dot sized 10x10 dip. A positive count such as "5" shows its
                // digits at the dot's layout size.
                if(tmpnum.equals("0")||tmpnum.equals("")){
                    dot.setVisibility(View.GONE);
                }else{
                    if(tmpnum.startsWith("-")){
                        tmpnum="";
                    }
                    dot.setText(tmpnum);
                    dot.setVisibility(View.VISIBLE);
                    if(tmpnum.equals("")){
                        RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)dot.getLayoutParams();
                        p.width= Onez.dip2px(context, 10);
                        p.height=Onez.dip2px(context, 10);
                        dot.setLayoutParams(p);
                    }
                }
				
				
				String picname="";
				
				JSONObject  info = Onez.config.getJSONObject("info");
		    	// The selected entry uses the "_selected" icon and footer_color2; the others use
		    	// "_normal" and footer_color1.
		    	if (token.equals(curPage)){
		    		picname=token+"_selected";
		    		
		    		//设置颜色
	    			subject.setTextColor(Color.parseColor(info.getString("footer_color2")));
	    		
		    	}else{
		    		picname=token+"_normal";
		    		subject.setTextColor(Color.parseColor(info.getString("footer_color1")));
		    		
		    	}
				icon.setImageBitmap(Footer.pics.get(picname));
		    	
		    	
		    	// A negative count was already rewritten to "" above, so only positive counts
		    	// reach this check. For "2" on the current page, "_selected2" replaces the icon
		    	// when pics has it; otherwise the base icon stays.
		    	if (!tmpnum.equals("0")&&!tmpnum.equals("")){
		    		if (token.equals(curPage)){
		    			picname=token+"_selected2";
		    		}else{
		    			picname=token+"_normal2";
		    		}
		    		if(pics.containsKey(picname))icon.setImageBitmap(Footer.pics.get(picname));
		    	}
		    		
				
			}catch(JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
}
