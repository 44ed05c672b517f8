// Stand-in for the WeChat SDK's PayResp (the SDK is served by no registry): the answer to a payment,
// of type 5.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	@Override
	public int getType() {
		return 5;
	}
}
