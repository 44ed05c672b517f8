package onez.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Base of the app's screens: registers itself with the application and holds the screen's root
 * view in main.
 */
public class OnezActivity extends Activity {

    protected ViewGroup main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnezApplication.getInstance().addActivity(this);
    }

}
