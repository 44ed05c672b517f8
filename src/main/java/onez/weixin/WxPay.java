package onez.weixin;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import onez.common.Onez;

import org.json.JSONObject;

/**
 * The "wxpay" event: a WeChat payment from the order the event carries (appid, partnerid,
 * prepayid, noncestr, timestamp, package, sign). WeChat answers through wxapi.WXPayEntryActivity.
 */
public class WxPay {

	public static void pay(Context context, JSONObject json) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, Onez.getStr(json, "appid"));
		api.registerApp(Onez.getStr(json, "appid"));

		PayReq req = new PayReq();
		req.appId = Onez.getStr(json, "appid");
		req.partnerId = Onez.getStr(json, "partnerid");
		req.prepayId = Onez.getStr(json, "prepayid");
		req.nonceStr = Onez.getStr(json, "noncestr");
		req.timeStamp = Onez.getStr(json, "timestamp");
		req.packageValue = Onez.getStr(json, "package");
		req.sign = Onez.getStr(json, "sign");
		api.sendReq(req);
	}
}
