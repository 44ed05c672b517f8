/*
 * Builds the launch screen in code: a full-screen RelativeLayout in #2B90D9 with the app name
 * centred in large white text. It then calls the inherited checkUpdate and arms a one-shot timer.
 * The timer and the inherited isloaded flag together decide when startMain runs.
 */
package onez.kuaiyi;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.activity.OnezSplashActivity;
import onez.common.Onez;

/**
 * The launcher: the app name on a coloured background while the config loads; after
 * SPLASH_DISPLAY_LENGHT the main screen opens once the config has arrived.
 */
public class SplashActivity extends OnezSplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        splash = new RelativeLayout(this);
        splash.setBackgroundColor(Color.parseColor("#2B90D9"));
        TextView name = new TextView(this);
        name.setText(Onez.appname);
        name.setTextColor(Color.WHITE);
        name.setTextSize(30);
        name.setGravity(Gravity.CENTER);
        splash.addView(name, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(splash);

        checkUpdate();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Records that the delay has passed. The main screen opens here only when isloaded
                // is already set.
                timeout = true;
                if (isloaded) startMain();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }
}
