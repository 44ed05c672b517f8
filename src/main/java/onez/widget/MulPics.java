/*
 * Shows a three-column grid of picture tiles backed by a list of JSON items, with an add tile kept
 * as the last item and the rest holding either local file paths or remote URLs. init appends the
 * add tile, registers a local broadcast receiver and draws the grid; each broadcast carrying a
 * file path inserts a local item before the add tile and redraws. Tapping a tile opens a dialog
 * that either asks the supplied handler to start capture or picking, or views or deletes the
 * tapped picture. getpics uploads local items one per call, using the handler to request another
 * submit after each upload, and returns the joined remote URLs once none remain local.
 */
package onez.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.LinkedList;

import onez.activity.PhotoActivity;
import onez.api.Loading;
import onez.app.R;
import onez.common.Onez;
import onez.common.UploadData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MulPics extends RelativeLayout {
    private LayoutInflater inflater;

    /**
     * Index in info of the picture tile tapped last, read by the view and delete buttons; -1 until
     * a picture tile is tapped.
     */
    private int current = -1 ;
    /**
     * Tile items in display order; each has a type of local, remote or add and, for pictures, a
     * pic path or URL. The add tile stays last because addpic inserts just before it.
     */
    private LinkedList<JSONObject> info = new LinkedList<JSONObject>();

    /**
     * Handler given to init; it receives what 0 messages whose obj is a JSONObject with a token
     * field, and may be null.
     */
    private Handler clickHandler ;
    /**
     * Dialog most recently built by ShowMenu, kept here so its buttons can dismiss it.
     */
    private Dialog menu;

    private MessageReceiver mMessageReceiver;

    public MulPics(Context context) {
        super(context);
    }

    public MulPics(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MulPics(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the remote URLs joined with a leading bar, such as |u1|u2 for two remote pictures,
     * or an empty string when only the add tile exists. On reaching a local picture it starts
     * uploading that one, returns null and stops; when the upload ends the handler gets a submit
     * token, so the caller can call again and the next local picture is uploaded, until a call
     * finds none left.
     */
    public String getpics(){
        final Context context = this.getContext() ;

        String rs = "" ;
        // The bound stops one short of the end, skipping the add tile.
        for(int i=0;i<info.size()-1;i++){
            final int position = i ;
            final JSONObject item = info.get(position);
            final String type = Onez.getStr(item, "type") ;
            final String pic = Onez.getStr(item, "pic") ;
            if(type.equals("local")){
                // The count is (i+1)/(size-1), so the second of three pictures shows 2/3; the
                // upload handler appends the percentage to this text.
                final String basetip = "\u6b63\u5728\u4e0a\u4f20\u56fe\u7247(\u7b2c"+(i+1)+"/"+(info.size()-1)+"\u5f20)..." ;
                Loading.show(this, inflater);
                Loading.text(basetip);
                // The upload address goes into the shared Onez.uploadUrl field before the task is
                // created, with the device udid in its query.
                Onez.uploadUrl = Onez.homepage+"/onez.php?action=submit-upload&type=image&udid="+Onez.udid ;
                // Upload messages: what 1 carries a progress percentage under progress, what 2 the
                // server reply text under data.
                UploadData uploadData = new UploadData(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what == 1){
                            // 上传中
                            int p = msg.getData().getInt("progress") ;
                            Loading.text(basetip+p+"%");
                        }else if(msg.what == 2){
                            // 上传完成
                            String data = msg.getData().getString("data") ;
                            try {
                                JSONObject json = new JSONObject(data) ;
                                // A reply with success turns this item into a remote one holding
                                // the returned URL, so the next getpics call passes over it; a
                                // reply with error only shows that text and the item stays local.
                                if(json.has("success")){
                                    item.put("type", "remote");
                                    item.put("pic", Onez.getStr(json, "url"));
                                    info.set(position, item);
                                }else if(json.has("error")){
                                    Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not JSON is shown as raw text.
                                Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
                            }
                            Loading.hide();
                            // Sent whether or not the upload succeeded, asking the owner to submit
                            // again and so call getpics for the remaining pictures.
                            if(clickHandler != null){
                                final Message msg2 = clickHandler.obtainMessage();
                                msg2.what = 0;
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("token", "submit");
                                    msg2.obj = obj;
                                    clickHandler.sendMessage(msg2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                // The task is given the local file path of the picture.
                uploadData.execute(pic);
                // null tells the caller an upload is running and the URL list is not ready; a
                // single call starts at most one upload.
                rs = null ;
                break ;
            }else if(!type.equals("add")){
                rs = rs + "|" + pic ;
            }
        }
        return rs ;
    }

    /**
     * Must run before the other methods: it sets the inflater that update and getpics use, appends
     * the add tile, registers the broadcast receiver and draws. addbtn runs before update so the
     * first drawing already shows the add tile.
     */
    public void init(Handler handler, JSONArray array) {
        clickHandler = handler ;
        addbtn();

        // 获取context方便后面使用
        final Context context = this.getContext();
        inflater = LayoutInflater.from(context);

        registerMessageReceiver();

        update();
    }
    /**
     * Rebuilds the whole grid from info as a vertical box of rows, each a horizontal box of three
     * cells. Rows round up, so five items give two rows of three cells and the sixth cell stays
     * empty.
     */
    public void update(){
        removeAllViews() ;
        final Context context = this.getContext();

        int len = info.size();
        int col = 3 ;
        int row = 0 ;
        if(len%col == 0){
            row = len/col ;
        }else{
            row = len/col+1 ;
        }
        AbsListView.LayoutParams p1 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        AbsListView.LayoutParams p2 = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout boxP = new LinearLayout(context);
        boxP.setOrientation(LinearLayout.VERTICAL);
        boxP.setLayoutParams(p1);

        int padding=Onez.dip2px(context, 10);

        for(int y=0;y<row;y++){
            LinearLayout boxC = new LinearLayout(context);
            boxC.setOrientation(LinearLayout.HORIZONTAL);
            boxC.setLayoutParams(p2);
            boxC.setPadding(0, padding, 0, padding);
            for(int x=0;x<col;x++){
                final int i = y*col+x ;
                RelativeLayout block = new RelativeLayout(context);
                // Weight 1 on every cell, filled or empty, splits each row into three equal
                // widths.
                block.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if(i<len){
                    final JSONObject item = info.get(i);
                    View convertView = inflater.inflate(R.layout.pics_item, null);

                    ImageView pic_pic = (ImageView)convertView.findViewById(R.id.pic);

                    final String type = Onez.getStr(item, "type") ;
                    final String pic = Onez.getStr(item, "pic") ;
                    if(type.equals("local")){
                        Bitmap bitmap = BitmapFactory.decodeFile(pic, null);
                        // Center-crops the decoded file to 160 by 160 pixels for the tile.
                        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 160, 160);
                        pic_pic.setImageBitmap(thumb);
                        // A missing file gives no bitmap, and a 160 x 160 picture is its own thumbnail.
                        if(bitmap != thumb) bitmap.recycle();
                    }else if(type.equals("add")){
                        pic_pic.setImageResource(R.drawable.btn_pic_add);
                    }
                    block.addView(convertView);
                    // The type is read again at tap time; a picture tap records its index for the
                    // picture menu.
                    block.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            if(Onez.getStr(item, "type").equals("add")){
                                ShowMenu(1);
                            }else{
                                current = i ;
                                ShowMenu(2);
                            }
                        }
                    });
                }
                boxC.addView(block);
            }
            boxP.addView(boxC);
        }
        addView(boxP);
    }

    /**
     * Appends the add tile; init calls it once, before any pictures exist.
     */
    public void addbtn(){
        JSONObject item = new JSONObject() ;
        try {
            item.put("type", "add");
            info.add(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Inserts a local picture just before the add tile, so [a, add] becomes [a, new, add], then
     * redraws the grid.
     */
    public void addpic(String fileurl){
        JSONObject item = new JSONObject() ;
        try {
            item.put("type", "local");
            item.put("pic", fileurl);
            info.add(info.size()-1, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        update();
    }

    /**
     * Builds a full-width menu row: left-aligned white text at size 20 on a transparent
     * background, with 10 dp padding on every side.
     */
    private Button GetButton(Context context, String name, final OnClickListener click){
        Button btn = new Button(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        btn.setLayoutParams(params);
        btn.setGravity(Gravity.LEFT);
        int x = Onez.dip2px(context, 10) ;
        int y = Onez.dip2px(context, 10) ;
        btn.setPadding(x, y, x, y);
        btn.setText(name);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(20);
        btn.setOnClickListener(click);

        return btn ;
    }

    /**
     * Type 1 is the add-tile menu whose two buttons ask the handler for work; type 2 is the
     * picture menu acting on current; any other value shows a dialog with only its title. Each
     * button dismisses the stored dialog first.
     */
    public void ShowMenu(int type){
        final Context context = this.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("\u64cd\u4f5c\u83dc\u5355");

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        if(type == 1){
            // Both buttons here send the token handler and differ only in what: 3 for this one, 2
            // for the next.
            layout.addView(GetButton(context, "\u62cd\u7167", new OnClickListener(){
                @Override
                public void onClick(View v) {
                    menu.dismiss();

                    if(clickHandler != null){
                        final Message msg = clickHandler.obtainMessage();
                        msg.what = 0;
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("token", "handler");
                            obj.put("what", 3);
                            msg.obj = obj;
                            clickHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }));
            layout.addView(GetButton(context, "\u4ece\u76f8\u518c\u9009\u62e9", new OnClickListener(){
                @Override
                public void onClick(View v) {
                    menu.dismiss();

                    if(clickHandler != null){
                        final Message msg = clickHandler.obtainMessage();
                        msg.what = 0;
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("token", "handler");
                            obj.put("what", 2);
                            msg.obj = obj;
                            clickHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }));
        }else if(type == 2){
            layout.addView(GetButton(context, "\u67e5\u770b\u5927\u56fe", new OnClickListener(){
                @Override
                public void onClick(View v) {
                    menu.dismiss();

                    // A local picture is passed as a file path in photo; a remote one goes as a
                    // URL-encoded pic parameter inside the action extra.
                    if(current != -1){
                        Intent intent = new Intent(context, PhotoActivity.class);
                        JSONObject item = info.get(current);

                        final String type = Onez.getStr(item, "type") ;
                        final String pic = Onez.getStr(item, "pic") ;
                        if(type.equals("local")){
                            intent.putExtra("photo", pic);
                        }else{
                            intent.putExtra("action", "viewpic&pic="+Onez.UrlEncode(pic));
                        }
                        context.startActivity(intent);
                    }
                }
            }));
            layout.addView(GetButton(context, "\u5220\u9664\u6b64\u56fe\u7247", new OnClickListener(){
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    if(current != -1){
                        // Removing shifts later items down one place; the redraw binds each tile
                        // to its new index.
                        info.remove(current);
                        update();
                    }
                }
            }));
        }

        builder.setView(layout);
        menu = builder.create();
        menu.show();
    }

    /**
     * Unregisters the receiver set up in init, so broadcasts stop reaching a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow() ;
        if(mMessageReceiver!=null){
            LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(mMessageReceiver);
        }
    }
    /**
     * Listens on the app's local broadcast channel for the onez.uploadpic action;
     * onDetachedFromWindow removes the receiver again.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("onez.uploadpic");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Adds the fileurl extra of each onez.uploadpic broadcast as a local picture; a broadcast
     * without that extra is ignored.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("onez.uploadpic")){
                String fileurl = intent.getStringExtra("fileurl");
                if(fileurl != null){
                    Onez.Log("fileurl: "+fileurl);
                    addpic(fileurl);
                }
            }
        }
    }
}
