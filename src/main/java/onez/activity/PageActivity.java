/*
 * Generic page activity that hosts an OnezPage, laid out as list, line, grid or web according to
 * the launching intent, and starts it with the intent's action string. When pagedata is given,
 * PageData resolves it first: its result is appended to the action, or the activity closes.
 * pageHandler receives requests from the page to close, pick a photo, take a photo, return a
 * result to the caller or open a child page. onActivityResult sends picked or captured image paths
 * out as an in-app broadcast and passes other results to PhotoUpload. It also merges fields that a
 * child page sends back into the matching record and its row view.
 */
package onez.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;

import onez.api.Loading;
import onez.api.PhotoUpload;
import onez.app.R;
import onez.common.Onez;
import onez.data.PageData;
import onez.widget.OnezPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "InflateParams", "HandlerLeak"})
public class PageActivity extends OnezActivity {

    private LayoutInflater inflater;
    private Context context;
    // Static reference to the page activity most recently created or resumed.
    public static Context pageContext;

    // The action extra from the intent. It is never null after onCreate.
    private String action = "";
    // Index of the record that opened the current child page, or -1 when there is none.
    private int position = -1;

    private OnezPage page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Permits every operation on this thread, including disk and network access on the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        inflater = this.getLayoutInflater();
        context = this;
        pageContext = context;

        // The inflated layout is kept in main, which onActivityResult later passes to PhotoUpload.
        main = (ViewGroup) inflater.inflate(R.layout.page_page, null);
        setContentView(main);

        page = (OnezPage) findViewById(R.id.page);
        // Line layout is used when pagetype is missing or not recognised.
        int pagetype = OnezPage.PAGE_LINE;
        final Intent startIntent = this.getIntent();
        String pagedata = "";
        if (startIntent != null) {
            action = startIntent.getStringExtra("action");
            if (action == null) {
                action = "";
            }
            String ptype = startIntent.getStringExtra("pagetype");
            if (ptype != null) {
                if (ptype.equals("list")) {
                    pagetype = OnezPage.PAGE_LIST;
                } else if (ptype.equals("line")) {
                    pagetype = OnezPage.PAGE_LINE;
                } else if (ptype.equals("grid")) {
                    pagetype = OnezPage.PAGE_GRID;
                } else if (ptype.equals("web")) {
                    pagetype = OnezPage.PAGE_WEB;
                }
            }

            pagedata = startIntent.getStringExtra("pagedata");

        }

        // Without pagedata the page starts at once. Otherwise init waits for PageData.
        if (pagedata == null || pagedata.equals("")) {
            page.init(this, pagetype, "正在加载", action);
        } else {
            final int pageType = pagetype;
            new PageData(context, pagedata, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // PageData sends what 0 to close the activity, or what 1 with obj, whose
                    // string form is appended to the action before init.
                    if (msg.what == 0) {
                        finish();
                    } else if (msg.what == 1) {
                        page.init((Activity) context, pageType, "正在加载", (action + msg.obj));
                    }
                }

            });

        }

        // The page reports user requests to pageHandler below.
        page.pageHandler = pageHandler;

    }

    @Override
    protected void onDestroy() {
        // On destroy, the loading indicator is hidden and the page's timer is stopped.
        Loading.hide();
        super.onDestroy();
        page.onDestroy();
        page.timer_running = false;
    }

    @Override
    protected void onResume() {
        // Reset on resume so it points at the page now in front, not the one created last.
        pageContext = this;
        // timer_running follows visibility: true while resumed, false when paused or destroyed.
        page.timer_running = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        page.timer_running = false;
        super.onPause();
    }

    // Request code 2 is the gallery, 3 is the camera and 153 is a child page. A resolved image
    // path goes out as in-app broadcast "onez.uploadpic" with extra "fileurl". PhotoUpload's own
    // requests (1 and 4) are handed to it, which uploads the picture.
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String fileurl = "";
        // Gallery result: the content URI is queried, and the value at column index 1 of the first
        // row is used as a file path. If that file is missing, the method returns without
        // broadcasting.
        if (requestCode == 2) { //ACTIVITY_SELECT_IMAGE
            if (data != null) {
                Uri uri = data
                        .getData();
                Cursor imageCursor = this.getContentResolver()
                        .query(uri, null, null, null,
                                null);
                imageCursor.moveToFirst();
                String filename = imageCursor.getString(1);
                File file = new File(filename);
                if (!file.exists()) {
                    return;
                }
                fileurl = file.getAbsolutePath();
            }
        } else if (requestCode == 3) {
            // The camera writes to the path stored in PhotoPath before launch. If no file appears,
            // for example after a cancel, nothing is broadcast.
            String filename = Onez.PhotoPath;
            File file = new File(filename);
            if (!file.exists()) {
                return;
            }
            fileurl = file.getAbsolutePath();
        }
        // When no path was resolved, which covers every other request code and a gallery result
        // with no data, the result goes to PhotoUpload and the child-page handling.
        if (!fileurl.equals("")) {
            //发送应用内广播
            Intent msgIntent = new Intent("onez.uploadpic");
            msgIntent.putExtra("fileurl", fileurl);
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        } else {
            PhotoUpload.onActivityResult(this, main, pageHandler, requestCode, resultCode, data);
            // Child results arrive with result code 153, which the child's pageHandler sets on
            // message 136. They apply only if a position was recorded when the child was launched.
            if (resultCode == 153 && position != -1) {
                ViewGroup convertView = null;
                // The child's JSON holds an "items" array of key/value pairs. Each pair is written
                // into the record at position and overwrites keys already there.
                String jsonStr = data.getExtras().getString("json");
                if (jsonStr != null) {
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.has("items")) {
                            JSONArray records = page.record;
                            Onez.Log(records);
                            // The position must fall inside the records array. With 3 records,
                            // only positions 0 to 2 are updated and any other value changes
                            // nothing.
                            if (position <= records.length() - 1) {
                                JSONObject item = records.getJSONObject(position);
                                JSONArray items = json.getJSONArray("items");
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject line = items.getJSONObject(i);
                                    item.put(Onez.getStr(line, "key"), Onez.getStr(line, "value"));
                                }
                                // List pages take the row view from page.views and line pages from
                                // the child of linearLayout at that index. Other page types get no
                                // view refresh.
                                int pagetype = page.pagetype;
                                if (pagetype == OnezPage.PAGE_LIST) {
                                    convertView = (ViewGroup) page.views.get(position);
                                } else if (pagetype == OnezPage.PAGE_LINE) {
                                    convertView = (ViewGroup) page.linearLayout.getChildAt(position);
                                }

                                if (convertView != null) {
                                    String type = Onez.getStr(item, "type");

                                    // Only "info_pic" rows are redrawn, by reloading their image
                                    // when the record has a non-empty pic value.
                                    if (type.equals("info_pic")) {
                                        ImageView pic_pic = (ImageView) convertView
                                                .findViewById(R.id.pic);
                                        String pic = Onez.getStr(item, "pic");
                                        if (!pic.equals("")) {
                                            Onez.SetImageUrl(pic_pic,
                                                    pic, 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The page handles the menu item first, and the superclass result is returned.
        page.onContextItemSelected(item);
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The page fills the context menu before the default handling runs.
        page.onCreateContextMenu(menu, v, menuInfo);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    // Messages from OnezPage: 1 closes, 2 opens the gallery, 3 the camera, 136 sets the result for
    // the parent and 153 opens a child page.
    private Handler pageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) { //PAGE_CLOSE
                finish();
            } else if (msg.what == 2) { //PAGE_SELPIC 选择相册
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 2);
            } else if (msg.what == 3) { //从摄像头获取图片
                Intent imageCaptureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The output path is stored in PhotoPath so onActivityResult can find the file
                // under request code 3.
                Onez.PhotoPath = Onez.DataPath + "/"
                        + Onez.Random() + ".jpg";
                File out = new File(Onez.PhotoPath);
                Uri uri = Uri.fromFile(out);
                imageCaptureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        uri);
                startActivityForResult(imageCaptureIntent,
                        3);
            } else if (msg.what == 136) {
                // 136 stores the JSON as the "json" extra with result code 153 but does not
                // finish. The parent receives it when this page closes.
                JSONObject json = (JSONObject) msg.obj;
                Intent intent = new Intent();
                intent.putExtra("json", json.toString());
                setResult(153, intent);
            } else if (msg.what == 153) { //ACTIVITY_SHOW_DETAIL
                JSONObject json = (JSONObject) msg.obj;
                Intent intent = new Intent(PageActivity.this, PageActivity.class);
                intent.putExtra("pagetype", Onez.getStr(json, "pagetype"));
                intent.putExtra("action", Onez.getStr(json, "action"));
                // position is reset first so a child without "position" cannot update an old row.
                // A value that getInt cannot read also leaves it at -1.
                position = -1;
                if (json.has("position")) {
                    try {
                        position = json.getInt("position");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The child is another PageActivity, given the pagetype and action from the JSON
                // and started with request code 153.
                startActivityForResult(intent, 153);
            }
        }
    };

}
