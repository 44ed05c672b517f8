/*
 * Shows a single loading overlay at a time. show inflates item_loading, spins its image and adds
 * it to the parent, text updates its label, and hide removes it. The static main, box and
 * show_text fields hold that one overlay, so a new show removes the previous box from its old
 * parent first.
 */
package onez.api;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import onez.app.R;

public class Loading {
	private static ViewGroup main;
	private static View box;
	private static TextView show_text;
	private static LayoutInflater inflater;
	public static void show(ViewGroup parent,LayoutInflater layoutInflater,String _text){
		// This must come before main is reassigned, because the old box belongs to the old parent.
		if(box != null) main.removeView(box);
		main = parent;
		box = layoutInflater.inflate(R.layout.item_loading, null);
		// Turns 0 to 359 degrees around the image centre, once every 3000 ms at constant speed,
		// with no end.
		RotateAnimation rotate = new RotateAnimation(0.0f, 359.0f,  
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
		rotate.setDuration(3000);  
		rotate.setRepeatCount(RotateAnimation.INFINITE);  
		rotate.setInterpolator(new LinearInterpolator());
		ImageView pic = (ImageView) box.findViewById(R.id.pic);
		pic.setAnimation(rotate);
		rotate.startNow();
        show_text = (TextView) box.findViewById(R.id.text);
        show_text.setText(_text);
		main.addView(box);
	}
	public static void show(ViewGroup parent,LayoutInflater layoutInflater){
		show(parent,layoutInflater,"加载中,请稍候...");
	}
	public static void text(String _text){
		if(box != null){
			// After hide, box is null, so this does nothing.
			if(show_text != null) show_text.setText(_text);
		}
	}
	public static void hide(){
		if(box != null){
			main.removeView(box);
			// Clearing box makes a second hide a no-op.
			box = null;
			show_text = null;
		}
	}
}
