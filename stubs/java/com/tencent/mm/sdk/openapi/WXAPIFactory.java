// Stand-in for the WeChat SDK's WXAPIFactory (the SDK is served by no registry). There is no WeChat
// here, so the IWXAPI it makes answers as WeChat would, at once, with no user:
// - isWXAppInstalled() is true;
// - a login (SendAuth.Req) starts <package>.wxapi.WXEntryActivity with an answer of errCode
//   authErrCode (0) and code authCode;
// - a payment (PayReq) starts <package>.wxapi.WXPayEntryActivity with an answer of errCode
//   payErrCode, -2 (the user cancelled: unpaid) unless a test sets it;
// - a share (SendMessageToWX.Req) is not answered;
// - handleIntent hands the answer on an intent that this stand-in sent (marked "wx_answer") to the
//   handler's onResp and returns true; any other intent it refuses with false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	public static int authErrCode = 0;
	public static String authCode = "wxcode";
	public static int payErrCode = -2;

	public static IWXAPI createWXAPI(Context context, String appid) {
		return createWXAPI(context, appid, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appid, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public void registerApp(String appid) {
			}

			@Override
			public void sendReq(BaseReq req) {
				Intent intent = new Intent();
				if (req instanceof SendAuth.Req) {
					intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
					intent.putExtra("wx_type", 1);
					intent.putExtra("wx_errcode", authErrCode);
					intent.putExtra("wx_code", authCode);
				} else if (req instanceof PayReq) {
					intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
					intent.putExtra("wx_type", 5);
					intent.putExtra("wx_errcode", payErrCode);
				} else {
					return;
				}
				intent.putExtra("wx_answer", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.getBooleanExtra("wx_answer", false)) return false;
				BaseResp resp;
				if (intent.getIntExtra("wx_type", 0) == 5) {
					resp = new PayResp();
					resp.errCode = intent.getIntExtra("wx_errcode", -1);
				} else {
					resp = new SendAuth.Resp(intent.getExtras());
				}
				handler.onResp(resp);
				return true;
			}
		};
	}
}
