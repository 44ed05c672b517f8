// Stand-in for the QQ SDK's Tencent (the SDK is served by no registry). There is no QQ here, so it
// answers at once as a signed-in user would: login answers onComplete with a JSONObject holding
// "openid" (Tencent.openid); shareToQQ answers onCancel (nothing is shared).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	public static String openid = "qqopenid";

	private final QQToken token = new QQToken();

	public static Tencent createInstance(String appid, Context context) {
		return new Tencent();
	}

	public QQToken getQQToken() {
		return token;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("openid", openid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onComplete(json);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}
}
