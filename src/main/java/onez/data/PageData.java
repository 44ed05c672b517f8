package onez.data;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import onez.common.Onez;

/**
 * A page's "pagedata": asks the data form of that name, as OnezPage does for "before=" data, and
 * answers what 1 with "&data=" and the url-encoded reply, or what 0 when no such form is set.
 */
public class PageData {
	public PageData(Context context, String pagedata, final Handler handler){
		if(!Onez.HasDataForm(pagedata)){
			handler.sendEmptyMessage(0);
			return;
		}
		Onez.GetData(pagedata, context, null, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Message msg2 = handler.obtainMessage();
				msg2.what = 1;
				msg2.obj = "&data=" + Onez.UrlEncode((String) msg.obj);
				handler.sendMessage(msg2);
			}
		});
	}
}
