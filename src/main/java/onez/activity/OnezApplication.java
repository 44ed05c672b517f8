/*
 * Fills the shared static fields in Onez when the process starts: preferences and their editor,
 * the app context, device id, version info, the page path, a data directory and the debug flag. In
 * release builds it also installs CrashHandler. It registers a "remote" data form whose callback
 * fetches JSON for an action from the home server and sends the parsed object to the caller's
 * handler. Other code can read these Onez fields only after onCreate has run, and getInstance
 * returns the object that onCreate saved.
 */
package onez.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import onez.api.OnezCallBack;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.UI;

import org.json.JSONException;
import org.json.JSONObject;

public class OnezApplication extends Application {
    /**
     * Activities handed to addActivity, kept in the order they were added.
     */
    private List<Activity> activityList = new LinkedList<Activity>();
	private static OnezApplication instance;

    /**
     * Scans the running processes for an entry that has this process's pid and a name equal to the
     * package name, which is the name of the app's default process. Returns false when no entry
     * matches.
     */
    public boolean isMainProcess() { 
    	ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)); 
    	List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses(); 
    	String mainProcessName = getPackageName(); 
    	int myPid = android.os.Process.myPid(); 
    	for (ActivityManager.RunningAppProcessInfo info : processInfos) { 
    		if (info.pid == myPid && mainProcessName.equals(info.processName)) { 
    			return true; 
    		} 
    	} 
    	return false; 
    }

    /**
     * Returns the instance saved in onCreate. If onCreate has not run yet, it builds and caches a
     * new object instead.
     */
    public static OnezApplication getInstance() {
        if (instance == null)
            instance = new OnezApplication();
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Saved before anything else, so getInstance returns the application the system created.
        instance = this;

        // The private "onez" preferences file backs the shared editor that the rest of the app
        // writes through.
        Onez.mSharedPreferences = getSharedPreferences("onez", Context.MODE_PRIVATE);
        Onez.editor = Onez.mSharedPreferences.edit();
        Onez.context = getApplicationContext();
        Onez.udid = Onez.getUdid(Onez.context);

        // Resets record_error on every launch. commit writes synchronously.
        Onez.editor.putBoolean("record_error", false).commit();

        Onez.info = new HashMap<String, String>();
        Onez.info.put("version", Onez.getVerCode(Onez.context));

        // An empty page path starts at the home page. A non-empty one is kept as it is.
        if (Onez.pagepath.equals("")) {
            Onez.pagepath += Onez.homepage;
        }

        //防止不存在SDK卡
        Onez.DataPath = Environment.getExternalStorageDirectory().getPath() + "/" + Onez.packageName + "/";
        // mkdir creates only the last path segment. If external storage is missing or the parent
        // cannot be made, DataPath falls back to the internal files dir.
        File path = new File(Onez.DataPath);
        if (!path.exists()) path.mkdir();
        if (!path.exists()) {
            Onez.DataPath = Onez.context.getFilesDir().getAbsolutePath() + "/";
        }

        //Log 开关
        Onez.debug = Onez.isApkDebugable(Onez.context);

        //调试状态记录到本地
        CrashHandler crashHandler = CrashHandler.getInstance();
        //release
        if (!Onez.debug) crashHandler.init(getApplicationContext());

        // The callback reads "action" from the request JSON and loads onez.php on the home page
        // with that action, the app version and the device id.
        Onez.SetDataForm("remote", new OnezCallBack.CallBackData() {
            @Override
            public void call(Context context, JSONObject json, final Handler handler) {
                String action = Onez.getStr(json, "action");
                RemoteData remote = new RemoteData();
                // RemoteData reports through this handler, and only what 2 is acted on, with the
                // body bytes under "data".
                remote.load(Onez.homepage + "/onez.php?action=" + action + "&version=" + Onez.info("version") + "&udid=" + Onez.udid, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 2) {
                            String data = new String(msg.getData().getByteArray("data"));
                            // An empty body or the literal "[cache]" sends nothing back to the
                            // caller's handler.
                            if (data.equals("") || data.equals("[cache]")) {
                            } else {
                                JSONObject json;
                                try {
                                    json = new JSONObject(data);
                                    // The parsed object goes to the caller's handler as what 4097,
                                    // with the JSONObject in obj.
                                    Message msg2 = handler.obtainMessage();
                                    msg2.what = 4097;
                                    msg2.obj = json;
                                    handler.sendMessage(msg2);


                                } catch (JSONException e) {
                                    // Invalid JSON is only printed, so the caller receives no
                                    // message.
                                    e.printStackTrace();
                                }
                            }
                        } else if (msg.what == 3) {
                        }
                    }
                });
            }
        });

        // UI.Init runs last, once Onez.context and the other fields above are set.
        UI.Init(getApplicationContext());

    }

}
