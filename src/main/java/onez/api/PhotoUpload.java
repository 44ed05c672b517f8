/*
 * Lets an activity pick a gallery image or take a camera photo and passes the result on to Upload.
 * selpic and camera launch the system activity, and the host must forward its onActivityResult to
 * the static onActivityResult here, which uses the request code to find the image. The camera path
 * is held in static photoFile between the two calls. A static handlerEx receives the camera path
 * instead of uploading it, and static xxx is appended to the upload query.
 */
package onez.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;

import onez.common.Onez;
import onez.common.UploadData;

import org.json.JSONObject;

public class PhotoUpload {

	/**
	 * The host activity gets these back as requestCode: 1 for the camera, 4 for the gallery.
	 */
	public static final int PHOTO_REQUEST_CODE=1;
	public static final int PICTURE_REQUEST_CODE=4;
	private static PhotoUpload mPhotoUpload=null;
	private Activity activity;
	/**
	 * Holds the camera's target path from camera() until onActivityResult reads it.
	 */
	private static String photoFile="";
	public static Handler handler=null;
	/**
	 * When set, a camera photo's path goes here as what = 0 with obj = path and is not uploaded;
	 * gallery results don't use it.
	 */
	public static Handler handlerEx=null;
	/**
	 * Appended after "&type=image", so it needs a leading "&"; for example, "&id=5" gives
	 * "&type=image&id=5".
	 */
	public static String xxx="";
	public PhotoUpload(Activity act,JSONObject sets){
		this.activity=act;
		this.json=sets;
	}
    /**
     * Field initializers run before the constructor body, so the constructor's assignment of sets
     * is the value that is kept.
     */
    private JSONObject json = new JSONObject();
    /**
     * Singleton: the first caller's settings are kept; the current caller's activity starts the
     * picker and receives its result.
     */
    public static PhotoUpload getPhotoUpload(Context c,JSONObject sets){
    
    	if(mPhotoUpload==null){
    		mPhotoUpload=new PhotoUpload((Activity)c,sets);
    	}
    	mPhotoUpload.activity=(Activity)c;
    	return mPhotoUpload;
    
    }
	//选择图片
	public void selpic() {
		selpic(false);
	}
    public void selpic(boolean _crop) {
		Onez.Log("SelPic");
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, PICTURE_REQUEST_CODE);
	}
    //开启相机进行拍摄照片
	public void camera(){
		Onez.Log("Camera");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
	       // 指定调用相机拍照后照片的储存路径
		
		photoFile=Onez.DataPath+ Onez.Random() +".jpg";

		File file = new File(photoFile);
        Uri uri=Uri.fromFile(file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri); 
        
        activity.startActivityForResult(cameraIntent, PHOTO_REQUEST_CODE);
    }
	//处理拍照和选择图片的返回结果
	public static void  onActivityResult(Activity activity,ViewGroup group,Handler handler,int requestCode, int resultCode, final Intent data){
		Log.e("onActivityResult", "requestCode:" + requestCode + ", resultCode:" + resultCode);
		if (requestCode == PHOTO_REQUEST_CODE) {
			String filename = photoFile;
			Log.d("PHOTO_REQUEST_CODE", filename);
			File file = new File(filename);
			// Only an existing file is passed on; if the camera wrote nothing, nothing is sent.
			if (file.exists()){
				if(handlerEx!=null){
					//把文件路径交给handlerEx处理
					Message msg2 = handlerEx.obtainMessage();
					msg2.what = 0;
					msg2.obj=filename;
					handlerEx.sendMessage(msg2);
				}else if(handler!=null){
					Upload.upload(activity,group,handler,"&type=image"+xxx , filename);
				}
				
			}
		}else if(requestCode==PICTURE_REQUEST_CODE&&data!=null){
			// 得到图片的全路径  
	        Uri uri = data.getData();
	        // Without a Uri, the bitmap in the "data" extra is used. It goes through the static
	        // UploadData.bitmap, and the literal "bitmap" takes the filename's place.
	        if(uri==null){
	        	//没有路径时取返回的位图数据上传
	        	Bundle extras = data.getExtras();  
	               if (extras != null) {   
	                       Bitmap photo = extras.getParcelable("data");
	                       
	                       if(photo!=null){
	                    	   UploadData.bitmap=photo;
	                    	   Upload.upload(activity,group,handler,"&type=image"+xxx , "bitmap");
	                       }
	               }
	        }else  {
	        	// Queries the content Uri so the MediaStore DATA column can give a file path.
	        	Cursor cursor = activity.getContentResolver().query(uri, null, null, null,null);
	        	cursor.moveToFirst();
	        	// The first row's _data column holds the file path.
	        	String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
	        	cursor.close();
	        	File file = new File(filename);
	        	// A path whose file is missing is skipped without notice.
	        	if (file.exists()){
	        		Upload.upload(activity,group,handler, "&type=image"+ xxx, filename);
	        	}
	        } 
		}
	}
}
