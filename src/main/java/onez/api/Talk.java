/*
 * Turns "[name]" tokens in a TextView's text into inline images from drawable resources of that
 * name, and deletes such tokens as a whole. HtmlText splits the plain text on "[", looks up a
 * drawable named by the text before "]", and appends either an ImageSpan over the token or the raw
 * text. HtmlDel removes the token or character before the cursor and re-renders through HtmlText.
 */
package onez.api;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import onez.common.Onez;

public class Talk {
	public static String[] emotes = new String[]{
		"高兴",
		"鼓掌欢迎！",
		"今高兴",
		"亲，这厢有礼了",
		"发财",
		"热烈欢迎",
        "好牛X啊",
        "OK！",
        "帅呆了",
        "调皮",
        "偷乐",
        "V胜利",
        "我打，我打打打！",
        "委屈",
        "人在呢，通话中",
        "心动",
        "得意洋洋",
        "眯会",
        "疑问",
        "惊愕",
        "惊吓",
        "困惑",
        "傲慢",
        "鄙视",
        "闭嘴",
        "愤怒",
        "流汗",
        "难过",
        "郁闷",
        "晕菜",
        "吃饭",
        "奋斗",
        "鬼脸",
        "成交，一锤定音",
        "流泪",
        "拜拜",
        "蛋糕",
        "干杯",
        "握手",
        "再会"
	};
	public static void HtmlText(TextView tv){
		HtmlText(tv,1);
	}
	/**
	 * size is in dp; dip2px converts it to the square bounds of each image.
	 */
	public static void HtmlText(TextView tv,int size){
		HtmlText(tv,size,false);
	}
	public static void HtmlText(TextView tv,int size,boolean ImageAlignBottom){
		String txtstr = tv.getText().toString();
		if(txtstr.equals("")) return;
		// Only the plain string is kept, so earlier spans are dropped and the text is rebuilt by
		// append.
		tv.setText("");
		// For "hi[smile]there", the parts are "hi" and "smile]there". The second part holds "]",
		// so subs[0] is "smile"; if that drawable exists, an image span over "[smile]" is
		// appended, then "there".
		final String[] parts = txtstr.split("\\[");
		final Context context = tv.getContext();
		
		int Size = Onez.dip2px(context, (float)size);
		for (int i = 0; i < parts.length; i++) {
			if(parts[i].indexOf("]")!=-1){
				
				String subs[] = parts[i].split("\\]");
				// getIdentifier returns 0 when the package has no drawable of that name.
				int id = context.getResources().getIdentifier(Onez.packageName+":drawable/" + subs[0], null, null);
				
				if(id==0){
					// The "[" removed by split is put back, so unknown names show as typed.
					tv.append("["+parts[i]);
				}else{
					String token = "["+subs[0]+"]";
					Drawable emotionDrawable = context.getResources().getDrawable(id);
					emotionDrawable.setBounds(0, 0, Size, Size);
					SpannableString ss = new SpannableString(token);
					ImageSpan span = new ImageSpan(emotionDrawable,ImageAlignBottom?ImageSpan.ALIGN_BOTTOM:ImageSpan.ALIGN_BASELINE);
					// The span covers the whole "[name]" text, so the string still contains the
					// token, and HtmlDel finds it there.
					ss.setSpan(span, 0, token.length() , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					tv.append(ss);
					// The rest of the part, after the name and its "]".
					tv.append(new SpannableString(parts[i].substring(subs[0].length() + 1) + ""));
				}
			}else{
				tv.append(parts[i]+"");
			}
		}

	}
	public static void HtmlDel(TextView txt){
		String str = txt.getText().toString();
		if(str.equals("")) return;
		int index = txt.getSelectionStart();
		// With no selection, deletion acts at the end of the text.
		if(index==-1) index = txt.length();
		if(index==0) return;
		// The cast requires an editable buffer, as in an EditText.
		Editable editable = (Editable) txt.getText();
		// 光标前是表情的结尾时整体删除该表情
		if((str.substring(index-1, index)).equals("]")&&str.lastIndexOf("[", index - 1)!=-1){
			int start = str.lastIndexOf("[", index - 1);
			int end   = index;
			editable.delete(start, end );
		}else{
			editable.delete(index - 1, index );
		}
		// Re-rendering rebuilds the image spans for the text that remains.
		HtmlText(txt);
	}
	public static void e(){
	}
	public static int getFontHeight(float fontSize){
		Paint paint=new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm=paint.getFontMetrics();
		// For top -20.5 and descent 5.2, ceil(25.7) + 2 gives 28 pixels.
		return (int) (Math.ceil(fm.descent-fm.top)+2);
	}
}
