/*
 * Holds one of two callback shapes so a caller can store a listener and fire it later; each call
 * overload forwards to the callback set through the matching setCallBack.
 */
package onez.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class OnezCallBack {
	public static interface CallBack {
        /**
         * Interface fields are implicitly static final, so this is a constant null.
         */
        public Handler handler = null;
        public void call(Context context, JSONObject data);
	}
	public static interface CallBackData {
		public void call(Context context, JSONObject data, Handler HostHandler);
	}
	private CallBack callBack;
	private CallBackData callBackData;
	public String token = "";
	
	public void setCallBack(CallBack _cb) {
		callBack = _cb;
	}
	public void setCallBack(CallBackData _cb) {
		callBackData = _cb;
	}
	/**
	 * Throws NullPointerException if no CallBack was set.
	 */
	public void call(Context context, JSONObject data) {
		callBack.call(context, data);
	}
	public void call(Context context, JSONObject data, Handler HostHandler) {
		callBackData.call(context, data, HostHandler);
	}
}
