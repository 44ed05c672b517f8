/*
 * Plays the video at the url extra full screen with the screen kept on, using a VideoView with
 * standard media controls; playback starts as soon as the view is set up, and a playback error
 * closes the screen.
 */
package onez.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import onez.app.R;

public class VideoActivity2 extends Activity{
	private VideoView video;
	private MediaController mMediaController;
	private String  url = "";
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent getIntent = getIntent();
		// Without an intent the screen closes before any layout is set.
		if(getIntent == null){
			finish();
		}else{
			url = getIntent.getStringExtra("url");
			init();
		}
	}
	
	private void init(){
		setContentView(R.layout.video2);
		video = (VideoView)findViewById(R.id.video);
		mMediaController = new MediaController(this);
		video.setMediaController(mMediaController);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer media) {
		   	}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Because this returns false after finish, the player also reports completion,
				// which the empty completion listener ignores.
				finish();
				return false;
			}
		});
		video.setVideoURI(Uri.parse(url));
		video.requestFocus();
		video.start();
	}
}
