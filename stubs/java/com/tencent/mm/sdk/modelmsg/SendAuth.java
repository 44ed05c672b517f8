// Stand-in for the WeChat SDK's SendAuth (the SDK is served by no registry): the login request and
// its answer. The answer is read from the extras that the stand-in IWXAPI puts on the intent that
// starts <package>.wxapi.WXEntryActivity ("wx_errcode", "wx_code").
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String code;

		public Resp(Bundle bundle) {
			errCode = bundle == null ? -1 : bundle.getInt("wx_errcode", -1);
			code = bundle == null ? null : bundle.getString("wx_code");
		}

		@Override
		public int getType() {
			return 1;
		}
	}
}
