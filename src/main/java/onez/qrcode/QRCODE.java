/*
 * Registers two events. "qrcode" opens CaptureActivity with no extras. "myqrcode" opens
 * QrcodeActivity, copying userid, nickname, sign, avatar and action from the event JSON into
 * extras that the activity reads back under the same keys.
 */
package onez.qrcode;

import android.content.Context;
import android.content.Intent;

import onez.api.OnezCallBack;
import onez.common.Onez;

import org.json.JSONObject;

public class QRCODE {

	public static void Init(Context context) {
		Onez.SetEvent("qrcode", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				Intent intent = new Intent(context, CaptureActivity.class);
				context.startActivity(intent);
			}
		});

		Onez.SetEvent("myqrcode", new OnezCallBack.CallBack() {

			@Override
			public void call(Context context, JSONObject json) {
				Intent intent = new Intent(context, QrcodeActivity.class);
				// QrcodeActivity uses defaults when these extras are null, and also when userid or
				// action is empty.
				intent.putExtra("userid", Onez.getStr(json, "userid"));
				intent.putExtra("nickname", Onez.getStr(json, "nickname"));
				intent.putExtra("sign", Onez.getStr(json, "sign"));
				intent.putExtra("avatar", Onez.getStr(json, "avatar"));
				intent.putExtra("action", Onez.getStr(json, "action"));
				context.startActivity(intent);
			}
		});
	}
}
