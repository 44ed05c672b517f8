/*
 * Receives WeChat payment results for this app, using the app id stored on the login screen. Each
 * delivered intent goes through the WeChat API object to onResp. Responses of type 5 are reported
 * to the server with their error code and the udid, and the JSON reply is then dispatched as a
 * page event or its error is shown before the screen closes. Every other response closes the
 * screen at once.
 */
package onez.kuaiyi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	api = WXAPIFactory.createWXAPI(this, WXEntryActivity.appid);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		if(resp.getType()==5){
			RemoteData remote = new RemoteData();
			// errCode is sent as the code parameter whatever its value, so the server receives
			// failures as well as successes.
			remote.load(Onez.homepage + "/onez.php?action=wxpay&type=get&code="+ resp.errCode + "&udid=" + Onez.udid, new Handler(){
				public void handleMessage(Message msg) { 
					if (msg.what == 2) {
						Loading.hide();
						String data = new String(msg.getData().getByteArray("data"));
						try {
							JSONObject json=new JSONObject(data);
							if(json.has("success")){
								OnezPage.Event(WXPayEntryActivity.this, json);
							}else if(json.has("error")){ 
								Toast.makeText(WXPayEntryActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that is not JSON is only logged, with no toast, and the
							// screen still closes below.
							e.printStackTrace();
						}
						WXPayEntryActivity.this.finish();
					} else if(msg.what == 3) {
						Loading.hide();
						Toast.makeText(WXPayEntryActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
						WXPayEntryActivity.this.finish();
					}
				}
			});
		}else {
			finish();
		}
	}
}
