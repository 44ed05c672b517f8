/*
 * Renders one server-driven page inside a RelativeLayout. Depending on the page type it shows a
 * pull-to-refresh list, a grid, a scrolling LinearLayout or a WebView, then fetches JSON for its
 * action string one page at a time. Data moves from loadData through Onez.GetData (or an HTTP
 * status probe for web pages) into ParseData. ParseData splices in "datafrom" entries and hands
 * the records to list_handler or OnezListView.SetList, then SetJSON applies page directives such
 * as header, config, margin, refresh mode and navigation. Row taps, context menus, JavaScript
 * calls and SendToPage broadcasts all go through clickHandler, webHandler, MessageReceiver or the
 * static Event dispatcher. init must run before any loading or handler touches the views, and the
 * host should call onDestroy to unregister the receiver and stop the auto-refresh timer.
 */
package onez.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.PullToRefreshWebView2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import onez.activity.PageActivity;
import onez.activity.PhotoActivity;
import onez.activity.SearchActivity;
import onez.activity.VideoActivity2;
import onez.activity.WebActivity;
import onez.api.Loading;
import onez.api.OnezCallBack;
import onez.api.PhotoUpload;
import onez.api.Tip;
import onez.app.R;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.common.update.UpdateService;
import onez.widget.holocolorpicker.ColorPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields (pages, pics, menumap, TopInput, cacheList) are shared by every instance. Instance
 * fields describe one page and stay mostly null until init inflates the layout.
 */
public class OnezPage extends RelativeLayout{
	
	/**
	 * Page type codes accepted by init and returned by GetPageType. init only has branches for
	 * LIST, GRID, LINE and WEB, so any other code leaves all four content views hidden and listbox
	 * null.
	 */
	public static int PAGE_LINE = 1;
	public static int PAGE_LIST = 2;
	public static int PAGE_GRID = 3;
	public static int PAGE_EXPANDABLE = 4;
	public static int PAGE_VIEWPAGER = 5;
	public static int PAGE_SCROLL = 6;
	public static int PAGE_WEB = 7;
	/**
	 * Registry keyed by action string. init adds the page here, and getPages/hasPages read it back
	 * so a page can be reused instead of rebuilt.
	 */
	public static HashMap<String,OnezPage>pages = new HashMap<String,OnezPage>();
	/**
	 * Shared list of picture entries that is emptied whenever a response carries "clearpics".
	 */
	public static ArrayList<String> pics = new ArrayList<String>();
	/**
	 * Maps a view id to that view's "menus" JSON. SetMenu(View,...) fills it, and
	 * onCreateContextMenu and onContextItemSelected read it to build and resolve context menus.
	 */
	public static HashMap<Integer,JSONObject>menumap = new HashMap<Integer,JSONObject>();
	/**
	 * REFRESH and LOAD serve as loadData modes and as list_handler message codes. REFRESH resets
	 * to page 1 and replaces rows; LOAD moves to the next page and appends.
	 */
	public static final int REFRESH = 0;
	public static final int LOAD = 1;
	public int pagetype = PAGE_LINE;
	public Activity activity;
	/**
	 * Set only for list and grid pages. On line and web pages it stays null, which is why most
	 * uses check it first.
	 */
	public PullToRefreshAdapterViewBase listbox;
	/**
	 * Supplied by the hosting screen and may be null, so every send is guarded. Code 1 is sent for
	 * back, exit and window close; other fixed codes carry JSON payloads.
	 */
	public Handler pageHandler;
	public LinearLayout linearLayout;
	public LinearLayout headerBox;
	public RelativeLayout bodyBox;
	/**
	 * Rows shown by ListAdapter. list_handler clears and rebuilds it, and list item clicks index
	 * into it by position.
	 */
	public LinkedList<JSONObject>info = new LinkedList<JSONObject>();
	/**
	 * Position-to-row-view map passed into OnezListView.getView. The submit handler looks up list
	 * rows here by record index to read form inputs.
	 */
	public HashMap<Integer,View>views = new HashMap<Integer,View>();
	public JSONObject pageJson;
	/**
	 * Most recent record array seen by ParseData. submit walks it to collect form values, and
	 * SetJSON uses its length to pick the empty or no-more message.
	 */
	public JSONArray record;
	public static EditText TopInput;
	/**
	 * Current page number, appended to requests as "&page=N".
	 */
	private int page = 1;
	private static List<String> cacheList;
	
	/**
	 * Query identifying this page's data. It is the key in pages, the base of every request, and
	 * what broadcasts are matched against.
	 */
	public String action = "";
	
	public ListAdapter adapter;
	/**
	 * Recomputed on each ParseData as the sum of the records' numeric "num" fields.
	 */
	public int newMsgNum = 0;
	public TabPage tab = null;
	public Footer footer = null;
	/**
	 * Set by init so that initOnce skips building the page a second time.
	 */
	public boolean isInit = false;
	public OnezPage onezpage = null;
	private boolean IsEmpty = false;
	private Context context;
	private TextView tipmsg;
	private Header header;
	 /**
	  * Each constructor keeps the context because inflation, dialogs, toasts, intents and receiver
	  * registration all go through it.
	  */
	 public OnezPage(Context context) {
	        super(context);
	        this.context = context;
	 }
	 
	 public OnezPage(Context context, AttributeSet attrs) {  
		  super(context, attrs);
		  this.context = context;
	 }
	 
	 public OnezPage(Context context, AttributeSet attrs, int defStyle) { 
		  super(context, attrs, defStyle);
		  this.context = context;
	 }
	 /**
	  * Returns the page registered for this token, or else a new page built on Onez.context. The
	  * new page is not registered and shows nothing until init runs on it with an action.
	  */
	 public static OnezPage getPages(String token){
		 OnezPage onezpage = null;
		 if(pages.containsKey(token)){
			 onezpage = pages.get(token);
		 }
		 if(onezpage==null){
			 onezpage = new OnezPage(Onez.context);
		 }
		 return onezpage;
	 }
	 public static boolean hasPages(String token){
		 return pages.containsKey(token);
	 }
	 /**
	  * Lets a host reuse a cached page from pages without re-inflating it or issuing another
	  * initial request.
	  */
	 public void initOnce(Activity act,int pageType,String title,String action){
		 if(!isInit){
			 init(act,pageType,title,action);
		 }
	 }
	 /**
	  * Builds the view tree for pageType, wires listeners, starts the first request, registers the
	  * broadcast receiver and attaches the tree. Calling it again replaces the previous tree and
	  * receiver.
	  */
	 public void init(Activity act,int pageType,String title,String action){
		 onezpage = this;
		 activity = act;
		 // Registered under the action before anything else, so getPages and hasPages find this
		 // page while its first request is still in flight.
		 pages.put(action, this);
		 isInit = true;
		 if(cacheList==null){
			 cacheList = new ArrayList<String>();
			 cacheList.add("home");
			 cacheList.add("contact");
			 cacheList.add("find");
			 cacheList.add("me");
		 }
		 // Removes the tree inflated by an earlier init, so that a repeated call replaces the
		 // layout rather than stacking a second copy.
		 if(convertView!=null)this.removeView(convertView);
		 pagetype = pageType;
		 this.action = action;
		 this.inflater = LayoutInflater.from(context);
		 convertView = inflater.inflate(R.layout.onezpage, null);
		 header = new Header((LinearLayout)convertView.findViewById(R.id.page_home),clickHandler);
		 // The literal title "hidden" hides the header bar; the text is still set below.
		 if(title.equals("hidden")){
			 header.hide();
		 }
		 header.SetTitle(title);
		 headerBox = (LinearLayout)convertView.findViewById(R.id.headerBox);
		 bodyBox = (RelativeLayout)convertView.findViewById(R.id.bodyBox);
		 // The tip line starts visible and empty. SetJSON later sets a "no content" text when the
		 // first page is empty, and tapping it reloads from page 1.
		 tipmsg = (TextView)convertView.findViewById(R.id.tipmsg);
		 tipmsg.setText("");
		 tipmsg.setVisibility(View.VISIBLE);
		 tipmsg.setOnClickListener(new OnClickListener(){
			 @Override
			 public void onClick(View view) {
				 loadData(REFRESH);
			 }
		 });
		 // All four content views are hidden first; the type branch below reveals the one this
		 // page uses.
		 PullToRefreshListView page_list = (PullToRefreshListView)convertView.findViewById(R.id.page_list);
		 PullToRefreshGridView page_grid = (PullToRefreshGridView)convertView.findViewById(R.id.page_grid);
		 page_web = (PullToRefreshWebView2)convertView.findViewById(R.id.page_web);
		 page_scroll = (ScrollView)convertView.findViewById(R.id.page_scroll);
		 page_list.setVisibility(View.GONE);
		 page_grid.setVisibility(View.GONE);
		 page_scroll.setVisibility(View.GONE);
		 page_web.setVisibility(View.GONE);
		 // The 404 panel is optional in the layout, so it is null-checked here and in webHandler.
		 // Its button reloads from page 1.
		 page_404 = (LinearLayout)convertView.findViewById(R.id.page_404);
		 if(page_404!=null){
			 TextView page_404_btn = (TextView)convertView.findViewById(R.id.page_404_btn);
			 page_404_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					loadData(REFRESH);
				}//end onClick
			 });
		 }
		 if(pagetype==OnezPage.PAGE_LIST){
			 // Each row's tag holds its item as a JSON string. If that item has a "long" array, a
			 // Menu is shown whose choices go to clickHandler, and returning true consumes the
			 // long press so the list's context menu is not also opened.
			 page_list.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				 @Override
				 public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					 try {
						 JSONObject item = new JSONObject(view.getTag().toString());
						 if(item.has("long")){
							new Menu(OnezPage.this.context,item.getJSONArray("long"),clickHandler);
							return true;
						 }
					 } catch (JSONException e) {
						 e.printStackTrace();
					 }
					return false;
				 }
			 });
			 listbox = page_list;
			 // BOTH enables pull-down to refresh and pull-up to load the next page. A response's
			 // "mode" or an empty later page can narrow this.
			 listbox.setMode(PullToRefreshBase.Mode.BOTH);
		 }else if(pagetype==OnezPage.PAGE_GRID){
			 listbox = page_grid;
			 listbox.setMode(PullToRefreshBase.Mode.BOTH);
		 }else if(pagetype==OnezPage.PAGE_LINE){
			 // Line pages have no listbox. ParseData builds rows directly into this LinearLayout
			 // inside the scroll view.
			 page_scroll.setVisibility(View.VISIBLE);
			 linearLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout);
		 }else if(pagetype==OnezPage.PAGE_WEB){
			 // Web pages hide the tip, disable pulling and load content through webView instead of
			 // the adapter.
			 tipmsg.setVisibility(View.GONE);
			 page_web.setMode(PullToRefreshBase.Mode.DISABLED);
			 page_web.setVisibility(View.VISIBLE);
			 page_web.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
				@Override
				public void onRefresh(PullToRefreshBase<WebView> refreshView) {
					if (listbox.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
						loadData(REFRESH);
					} else if (listbox.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						loadData(LOAD);
					}
				}//end onRefresh
			 });
			 webView = page_web.getRefreshableView();
			 // JavaScript, DOM storage, database and app cache are enabled, with storage and cache
			 // kept under Onez.DataPath.
			 webView.getSettings().setJavaScriptEnabled(true);
			 webView.getSettings().setDatabaseEnabled(true);
			 String dir = Onez.DataPath;
			 webView.getSettings().setDatabasePath(dir);
			 webView.getSettings().setDomStorageEnabled(true);
			 webView.getSettings().setLoadWithOverviewMode(true);
			 webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			 webView.getSettings().setAppCacheEnabled(true);
			 // 1024 * 1024 * 10 = 10485760 bytes, so the app cache is capped at 10 MB.
			 webView.getSettings().setAppCacheMaxSize(1024 * 1024  * 10);
			 webView.getSettings().setAppCachePath(dir);
			 webView.getSettings().setSavePassword(false);
			 webView.getSettings().setSaveFormData(false);
			 // The default user agent gets " Onez/<udid>/<version>" appended, so every request
			 // from the page carries the device id and app version.
			 String userAgent = webView.getSettings().getUserAgentString();
			 userAgent += " Onez/"+Onez.udid+"/"+Onez.info("version");
			 webView.getSettings().setUserAgentString(userAgent);
			 webView.getSettings().setSupportZoom(true);
			 webView.getSettings().setBuiltInZoomControls(false);
			 webView.setWebViewClient(new WebViewClient(){
					// Always returns true, so the WebView never navigates by itself. Foreign URLs
					// are handed to the system, and same-host URLs are loaded through webHandler.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// URLs that are not http(s) on the action's or homepage's host open via
						// ACTION_VIEW. Failures such as having no matching app are only logged.
						if(!isPageHost(url)){
							try {
								Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								context.startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
						// The status probe does network I/O, so it runs on its own thread and
						// reports back through webHandler: code 4 shows the 404 panel, code 5
						// loads the URL.
						new Thread(new Runnable(){
							@Override
							public void run() {
								if(getRespStatus(url) != 200){
									webHandler.sendEmptyMessage(4);
								}else{
									webHandler.sendMessage(webHandler.obtainMessage(5, url));
								}
							}
						}).start();
						return true;
					}//end shouldOverrideUrlLoading
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}//end onPageStarted
					@Override  
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Ends any pull spinner once the page has loaded.
						page_web.onRefreshComplete();
					}//end onPageFinished
			 });
			 webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
				}//end onProgressChanged
				@Override
				public void onCloseWindow(WebView view) {
					super.onCloseWindow(view);
					// A script closing its window asks the host, through message 1, to close the
					// page.
					if(pageHandler!=null)pageHandler.sendEmptyMessage(1);
				}//end onCloseWindow
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Document titles beginning with "ti" are not copied into the header; all
					// other titles replace it.
					if(!title.startsWith("ti")){
						header.SetTitle(title);
					}
				}//end onReceivedTitle
			 });
			 // Exposes JsObject to page scripts as the global "win", so they can call win.Event,
			 // win.SetJSON and win.Open.
			 webView.addJavascriptInterface(new JsObject(), "win");
		 }
		 if(listbox!=null){
			 listbox.setVisibility(View.VISIBLE);
			 // (true,false) selects the labels shown when pulling down from the top: pull,
			 // refreshing and release texts for refresh.
			 listbox.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("");
			 listbox.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");// 刚下拉时，显示的提示
			 listbox.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");// 刷新时
			 listbox.getLoadingLayoutProxy(true, false).setReleaseLabel("释放刷新...");// 下来达到一定距离时，显示的提示
		
			 // (false,true) selects the bottom-end labels, used when pulling up to load more.
			 listbox.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("");
			 listbox.getLoadingLayoutProxy(false, true).setPullLabel("上拉显示更多");// 刚下拉时，显示的提示
			 listbox.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
			 listbox.getLoadingLayoutProxy(false, true).setReleaseLabel("释放显示更多");// 下来达到一定距离时，显示的提示
	
			 // The adapter reads rows from info. The Handler passed in is the page's auto-refresh
			 // timer handler.
			 adapter = new ListAdapter(context,handler);
			 listbox.setAdapter(adapter);
			 // Registers the list for context menus, so the host's menu callbacks can reach
			 // onCreateContextMenu and onContextItemSelected with a list position.
			 activity.registerForContextMenu(listbox.getRefreshableView());
			 listbox.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 @Override
				 public void onItemClick(AdapterView<?> item, View arg1, int index, long arg3) {
					 try {
						 if(clickHandler!=null){
							 // The click index is used directly as a position in info. A row with
							 // a "click_event" JSON string dispatches that object instead of the
							 // row itself; both go to clickHandler with what 0.
							 JSONObject obj = info.get(index);
							 Message msg = OnezPage.this.clickHandler.obtainMessage();
							 msg.what = 0;
							 if(obj.has("click_event")){
								 msg.obj = new JSONObject(Onez.getStr(obj,"click_event"));
							 }else{
								 msg.obj = obj;
							 }
							 OnezPage.this.clickHandler.sendMessage(msg);
						 }
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				 }//end onItemClick
			 });
			 listbox.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				 // Pulling down stamps a "last updated" label with the current date and time and
				 // reloads page 1. Pulling up requests the next page.
				 @Override
				 public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					 Onez.Log(listbox.getCurrentMode());
					 if (listbox.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						 String label = DateUtils.formatDateTime(context.getApplicationContext(), System.currentTimeMillis(),
								 DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						 // Update the LastUpdatedLabel
						 refreshView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("最后更新:" + label);
						 loadData(REFRESH);
					 } else if (listbox.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						 loadData(LOAD);
					 }
				}//end onRefresh
			 });
			 listbox.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
				 @Override
				 public void onLastItemVisible() {
				 }//end onLastItemVisible
			 });
		 }
		 // The first request is only queued here. Its reply arrives through a Handler after the
		 // tree is attached, so ParseData finds every view already bound.
		 loadData(REFRESH);
		 registerMessageReceiver();
		 this.addView(convertView);
	 }

	 /**
	  * Maps "list", "line", "grid" and "web" to their codes. Null or any other string gives
	  * PAGE_LINE; for example "grid" returns 3 and "tabs" returns 1.
	  */
	 public static int GetPageType(String ptype){
		int pagetype = OnezPage.PAGE_LINE;
		if(ptype!=null){
			if(ptype.equals("list")){
				pagetype = OnezPage.PAGE_LIST;
			}else if(ptype.equals("line")){
				pagetype = OnezPage.PAGE_LINE;
			}else if(ptype.equals("grid")){
				pagetype = OnezPage.PAGE_GRID;
			}else if(ptype.equals("web")){
				pagetype = OnezPage.PAGE_WEB;
			}//end if
		}//end if
		return pagetype;
	 }
	private MessageReceiver mMessageReceiver;
	public void registerMessageReceiver() {
		// Any earlier receiver is unregistered first, so a repeated init leaves only one receiver
		// per page.
		if(mMessageReceiver!=null)context.unregisterReceiver(mMessageReceiver);
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Listens for "<package>.SendToPage" at priority 1000. Every OnezPage registers the same
		// action, so each live page sees every such broadcast and filters it by token and action.
		filter.setPriority(1000);
		filter.addAction(Onez.packageName + ".SendToPage");
		context.registerReceiver(mMessageReceiver, filter);
	}//end registerMessageReceiver
	 /**
	  * Unregisters the receiver and cancels the pending 5-second auto-refresh runnable. Without
	  * this call the page keeps reloading and receiving broadcasts after its screen closes.
	  */
	 public void onDestroy(){
		 if(mMessageReceiver!=null)context.unregisterReceiver(mMessageReceiver);
		 mMessageReceiver = null;
		 handler.removeCallbacks(runnable);
	 }
	 /**
	  * Resolves a list context-menu choice. The menu item id is the index into the row's
	  * menus.items, matching the ids SetMenu assigns. For example, id 2 sends items[2] to
	  * clickHandler with what 0.
	  */
	 public static void SetMenuClick(OnezPage page,MenuItem mItem,int position){
		 if(page.listbox!=null){
			 JSONObject info = page.info.get(position);
			 if(info.has("menus")){
				 try {
					JSONArray items = info.getJSONObject("menus").getJSONArray("items");
					JSONObject item = items.getJSONObject(mItem.getItemId());
					if(page.clickHandler!=null){
						Message msg = page.clickHandler.obtainMessage();
						 msg.what = 0;
						 msg.obj = item;
						 page.clickHandler.sendMessage(msg);
					}
				 } catch (JSONException e) {
					e.printStackTrace();
				 }
			 }
		 }
	 }
	 /**
	  * Builds a list row's context menu from its "menus" object: the header title comes from
	  * "title" and entry i gets id i. Rows without "menus" produce an empty menu.
	  */
	 public static void SetMenu(OnezPage page,ContextMenu menu,int position){
		 if(page.listbox!=null){
			 JSONObject info = page.info.get(position);
			 Onez.Log(info);
			 if(info.has("menus")){
				 try {
					JSONObject menus = info.getJSONObject("menus");
					menu.setHeaderTitle(Onez.getStr(menus,"title"));
					JSONArray items = menus.getJSONArray("items");
					for(int i=0;i<items.length();i++){
						JSONObject item = items.getJSONObject(i);
						menu.add(0, i, 0, Onez.getStr(item,"name"));
					}//end for
				 } catch (JSONException e) {
					e.printStackTrace();
				 }
			 }
		 }
	 }
	 private boolean isPageHost(String url){
		if(url==null)return false;
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		String host = target.getHost();
		if(host==null||scheme==null)return false;
		if(!scheme.equalsIgnoreCase("http")&&!scheme.equalsIgnoreCase("https"))return false;
		String[] bases = {action, String.valueOf(Onez.homepage)};
		for(String base : bases){
			if(base==null)continue;
			String baseHost = Uri.parse(base).getHost();
			if(baseHost!=null&&baseHost.equalsIgnoreCase(host))return true;
		}//end for
		return false;
	 }
	 /**
	  * Opens a blocking connection and returns its HTTP status. It returns -1 for strings not
	  * starting with "http", malformed URLs and I/O errors, so callers treat anything but 200 as
	  * failure. Both callers run it off the main thread.
	  */
	 private int getRespStatus(String url){
		int status = -1;
		if(url.startsWith("http")){
			URL u;
			try {
				u = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				status = conn.getResponseCode();
				conn.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}//end if
		return status;
	 }
	 private PullToRefreshWebView2 page_web;
	 private ScrollView page_scroll;
	 private LinearLayout page_404;
	 private WebView webView;
	 /**
	  * Starts an asynchronous request for the current page. The reply reaches ParseData or
	  * webHandler later, and concurrent calls are not serialized.
	  */
	 public void loadData(int what){
		 if(IsEmpty)return;
		 if(listbox!=null){
			 // Ends any pull already in progress before the new request starts.
			 if(listbox.isRefreshing()){
				 listbox.onRefreshComplete();
			 }//end if
		 }//end if
		 // REFRESH resets page to 1 and LOAD adds one. Any other value reuses the current page.
		 if(what==REFRESH){
			 page = 1;
		 }else if(what==LOAD){
			 page++;
		 }
		 // A 3-second fallback ends the pull spinners whether or not a reply has come back, so a
		 // lost response cannot leave them spinning.
		 Handler handler = new Handler();
		 handler.postDelayed(new Runnable(){
			 @Override
			 public void run() {
				 if(listbox!=null)listbox.onRefreshComplete();
				 if(page_web!=null)page_web.onRefreshComplete();
			 }//end run
		 }, 3000);
		 if(pagetype == OnezPage.PAGE_WEB){
			 new Thread(new Runnable(){
				 @Override
				 public void run() {
					 if(getRespStatus(action+"&page="+page) != 200){
						 webHandler.sendEmptyMessage(4);
					 }else{
						 Message msg = webHandler.obtainMessage();
						 msg.what = 5;
						 msg.obj = action+"&page="+page;
						 webHandler.sendMessage(msg);
					 }
				 }
			 }).start();
		 }else{
			 // Other page types send {"action": action + "&page=N"} to the "remote" source of
			 // Onez.GetData, whose reply is passed to ParseData.
			 final JSONObject json = new JSONObject();
			 try {
				json.put("action",action+"&page="+page);
				// A "before=" parameter names a data source to query first. The text between
				// "before=" and the next "&" is the source name, for example "loc" from
				// "list&before=loc&x=1".
				if(action.indexOf("before=")!=-1){
					String datafrom = action.split("before=")[1];
					if(datafrom.indexOf("&")!=-1){
						datafrom = datafrom.split("&")[0];
					}//end if
					Onez.GetData(datafrom,context, null, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							try {
								// The first source's string result is URL-encoded and sent as
								// "&data=..." along with the remote request.
								json.put("action",action+"&page="+page+"&data="+Onez.UrlEncode((String)msg.obj));
							} catch (JSONException e) {}
							Onez.Log(json);
							Onez.GetData("remote", context, json, new Handler(){
								@Override
								public void handleMessage(Message msg) {
									ParseData((JSONObject)msg.obj);
								}//end handleMessage
							});
						}//end handleMessage
					});
				}else{
					Onez.GetData("remote", context, json, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							ParseData((JSONObject)msg.obj);
						}//end handleMessage
					});
				}//end if
			} catch (JSONException e) {
				
			}
		 }//end if
	 }//end loadData

	 /**
	  * Turns one response into rows, then applies its directives through SetJSON. When a record
	  * item needs data from another source, it defers and reparses after that data arrives.
	  */
	 private void ParseData(JSONObject json){
		 // Reset before counting, so it reflects only this response.
		 newMsgNum = 0;
		 try {
			 record = json.getJSONArray("record");
			 if(record==null)return;
			 for(int i=0;i<record.length();i++){
				 final JSONObject item = record.getJSONObject(i);
				 // Only the first item carrying "datafrom" is handled per pass. Its key is
				 // removed, its source is fetched with the item as parameters, and the return
				 // below ends this pass, so rows and SetJSON are applied only once no item needs
				 // more data.
				 if(item.has("datafrom")){
					 final String type = Onez.getStr(item, "type");
					 final int pos = i;
					 final String datafrom = Onez.getStr(item,"datafrom");
					 // Removing the key before fetching means the reparse does not fetch the same
					 // item again.
					 item.remove("datafrom");
					 Onez.GetData(datafrom,context, item, new Handler(){
						@Override
						public void handleMessage(Message msg) {
							JSONArray items = (JSONArray)msg.obj;
							JSONArray newRecord = new JSONArray();
							// The fetched items replace the item in place, each tagged with the
							// original type. For example, [A, B(datafrom), C] with the source
							// returning [x, y] becomes [A, x, y, C].
							for(int j=0;j<pos;j++){
								try {
									JSONObject item = record.getJSONObject(j);
									newRecord.put(item);
								} catch (JSONException e) {
								}
							}//end for
							for(int j=0;j<items.length();j++){
								try {
									JSONObject item = items.getJSONObject(j);
									item.put("type", type);
									newRecord.put(item);
								} catch (JSONException e) {
								}
							}//end for
							for(int j=pos+1;j<record.length();j++){
								try {
									JSONObject item = record.getJSONObject(j);
									newRecord.put(item);
								} catch (JSONException e) {
								}
							}//end for
							try {
								json.put("record", newRecord);
								ParseData(json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						 }//end handleMessage
					 });//end GetData
					 return;
				 }//end if
			 }//end for
			 // Onez.RecordFormat may rewrite the response's record array, so record is read again
			 // afterwards.
			 if(json.has("recordformat")){
				 Onez.RecordFormat(Onez.getStr(json,"recordformat"), context, json);
				record = json.getJSONArray("record");
			 }//end if
			 // Line pages build their views immediately. List and grid pages go through
			 // list_handler, where a page number above 1 means append rather than replace.
			 if(pagetype==OnezPage.PAGE_LINE){
				 OnezListView.SetList(linearLayout, inflater, record,clickHandler);
			 }else{
				 Message msg = list_handler.obtainMessage();
				 if(page>1){
					 msg.what = LOAD;
				 }else{
					 msg.what = REFRESH;
				 }//end if
				 msg.obj = record; 
				 list_handler.sendMessage(msg);
			 }//end if
			 // Sums "num" over the records, skipping empty or "false" values; getInt also accepts
			 // numeric strings. For example, "3", "" and 2 give 5, and the tab and footer badges
			 // are refreshed only if some item counted.
			 boolean hasNum = false;
			 for(int i=0;i<record.length();i++){
				 JSONObject item = record.getJSONObject(i);
				 String num = Onez.getStr(item,"num");
				 if(num.equals("")||num.equals("false"))continue;
				 newMsgNum = newMsgNum + item.getInt("num");
				 hasNum = true;
			 }//end for
			 if(hasNum){
				 if(tab!=null)tab.numUpdate();
				 if(footer!=null)footer.numUpdate();
			 }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the row handling, and also when a JSON error cut that handling short, so page
		// directives in the same response are still applied.
		SetJSON(json);
		 
	 }
	 
	 /**
	  * Builds a one-item "tip" row with token "refresh", which reloads the page through
	  * clickHandler when tapped.
	  */
	 private JSONArray HeaderMsg(String status,String text){
		JSONArray array = new JSONArray();
	    try{
			 JSONObject item = new JSONObject();
			 item.put("type","tip");
			 item.put("status",status);
			 item.put("text",text);
			 item.put("token","refresh");
			 item.put("link","1");
			 array.put(item);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return array;
	 }
	 /**
	  * A null or empty array clears the header box; otherwise the rows are rendered into it.
	  */
	 private void SetHeader(JSONArray array){
		if(array==null||array.length()<1){
			headerBox.removeAllViews();
		}else{
			Onez.Log(array);
			OnezListView.SetList(headerBox, inflater, array, clickHandler);
		}//end if
	 }
	 /**
	  * Runs on the looper of the thread that created the page, so the view and WebView work below
	  * happens there even when a request came from a script or a worker thread. Code 1 dispatches
	  * an event, 2 applies SetJSON, 3 opens a web PageActivity, 4 shows the 404 panel and 5 loads
	  * a URL.
	  */
	 public Handler webHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 if(msg.what == 1){
				 try {
					 JSONObject json = new JSONObject((String)msg.obj);
					 Event(context,json);
				 } catch (JSONException e) {
					 e.printStackTrace();
				 }
			}else if(msg.what == 2){
				SetJSON((String)msg.obj);
			}else if(msg.what == 3){
				Intent intent = new Intent(context,PageActivity.class);
				intent.putExtra("pagetype", "web");
				intent.putExtra("action", (String)msg.obj);
				context.startActivity(intent);
			}else if(msg.what == 4){
				// Shows the 404 panel for a failed probe; its button retries with
				// loadData(REFRESH).
				if(page_404!=null)page_404.setVisibility(View.VISIBLE);
			}else if(msg.what == 5){
				String url = (String)msg.obj;
				Onez.Log("webView.loadUrl: "+url);
				// A successful load also hides any 404 panel left by an earlier failure.
				webView.loadUrl(url);
				if(page_404!=null)page_404.setVisibility(View.GONE);
			}
		 }
	 };
	 /**
	  * Set to false to stop the periodic reload without cancelling the runnable; it keeps
	  * rescheduling itself either way.
	  */
	 public boolean timer_running = true;
	 Handler handler = new Handler();
	 /**
	  * Reloads page 1 and reposts itself 5 seconds later. SetJSON starts it on the first
	  * "autoupdate" response and onDestroy cancels it.
	  */
	 Runnable runnable = new Runnable() {
		 @Override
		 public void run() {
			 if(timer_running){
				 loadData(REFRESH);
			 }
			 try {
				 handler.postDelayed(this, 1000*5);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		}//end run
	};
	/**
	 * Ensures the auto-refresh runnable is posted only once, however many responses carry
	 * "autoupdate".
	 */
	private boolean isfirst = true;

	 //作为WebView的调用接口,只能操作主线程UI
	 private void SetJSON(String data){
		// Text that is not valid JSON is dropped without any message.
		try {
			JSONObject json = new JSONObject(data);
			SetJSON(json);
		} catch (JSONException e) {
		}
	 }
	 /**
	  * Applies directives from a response in a fixed order. "error" short-circuits everything in
	  * the else block, while config, margin, auto, background, header buttons, title, subject and
	  * tip apply even with an error.
	  */
	 private void SetJSON(JSONObject json){
		 try{
			 if(json.has("login")){
				 
			 }
			 // Each config pair is put into Onez.editor as a string.
			 if(json.has("config")){
				JSONObject obj = json.getJSONObject("config");
				Iterator<String> it = obj.keys();
				while(it.hasNext()){
					String key = it.next();
					String value = obj.getString(key);
					Onez.editor.putString(key, value);
					// When "splash" differs from the stored value, the new URL is passed to
					// Onez.SetImageUrl with a detached ImageView, then saved and committed.
					if(key.equals("splash")&&!Onez.mSharedPreferences.getString("splash", "").equals(value)){
						ImageView view = new ImageView(context);
                        Onez.SetImageUrl(view, value);
                        Onez.editor.putString("splash", value);
    					Onez.editor.commit();
					}
				}//end while
			 }//end if
			 // Space-separated dp values in top, right, bottom, left order. One value sets all
			 // four sides ("8" pads every side by 8dp), four set each side, and any other count
			 // leaves all four at 0. The values are applied as padding.
			 if(json.has("margin")){
				 int top = 0;
				 int right = 0;
				 int bottom = 0;
				 int left = 0;
				 String[] margin = Onez.getStr(json,"margin").split(" ");
				 if(margin.length==1){
					 top = Onez.dip2px(context,Float.parseFloat(margin[0]));
					 right = top;
					 bottom = top;
					 left = top;
				 }else if(margin.length==4){
					 top = Onez.dip2px(context,Float.parseFloat(margin[0]));
					 right = Onez.dip2px(context,Float.parseFloat(margin[1]));
					 bottom = Onez.dip2px(context,Float.parseFloat(margin[2]));
					 left = Onez.dip2px(context,Float.parseFloat(margin[3]));
				 }//end if
				 // Line pages pad their LinearLayout, other types pad the listbox, and web pages
				 // get no padding.
				 if(pagetype == OnezPage.PAGE_LINE){
					 linearLayout.setPadding(left, top, right, bottom);
				 }else{
					 if(listbox!=null)listbox.setPadding(left, top, right, bottom);
				 }//end if
			 }//end if
			 // Rebroadcasts the "auto" object through Onez.SendToPage, so every registered page's
			 // MessageReceiver can act on it.
			 if(json.has("auto")){
				 Onez.SendToPage(context,json.getJSONObject("auto"));
			 }//end if
			 // "bg" is read as an integer color, so the server sends ARGB values such as
			 // 0xFFFFFFFF as numbers.
			 if(json.has("bg")){
				 int bg = json.getInt("bg");
				 convertView.setBackgroundColor(bg);
			 }//end if
			 // Header buttons accept either one object (left, right) or an array (lefts, rights).
			 if(json.has("left")){
				 header.SetLeft(json.getJSONObject("left"));
			 }//end if
			 if(json.has("lefts")){
				 header.SetLeft(json.getJSONArray("lefts"));
			 }//end if
			 if(json.has("right")){
				header.SetRight(json.getJSONObject("right"));
			 }//end if
			 if(json.has("rights")){
				 header.SetRight(json.getJSONArray("rights"));
			 }//end if
			 // Both "title" and "subject" set the header text, and either equal to "hidden" hides
			 // the header.
			 if(json.has("title")){
				 String title = Onez.getStr(json,"title");
				 header.SetTitle(title);
				 if(title.equals("hidden")){
					 header.hide();
				 }
			 }//end if
			 if(json.has("subject")){
				 String title = Onez.getStr(json,"subject");
				 header.SetTitle(title);
				 if(title.equals("hidden")){
					 header.hide();
				 }
			 }//end if
			 if(json.has("tip")){
				 Toast.makeText(context, Onez.getStr(json,"tip"),Toast.LENGTH_SHORT).show();
			 }//end if
			 // An error is shown with Tip and suppresses every directive below, including
			 // navigation, refresh and the empty-list handling.
			 if(json.has("error")){
				Tip.show(context,Onez.getStr(json, "error"));
			 }else{
				 if(isfirst && json.has("autoupdate")){
					isfirst = false;
					handler.postDelayed(runnable, 1000*5);
				 }//end if
				 if(json.has("alert")){
					 Tip.show(context,Onez.getStr(json,"alert"));
				 }//end if
				 // A "news" header is built only while headerBox is empty, so later refreshes keep
				 // the existing tab strip and its highlighted choice.
				 if(json.has("header")){
					 final JSONObject header = json.getJSONObject("header");
					 String type = Onez.getStr(header, "type");
					 if(type.equals("news")){
						if(headerBox.getChildCount()==0){
							View view = inflater.inflate(R.layout.header_news,null);
							final LinearLayout box = (LinearLayout)view.findViewById(R.id.box);
							OnezListView.SetList(box, inflater, header.getJSONArray("items"), clickHandler);
							headerBox.removeAllViews();
							headerBox.addView(view);
							ImageView avatar = (ImageView)view.findViewById(R.id.avatar);
							// The avatar and add icons open line pages whose actions are the
							// header's "left" and "right" values.
							avatar.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(context,PageActivity.class);
									intent.putExtra("pagetype","line");
									intent.putExtra("action",Onez.getStr(header,"left"));
									context.startActivity(intent);
								}//end onClick
							});
							ImageView add = (ImageView)view.findViewById(R.id.add);
							add.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(context,PageActivity.class);
									intent.putExtra("pagetype","line");
									intent.putExtra("action",Onez.getStr(header,"right"));
									context.startActivity(intent);
								}//end onClick
							});
							for(int i=0;i<box.getChildCount();i++){
								View link = box.getChildAt(i);
								final int k = i;
								// Tapping tab k switches this page's action to items[k].action and
								// reloads page 1. Every tab's label is then restyled, with k
								// highlighted in white on border_link and the rest grey on
								// border_link_normal.
								link.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View view) {
										try {
											JSONObject item = header.getJSONArray("items").getJSONObject(k);
											action = Onez.getStr(item,"action");
											loadData(REFRESH);
										} catch (JSONException e) {
											e.printStackTrace();
										}//end catch
										for(int i=0;i<box.getChildCount();i++){
											View link = box.getChildAt(i);
											TextView text_label = (TextView)link.findViewById(R.id.label);
											if(k==i){
												text_label.setBackgroundResource(R.drawable.border_link);
												text_label.setTextColor(0xFFFFFFFF);
											}else{
												text_label.setBackgroundResource(R.drawable.border_link_normal);
												text_label.setTextColor(0xFF333333);
											}
										}
									}//end onClick
								});
							}//end for
						}//end if
					 }//end if
				 }//end if
				 // Preference edits: each item sets key to value, an empty value removes the key,
				 // and all changes are committed once after the loop.
				 if(json.has("editor")){
					 JSONArray editor = json.getJSONArray("editor");
					 for(int i=0;i<editor.length();i++){
						 JSONObject item = editor.getJSONObject(i);
						 String value = item.getString("value");
						 if(value.equals("")){
							 Onez.editor.remove(item.getString("key"));
						 }else{
							 Onez.editor.putString(item.getString("key"),value);
						 }
					 }//end for
					 Onez.editor.commit();
				 }//end if
				 // token "page" opens a new PageActivity with the response's pagetype and action.
				 String token = Onez.getStr(json, "token");
				 if(token.equals("page")){
					Intent intent = new Intent(context,PageActivity.class);
					intent.putExtra("pagetype", Onez.getStr(json, "pagetype"));
					intent.putExtra("action", Onez.getStr(json, "action"));
					context.startActivity(intent);
				 }//end if
				 // exit "1" asks the host to close this page.
				 if(Onez.getStr(json,"exit").equals("1")){
					 if(pageHandler!=null)pageHandler.sendEmptyMessage(1);
				 }
				 // "refresh" reloads page 1, which starts a new request and calls SetJSON again
				 // when it answers.
				 if(json.has("refresh")){
					 loadData(REFRESH);
				 }
				 if(json.has("clearpics")){
					 pics.clear();
				 }
				 if(json.has("comment")){
					 Comment comment = new Comment(context);
					 comment.init((ViewGroup)convertView, json.getJSONObject("comment"),clickHandler);	 
				 }
				 // Overrides the pull mode: "start", "end" or "none", with any other value giving
				 // BOTH. It only applies to list and grid pages.
				 if(json.has("mode")&&listbox!=null){
					 String mode = Onez.getStr(json,"mode");
					 if(mode.equals("start")){
						 listbox.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					 }else if(mode.equals("end")){
						 listbox.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					 }else if(mode.equals("none")){
						 listbox.setMode(PullToRefreshBase.Mode.DISABLED);
					 }else{
						 listbox.setMode(PullToRefreshBase.Mode.BOTH);
					 }//end if
				 }//end if
				 if(json.has("bgcolor")){
					 int bg = json.getInt("bgcolor");
					 convertView.setBackgroundColor(bg);
				 }//end if
				 // With no records on page 1 the tip shows "no content". An empty later page
				 // narrows pulling to refresh-only and shows a "no more" toast, and a non-empty
				 // page hides the tip.
				 if(record!=null){
					 if(page==1&&record.length()<1){
						 tipmsg.setText("暂无内容");
						 tipmsg.setVisibility(View.VISIBLE);
					 }else if(record.length()<1){
						 if(listbox!=null)listbox.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						 Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
					 }else{
						 tipmsg.setVisibility(View.GONE);
					 }//end if
				 }//end if
				 if(json.has("tipmsg")){
					 tipmsg.setText(Onez.getStr(json, "tipmsg"));
				 }//end if
				 // A "pages" object hides the body and tip line; the object itself gets this
				 // page's action added.
				 if(json.has("pages")){
					 final RelativeLayout page = (RelativeLayout)convertView.findViewById(R.id.page_pages);
					 if(page!=null){
						 JSONObject pages = json.getJSONObject("pages");
						 pages.put("action", this.action);
						 Onez.getStr(pages,"type");
					 }
					 RelativeLayout bodyBox = (RelativeLayout)convertView.findViewById(R.id.bodyBox);
					 if(bodyBox!=null)bodyBox.setVisibility(View.GONE);
					 if(tipmsg!=null)tipmsg.setVisibility(View.GONE);
				 }//end if
				 // "quit" finishes the activity, which requires the page's context to be an
				 // Activity.
				 if(json.has("quit")){
					 ((Activity)context).finish();
				 }//end if
				 // Registers a board callback that reloads page 1 when it fires.
				 if(json.has("board")){
					 Onez.SetBoard(Onez.getStr(json,"board"), new OnezCallBack.CallBack(){
						@Override
						public void call(Context context, JSONObject json) {
							loadData(REFRESH);
						}
					 });
				 }
			 }//end if
		}catch(JSONException e){
			e.printStackTrace();
		}//end catch
	 }//end SetJSON

	 /**
	  * Makes a view open a context menu on click, built from json's "menus". onContextItemSelected
	  * decodes item ids as view id plus index, so viewId must be a multiple of 100 between 100 and
	  * 900 and there must be fewer than 100 items.
	  */
	 private void SetMenu(View view,int viewId,JSONObject json){
		 if(json.has("menus")){
			 view.setId(viewId);
			 view.setOnClickListener(new OnClickListener(){
				 @Override
				 public void onClick(View view) {
					 view.showContextMenu();
				 }//end onClick
			});
			// Registering with the activity is what routes this view's context menu to the host's
			// callbacks, which forward to this page.
			activity.registerForContextMenu(view);
			try {
				menumap.put(viewId, json.getJSONObject("menus"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
	 }
	/**
	 * Parses text to JSON and dispatches it; text that does not parse is only logged.
	 */
	public static void Event(Context context,String data){
		try {
			JSONObject json = new JSONObject(data);
			Event(context, json);
		} catch (JSONException e) {
			 e.printStackTrace();
		}
	}
	/**
	 * Static dispatcher for action tokens that do not need a particular page. Branches are checked
	 * in order, and anything unmatched is rebroadcast to pages via Onez.SendToPage.
	 */
	public static void Event(Context context,JSONObject json){
		final String token = Onez.getStr(json,"token");
		// An item with login "1" opens the login screen while no user id is stored, whatever its
		// token.
		if(Onez.getStr(json,"login").equals("1") && Onez.uid.equals("")){
			Intent intent = new Intent(context,WebActivity.class);
			intent.putExtra("url", Onez.pagepath+"/index.php#login");
			intent.putExtra("subject", "hidden");
			context.startActivity(intent);
		}else if(json.has("uri")){
			// A "uri" field is expanded into a new JSON object through UriEvent and dispatched
			// again.
			UriEvent(context,Onez.getStr(json,"uri"));
		}else if(token.equals("tip")){
			Toast.makeText(context, Onez.getStr(json,"tip"),Toast.LENGTH_SHORT).show();
		}else if(token.equals("error")){
			Tip.show(context,Onez.getStr(json, "error"));
		}else if(token.equals("page")){
			Intent intent = new Intent(context,PageActivity.class);
			intent.putExtra("pagetype", Onez.getStr(json, "pagetype"));
			intent.putExtra("action", Onez.getStr(json, "action"));
			intent.putExtra("pagedata", Onez.getStr(json, "pagedata"));
			context.startActivity(intent);
		}else if(token.equals("web")||token.equals("url")){
			Intent intent = new Intent(context,WebActivity.class);
			String url = Onez.getStr(json, "url");
			if(!url.startsWith("http://")&&!url.startsWith("https://")){
				url = url.replace(".html", "");
				url = Onez.pagepath+"/index.php#"+url;
				intent.putExtra("subject", "hidden");
			}
			intent.putExtra("url", url);
			context.startActivity(intent);
		}else if(token.equals("userinfo")){
			// method "login" stores the given uid and logout clears it. Either way the uid is
			// persisted, an "updateAll" broadcast reloads every page, and the context is finished
			// as an Activity.
			if(Onez.getStr(json,"method").equals("login")){
				Onez.uid = Onez.getStr(json,"uid");
				Onez.Board("login",context,json);
			}else{
				Onez.uid = "";
				Onez.Board("logout",context,json);
			}//end if
			Onez.editor.putString("uid", Onez.uid);
			Onez.editor.commit();
			try {
				JSONObject item = new JSONObject();
				item.put("token", "updateAll");
				Onez.SendToPage(context, item);
			} catch (JSONException e) {
				e.printStackTrace();
			}//end catch
			((Activity)context).finish();
		}else if(token.equals("openurl")){
			Uri uri = Uri.parse(Onez.getStr(json,"url"));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(it);
		}else if(token.equals("login")){
			Intent intent = new Intent(context,WebActivity.class);
			intent.putExtra("url",Onez.pagepath+"/index.php#login");
			intent.putExtra("subject", "hidden");
			context.startActivity(intent);
		}else if(token.equals("register")){
			Intent intent = new Intent(context,WebActivity.class);
			intent.putExtra("url",Onez.pagepath+"/index.php#register");
			intent.putExtra("subject", "hidden");
			context.startActivity(intent);
		}else if(token.equals("logout")){
			Intent intent = new Intent(context,WebActivity.class);
			intent.putExtra("url",Onez.pagepath+"/index.php#logout");
			intent.putExtra("subject", "hidden");
			context.startActivity(intent);
		}else if(token.equals("tmpl")){
			Intent intent = new Intent(context,WebActivity.class);
			intent.putExtra("url",Onez.pagepath+"/index.php#"+Onez.getStr(json, "tmpl"));
			intent.putExtra("subject", "hidden");
			context.startActivity(intent);
		}else if(token.equals("search")){
			Intent intent = new Intent(context,SearchActivity.class);
			intent.putExtra("xxx", Onez.getStr(json, "xxx"));
			intent.putExtra("value", Onez.getStr(json, "value"));
			intent.putExtra("hint", Onez.getStr(json, "hint"));
			context.startActivity(intent);
		}else if(token.equals("viewphoto")){
			Intent intent = new Intent(context,PhotoActivity.class);
			intent.putExtra("action", Onez.getStr(json, "action"));
			context.startActivity(intent);
		}else if(token.equals("menu")){
			try {
				// The Menu reports the chosen entry as a JSONObject, which goes back through
				// Event.
				new Menu(context,json.getJSONArray("menus"),new Handler(){
					 @Override
					 public void handleMessage(Message msg) {
						 Event(context,(JSONObject)msg.obj);
					 }//end handleMessage
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(token.equals("selpic")){
			// Builds a three-entry sheet: pick a picture, take a photo, or cancel. The first two
			// carry "xxx" through to PhotoUpload. The cancel token matches no branch, so it ends
			// up rebroadcast.
			try{
				JSONArray menus = new JSONArray();
				JSONObject item = new JSONObject();
				item.put("name", "选择图片");
				item.put("token", "picture");
				item.put("xxx", Onez.getStr(json, "xxx"));
				menus.put(item);
				item = new JSONObject();
				item.put("name", "拍照");
				item.put("token", "camera");
				item.put("xxx", Onez.getStr(json, "xxx"));
				menus.put(item);
				item = new JSONObject();
				item.put("name", "取消");
				item.put("token", "cancel");
				menus.put(item);
				new Menu(context,menus,new Handler(){
					 @Override
					 public void handleMessage(Message msg) {
						 Event(context,(JSONObject)msg.obj);
					 }//end handleMessage
				});
			}catch(JSONException e){}
		}else if(token.equals("picture")){
			// PhotoUpload.xxx is set right after selpic() and camera() are called.
			PhotoUpload.getPhotoUpload(context, json).selpic();
			PhotoUpload.xxx = Onez.getStr(json,"xxx");
		}else if(token.equals("camera")){
			PhotoUpload.getPhotoUpload(context, json).camera();
			PhotoUpload.xxx = Onez.getStr(json,"xxx");
		}else if(token.equals("tel")){
            // ACTION_CALL dials immediately and needs the CALL_PHONE permission; "tel2" only opens
            // the dialer with the number filled in.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Onez.getStr(json,"phone")));
            context.startActivity(callIntent);
		}else if(token.equals("tel2")){
			Uri uri = Uri.parse("tel:" + Onez.getStr(json,"phone"));
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(sendIntent);
		}else if(token.equals("sms")){
			// Opens an SMS composer for "mobile" with "content" as the body.
			Uri uri = Uri.parse("smsto:"+Onez.getStr(json, "mobile"));
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
			sendIntent.putExtra("sms_body", Onez.getStr(json, "content") );
			context.startActivity(sendIntent);
		}else if(token.equals("post")){
			 // Sends homepage/onez.php?action=<action><xxx>&udid=<udid>. "xxx" is appended raw, so
			 // it must already be URL-encoded query text such as "&id=5". A reply with what 2
			 // carries the bytes under "data" and is dispatched as a new event.
			 RemoteData remote = new RemoteData();
			 remote.load(Onez.homepage+"/onez.php?action="+Onez.getStr(json,"action")+Onez.getStr(json,"xxx")+"&udid="+Onez.udid,new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what==2){
						Event(context,new String(msg.getData().getByteArray("data")));
					}
				}
			 });
		}else if(token.equals("submit")){
			 // Same as "post", but the server action is prefixed with "submit-".
			 RemoteData remote = new RemoteData();
			 remote.load(Onez.homepage+"/onez.php?action=submit-"+Onez.getStr(json,"action")+Onez.getStr(json,"xxx")+"&udid="+Onez.udid,new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what==2){
						Event(context,new String(msg.getData().getByteArray("data")));
					}
				}
			 });
		}else{
			//把json发到OnezPage处理
			Onez.SendToPage(context,json);
		}
	}
	@SuppressLint("NewApi")
	public static void UriEvent(Context context,String url){
		JSONObject json = new JSONObject();
		Uri uri = Uri.parse(url);
		Set<String>args = uri.getQueryParameterNames();
		for(String str : args){
			try {
				json.put(str, uri.getQueryParameter(str));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}//end for
		Event(context,json);
	}
	/**
	 * Creates a full-width, left-aligned button with a transparent background and white 20sp text,
	 * for the ShowMenu dialog.
	 */
	private Button GetButton(String name,OnClickListener click){
		Button btn = new Button(context);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT ,LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(params);
		btn.setGravity(Gravity.LEFT);
		btn.setPadding(10, 20, 10, 20);
		btn.setText(name);
		btn.setBackgroundColor(0);
		btn.setTextColor(0xFFFFFFFF);
		btn.setTextSize(20);
		btn.setOnClickListener(click);
		return btn;
	}
	private Dialog menu;
	private JSONArray menus;
	private View convertView;
	private LayoutInflater inflater;
	/**
	 * Shows a dialog with one button per menu entry. Each button closes the dialog and posts
	 * submit-<action> with the entry's "xxx"; the reply goes to SetJSON, and a failure (what 3)
	 * shows a "network failed" toast.
	 */
	public void ShowMenu(JSONArray menus){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setTitle("管理菜单");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for(int i=0;i<menus.length();i++){
			try {
				final JSONObject item = menus.getJSONObject(i);
				Button btn = GetButton(Onez.getStr(item, "name"),new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// menu was assigned when the dialog was created below, so it refers to the
						// dialog that is showing.
						menu.dismiss();
						RemoteData remote = new RemoteData();
						remote.load(Onez.homepage+"/onez.php?action=submit-"+action+Onez.getStr(item, "xxx")+"&udid="+Onez.udid,new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if(msg.what==2){
									Loading.hide();
									SetJSON(new String(msg.getData().getByteArray("data")));
								}else if(msg.what==3){
									Loading.hide();
									Toast.makeText(context,"网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
			    });
				layout.addView(btn);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}//end for
		builder.setView(layout);
		menu = builder.create();
		menu.show();
	}
	/**
	 * Thin adapter over the outer info list; row views are built by OnezListView.getView.
	 */
	public class ListAdapter extends BaseAdapter {  
		Context mContext;  
		Handler handler;
		LayoutInflater inflater;
		public ListAdapter(Context c,Handler h){  
			mContext = c;
			handler = h;
			inflater = LayoutInflater.from(mContext);
		}
		/**
		 * Empties info without notifying the list; the caller must call notifyDataSetChanged.
		 */
		public void clear(){
			info.clear();
		} 
		@Override
		public int getCount() {  
			return info.size();
		}  
		/**
		 * Returns the position rather than the row JSON, so callers read rows from info.
		 */
		@Override
		public Object getItem(int position) {  
			return position;
		}  
		@Override
		public long getItemId(int position) {  
			return position; 
		}
		/**
		 * Ignores the recycled convertView and builds each row through OnezListView.getView with
		 * the shared views map.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			return OnezListView.getView(listbox.getContext(),position, info, inflater, clickHandler, views);
		}//end getView
	 }//end ListAdapter

	/**
	 * Central dispatcher for taps from rows, header buttons, menus and dialogs. Page-bound tokens
	 * (back, refresh, post, upgrade, alert, confirm, submit, video, action, handler, callback,
	 * page) are handled here; the rest go to the static Event.
	 */
	public Handler clickHandler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {
			final JSONObject json = (JSONObject)msg.obj;
			final String token = Onez.getStr(json, "token");
			// A "dlgid" sends a read request in addition to, not instead of, the token handling
			// below.
			if(json.has("dlgid")){
				Loading.show((ViewGroup)convertView,inflater);
				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage+"/onez.php?action=submit-home&type=read&dlgid="+Onez.getStr(json, "dlgid")+"&udid="+Onez.udid,new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what==2){
							Loading.hide();
							SetJSON(new String(msg.getData().getByteArray("data")));
						}else if(msg.what==3){
							Loading.hide();
						}
					}
				});
			}
			// "back" asks the host to close this page.
			if(token.equals("back")){
				if(pageHandler!=null)pageHandler.sendEmptyMessage(1);
			}else if(token.equals("refresh")){
				loadData(REFRESH);
			}else if(token.equals("post")){
				Loading.show((ViewGroup)convertView,inflater);
				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage+"/onez.php?action="+Onez.getStr(json, "action")+"&udid="+Onez.udid,new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what==2){
							Loading.hide();
							SetJSON(new String(msg.getData().getByteArray("data")));
						}else if(msg.what==3){
							Loading.hide();
						}
					}
				});
			}else if(token.equals("upgrade")){
				try {
					// Shows the server's upgrade message; confirming starts UpdateService with the
					// download URL from update.url.
					final JSONObject update = json.getJSONObject("update");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setMessage(Onez.getStr(update, "message"));
					builder.setTitle("系统提示");
					builder.setPositiveButton("确定升级", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.cancel();
							Intent it = new Intent(context, UpdateService.class);
							it.putExtra("Key_App_Name", "");
							it.putExtra("Key_Down_Url",Onez.getStr(update, "url"));
							context.startService(it); 
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
					builder.create().show();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}else if(token.equals("alert")){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
				builder.setMessage(Onez.getStr(json, "message"));
				builder.setTitle("系统提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.cancel();
					}
				});
				builder.create().show();
			}else if(token.equals("confirm")){
				// The request is sent only after the user accepts; the reply is applied with
				// SetJSON.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
				builder.setMessage(Onez.getStr(json, "message"));
				builder.setTitle("系统提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.cancel();
						Loading.show((ViewGroup)convertView,inflater);
						RemoteData remote = new RemoteData();
						remote.load(Onez.homepage+"/onez.php?action="+Onez.getStr(json, "action")+"&udid="+Onez.udid,new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if(msg.what==2){
									Loading.hide();
									SetJSON(new String(msg.getData().getByteArray("data")));
								}else if(msg.what==3){
									Loading.hide();
									Toast.makeText(context,"网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else if(token.equals("submit")){
				// submit collects values from the rows of the last record, so nothing is sent
				// before a response has been parsed.
				if(record==null)return;
				// With a "confirm" text the user is asked first. Accepting removes "confirm" and
				// re-sends the same JSON, so the second pass goes straight to collecting values.
				String confirm = Onez.getStr(json, "confirm");
				if(!confirm.equals("")){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);  
					builder.setMessage(confirm);
					builder.setTitle("系统提示");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.cancel();
							json.remove("confirm");
							Message msg2 = clickHandler.obtainMessage();
							msg2.what = msg.what;
							msg2.obj = json;
							clickHandler.sendMessage(msg2);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
						}
					});
					builder.create().show();
					return;
				}
				String xxx = Onez.getStr(json, "xxx");
				String checkbox = "";
				// Record index i must match row position i. List pages look the row up in views,
				// line pages take linearLayout's child i, and other page types skip every row.
				for(int i=0;i<record.length();i++){
					try {
						JSONObject item = record.getJSONObject(i);
						String type = Onez.getStr(item, "type");
						ViewGroup convertView;
						if(pagetype==PAGE_LIST){
							convertView = (ViewGroup)views.get(i);
						}else if(pagetype==OnezPage.PAGE_LINE){
							convertView = (ViewGroup)linearLayout.getChildAt(i);
						}else{
							continue;
						}
						// Rows whose view has not been built yet contribute nothing.
						if(convertView==null)continue;
						if(type.equals("checkbox")){
							String key = Onez.getStr(item, "key");
							String value = Onez.getStr(item, "value");
							CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
							if(checkBox!=null){
								if(checkBox.isChecked()){
									// Checked boxes are sent as array parameters, "&key[]=value",
									// once per checked item.
									xxx +="&"+key+"[]="+Onez.UrlEncode(value);
								}
							}
						}else if(type.equals("input")){
							String key = Onez.getStr(item, "key");
							String value = ((EditText)convertView.findViewById(R.id.input)).getText().toString();
							String notempty = Onez.getStr(item, "notempty");
							// A required ("notempty") input left blank shows that message and
							// aborts the whole submit.
							if(!notempty.equals("")&&value.equals("")){
								Tip.show(context,notempty);
								return;
							}
							xxx +="&"+key+"="+Onez.UrlEncode(value);
						}else if(type.equals("textarea")){
							String key = Onez.getStr(item, "key");
							String value = ((EditText)convertView.findViewById(R.id.input)).getText().toString();
							String notempty = Onez.getStr(item, "notempty");
							if(!notempty.equals("")&&value.equals("")){
								Tip.show(context,notempty);
								return;
							}
							xxx +="&"+key+"="+Onez.UrlEncode(value);
						}else if(type.equals("switch")){
							String key = Onez.getStr(item, "key");
							// Switch here is this package's widget (unqualified, no import), whose
							// getValue() supplies the string sent.
							Switch switch_btn = (Switch)convertView.findViewById(R.id.switch_btn);
							xxx +="&"+key+"="+Onez.UrlEncode(switch_btn.getValue());
						}else if(type.equals("color")){
							String key = Onez.getStr(item, "key");
							ColorPicker colorPicker = (ColorPicker)convertView.findViewById(R.id.picker);
							// The color is sent as "#" plus the lowercase hex of the ARGB int. For
							// example, opaque red 0xFFFF0000 gives "#ffff0000", URL-encoded.
							xxx +="&"+key+"="+Onez.UrlEncode("#"+Integer.toHexString(colorPicker.getColor()));
						}else if(type.equals("seek")){
							String key = Onez.getStr(item, "key");
							SeekBar seekbar = (SeekBar)convertView.findViewById(R.id.seekbar);
							xxx +="&"+key+"="+Onez.UrlEncode(""+seekbar.getProgress());
						}else if(type.equals("spinner")){
							Spinner spinner = (Spinner)convertView.findViewById(R.id.spinner);
							String key = Onez.getStr(item, "key");
							// The "|"-separated keys map the selected position to the value sent.
							// For example, keys "a|b|c" with position 1 send "&key=b".
							String[] keys = Onez.getStr(item, "keys").split("\\|");
							int index = spinner.getSelectedItemPosition();
							// A position with no matching key skips this field instead of failing.
							if(keys.length<1||keys.length<index+1)continue;
							xxx +="&"+key+"="+Onez.UrlEncode(keys[index]);
						}else if(type.equals("mulpics")){
							String key = Onez.getStr(item, "key");
							MulPics mp = (MulPics)convertView;
							String pics = mp.getpics();
							// A null picture list from MulPics aborts the submit without any
							// message.
							if(pics==null)return;
							xxx +="&"+key+"="+Onez.UrlEncode(pics);
						}else{
							String key = Onez.getStr(item, "key");
							String value = Onez.getStr(item, "value");
							// Other row types send their static key and value only when both are
							// non-empty.
							if(key.equals("")||value.equals(""))continue;
							xxx +="&"+key+"="+Onez.UrlEncode(value);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}//end for
				if(!checkbox.equals(""))xxx = "&checkbox="+Onez.UrlEncode(checkbox);
				// All collected pairs go in one submit-<action> request, with the reply applied
				// through SetJSON.
				Loading.show((ViewGroup)convertView,inflater);
				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage+"/onez.php?action=submit-"+action+xxx+"&udid="+Onez.udid,new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what==2){
							Loading.hide();
							SetJSON(new String(msg.getData().getByteArray("data")));
						}else if(msg.what==3){
							Loading.hide();
							Toast.makeText(context,"网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else if(Onez.getStr(json, "type").equals("video")){//播放视频
				// Any row of type "video" opens the player before the token is checked;
				// "playvideo" and "playvideo2" open the same activity with the same extras.
				Intent intent = new Intent(context,VideoActivity2.class);
				intent.putExtra("id",Onez.getStr(json, "id"));
				intent.putExtra("url",Onez.getStr(json, "url"));
				context.startActivity(intent);
			}else if(token.equals("playvideo")){//播放视频
				Intent intent = new Intent(context,VideoActivity2.class);
				intent.putExtra("id", Onez.getStr(json, "id"));
				intent.putExtra("url", Onez.getStr(json, "url"));
				context.startActivity(intent);
			}else if(token.equals("playvideo2")){//播放视频
				Intent intent = new Intent(context,VideoActivity2.class);
				intent.putExtra("id", Onez.getStr(json, "id"));
				intent.putExtra("url", Onez.getStr(json, "url"));
				context.startActivity(intent);
			}else if(token.equals("action")){
				// Switches this page to a new action and reloads page 1; the pages map still holds
				// it under the action it was registered with.
				action = Onez.getStr(json, "action");
				loadData(REFRESH);
			}else if(token.equals("handler")){
				// Forwards the given integer code to the host as an empty message.
				if(pageHandler!=null&&json.has("what")){
					try {
						pageHandler.sendEmptyMessage(json.getInt("what"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else if(token.equals("callback")){
				if(pageHandler!=null){
					// "callback" passes the whole JSON to the host with a fixed message code.
					Message msg2 = pageHandler.obtainMessage();
					msg2.what = 136;
					msg2.obj = json;
					pageHandler.sendMessage(msg2);
				}
			}else if(token.equals("page")){
				// With a host handler, "page" is passed to it; without one, a new PageActivity is
				// opened directly.
				if(pageHandler!=null){
					Message msg2 = pageHandler.obtainMessage();
					msg2.what = 153;
					msg2.obj = json;
					pageHandler.sendMessage(msg2);
				}else{
					Intent intent = new Intent(context,PageActivity.class);
					intent.putExtra("pagetype", Onez.getStr(json, "pagetype"));
					intent.putExtra("action", Onez.getStr(json, "action"));
					intent.putExtra("pagedata", Onez.getStr(json, "pagedata"));
					context.startActivity(intent);
				}
			}else{
				// Tokens not handled here go to the static dispatcher, which may rebroadcast them
				// to every page.
				Event(context,json);
			}
			// Runs after every branch that did not return early, so any item can also carry exit
			// "1" to close the page.
			if(Onez.getStr(json,"exit").equals("1")){
				if(pageHandler!=null)pageHandler.sendEmptyMessage(1);
			}
		  }//end handleMessage
	};//end handler
	
	public Handler list_handler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {
			// A null array just ends the pull; this relies on listbox, so only list and grid pages
			// post here.
			JSONArray array = (JSONArray)msg.obj;
			if(array==null){
				listbox.onRefreshComplete();
				return;
			}//end if
			int i;
			switch (msg.what) {  
				// LOAD appends the new rows after the existing ones; REFRESH below clears first.
				// Other codes leave info untouched but still notify the adapter.
				case LOAD: 
					for(i = 0;i<array.length();i++){
						try {
							info.add(array.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			        break;
					// 刷新上面的数据
				case REFRESH:  
					info.clear();
					for(i = 0;i<array.length();i++){
						try {
							info.add(array.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			        break;  
		        default:  
		        break;  
			}//end switch
			// The adapter is notified after info changes, so the list redraws from the updated
			// rows.
			if(adapter!=null)adapter.notifyDataSetChanged(); //  通知ListView更新数据  
			// The image list in OnezListView is cleared after every batch.
			OnezListView.images.clear();
			if(listbox!=null)listbox.onRefreshComplete();
			int num = 0;
			for(i = 0;i<info.size();i++){
				try {
					JSONObject item = array.getJSONObject(i);
					if(item.has("num")&&!Onez.getStr(item, "num").equals("")){
						num += item.getInt("num");
					}
					if(item.has("dot")){
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}//end for
		 }//end handler  
	};  
	  
	 /**
	  * JavaScript bridge registered as "win". Each call posts to a Handler on its calling thread,
	  * which then forwards a coded message to webHandler, so the real work runs on webHandler's
	  * looper.
	  */
	 private class JsObject{
		 /**
		  * toString is annotated as well, so scripts converting the object to text get "win".
		  */
		 @Override
		 @JavascriptInterface
		 public String toString(){
			 return "win";
		 }
		 /**
		  * win.Event(json) dispatches the text through webHandler code 1 into the static Event.
		  */
		 @JavascriptInterface
		 public void Event(final String data){
			 Handler mHandler = new Handler();
			 mHandler.post(new Runnable(){
				@Override
				public void run() {
					Message msg = webHandler.obtainMessage();
					msg.what = 1;
					msg.obj = data;
					webHandler.sendMessage(msg);
				}
			 });
		 }//end Event
		 @JavascriptInterface
		 public void SetJSON(final String data){
			 Handler mHandler = new Handler();
			 mHandler.post(new Runnable(){
				 @Override
				 public void run() {
					 Message msg = webHandler.obtainMessage();
					 msg.what = 2;
					 msg.obj = data;
					 webHandler.sendMessage(msg);
				 }
			 });
		 }//end SetJSON
		 @JavascriptInterface
		 public void Open(final String data){
			 Handler mHandler = new Handler();
			 mHandler.post(new Runnable(){
				 @Override
				 public void run() {
					 Message msg = webHandler.obtainMessage();
					 msg.what = 3;
					 msg.obj = data;
					 webHandler.sendMessage(msg);
				 }
			 });
		 }//end Open
	 }
     /**
      * Receives SendToPage broadcasts whose "data" extra is JSON. The token suffix picks the
      * target: no suffix means this exact action, "All" every page, "Like" any page whose action
      * contains the given one, "Array" pages named in "actions".
      */
     public class MessageReceiver extends BroadcastReceiver {  
         @Override
         public void onReceive(Context context, Intent intent) {
	         try {
	        	// A missing extra makes the JSON constructor throw, and the broadcast is only
	        	// logged.
	        	String data = intent.getStringExtra("data");
	        	JSONObject json = new JSONObject(data);
	        	String token = Onez.getStr(json,"token");
	        	String eAction = Onez.getStr(json,"action");
	        	// "Like" matching uses indexOf, so an empty or missing action in the broadcast
	        	// matches every page. For example, eAction "cat=5" matches "list&cat=5".
	        	if(token.equals("update")&&eAction.equals(action)){
	        		loadData(REFRESH);
	        	}else if(token.equals("updateAll")){
	        		loadData(REFRESH);
	        	}else if(token.equals("updateLike")&&action.indexOf(eAction)!=-1){
	        		loadData(REFRESH);
	        	}else if(token.equals("updateArray")){
	        		// Reloads once for each entry whose "name" equals this page's action, so a
	        		// duplicated name reloads twice.
	        		JSONArray actions = json.getJSONArray("actions");
	        		for(int i=0;i<actions.length();i++){
		        		if(Onez.getStr(actions.getJSONObject(i),"name").equals(action)){
		        			loadData(REFRESH);
		        		}
	        		}
	        	}else if(token.equals("close")&&eAction.equals(action)){
	        		try{
	        			// Close tokens finish the receiver's context when it is an Activity; any
	        			// other context fails the cast and the exception is ignored.
	        			Activity activity = (Activity) context;
	        			activity.finish();
	        		}catch(Exception e){
	        		}
	        	}else if(token.equals("closeAll")){
	        		try{
	        			Activity activity = (Activity) context;
	        			activity.finish();
	        		}catch(Exception e){
	        		}
	        	}else if(token.equals("closeLike")&& action.indexOf(eAction)!=-1){
	        		try{
	        			Activity activity = (Activity) context;
	        			activity.finish();
	        		}catch(Exception e){
	        		}
	        	}else if(token.equals("closeArray")){
	        		JSONArray actions = json.getJSONArray("actions");
	        		for(int i=0;i<actions.length();i++){
	        			if(Onez.getStr(actions.getJSONObject(i),"name").equals(action)){
		        			try{
			        			Activity activity = (Activity) context;
			        			activity.finish();
			        		}catch(Exception e){
			        		}
	        			}//end if
	        		}//end for
	        	}else if(token.equals("do")&&eAction.equals(action)){
	        		// Do tokens hand the whole JSON to the host with one fixed message code;
	        		// nothing happens without a host handler.
	        		if(pageHandler!=null){
	        			Message msg2 = pageHandler.obtainMessage();
	        			msg2.what = 102760707;
	        			msg2.obj = json;
	        			pageHandler.sendMessage(msg2);
	        		}
	        	}else if(token.equals("doAll")){
	        		if(pageHandler!=null){
	        			Message msg2 = pageHandler.obtainMessage();
	        			msg2.what = 102760707;
	        			msg2.obj = json;
	        			pageHandler.sendMessage(msg2);
	        		}
	        	}else if(token.equals("doLike")&& action.indexOf(eAction)!=-1){
	        		if(pageHandler!=null){
	        			Message msg2 = pageHandler.obtainMessage();
	        			msg2.what = 102760707;
	        			msg2.obj = json;
	        			pageHandler.sendMessage(msg2);
	        		}
	        	}else if(token.equals("doArray")){
	        		JSONArray actions = json.getJSONArray("actions");
	        		for(int i=0;i<actions.length();i++){
	        			if(Onez.getStr(actions.getJSONObject(i),"name").equals(action)){
		        			if(pageHandler!=null){
			        			Message msg2 = pageHandler.obtainMessage();
			        			msg2.what = 102760707;
			        			msg2.obj = json;
			        			pageHandler.sendMessage(msg2);
			        		}
	        			}//end if
	        		}//end for
	        	
	        	}//end if
	         } catch (JSONException e) {
	                e.printStackTrace();
	         }//end catch
         }//end onReceive
     }//end MessageReceiver
    
 	/**
 	 * The host forwards its context-menu selections here. Ids from 100 to 999 belong to views
 	 * registered through SetMenu(View,...); lower ids are list rows.
 	 */
 	public void onContextItemSelected(android.view.MenuItem item) {
 		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
 		int id = item.getItemId();
 		// Splits the id into an item index and a view id. For example, 305 gives index 5 and view
 		// id 300, whose menus come from menumap.
 		if(id>=100&&id<1000){
 			id = id % 100;
 			int viewId = item.getItemId() - id;
 			if(menumap.containsKey(viewId)){
 				JSONObject menus = menumap.get(viewId);
 				if(menus==null||!menus.has("items"))return;
 				try {
					JSONArray items = menus.getJSONArray("items");
 					// Indexes outside the stored items are ignored; a valid item is dispatched
 					// through the static Event.
 					if(id<items.length()){
 						Onez.Log("onContextItemSelected: "+items.getJSONObject(id));
 						Event(context,items.getJSONObject(id));
 					}//end if
 				} catch (JSONException e) {
					e.printStackTrace();
				}
 			}//end if
 		}else{
 			// List rows resolve through SetMenuClick with the adapter position from the menu info.
 			SetMenuClick(this,item,menuInfo.position);
 		}//end if
 	}//end onContextItemSelected
     /**
      * The host forwards menu creation here. Views registered in menumap get entries with ids
      * viewId + i; other views are treated as list rows.
      */
     public void onCreateContextMenu(android.view.ContextMenu menu, View v,android.view.ContextMenu.ContextMenuInfo menuInfo){
 		android.widget.AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo) menuInfo;
 		if(menumap.containsKey(v.getId())){
 			int id = v.getId();
 			JSONObject menus = menumap.get(id);
 			if(menus==null||!menus.has("items"))return;
 			menu.setHeaderTitle(Onez.getStr(menus, "title"));
 			try {
				JSONArray items = menus.getJSONArray("items");
 				for(int i=0;i<items.length();i++){
	 				JSONObject item = items.getJSONObject(i);
	 				// Entry ids are view id plus index, which onContextItemSelected splits again
	 				// with % 100.
	 				menu.add(0, id+i, 0, Onez.getStr(item,"name"));
 				}//end for
 			} catch (JSONException e) {
				e.printStackTrace();
			}
 		}else{
 			// Non-registered views fall back to the row's "menus" via the list position in
 			// menuInfo.
 			SetMenu(this,menu,info.position);
 		}//end if
 	}//end onCreateContextMenu
}//end OnezPage
