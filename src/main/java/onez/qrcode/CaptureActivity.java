/*
 * Scans QR codes from the camera preview shown in a full-screen SurfaceView. The camera opens only
 * when the surface exists and the camera permission is held, and these two can arrive in either
 * order. surfaceCreated opens it if permission is already granted, and onRequestPermissionsResult
 * opens it if the surface is already there. Frames arrive one at a time through a one-shot preview
 * callback; onPreviewFrame passes each to decode and asks for another only when nothing was found.
 * Destroying the surface clears the holder and releases the camera.
 */
package onez.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import onez.activity.PageActivity;
import onez.activity.WebActivity;

/**
 * The "qrcode" event: scans a QR code through the camera preview. Each preview frame goes to
 * decode(); a code of the form QrcodeActivity makes (…&onez=page/ACTION) opens that page, an
 * http(s) link opens the web page, any other text is shown.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Null while closed; openCamera and closeCamera keep it so, and onPreviewFrame reads it to
	 * decide whether to request another frame.
	 */
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		setContentView(surface);

		// On API 23 and up the permission is asked for at runtime; request code 1 is not checked
		// when the answer comes back.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or an empty result from an interrupted request, closes the scanner.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (holder != null)
				openCamera();
		} else {
			finish();
		}
	}

	private void openCamera() {
		// Guards against opening twice when both surfaceCreated and the permission result lead
		// here.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Rotates only the on-screen preview for portrait; the bytes handed to onPreviewFrame
			// keep the sensor's own orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			// One-shot, so after each frame is handled the callback must be set again to get the
			// next one.
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release so no further frame is requested from this
			// camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		if (Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// New frames are requested only while this.camera is set, so nothing is requested after
		// closeCamera has released it.
		if (!decode(data, size.width, size.height) && this.camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * Decodes one preview frame (its luminance plane, width × height bytes first). A code found is
	 * dispatched and the scanner closes; otherwise false.
	 */
	public boolean decode(byte[] data, int width, int height) {
		String text;
		try {
			// The crop is the whole frame and reverseHorizontal is false.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					width, height, 0, 0, width, height, false);
			Result result = new QRCodeReader().decode(new BinaryBitmap(
					new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			return false;
		}

		// Everything after the first "onez=page/" becomes the action. For example,
		// "…&onez=page/news&id=2" opens PageActivity with action "news&id=2".
		int i = text.indexOf("onez=page/");
		if (i != -1) {
			Intent intent = new Intent(this, PageActivity.class);
			intent.putExtra("action", text.substring(i + "onez=page/".length()));
			startActivity(intent);
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", text);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
		// Whichever branch ran, a found code closes the scanner.
		finish();
		return true;
	}
}
