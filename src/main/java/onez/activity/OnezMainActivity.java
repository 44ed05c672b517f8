/*
 * Main screen activity that publishes itself as the static win and sends "login", "active" and
 * "hide" events to Onez.Board. Whenever the loaded config has no non-empty "nav" array, it sends
 * the user back to the package's SplashActivity. Exiting with the back key takes two presses
 * within two seconds and ends the whole process.
 */
package onez.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.Toast;

import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONException;

public class OnezMainActivity extends OnezActivity {

    /**
     * Static handle to the most recently created main activity.
     */
    public static OnezMainActivity win;

    public static int screenWidth = 480;
    public static int screenHeight = 800;

    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Counts back presses in the current two-second window, either 0 or 1.
     */
    private int BackCount = 0;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = getLayoutInflater();
        context = this;

        win = this;

        //更新数据
        if (!Onez.uid.equals("")) {
            // A non-empty uid means a user is logged in, so the board gets a "login" event.
            Onez.Board("login", context, null);
        }

        // A config without "nav", or with an empty array, restarts through the splash activity.
        if (Onez.config.has("nav")) {
            try {
                JSONArray nav = Onez.config.getJSONArray("nav");
                if (nav.length() < 1) {
                    restart();
                }
            } catch (JSONException e1) {
                // A "nav" value that is not an array is only printed here, while onResume finishes
                // the activity in that case.
                e1.printStackTrace();
            }
        } else {
            restart();
        }

    }

    private void restart() {
        try {
            // The splash class is looked up by name in the app package. This activity is not
            // finished after starting it.
            Intent intent = new Intent(this, Class.forName(Onez.packageName + ".SplashActivity"));
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // If no such class exists, the activity closes instead.
            finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        Onez.Board("hide", context, null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Onez.Board("active", context, null);
        try {
            // onResume also runs after onCreate, so the nav check repeats on every return. If
            // getJSONArray fails, whether for a missing key or a non-array, the activity finishes.
            JSONArray nav = Onez.config.getJSONArray("nav");
            if (nav.length() < 1) {
                restart();
            }
        } catch (JSONException e) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // The first press shows a toast and starts a 2000 ms timer that clears the counter. A
            // press at 0 ms warns, a second at 1500 ms exits, and one at 2500 ms would only warn
            // again.
            if (BackCount == 0) {
                BackCount++;
                Toast.makeText(this, "再按一次退出" + Onez.appname, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BackCount = 0;
                    }
                }, 2000);

            } else {
                finish();
                // After finish the process is killed, so no static Onez state survives into the
                // next launch.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            // Back presses with repeat count 0 are consumed here. Held-key repeats fall through to
            // the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
