package onez.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import onez.common.Onez;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

public class URL extends ClickableSpan{
	private String mUrl;
	private Context context;
    private Handler clickHandler;
    /**
     * ARGB; because it is static, a change affects every link drawn afterwards.
     */
    public static int color = 0xFF314C7B;
	public URL(String url,Handler _ClickHandler,Context _context) {
		mUrl = url;
		clickHandler = _ClickHandler;
		context = _context;
	}
	public static void set(Context context,TextView tv,Handler ClickHandler){
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = tv.getText(); 
        // Text that is not Spannable has no URLSpans, so only the movement method is set.
        if(text instanceof Spannable){
            int end = text.length(); 
            Spannable sp = (Spannable)tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text); 
            // Every span in the copy is removed, not only URLSpans, so styling added earlier is
            // dropped.
            style.clearSpans();//should clear old spans
            for(URLSpan url : urls){ 
                URL myURLSpan = new URL(url.getURL(),ClickHandler,context); 
                style.setSpan(myURLSpan,sp.getSpanStart(url), 
                        sp.getSpanEnd(url), 
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
            } 
            tv.setText(style); 
        }
	}
	public static void set(Context context,TextView tv){
		set(context,tv,null);
	}
	@Override
	public void onClick(View widget) {
		if(!mUrl.startsWith("http://")&&mUrl.startsWith("onez://")){
			JSONObject item = new JSONObject();
			String ary[] = mUrl.split("\\/");
			if(ary.length > 2){
				for(int i=2;i<ary.length;i++){
					// Splits at the first "=", so "q=a=b" gives key q and value "a=b".
					int index = ary[i].indexOf("=");
					if(index != -1){
						String key = ary[i].substring(0,index);
						String value = ary[i].substring(index+1,ary[i].length()).replace("__","/");
						try {
							item.put(key, value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			Onez.Log(item); 
			if(clickHandler != null){
				Message msg = clickHandler.obtainMessage();
				msg.what = 0;
				msg.obj = item;
				clickHandler.sendMessage(msg);
			}else{
				OnezPage.Event(context,item);
			}
		}
	}
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
    }
}
