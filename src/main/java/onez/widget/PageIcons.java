/*
 * Pages a JSON array of icon items across a ViewPager, each page a grid holding up to rows times
 * cols items. SetData splits the array into chunks, gives each chunk its own grid and ListAdapter,
 * and installs a pager adapter over the prebuilt grids. Each tile builds its view from the item's
 * type and, when tapped, sends the item to the supplied handler as a what 0 message.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageIcons extends ViewPager{
    private ArrayList<View> pageViews;

    // 分页显示图标
    private Context context ;

    private ImageView[] imageViews;
    public PageIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context ;
    }
    public PageIcons(Context context) {
        super(context);
        this.context = context ;
    }

    /**
     * Does nothing for a null or empty array, leaving any earlier pages in place. Items fill pages
     * in order: 10 items with rows 2 and cols 4 give a page of 8 and a page of 2, while 16 items
     * give exactly two full pages.
     */
    public void SetData(JSONArray array, int rows, int cols, int margin, Handler handler){
        if(array == null || array.length() < 1){
            return ;
        }

        // This single params object is shared by every page grid.
        RelativeLayout.LayoutParams p =new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        pageViews = new ArrayList<View>();

        MyGridView list = null ;
        JSONArray info = null;
        // With rows or cols of zero, pagesize is 0 and each item ends up on a page of its own.
        int pagesize = rows*cols;
        int n = 0 ;
        for (int i = 0; i < array.length(); i++) {
            if(n==0){
                list =new MyGridView(context);

                list.setNumColumns(cols);
                list.setVerticalSpacing(margin);
                list.setHorizontalSpacing(margin);

                info = new JSONArray() ;
            }
            try {
                // An element that is not a JSONObject is left out but still counts toward the page
                // size.
                info.put(array.getJSONObject(i)) ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            n++ ;

            // A full page is closed and n reset, so the next item starts a new grid.
            if(n>=pagesize){
                n = 0 ;
                ListAdapter adapter = new ListAdapter(context, info, handler);
                list.setAdapter(adapter);

                list.setLayoutParams(p);

                pageViews.add(list);
            }
        }
        // Adds the last, partly filled page; when the count divides evenly n is 0 here and no
        // empty page is added.
        if(n>0){
            ListAdapter adapter = new ListAdapter(context, info, handler);
            list.setAdapter(adapter);

            list.setLayoutParams(p);

            pageViews.add(list);
        }

        setAdapter(new MyPageAdapter());
        setOnPageChangeListener(new MyPageChangeListener());
    }

    //页面切换监听器
    class MyPageChangeListener implements OnPageChangeListener
    {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

        }

        @Override
        public void onPageSelected(int arg0)
        {

        }
    }

    // 页面数据适配器
    class MyPageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        /**
         * Pages are built up front, so destroying only removes a grid from the pager and
         * instantiating adds the same object back, which isViewFromObject then matches by
         * identity.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2)
        {
            ((ViewPager) arg0).removeView(pageViews.get(arg1));
        }

        @Override
        public Object instantiateItem(View arg0, int arg1)
        {
            ((ViewPager) arg0).addView(pageViews.get(arg1));
            return pageViews.get(arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1)
        {

        }

        /**
         * No pager state is saved or restored.
         */
        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @Override
        public void startUpdate(View arg0)
        {

        }

        @Override
        public void finishUpdate(View arg0)
        {

        }
    }

    /**
     * Adapter for one page's chunk of items; getView builds a new view on every call instead of
     * reusing the one passed in.
     */
    class ListAdapter extends BaseAdapter {
        public JSONArray info = new JSONArray() ;
        Context mContext;
        Handler handler ;
        LayoutInflater inflater;

        public ListAdapter(Context context, final JSONArray info, final Handler handler) {
            mContext = context;//获取上下文对象
            this.info = info ;
            this.handler = handler ;
            inflater = LayoutInflater.from(mContext);
        }
        public void clear(){
        }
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            try {
                final JSONObject item = info.getJSONObject(position);
                final String type = Onez.getStr(item, "type") ;
                final String icon = Onez.getStr(item, "icon") ;

                // emote and button tiles are borderless image buttons 42 dp and 50 dp high; the
                // image is looked up by drawable name under Onez.packageName, and getIdentifier
                // gives 0 when no drawable has that name.
                if(type.equals("emote")){
                    AbsListView.LayoutParams p =new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, Onez.dip2px(mContext, 42));
                    ImageButton btn = new ImageButton(mContext);
                    btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    btn.setLayoutParams(p);
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    int i = mContext.getResources().getIdentifier(Onez.packageName+":drawable/"+icon, null, null);
                    btn.setImageResource(i);
                    convertView = btn ;
                }else if(type.equals("button")){
                    AbsListView.LayoutParams p =new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, Onez.dip2px(mContext, 50));
                    ImageButton btn = new ImageButton(mContext);
                    btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    btn.setLayoutParams(p);
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    int i = mContext.getResources().getIdentifier(Onez.packageName+":drawable/"+icon, null, null);
                    btn.setImageResource(i);
                    convertView = btn ;
                }else if(type.equals("more")){
                    // more tiles inflate a layout with a name label and an icon button; the icon
                    // button gets its own listener sending the same message, since its taps do not
                    // reach the tile's listener.
                    convertView = inflater.inflate(R.layout.more_item, null);
                    TextView subject = (TextView)convertView.findViewById(R.id.text);
                    TextView view=(TextView)convertView.findViewById(R.id.dot);
                    subject.setText(Onez.getStr(item, "name"));

                    ImageButton btn = (ImageButton)convertView.findViewById(R.id.icon);
                    int i = mContext.getResources().getIdentifier(Onez.packageName+":drawable/"+icon, null, null);
                    btn.setImageResource(i);
                    btn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            final Message msg = handler.obtainMessage() ;
                            msg.what = 0;
                            msg.obj = item ;
                            handler.sendMessage(msg);
                        }
                    });
                }else{
                    // Any other type gets an empty placeholder view that still reports taps.
                    convertView = new View(mContext);
                }
                // 图标点击处理器
                convertView.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        final Message msg = handler.obtainMessage() ;
                        msg.what = 0;
                        msg.obj = item ;
                        handler.sendMessage(msg);
                    }
                });
            } catch (JSONException e) {
                // On a JSONException the view passed in is returned unchanged.
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
