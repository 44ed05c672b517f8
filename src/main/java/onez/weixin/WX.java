/*
 * Registers three WeChat SDK events. "wxpay" hands off to WxPay, "wxlogin" sends an auth request,
 * and "wxshare" downloads a thumbnail before sending a webpage message. Each event copies its
 * appid into WXEntryActivity.appid. Login and share reuse one lazily created IWXAPI.
 */
package onez.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import onez.api.OnezCallBack;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.kuaiyi.wxapi.WXEntryActivity;

import org.json.JSONObject;

public class WX {

	/**
	 * Created from the appid of the first login or share event. Later events keep this instance
	 * but register their own appid on it.
	 */
	private static IWXAPI mWeixinAPI;

	public static void Init(Context context) {
		Onez.SetEvent("wxpay", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				// The appid is stored before the payment call so WXEntryActivity can read it when
				// WeChat responds.
				WXEntryActivity.appid = Onez.getStr(json, "appid");
				WxPay.pay(context, json);
			}
		});

		Onez.SetEvent("wxlogin", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				if (mWeixinAPI == null) {
					mWeixinAPI = WXAPIFactory.createWXAPI(context,
							Onez.getStr(json, "appid"), false);
				}

				// If WeChat is not installed, the event does nothing.
				if (mWeixinAPI.isWXAppInstalled()) {
					WXEntryActivity.appid = Onez.getStr(json, "appid");
					mWeixinAPI.registerApp(Onez.getStr(json, "appid"));
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					// The state string is taken from the event JSON and sent with the auth
					// request.
					req.state = Onez.getStr(json, "state");
					mWeixinAPI.sendReq(req);
				}
			}
		});

		Onez.SetEvent("wxshare", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				if (mWeixinAPI == null) {
					mWeixinAPI = WXAPIFactory.createWXAPI(context,
							Onez.getStr(json, "appid"), false);
				}

				if (mWeixinAPI.isWXAppInstalled()) {
					mWeixinAPI.registerApp(Onez.getStr(json, "appid"));
					WXEntryActivity.appid = Onez.getStr(json, "appid");
					
					RemoteData remote = new RemoteData();
					// The message is sent only after the picture download reports what 2. Other
					// message values send nothing.
					remote.load(Onez.getStr(json, "pic"), new Handler() {
						@Override
						public void handleMessage(Message hMsg) {
							try {
								if (hMsg.what == 1) {

								} else if (hMsg.what == 2) {
									byte[] bs = hMsg.getData().getByteArray(
											"data");
									Bitmap bmp = BitmapFactory.decodeByteArray(
											bs, 0, bs.length);

									WXWebpageObject webpage = new WXWebpageObject();
									webpage.webpageUrl = Onez
											.getStr(json, "url");
									WXMediaMessage msg = new WXMediaMessage(
											webpage);
									msg.title = Onez.getStr(json, "title");
									msg.description = Onez.getStr(json,
											"summary");
									msg.setThumbImage(bmp);
									
									SendMessageToWX.Req req = new SendMessageToWX.Req();
									// The current time in milliseconds serves as the transaction
									// id for this request.
									req.transaction = String.valueOf(System
											.currentTimeMillis());
									req.message = msg;
									// A flat value of "quan" posts to the timeline, and any other
									// value sends to a chat session.
									req.scene = Onez.getStr(json, "flat")
											.equals("quan") ? SendMessageToWX.Req.WXSceneTimeline
											: SendMessageToWX.Req.WXSceneSession;
									mWeixinAPI.sendReq(req);
								}
							} catch (OutOfMemoryError e) {
								
							}
						}
					});
				}
			}
		});
	}
}
