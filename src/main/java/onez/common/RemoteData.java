/*
 * Opens an HttpURLConnection on a new thread for each load call, reads the whole body into memory
 * and reports through the handler. The handler's looper decides which thread the messages run on.
 */
package onez.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a url on a background thread. The handler gets what 1 with "progress" (0-100) while
 * reading when the length is known, what 2 with the body under "data", what 3 on failure.
 */
public class RemoteData {
	public void load(final String url, final Handler handler){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if(Onez.userAgent != null && !Onez.userAgent.equals("")) conn.setRequestProperty("User-Agent", Onez.userAgent);
					// -1 when the server sends no length, and then no progress messages are sent.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					int progress = -1;
					while((n = in.read(buffer)) != -1){
						out.write(buffer, 0, n);
						// Sends only when the whole percentage changes: 8192 bytes of a
						// 100000-byte body is 8%, and the next chunk's 16% goes out as a new
						// message.
						if(length > 0 && out.size() * 100L / length != progress){
							progress = (int) (out.size() * 100L / length);
							Message msg = handler.obtainMessage(1);
							Bundle data = new Bundle();
							// min keeps a body longer than its declared length from reporting more
							// than 100.
							data.putInt("progress", Math.min(progress, 100));
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
					in.close();
					conn.disconnect();
					Message msg = handler.obtainMessage(2);
					Bundle data = new Bundle();
					data.putByteArray("data", out.toByteArray());
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including an error status that makes getInputStream throw, ends
					// with what 3 and no body.
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}
}
