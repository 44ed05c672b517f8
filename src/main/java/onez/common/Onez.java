/*
 * Holds process-wide static state that other classes read and set, plus four string-keyed callback
 * registries. Events, data forms and record formats keep one callback per key, with a later Set
 * replacing the earlier one, while boards keep a growing list per name. SendToPage, GetData,
 * RecordFormat and Board look a key up and call what is there; an unknown key does nothing, except
 * in SendToPage, which broadcasts instead. File helpers work under DataPath, image helpers deliver
 * bitmaps through main-looper handlers, and the rest are independent utilities.
 */
package onez.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import onez.api.OnezCallBack;

import org.json.JSONObject;

/**
 * The app's shared static state, its registries (events, data forms, record formats, boards)
 * and small helpers.
 */
public class Onez {
	public static Context context;
	public static SharedPreferences mSharedPreferences;
	/**
	 * Shared editor used by getUdid, GPS and the crash handler; each caller commits its own
	 * changes.
	 */
	public static SharedPreferences.Editor editor;
	public static JSONObject config;
	/**
	 * Read by info(key), so it must be set before that method is called.
	 */
	public static HashMap<String, String> info;
	/**
	 * Gates Log; false by default, so Log writes nothing until it is turned on.
	 */
	public static boolean debug = false;

	// Set by the app's start class.
	public static String homepage;
	public static String packageName;
	public static String appid;
	public static String appname;

	public static String pagepath = "";
	/**
	 * Sent as the User-Agent header by RemoteData and UploadData whenever it is not empty.
	 */
	public static String userAgent = "";
	public static String uid = "";
	/**
	 * Sent along with each position by GPS.UploadPos.
	 */
	public static String udid;
	/**
	 * Joined to file names by plain string concatenation, so without a trailing separator the
	 * files land beside the folder rather than inside it.
	 */
	public static String DataPath;
	public static String PhotoPath;
	/**
	 * Read by UploadData at the moment execute is called.
	 */
	public static String uploadUrl;
	/**
	 * Last fix written by GPS; stays 0 until one arrives.
	 */
	public static double lat = 0;
	public static double lng = 0;

	private static HashMap<String, OnezCallBack.CallBack> events = new HashMap<String, OnezCallBack.CallBack>();
	private static HashMap<String, OnezCallBack.CallBackData> dataForms = new HashMap<String, OnezCallBack.CallBackData>();
	private static HashMap<String, OnezCallBack.CallBack> recordFormats = new HashMap<String, OnezCallBack.CallBack>();
	/**
	 * Unlike the other three maps, keeps every callback set for a name, in registration order.
	 */
	private static HashMap<String, List<OnezCallBack.CallBack>> boards = new HashMap<String, List<OnezCallBack.CallBack>>();

	//*******************注册
	public static void SetEvent(String token, OnezCallBack.CallBack callBack){
		// A second SetEvent for the same token replaces the first.
		events.put(token, callBack);
	}
	public static void SetDataForm(String form, OnezCallBack.CallBackData callBack){
		dataForms.put(form, callBack);
	}
	public static boolean HasDataForm(String form){
		return dataForms.containsKey(form);
	}
	public static void SetRecordFormat(String name, OnezCallBack.CallBack callBack){
		recordFormats.put(name, callBack);
	}
	public static void SetBoard(String name, OnezCallBack.CallBack callBack){
		// Creates the list for a name's first callback; later ones are appended, duplicates
		// included.
		if(!boards.containsKey(name)) boards.put(name, new ArrayList<OnezCallBack.CallBack>());
		boards.get(name).add(callBack);
	}

	/**
	 * Calls the data form of that name. An unknown form answers nothing.
	 */
	public static void GetData(String form, Context context, JSONObject json, Handler handler){
		OnezCallBack.CallBackData callBack = dataForms.get(form);
		if(callBack != null) callBack.call(context, json, handler);
	}
	public static void RecordFormat(String name, Context context, JSONObject json){
		OnezCallBack.CallBack callBack = recordFormats.get(name);
		// An unknown name is ignored.
		if(callBack != null) callBack.call(context, json);
	}
	/**
	 * Calls every callback set for the board. json may be null.
	 */
	public static void Board(String name, Context context, JSONObject json){
		List<OnezCallBack.CallBack> list = boards.get(name);
		if(list == null) return;
		// Iterates over a copy, so a callback that calls SetBoard for the same name doesn't
		// disturb the loop with a concurrent modification.
		for(OnezCallBack.CallBack callBack : new ArrayList<OnezCallBack.CallBack>(list)){
			callBack.call(context, json);
		}
	}
	/**
	 * Runs the event registered for json's "token"; any other json goes to the pages as a
	 * broadcast.
	 */
	public static void SendToPage(Context context, JSONObject json){
		// getStr turns a missing token into "", so such a json looks up the key "".
		OnezCallBack.CallBack callBack = events.get(getStr(json, "token"));
		if(callBack != null){
			callBack.call(context, json);
		}else{
			// Receivers must filter on packageName + ".SendToPage"; the json travels as its string
			// form under "data".
			Intent intent = new Intent(packageName + ".SendToPage");
			intent.putExtra("data", json.toString());
			context.sendBroadcast(intent);
		}
	}

	//*******************数据
	public static String getStr(JSONObject json, String key){
		// A null json and a missing key both give "", so callers never get null back.
		if(json == null) return "";
		return json.optString(key, "");
	}
	public static String info(String key){
		// Returns null for an unknown key.
		return info.get(key);
	}

	/**
	 * Orders records by their long "step", nearest first.
	 */
	public static class SortComparator implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject a, JSONObject b){
			// optLong gives 0 for a missing or non-numeric step, so such records sort as step 0.
			long x = a.optLong("step");
			long y = b.optLong("step");
			// Compares rather than subtracting, so large steps can't overflow the int result;
			// steps 5 and 9 give -1, putting 5 first.
			return x < y ? -1 : (x == y ? 0 : 1);
		}
	}

	//*******************文件
	public static String ReadOver(String name){
		// A missing file reads as "", the same as an I/O failure, so callers can't tell an empty
		// file from an absent one.
		File file = new File(DataPath + name);
		if(!file.exists()) return "";
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[(int) file.length()];
			int n = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// stream ends; only the n bytes actually read become text.
			while(n < buffer.length){
				int r = in.read(buffer, n, buffer.length - n);
				if(r < 0) break;
				n += r;
			}
			in.close();
			// Decodes with the platform default charset.
			return new String(buffer, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	public static void WriteOver(String name, byte[] data){
		try {
			// Creates or truncates the file; errors are only printed, so the caller gets no sign
			// of failure.
			FileOutputStream out = new FileOutputStream(DataPath + name);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//*******************图片
	public static void SetImageUrl(ImageView view, String url){
		// Width and height 0 mean no scaling.
		SetImageUrl(view, url, 0, 0);
	}
	/**
	 * Loads an http url through RemoteData, anything else as a local file. The picture is scaled
	 * to width x height when both are above 0.
	 */
	public static void SetImageUrl(final ImageView view, String url, final int width, final int height){
		// The main-looper handler makes the bitmap reach the view on the UI thread.
		LoadBitmap(url, new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				Bitmap bitmap = (Bitmap) msg.obj;
				// Width 100 and height 50 stretch any picture to exactly 100x50 pixels, ignoring
				// its aspect ratio.
				if(width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				view.setImageBitmap(bitmap);
			}
		});
	}
	/**
	 * A value starting with "#" is a colour; any other is a picture as in SetImageUrl.
	 */
	public static void SetBackground(final View view, String value){
		// Color.parseColor takes #RRGGBB or #AARRGGBB and throws on other "#" values.
		if(value.startsWith("#")){
			view.setBackgroundColor(Color.parseColor(value));
			return;
		}
		LoadBitmap(value, new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), (Bitmap) msg.obj));
			}
		});
	}
	/**
	 * Sends the decoded picture to the handler as obj; nothing when it can't be had.
	 */
	private static void LoadBitmap(String url, final Handler handler){
		// Only these two prefixes count as remote; anything else is treated as a filesystem path.
		if(url.startsWith("http://") || url.startsWith("https://")){
			new RemoteData().load(url, new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					// Only the finished body (what 2) is used; progress (1) and failure (3) are
					// ignored, so a failed download leaves the view unchanged.
					if(msg.what == 2){
						byte[] data = msg.getData().getByteArray("data");
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						// Bytes that don't decode as an image send nothing.
						if(bitmap != null) handler.obtainMessage(0, bitmap).sendToTarget();
					}
				}
			});
		}else{
			Bitmap bitmap = BitmapFactory.decodeFile(url);
			if(bitmap != null) handler.obtainMessage(0, bitmap).sendToTarget();
		}
	}
	/**
	 * Decodes base64 picture data (a data URI without its "data:image/png;base64," head).
	 */
	public static Bitmap stringToBitmap(String string){
		// Invalid base64 makes Base64.decode throw IllegalArgumentException.
		byte[] data = Base64.decode(string, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	/**
	 * Draws a view, attached or not, into a bitmap of its measured size.
	 */
	public static Bitmap getViewBitmap(View view){
		// UNSPECIFIED lets the view take the size it wants, with no limit from a parent.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// At least 1x1, since createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	//*******************界面
	/**
	 * Applies the item's "size", "color" and "textAlign", as UI templates read them.
	 */
	public static void SetTextView(TextView text, JSONObject item){
		// setTextSize reads the value in sp; a non-numeric size throws NumberFormatException.
		if(item.has("size")) text.setTextSize(Float.parseFloat(getStr(item, "size")));
		if(item.has("color")) text.setTextColor(Color.parseColor(getStr(item, "color")));
		String align = getStr(item, "textAlign");
		// Any other textAlign, or none, leaves the gravity as it was.
		if(align.equals("center")){
			text.setGravity(Gravity.CENTER);
		}else if(align.equals("right")){
			text.setGravity(Gravity.RIGHT);
		}
	}
	public static void addShortCut(Context context, String pkg){
		// Asks the launcher through the install-shortcut broadcast; "duplicate" false asks it not
		// to add a second copy.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, context.getPackageManager().getLaunchIntentForPackage(pkg));
		// icon is 0 when the app has no icon resource, and then the shortcut is sent without one.
		int icon = context.getApplicationInfo().icon;
		if(icon != 0) shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, icon));
		context.sendBroadcast(shortcut);
	}
	public static void alert(String msg, Context context){
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();
	}
	public static void ShowError(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	public static void Log(Object obj){
		if(debug) android.util.Log.i("onez", String.valueOf(obj));
	}
	public static int dip2px(Context context, float dpValue){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 25 dip at density 1.5 gives
		// 37.5 + 0.5 = 38 px.
		return (int) (dpValue * scale + 0.5f);
	}

	//*******************工具
	public static String getMD5Str(String str){
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest){
				// OR-ing 0x100 forces three hex digits, so substring(1) keeps two with any leading
				// zero: byte 0x0a gives "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, such as a missing algorithm, gives "".
			return "";
		}
	}
	public static String UrlEncode(String str){
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			// On failure the text comes back unencoded.
			return str;
		}
	}
	public static String Random(){
		// The random part is not zero-padded, so the length of the result varies.
		return System.currentTimeMillis() + "" + new java.util.Random().nextInt(10000);
	}
	/**
	 * ANDROID_ID, or a random id kept in the preferences when the device gives none.
	 */
	public static String getUdid(Context context){
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back when ANDROID_ID is null or empty; the random id is saved under "udid", so
		// later calls return the same value. This branch needs mSharedPreferences and editor to be
		// set.
		if(id == null || id.equals("")){
			id = mSharedPreferences.getString("udid", "");
			if(id.equals("")){
				id = getMD5Str(UUID.randomUUID().toString());
				editor.putString("udid", id).commit();
			}
		}
		return id;
	}
	public static String getVerCode(Context context){
		try {
			// versionCode as text, or "0" if the package can't be found.
			return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}
	public static boolean isApkDebugable(Context context){
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	/**
	 * True when the app's process is not in the foreground.
	 */
	public static boolean isBackground(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// No process list reads as not in the background (false).
		if(processes == null) return false;
		for(ActivityManager.RunningAppProcessInfo process : processes){
			if(process.processName.equals(context.getPackageName())){
				// Any importance other than IMPORTANCE_FOREGROUND counts as background.
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// Also false when no process carries the package name.
		return false;
	}
}
