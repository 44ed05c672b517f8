// Stand-in for the WeChat SDK's BaseResp (the SDK is served by no registry): the answer WeChat hands
// back to the app's entry activities. getType() is 1 for a login, 2 for a share, 5 for a payment.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
