/*
 * Uploads a file through UploadData and routes the server's JSON reply. The Activity overload
 * shows the loading overlay and builds the static Onez.uploadUrl before calling the Context
 * overload. UploadData reports progress as what = 1 and the finished reply as what = 2 to a
 * handler created here. A reply with "success" goes to Onez.SendToPage and to uploadHandler as
 * what = 0; a reply with "error" is shown as a toast.
 */
package onez.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Toast;

import onez.common.Onez;
import onez.common.UploadData;

import org.json.JSONException;
import org.json.JSONObject;

public class Upload {
	@SuppressLint("NewApi")
	public static void upload(Activity activity,ViewGroup group,final Handler uploadHandler,final String xxx,final String filename){
		Loading.show(group, activity.getLayoutInflater(),"正在上传...");
		// With xxx = "&type=image", this gives homepage +
		// "/onez.php?action=submit-upload&type=image&udid=" + udid.
		Onez.uploadUrl = Onez.homepage + "/onez.php?action=submit-upload" + xxx + "&udid=" + Onez.udid;
		Onez.Log(Onez.uploadUrl);
		upload(activity,uploadHandler,xxx,filename);
	}
	
	public static void upload(final Context context,final Handler uploadHandler,final String xxx,final String filename){
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one.
		UploadData send = new UploadData(new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					int p = msg.getData().getInt("progress");
					Loading.text("正在上传..."+p+"%");
				}else if(msg.what==2){
					String data = msg.getData().getString("data");
					try {
						JSONObject json = new JSONObject(data);
						if(json.has("success")){
							Onez.SendToPage(context,json);
							if(uploadHandler!=null){
								Message msg2 = uploadHandler.obtainMessage();
								msg2.what = 0;
								msg2.obj = json;
								uploadHandler.sendMessage(msg2);
							}
						}else if(json.has("error")){
							Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that isn't JSON is shown raw in the toast.
						Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					}
					// Runs for every finished reply. Called directly, the Context overload shows
					// no overlay, so this and Loading.text do nothing unless another overlay is
					// up.
					Loading.hide();
				}
				
			}
			
		});
		send.execute(filename);
	}
}
