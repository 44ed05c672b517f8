/*
 * Receives WeChat callbacks for this app. onCreate and onNewIntent pass each incoming intent to
 * the WeChat API object, which either calls back onReq or onResp or reports that it did not handle
 * the intent, in which case the screen closes. A successful login response becomes a server
 * request carrying the authorization code and the device udid. The server's JSON reply is then
 * dispatched as a page event or shown as a toast, and the activity finishes. Two extra handlers
 * bring the app forward or show the extra info attached to a WeChat message.
 */
package onez.kuaiyi.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Read once in onCreate and also by the payment screen, so a value assigned after an instance
	 * is created has no effect on that instance.
	 */
	public static String appid = "";
	Context context;
	private IWXAPI api;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        api = WXAPIFactory.createWXAPI(this, appid);
        handleIntent(getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // The SDK hands on only what WeChat sent; anything else closes the screen.
    private void handleIntent(Intent intent) {
        if (!api.handleIntent(intent, this)) finish();
    }

    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp baseResp) {
        // Only authorization responses with errCode 0 reach the server. Other response kinds are
        // cast to null here and, like failed logins, just close the screen.
        SendAuth.Resp resp = baseResp instanceof SendAuth.Resp ? (SendAuth.Resp) baseResp : null;
		if (resp != null && resp.errCode == 0) {
			RemoteData remote = new RemoteData();
			remote.load(Onez.homepage + "/onez.php?action=wxlogin&type=get&code="+ resp.code + "&udid=" + Onez.udid, new Handler(){
				public void handleMessage(Message msg) { 
					// Message 2 carries the reply body as bytes under "data". Message 3 is handled
					// as a network failure, with a toast asking the user to retry later.
					if (msg.what == 2) {
						Loading.hide();
						String data = new String(msg.getData().getByteArray("data"));
						try {
							JSONObject json=new JSONObject(data);
							if(json.has("success")){
								OnezPage.Event(context, json);
							}else if(json.has("error")){ 
								Toast.makeText(WXEntryActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON is shown to the user as raw text.
							e.printStackTrace();
							Toast.makeText(WXEntryActivity.this, data, Toast.LENGTH_SHORT).show();
						}
						// The screen closes after any reply, including one that has neither a
						// success nor an error key.
						WXEntryActivity.this.finish();
					} else if(msg.what == 3) {
						Loading.hide();
						Toast.makeText(WXEntryActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
						WXEntryActivity.this.finish();
					}
				}
			});
		} else {
			finish();
		}
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // Starts this package's own launcher activity, which brings the app to the front.
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
