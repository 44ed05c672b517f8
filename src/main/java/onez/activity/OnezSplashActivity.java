/*
 * Base splash activity that fetches config from the home server, caches it in config.onez and then
 * opens the package's MainActivity. checkUpdate sends the stored onez_version and user id. A reply
 * that contains "config" is written to disk together with its new version, and the reply's muid
 * becomes Onez.uid. The isloaded and timeout flags coordinate with startMain: a finished load
 * calls startMain only if timeout is already true. startMain parses the cached config and, when
 * the JSON is bad, clears the version and requests it again, giving up on the third failure.
 */
package onez.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class OnezSplashActivity extends OnezActivity {

    protected final int SPLASH_DISPLAY_LENGHT = 3000;

    protected LayoutInflater inflater;
    protected ViewGroup main;
    protected RelativeLayout splash;

    /**
     * Set once the config request ends, whether it succeeded or failed.
     */
    protected Boolean isloaded;

    /**
     * Must be true before a finished load starts the main screen. It is cleared in onCreate.
     */
    protected Boolean timeout;

    /**
     * Counts config parse failures in startMain. The third one gives up.
     */
    protected int Error = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden and the window goes full screen with no layout limits, so the
        // splash covers the whole display.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        isloaded = false;
        timeout = false;

    }

    //*******************系统接口

    protected void checkUpdate() {
        // An empty onez_version asks the server with no cached version. startMain clears it after
        // a parse failure.
        String onez_version = Onez.mSharedPreferences.getString("onez_version", "");

        RemoteData remote = new RemoteData();
        // The random r value makes each request URL different, so no cached HTTP response is
        // reused.
        remote.load(Onez.homepage + "/onez.php?action=config&udid=" + Onez.udid + "&uid=" + Onez.mSharedPreferences.getString("uid", "0") + "&version=" + Onez.info("version") + "&onez_version=" + onez_version + "&r=" + Math.random(), new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    JSONObject json;
                    try {
                        json = new JSONObject(new String(msg.getData()
                                .getByteArray("data")));
                        if (json.has("config")) {
                            // Only a reply that contains "config" updates the cache file and the
                            // stored version, so the two change together.
                            Onez.WriteOver("config.onez", json.getString("config").getBytes());
                            Onez.editor.putString("onez_version", Onez.getStr(json, "onez_version"));
                            Onez.editor.commit();
                        }
                        // A muid of "0" is stored as an empty uid, which OnezMainActivity treats
                        // as not logged in.
                        Onez.uid = Onez.getStr(json, "muid");
                        if (Onez.uid.equals("0")) {
                            Onez.uid = "";
                        }

                    } catch (JSONException e) {
                        // Bad JSON is shown as an error, but loading still counts as finished
                        // below.
                        Onez.ShowError(e.getMessage());
                    }

                    isloaded = true;
                    if (timeout) startMain();
                } else if (msg.what == 3) {
                    // A failed request (what 3) also marks loading done, so startMain falls back
                    // to whatever config.onez already holds.
                    isloaded = true;
                    if (timeout) startMain();
                }

            }
        });
    }

    public void startMain() {
        // The user agent is built once per process from the WebView default plus an
        // Onez/udid/version suffix. The temporary WebView is destroyed afterwards.
        if (Onez.userAgent.equals("")) {
            WebView web = new WebView(Onez.context);
            Onez.userAgent = web.getSettings().getUserAgentString();
            Onez.userAgent += " Onez/" + Onez.udid + "/" + Onez.info("version");
            web.destroy();
        }

        // On the first launch addShortCut runs, and isfirst is then saved as false so later
        // launches skip it.
        if (Onez.mSharedPreferences.getBoolean("isfirst", true)) {
            Onez.addShortCut(this, Onez.packageName);
            Onez.editor.putBoolean("isfirst", false);
            Onez.editor.commit();
        }

        String config = Onez.ReadOver("config.onez");
        try {
            Onez.config = new JSONObject(config);
            // MainActivity in the app package is resolved by name, and this splash finishes after
            // starting it.
            startActivity(new Intent(this, Class.forName(Onez.packageName + ".MainActivity")));
            finish();
        } catch (ClassNotFoundException e) {
            finish();
        } catch (JSONException e) {
            // After the first and second parse failures, onez_version is cleared and checkUpdate
            // runs again, so the server sends config anew. On the third failure the error is
            // logged, a toast appears and the activity finishes.
            Error++;
            if (Error >= 3) {
                Onez.Log(e.getMessage());
                Toast.makeText(this, "应用初始化失败", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Onez.editor.putString("onez_version", "");
                Onez.editor.commit();
                checkUpdate();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
