/*
 * Wraps one lazily created location client in static fields. Get stores the caller's handler and
 * starts a single high-accuracy fix, and the shared listener handles the result. A successful fix
 * updates Onez's coordinates and preferences, is reported to homepage's onez.php with the device
 * udid, and is passed to whichever handler the latest Get supplied.
 */
package onez.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fix from the location client: it goes into Onez.lat/lng and the "lng"/"lat" preferences, is
 * sent to the backend by UploadPos, and the handler given to Get (if any) gets what 1 with the
 * sent item as obj.
 */
public class GPS {

	private static AMapLocationClient mlocationClient;
	/**
	 * Only the handler from the latest Get is kept; an earlier caller gets no message.
	 */
	private static Handler handler;

	static AMapLocationListener listener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// Only error code 0 is taken; any other result is dropped without a message.
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				Onez.lng = amapLocation.getLongitude();
				Onez.lat = amapLocation.getLatitude();
				// Stored as floats, so only about 7 significant digits survive in the preferences.
				Onez.editor.putFloat("lng", (float) Onez.lng);
				Onez.editor.putFloat("lat", (float) Onez.lat);
				Onez.editor.commit();
				try {
					JSONObject item = new JSONObject();
					item.put("lng", Onez.lng);
					item.put("lat", Onez.lat);
					item.put("gpstype", amapLocation.getLocationType());
					UploadPos(item);
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.obj = item;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public static void Get(Context context, Handler _handler) {
		handler = _handler;
		if (mlocationClient == null) {
			// Built from the application context, so it outlives the activity passed to the first
			// Get.
			mlocationClient = new AMapLocationClient(context.getApplicationContext());
			AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
			// 获取一次定位结果
			mLocationOption.setOnceLocation(true);
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationListener(listener);
			mlocationClient.setLocationOption(mLocationOption);
		}
		// Each call asks for one more fix with the same client and options.
		mlocationClient.startLocation();
	}

	public static void UploadPos(JSONObject item) {
		RemoteData remote = new RemoteData();
		// The reply goes to an empty main-looper handler, so the server's answer and any failure
		// are ignored.
		remote.load(Onez.homepage + "/onez.php?action=gps&lng="
				+ Onez.getStr(item, "lng") + "&lat=" + Onez.getStr(item, "lat")
				+ "&gpstype=" + Onez.getStr(item, "gpstype") + "&udid="
				+ Onez.udid, new Handler(Looper.getMainLooper()));
	}
}
