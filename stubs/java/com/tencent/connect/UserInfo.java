// Stand-in for the QQ SDK's UserInfo (the SDK is served by no registry). getUserInfo answers
// onComplete at once with a JSONObject holding the fields the app reads: nickname, figureurl_qq_2,
// city, province, gender (UserInfo.nickname and fixed stand-in values).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	public static String nickname = "QQ用户";

	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(IUiListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("nickname", nickname);
			json.put("figureurl_qq_2", "");
			json.put("city", "");
			json.put("province", "");
			json.put("gender", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onComplete(json);
	}
}
