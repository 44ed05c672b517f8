/*
 * Shows one or more pictures in a horizontally paged viewer. onCreate picks the source: a server
 * listing fetched for the action extra, a single http URL, or a local file path, the latter two
 * given as the photo extra. Each page has three index-aligned entries that must stay the same
 * length: a view in pageViews, a source string in pics, and a bitmap or null in bitmaps.
 * onPageSelected loads the current page and its neighbours through LoadPic, which downloads remote
 * images with a progress display and caches the result. Messages posted to picHandler, which is
 * handed to each ScaleImage, toggle full screen and switch paging on and off.
 */
package onez.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import onez.app.R;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.AdPageAdapter;
import onez.widget.OnezViewPager;
import onez.widget.ScaleImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends Activity implements ViewPager.OnPageChangeListener{
	/**
	 * Static, so the last measured size is shared by every instance; onCreate overwrites these
	 * defaults with the real display size before any decoding uses them.
	 */
	public static int screenWidth = 480, screenHeight = 800;
	private AdPageAdapter adapter;
	private LayoutInflater inflater;
	private ViewGroup main;
	public OnezViewPager picBox;
	private ArrayList<View> pageViews;
	public ArrayList<JSONObject> list = new ArrayList<JSONObject>();
	private String action = "";
	private String file = "";
	private boolean fullScreen = false;
	/**
	 * Parallel to pageViews: entry i is the source of page i, either a URL containing :// or a
	 * local path.
	 */
	private ArrayList<String> pics = new ArrayList<String>();
	/**
	 * Entry i stays null until page i's image is decoded; LoadPic fills it after a download, so a
	 * page is fetched again only until one download succeeds.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private  RelativeLayout header;
	private TextView title;
	private Button headerLeft;
	private ImageButton headerLeft2;
	private Button headerRight;
	private ImageButton headerRight2;
	private JSONObject leftItem,rightItem;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		main = (ViewGroup)inflater.inflate(R.layout.photo, null);
		setContentView(main);
		Intent getIntent = getIntent();
		// A missing extra leaves action or file empty rather than null, so the equals checks below
		// never see null.
		if(getIntent != null){
			action = getIntent.getStringExtra("action");
			if(action == null)action = "";
			file = getIntent.getStringExtra("photo");
			if(file==null)file="";
		}
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // 获取屏幕宽高
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	    pageViews = new ArrayList<View>();
	    
	    header = (RelativeLayout) findViewById(R.id.header);
		title = (TextView) findViewById(R.id.title);
		title.setText("查看图片");
		headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerLeft2 = (ImageButton)findViewById(R.id.headerLeft2);
		headerLeft2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerRight = (Button)findViewById(R.id.headerRight);
		headerRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		headerRight2 = (ImageButton)findViewById(R.id.headerRight2);
		headerRight2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		picBox = (OnezViewPager)findViewById(R.id.picBox);
	    // Keeps up to three pages on each side attached, so the neighbours preloaded by
	    // onPageSelected stay in memory while swiping.
	    picBox.setOffscreenPageLimit(3);
	    picBox.setPageMargin(10);
	    picBox.setOnPageChangeListener(this);
	    
	    
	    // An empty photo extra means the pages come from the server; if action is also empty,
	    // nothing is loaded and the pager never gets an adapter.
	    if(file.equals("")){
		    if(!action.equals("")){
		    	RemoteData remote = new RemoteData();   
			    // The handler runs on the main thread: what 2 carries the response body in the
			    // data byte array, and what 3 means failure, which shows a toast and closes the
			    // screen.
			    remote.load(Onez.homepage+"/onez.php?action="+action+"&udid="+Onez.udid, new Handler(){   
		            public void handleMessage(Message msg) {
		            	if(msg.what == 2){
		            		try {
		            			byte[] data = msg.getData().getByteArray("data");
		            			JSONObject json = new JSONObject(new String(data));
		            			// When both title and subject are present, title wins because it
		            			// is set second.
		            			if(json.has("subject"))title.setText(json.getString("subject"));
		            			if(json.has("title"))title.setText(Onez.getStr(json, "title"));
		            			if(json.has("left")){
		            				leftItem=json.getJSONObject("left");
			           				headerLeft.setVisibility(View.VISIBLE);
			        				headerLeft.setText(Onez.getStr(leftItem,"subject"));
		            			}
		            			if(json.has("right")){
		            				rightItem = json.getJSONObject("right");
			           				String icon = Onez.getStr(rightItem,"icon");
			           				
			           				// An empty icon shows the text button; otherwise the image
			           				// button is shown with the icon URL instead.
			           				if(icon.equals("")){
				           				headerRight.setVisibility(View.VISIBLE);
				        				headerRight.setText(Onez.getStr(rightItem,"subject"));
			           				}else{
			           					headerRight2.setVisibility(View.VISIBLE);
			           					Onez.SetImageUrl(headerRight2, icon);
			           				}
		            			}
		            			if(json.has("pics")){
		            				JSONArray array=json.getJSONArray("pics");
		            				LayoutInflater mLayoutInflater = LayoutInflater.from(PhotoActivity.this);
		            				// Each listed picture gets its own page whose caption is the
		            				// item's content field, plus a source and an empty cache slot.
		            				for(int i=0;i<array.length();i++){
		            					JSONObject item = array.getJSONObject(i);
			            				View convertView = mLayoutInflater.inflate(R.layout.item_photoview, null);
			            				TextView subject = (TextView)convertView.findViewById(R.id.subject);
			            				subject.setText(Onez.getStr(item, "content"));
				        				pageViews.add(convertView);
				        				pics.add(item.getString("pic"));
				        				bitmaps.add(null);
		            				}
		            				// The adapter is built only after all three lists are filled,
		            				// so every position it exposes has a source and a cache slot.
		            				adapter = new AdPageAdapter(pageViews);
		            		  	    picBox.setAdapter(adapter);
		            			}
	            				// The first page is loaded by calling onPageSelected directly
	            				// rather than waiting for a pager callback; an index past the end
	            				// is reset to 0 inside onPageSelected.
	            				int index = 0;
		            			if(json.has("index")){
		            				index = json.getInt("index");
		            				picBox.setCurrentItem(index);
		            			}
	            				onPageSelected(index);
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            	}else if(msg.what == 3){
		            		Toast.makeText(PhotoActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
		            		finish();
		            	}
		            }   
			    });
		    }
		}else{
			// A single remote picture: its loading widgets and caption are hidden here, but
			// LoadPic still makes the loading box visible while it downloads.
			if(file.startsWith("http://")){
				View convertView = inflater.inflate(R.layout.item_photoview, null);
				ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
				TextView progressText = (TextView)convertView.findViewById(R.id.progressText);
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				TextView subject = (TextView)convertView.findViewById(R.id.subject);
				subject.setVisibility(View.GONE);
				
				pageViews.add(convertView);
				pics.add(file);
				bitmaps.add(null);
		    	adapter = new AdPageAdapter(pageViews);
	  	  	    picBox.setAdapter(adapter);
	  	  	    picBox.setCurrentItem(0);
	  	  	    onPageSelected(0);
			}else{
		    	//表示本地
				View convertView = inflater.inflate(R.layout.item_photoview, null);
				ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
				TextView progressText = (TextView)convertView.findViewById(R.id.progressText);
				progressBar.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				pageViews.add(convertView);
				pics.add(file);
				
				// Decodes twice: the first pass reads only the size, which sets the subsampling
				// factor. A 1920 by 1080 photo on a 480 by 800 screen gives max(1920/480,
				// 1080/800) = max(4, 1) = 4, so it decodes at 480 by 270. A picture smaller than
				// the screen gives 0, which BitmapFactory treats as 1.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file, options);
				options.inSampleSize = Math.max(options.outWidth / screenWidth, options.outHeight / screenHeight);
				options.inJustDecodeBounds = false;
				Bitmap bitmap=BitmapFactory.decodeFile(file , options); 
				// The local bitmap is cached now, so LoadPic hands it straight to the view and
				// never tries to download this page.
				bitmaps.add(bitmap);
				adapter = new AdPageAdapter(pageViews);
	  	  	    picBox.setAdapter(adapter);
	  	  	    picBox.setCurrentItem(0);
	  	  	    onPageSelected(0);
		    }
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		if(picBox!=null){
			// Repaints the pager on every scroll step while a swipe is in progress.
			picBox.invalidate();
		}
	}
	@Override
	public void onPageSelected(int position) {
		// Loads the selected page and the ones on either side so a swipe shows a ready image. With
		// five pages, position 0 loads 0 and 1, position 2 loads 2, 1 and 3, and position 4 loads
		// 4 and 3.
		if(pageViews.size()<1)return;
		if(position >= pageViews.size())position=0;
		LoadPic(position);
		if(position > 0) LoadPic(position-1);
		if(position < pics.size()-1) LoadPic(position+1);
	}
	
	private Handler picHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
        	switch(msg.what){
        		case 1:
        			// Message 1 flips full screen; the current page is reloaded so LoadPic hides
        			// or shows its bottom bar to match.
        			fullScreen=!fullScreen;
        			if(fullScreen){
        				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        				header.setVisibility(View.GONE);
        			}
        			else{
        				// Clearing FULLSCREEN through the mask while setting FORCE_NOT_FULLSCREEN
        				// brings the status bar back, and the header returns with it.
        				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN );
        				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        				header.setVisibility(View.VISIBLE);
        			}
        			LoadPic(picBox.getCurrentItem());
        			break;
        		case 2:
    				// Messages 2 and 3 switch paging on and off through
    				// OnezViewPager.setScrollble.
    				picBox.setScrollble(true);
    				break;
        		case 3:
    				picBox.setScrollble(false);
    				break;
    		}
	    }
	};
	
	/**
	 * position must be a valid index into pageViews, pics and bitmaps alike; onPageSelected only
	 * passes indexes it has range-checked.
	 */
	public void LoadPic(final int position){
		View view = pageViews.get(position);
		String picurl = pics.get(position);
		
		final ScaleImage img = (ScaleImage) view.findViewById(R.id.pic);
		RelativeLayout bottom = (RelativeLayout) view.findViewById(R.id.bottom);
		
		// The bottom bar follows the current full-screen state each time a page is loaded.
		if(fullScreen){
			bottom.setVisibility(View.GONE);
		}else{
			bottom.setVisibility(View.VISIBLE);
		}
		
		Bitmap bitmap = bitmaps.get(position);
		// A cached bitmap, or any source without :// such as a local path, is handed straight to
		// the ScaleImage together with picHandler; only uncached URLs are downloaded.
		if(bitmap != null || !picurl.contains("://")){
			img.init(bitmap, picHandler);
		}else{
			final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.loadingBox);		
			final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);    
			progressBar.setMax(100);
			final TextView progressText = (TextView)view.findViewById(R.id.progressText); 
			progressText.setText("0%");
			layout.setVisibility(View.VISIBLE);
			RemoteData remote = new RemoteData();   
		    // Every call made while this page is uncached starts its own download: what 1 reports
		    // the percent done, and what 2 delivers the bytes.
		    remote.load(picurl, new Handler(){   
		        public void handleMessage(Message msg) {
		        	if(msg.what == 1){
		        		int p = msg.getData().getInt("progress");
		        		progressBar.setProgress(p);
		        		progressText.setText(p+"%");
		        	}
		        	else if(msg.what == 2){
		        		try {
		        			byte[] data = msg.getData().getByteArray("data");
			        		// An OutOfMemoryError while decoding is caught so the screen keeps
			        		// running; the page then stays uncached, and the loading box is hidden
			        		// anyway.
			        		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			        		img.setImageBitmap(bitmap);
			        		img.init(bitmap, picHandler);
			        		// Caching by position lets later selections of this page skip the
			        		// network.
			        		bitmaps.set(position,bitmap);
		        		}catch (OutOfMemoryError e) {}
						layout.setVisibility(View.GONE);
		        	}
		        }   
		    });
		}
	}
}
