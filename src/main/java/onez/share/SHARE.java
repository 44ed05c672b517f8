/*
 * Registers a "share" event. It initialises ShareSDK with the key stored by Init, fills a
 * OnekeyShare dialog from the event's JSON fields and shows it.
 */
package onez.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import onez.api.OnezCallBack;
import onez.common.Onez;

import org.json.JSONObject;

public class SHARE {

	private static String AppKey = "";

	public static void Init(Context context, String key) {
		AppKey = key;

		Onez.SetEvent("share", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				// The SDK is initialised with the application context each time the event fires,
				// using whatever key the last Init stored.
				ShareSDK.initSDK(context.getApplicationContext(), AppKey);

				final OnekeyShare oks = new OnekeyShare();
				// The handler body is empty, so any messages the share dialog posts are discarded.
				oks.handler = new Handler() {
					public void handleMessage(Message msg) {
					}
				};

				oks.disableSSOWhenAuthorize();
				oks.setTitle(Onez.getStr(json, "title"));
				oks.setTitleUrl(Onez.getStr(json, "title_url"));
				oks.setText(Onez.getStr(json, "content"));
				oks.setImageUrl(Onez.getStr(json, "pic"));
				oks.setUrl(Onez.getStr(json, "url"));
				oks.setComment(Onez.getStr(json, "comment"));
				// The site name comes from the app name, while every other field comes from the
				// event JSON.
				oks.setSite(Onez.appname);
				oks.setSiteUrl(Onez.getStr(json, "site_url"));

				oks.show(context);
			}
		});
	}
}
