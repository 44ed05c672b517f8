/*
 * Shows a web page from the url extra inside a Web view, with a Header whose title follows the
 * page and whose back button closes the screen. Every link opens in the same view. A loading
 * overlay appears when a page starts and is hidden three seconds after it finishes. Page scripts
 * can call the win bridge object, and each call is forwarded as a coded message to pageHandler on
 * the main thread. pageHandler acts on a message only while the current page is on the host the
 * screen was opened with.
 */
package onez.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import onez.api.Loading;
import onez.app.R;
import onez.common.Onez;
import onez.widget.Header;
import onez.widget.OnezPage;
import onez.widget.Web;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends OnezActivity{
	private LayoutInflater inflater;
	private Header header;
	private Web web;
	/**
	 * Holds the last JSON text a page sent through setRight.
	 */
	public String json_data = "";
	
	private Context context;
	public String subject = "";
	/**
	 * Authority of the opening URL, meaning its host and any port; pageHandler compares the
	 * current page against it.
	 */
	private String site;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup)inflater.inflate(R.layout.page_web, null);
		setContentView(main);
		
		// handler receives the header's button items, which is why it is passed in here.
		header = new Header((LinearLayout) findViewById(R.id.page_home),handler);
		
		String url = "";
		Intent getIntent = getIntent();
		if(getIntent != null){
			url = getIntent.getStringExtra("url");
			// A missing url closes the screen at once, before web is looked up.
			if(url == null){
				finish();
				return;
			}
			subject = getIntent.getStringExtra("subject");
			if(subject==null)subject="";
		}
		// The subject hidden hides the header and, in onPageStarted, also keeps the loading
		// overlay off.
		if(subject.equals("hidden")){
			header.hide();
		}
		header.SetTitle(subject);
		site = Uri.parse(url).getAuthority();
		
		web=(Web)findViewById(R.id.web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(!subject.equals("hidden"))Loading.show(main,inflater);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The overlay stays up for three seconds after the page finishes, unless a bridge
				// call hides it sooner.
				new Handler().postDelayed(new Runnable(){   
		             public void run() {
		            	 Loading.hide();
		             }
		          }, 3000);
			}
		});
		
		web.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				finish();
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				header.SetTitle(title);
			}
		});
		web.stopLoading();
		// Registered before the first load so scripts on the first page can already reach win.
		web.addJavascriptInterface(new JsObject(), "win");
		OpenUrl(url);
		
		try {
			// The left header button carries the token back, which handler turns into finish.
			JSONObject item = new JSONObject();
			item.put("type", "back");
			item.put("token", "back");
			item.put("subject", "返回");
			header.SetLeft(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Handler handler = new  Handler(){
        @Override
        public void handleMessage(Message msg){
        	// Header items arrive as JSON in msg.obj; only the back token acts, and ok does
        	// nothing.
        	String token = Onez.getStr(((JSONObject)msg.obj),"token");
        	if(token.equals("back")){
        		finish();
    		}else if(token.equals("ok")){
    		}
	    }
	};
	
	public void OpenUrl(String url){
		web.loadUrl(url);
	}
	
	@Override
	protected void onDestroy(){
		Loading.hide();
		// web is not created when the activity finishes early without a url
		if(web != null){
			web.loadUrl("about:blank");
			web.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
		
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private Handler pageHandler = new  Handler(){
        @Override
        public void handleMessage(Message msg) {
        	// the bridge answers only pages of the site the screen was opened on
        	if(!TextUtils.equals(site, Uri.parse(String.valueOf(web.getUrl())).getAuthority()))return;
        	// If web.getUrl returns null, String.valueOf gives the text null, which parses to no
        	// authority, so the check passes only when the opening URL had none either. Any
        	// accepted message also hides the loading overlay.
        	Loading.hide();
        	// The codes match the bridge methods: 1 from ready sets the title, 2 from event goes
        	// to OnezPage.Event, 3 from setRight builds the right button, and 4 from close
        	// finishes.
        	if(msg.what == 1){
        		header.SetTitle((String)msg.obj);
        	}else if(msg.what == 2){
    			Onez.Log("-------------------------------"+msg.obj);
        		OnezPage.Event(WebActivity.this,(String)msg.obj);
        	}else if(msg.what == 3){
        		try {
        			// Stored before parsing, so json_data keeps the text even when it is not valid
        			// JSON.
        			json_data = (String)msg.obj;
					JSONObject json  = new JSONObject(json_data);
	   				header.SetRight(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}else if(msg.what == 4){
        		finish();
        	}
        }
    };
    
    /**
     * Exposed to page scripts as win. Bridge calls do not arrive on the main thread, so every
     * method posts a message to pageHandler instead of touching views itself.
     */
    class JsObject {
    	@JavascriptInterface
		@Override
		public String toString(){
			return "win";
		}
		
		@JavascriptInterface
		public void event(String data){
 		    // The argument is copied into a final local so the posted Runnable can read it.
 		    Handler mHandler = new Handler();
 		    final String data_temp = data;
 		    mHandler.post(new Runnable(){
	    		public void run(){
	    			Message msg = pageHandler.obtainMessage();
	        		msg.what = 2;
	        		msg.obj = data_temp;
		            pageHandler.sendMessage(msg);
	    		} 
	    	}); 
		}
		
		@JavascriptInterface
		public void ready(String data){
 		    Handler mHandler = new Handler();
 		    final String data_temp = data;
 		    mHandler.post(new Runnable(){
	    		public void run(){
	    			Message msg = pageHandler.obtainMessage();
	        		msg.what = 1;
	        		msg.obj = data_temp;
		            pageHandler.sendMessage(msg);
	    		} 
	    	}); 
		}
		
		@JavascriptInterface
		public void setRight(String data){
 		    Handler mHandler = new Handler();
 		    final String data_temp = data;
 		    mHandler.post(new Runnable(){
	    		public void run(){
	    			Onez.Log("json_data:"+data_temp);
	    			Message msg = pageHandler.obtainMessage();
	        		msg.what = 3;
	        		msg.obj = data_temp;
		            pageHandler.sendMessage(msg);
	    		} 
	    	}); 
		}
		
		@JavascriptInterface
		public void close(){
 		    Handler mHandler = new Handler();
 		    mHandler.post(new Runnable(){
	    		public void run(){
	    			Message msg = pageHandler.obtainMessage();
	        		msg.what = 4;
		            pageHandler.sendMessage(msg);
	    		} 
	    	}); 
		}
		
	}
}
