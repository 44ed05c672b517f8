/*
 * An image that acts as a checkbox: init sets the starting state and picture, and each tap flips
 * the state, swaps between the checked and normal drawables and, if a handler was given, sends it
 * a what 1 message whose obj is the new Boolean.
 */
package onez.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import onez.app.R;

public class Switch extends ImageView {
    private boolean value ;

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context) {
        super(context);
    }

    /**
     * Gives the state as text, 1 when checked and 0 otherwise.
     */
    public String getValue(){
        return value?"1":"0" ;
    }

    /**
     * Until this runs the view has no click listener and reads as unchecked.
     */
    public void init(String id, boolean defValue, final Handler handler){
        value = defValue ;
        if (value) {
            setImageResource(R.drawable.checkbox_checked);
        } else {
            setImageResource(R.drawable.checkbox_normal);
        }
        OnClickListener listener = new OnClickListener(){
            @Override
            public void onClick(View v) {
                value = !value ;
                if (value) {
                    Switch.this.setImageResource(R.drawable.checkbox_checked);
                } else {
                    Switch.this.setImageResource(R.drawable.checkbox_normal);
                }
                if(handler != null){
                    final Message msg = handler.obtainMessage() ;
                    msg.what = 1;
                    msg.obj = value;
                    handler.sendMessage(msg);
                }
            }
        };
        setOnClickListener(listener);
    }
}
