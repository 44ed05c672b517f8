/*
 * Runs each start command as one download. It settles the app name (from the extra or the app_name
 * string) and the target file, builds a RemoteViews progress notification, then fetches the url on
 * a worker thread. The worker only posts what 1, 2 and 3 messages; the handler updates the same
 * views and reposts the notification under one id, and on success or failure stops the service.
 */
package onez.common.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import onez.app.R;
import onez.common.Onez;

/**
 * The "upgrade" event's service: downloads extra "Key_Down_Url" into Onez.DataPath with a progress
 * notification (notification_item), then opens the installer on the file and stops.
 */
@SuppressLint("HandlerLeak")
public class UpdateService extends Service {
	/**
	 * One fixed id, so each show call replaces the same notification instead of adding another.
	 */
	private static final int NOTIFY_ID = 1001;
	private NotificationManager manager;
	private RemoteViews views;
	private String appName;
	private File file;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appName = intent.getStringExtra("Key_App_Name");
		// An absent or empty name falls back to the app_name resource and also names the file
		// "<name>.apk".
		if(appName == null || appName.equals("")) appName = getString(R.string.app_name);
		final String url = intent.getStringExtra("Key_Down_Url");
		File dir = new File(Onez.DataPath);
		// If the folder still isn't a directory after mkdirs, the service toasts insert_card and
		// stops without downloading.
		if(!dir.exists()) dir.mkdirs();
		if(!dir.isDirectory()){
			Toast.makeText(this, getString(R.string.insert_card), Toast.LENGTH_SHORT).show();
			stopSelf();
			return START_NOT_STICKY;
		}
		// A later run with the same name overwrites the previous file.
		file = new File(dir, appName + ".apk");
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setTextViewText(R.id.notificationTitle, appName);
		views.setTextViewText(R.id.notificationPercent, "0%");
		views.setProgressBar(R.id.notificationProgress, 100, 0, false);
		// Ongoing while downloading, so the user can't swipe it away.
		show(getString(R.string.is_downing), true);

		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server sends no length; then no progress is posted and the bar
					// stays at 0 until the download is done.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long count = 0;
					int progress = 0;
					int n;
					while((n = in.read(buffer)) != -1){
						out.write(buffer, 0, n);
						count += n;
						// Posts only when the whole percentage changes, so a 1000000-byte file
						// gives at most 100 updates, not one per 8192-byte chunk.
						if(length > 0 && count * 100 / length != progress){
							progress = (int) (count * 100 / length);
							handler.sendMessage(handler.obtainMessage(1, progress, 0));
						}
					}
					out.close();
					in.close();
					conn.disconnect();
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					// Removes the partial file so a failed download leaves nothing to install.
					file.delete();
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void show(String text, boolean ongoing){
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker(text)
				.setContentTitle(appName)
				.setContentText(text)
				.setContent(views)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		manager.notify(NOTIFY_ID, builder.build());
	}

	// what 1: progress in arg1; 2: done, opens the installer; 3: failed.
	private Handler handler = new Handler(){
		// Built without a looper argument while the service object is constructed, so it runs on
		// the main thread, where touching the views and notifying are done.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				views.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
				views.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
				// Reposting is needed because changes to the RemoteViews reach the screen only
				// through a new notify.
				show(getString(R.string.is_downing), true);
			}else if(msg.what == 2){
				views.setTextViewText(R.id.notificationPercent, getString(R.string.down_sucess));
				views.setProgressBar(R.id.notificationProgress, 100, 100, false);
				// No longer ongoing, and auto-cancel, so the user can dismiss it.
				show(getString(R.string.down_sucess), false);
				Intent install = new Intent(Intent.ACTION_VIEW);
				// Points the package installer at the downloaded file by its path.
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// NEW_TASK is required to start an activity from a service context.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
				// The service stops right after handing the file to the installer.
				stopSelf();
			}else if(msg.what == 3){
				views.setTextViewText(R.id.notificationPercent, getString(R.string.down_fail));
				show(getString(R.string.down_fail), false);
				Toast.makeText(UpdateService.this, getString(R.string.down_fail), Toast.LENGTH_SHORT).show();
				stopSelf();
			}
		}
	};
}
