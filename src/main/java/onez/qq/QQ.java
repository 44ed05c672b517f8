/*
 * Registers two Onez events that drive the Tencent QQ SDK: "qqlogin" starts a login and "qqshare"
 * shares a link built from the event's JSON. A login passes through BaseUiListener twice. The
 * first callback stores the openid and asks for the user profile. The second sends the openid and
 * profile fields to the homepage verify endpoint and passes a success reply to OnezPage.Event.
 * Init must run before either event fires, because it sets the AppKey both handlers use.
 */
package onez.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import onez.api.Loading;
import onez.api.OnezCallBack;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

public class QQ {

	/**
	 * Set by Init and read only when an event fires, so calling Init again changes the key used by
	 * later events.
	 */
	public static String AppKey = "";
	public static Tencent mTencent;

	/**
	 * Shared between the two listener steps: the login step writes it and the profile step reads
	 * it. Being static, a newer login overwrites it.
	 */
	private static String openid = "";

	public static void Init(Context context, String key) {
		AppKey = key;

		Onez.SetEvent("qqlogin", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				// A new Tencent instance is created on every event and kept in mTencent, which the
				// listener later reads for the login token.
				mTencent = Tencent.createInstance(AppKey,
						context.getApplicationContext());
				// The context is cast to Activity, so the event has to be fired from an Activity.
				mTencent.login((Activity) context, "all", new BaseUiListener(
						context, "login"));
			}
		});

		Onez.SetEvent("qqshare", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				mTencent = Tencent.createInstance(AppKey,
						context.getApplicationContext());

				Bundle bundle = new Bundle();
				bundle.putString("targetUrl",
						Onez.getStr(json, "url"));
				bundle.putString("title",
						Onez.getStr(json, "title"));
				bundle.putString("imageUrl",
						Onez.getStr(json, "pic"));
				bundle.putString("summary",
						Onez.getStr(json, "summary"));
				bundle.putString("appName",
						Onez.getStr(json, "back"));
				bundle.putString("site", Onez.appname + AppKey);
				mTencent.shareToQQ((Activity) context, bundle,
						new BaseUiListener(context, "share"));
			}
		});
	}

	/**
	 * The scope string picks the step: "login", "get_user_info" or "share". A share completion
	 * matches neither branch and does nothing.
	 */
	private static class BaseUiListener implements IUiListener {

		private String scope;
		private Context context;

		public BaseUiListener(Context context, String scope) {
			this.scope = scope;
			this.context = context;
		}

		@Override
		public void onComplete(Object obj) {
			if (scope == "login") {
				JSONObject json = (JSONObject) obj;
				openid = Onez.getStr(json, "openid");

				// The profile request uses the token mTencent holds after login and chains a new
				// listener with the get_user_info scope.
				UserInfo userinfo = new UserInfo(context, mTencent.getQQToken());
				userinfo.getUserInfo(new BaseUiListener(context,
						"get_user_info"));
			} else if (scope.equals("get_user_info")) {
				JSONObject json = (JSONObject) obj;

				String xxx = "";
				// Each parameter begins with "&" so it follows type=verify directly, giving for
				// example "...type=verify&openid=...&avatar=...".
				xxx += "&openid=" + Onez.UrlEncode(openid);
				xxx += "&avatar="
						+ Onez.UrlEncode(Onez.getStr(json, "figureurl_qq_2"));
				xxx += "&nickname="
						+ Onez.UrlEncode(Onez.getStr(json, "nickname"));
				xxx += "&city=" + Onez.UrlEncode(Onez.getStr(json, "city"));
				xxx += "&province="
						+ Onez.UrlEncode(Onez.getStr(json, "province"));
				xxx += "&gender=" + Onez.UrlEncode(Onez.getStr(json, "gender"));
				xxx += "&nickname="
						+ Onez.UrlEncode(Onez.getStr(json, "nickname"));

				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage + "/onez.php?action=qqlogin&type=verify"
						+ xxx + "&udid=" + Onez.udid, new Handler() {
					public void handleMessage(Message msg) {
						// what 2 carries the response bytes under "data" and what 3 reports a
						// network failure. Both hide the loading indicator, and any other value is
						// ignored.
						if (msg.what == 2) {
							Loading.hide();

							byte[] bs = msg.getData().getByteArray("data");
							String data = new String(bs);

							try {
								JSONObject json = new JSONObject(data);
								// success is checked first, so a reply with both keys goes to
								// OnezPage.Event. A reply with neither key does nothing.
								if (json.has("success")) {
									OnezPage.Event(context, json);
								} else if (json.has("error")) {
									Toast.makeText(context,
											Onez.getStr(json, "error"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (msg.what == 3) {
							Loading.hide();

							Toast.makeText(context, "网络连接失败,请稍候重试!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}
	}
}
