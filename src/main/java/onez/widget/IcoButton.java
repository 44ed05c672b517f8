/*
 * A RelativeLayout holding an icon and a line of HTML-formatted text. Its content comes from init,
 * which inflates the widget layout and adds it as a child; setText later changes the text.
 */
package onez.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import onez.app.R;

public class IcoButton extends RelativeLayout {
	private TextView text_text;
	public IcoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IcoButton(Context context) {
		super(context);
	}

	public IcoButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Calling this twice adds a second child, and later setText calls then change only the newer
	 * one.
	 */
	public void init(int icoResId,String text){
		Context context= getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View convertView = inflater.inflate(R.layout.widget_icobutton, null);
		
		text_text  = (TextView) convertView.findViewById(R.id.text);
		text_text.setText(Html.fromHtml(text));
		
		ImageView ico_ico = (ImageView) convertView.findViewById(R.id.ico);	
		
		ico_ico.setImageResource(icoResId);
		
		addView(convertView);
	}
	
	public void setText(String text){
		// Does nothing before init. The text is parsed as HTML, so "<b>5</b>" shows a bold 5.
		if (text_text!=null) text_text.setText(Html.fromHtml(text));
	}

}
