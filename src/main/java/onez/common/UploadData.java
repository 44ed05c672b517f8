/*
 * Builds a single-part multipart body by hand. The file bytes are read fully into memory first;
 * then a boundary head, the bytes in 8192-byte slices and a closing boundary are streamed to a
 * connection whose exact length is declared up front. Each execute call starts its own thread and
 * reads uploadUrl at that moment, and the run ends with a what 2 message whether or not a step
 * failed.
 */
package onez.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file to Onez.uploadUrl as multipart/form-data (field "file") on a background thread.
 * The path "bitmap" sends UploadData.bitmap as a JPEG. The handler gets what 1 with "progress"
 * (0-100) while sending, and what 2 with the reply as a String under "data" ("" on a failure).
 */
public class UploadData {
	/**
	 * Static and shared by all instances: it must be set before execute("bitmap"), and it is read
	 * on the worker thread.
	 */
	public static Bitmap bitmap;
	private Handler handler;
	public UploadData(Handler h){
		handler = h;
	}
	public void execute(final String path){
		final String url = Onez.uploadUrl;
		new Thread(new Runnable(){
			@Override
			public void run() {
				String reply = "";
				try {
					byte[] file;
					String name;
					if(path.equals("bitmap")){
						ByteArrayOutputStream jpg = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
						file = jpg.toByteArray();
						name = "bitmap.jpg";
					}else{
						File f = new File(path);
						file = new byte[(int) f.length()];
						FileInputStream fin = new FileInputStream(f);
						// read may return less than asked, so the loop runs until the array is
						// full or the stream ends.
						int off = 0, n;
						while(off < file.length && (n = fin.read(file, off, file.length - off)) != -1) off += n;
						fin.close();
						name = f.getName();
					}
					// The boundary follows the clock, so each upload gets its own.
					String boundary = "----onez" + System.currentTimeMillis();
					byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
					byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					if(Onez.userAgent != null && !Onez.userAgent.equals("")) conn.setRequestProperty("User-Agent", Onez.userAgent);
					// Fixed-length mode streams the body without buffering it again; the sum must
					// equal the bytes written below.
					conn.setFixedLengthStreamingMode(head.length + file.length + tail.length);
					OutputStream out = conn.getOutputStream();
					out.write(head);
					int progress = -1;
					for(int off = 0; off < file.length; off += 8192){
						out.write(file, off, Math.min(8192, file.length - off));
						// Percent after each slice, with a long product so large files can't
						// overflow: a 20000-byte file reports 40, 81 and then 100.
						int p = (int) ((long) Math.min(off + 8192, file.length) * 100 / file.length);
						if(p != progress){
							progress = p;
							Message msg = handler.obtainMessage(1);
							Bundle data = new Bundle();
							data.putInt("progress", p);
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
					out.write(tail);
					out.close();

					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
					in.close();
					conn.disconnect();
					// reply stays "" if anything above threw, so "" is the failure signal.
					reply = body.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage(2);
				Bundle data = new Bundle();
				data.putString("data", reply);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
