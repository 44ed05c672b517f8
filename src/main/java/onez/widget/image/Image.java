/*
 * An ImageView with no behaviour of its own; the static load hands any ImageView and URL to
 * Onez.SetImageUrl.
 */
package onez.widget.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import onez.common.Onez;

public class Image extends ImageView {

    public Image(Context context) {
        super(context);
    }

    public Image(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void load(ImageView view, String url) {
        Onez.SetImageUrl(view, url);
    }
}
