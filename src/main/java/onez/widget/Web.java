package onez.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of page_web. Script is on, so pages can call the "win" bridge that WebActivity adds.
 */
public class Web extends WebView {

    public Web(Context context) {
        super(context);
        init();
    }

    public Web(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
