// Stand-in for the WeChat SDK's BaseReq (the SDK is served by no registry): the base of the requests
// the app hands to IWXAPI.sendReq. Written from the app's calls only.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
