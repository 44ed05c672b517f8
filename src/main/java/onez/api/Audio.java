/*
 * Records microphone audio to a temporary file under Onez.DataPath and plays message audio from
 * URLs, all through static state. record starts a one-second tick counter on the calling thread,
 * then a worker thread prepares a MediaRecorder. stop(boolean) ends the take and posts the file
 * and second count, or a cancel code, to the handler given to record. The flag time_running also
 * marks a take as still wanted, so a stop that lands during preparation keeps the recorder from
 * starting; both sides hold the class lock for this. For playback, play toggles a message by its
 * msgid and animates the view while a MediaPlayer streams the url, and stop() restores the idle
 * frame and releases the player.
 */
package onez.api;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.io.IOException;

import onez.app.R;
import onez.common.Onez;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio {
	//录音部分
	private static int mSampleRate = 8000;
	/**
	 * Set to true only inside the worker's locked block, once start() has run, and cleared by
	 * stop(boolean).
	 */
	private static boolean isRecording = false;
	private static boolean isOK = false;
	private static MediaRecorder audioRecord;
	private static Handler handler;
	private static File audioFile;
	/**
	 * Cleared by onTime(false), which stop(boolean) calls; the worker reads it to decide whether
	 * to start the recorder.
	 */
	private static boolean time_running = false;
	/**
	 * Whole seconds ticked since the last onTime(true); for example, a stop 3.5 s after record
	 * reports 3.
	 */
	private static int sec = 0;
	private static Handler time_handler;
	private static Runnable runnable;
	/**
	 * Starts recording only while no recording is flagged. The setup runs on a worker thread, and
	 * the result reaches mainHandler as what = -1 (unsupported format, or the recorder fails to
	 * prepare), -2 (no temp file), 0 (cancelled) or 1 (done).
	 */
	public static void record(final Handler mainHandler) {
		if(!isRecording){
			
			// The timer starts before the worker so that a stop during prepare() clears
			// time_running in time. onTime creates a Handler on this thread, so record must run on
			// a thread with a Looper.
			onTime(true);
			
			// Replaced on every call, so stop(boolean) replies to the handler of the latest
			// record.
			handler=mainHandler;
		    new Thread() {
		        @Override
				public void run() { 
		        	// -19 equals Process.THREAD_PRIORITY_URGENT_AUDIO.
		        	android.os.Process.setThreadPriority(-19);
		               // A negative result (ERROR or ERROR_BAD_VALUE) means 8000 Hz mono 16-bit
		               // PCM can't be captured; the size itself is not used.
		               int min = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); 
		                if (min < 0) {
		                	handler.sendEmptyMessage(-1);
		                	isRecording=false;
		                } else {
		                
		                	try{
		                		// createTempFile inserts a unique part between "audio" and ".amr",
		                		// so earlier takes are not overwritten.
		                		audioFile = File.createTempFile("audio", ".amr", new File(Onez.DataPath));
		                	}catch(IOException e){
		                		handler.sendEmptyMessage(-2);
		                		isRecording=false;
		                		e.printStackTrace();
		                		return;
		                	}
		                	
		                    // Releases the recorder left from the previous take before its
		                    // reference is replaced.
		                    if(null != audioRecord){
		                        audioRecord.release(); //释放上一次的录音
		                    }
		                	
		                	audioRecord=new MediaRecorder();//创建MediaRecorder
		        			// MediaRecorder requires this order: source, output format, encoder,
		        			// output file, then prepare().
		        			audioRecord.setAudioSource(MediaRecorder.AudioSource.MIC);//设置麦克风
		        			audioRecord.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);//设置输出格式  
		        			audioRecord.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);//设置编码格式
		        			audioRecord.setOutputFile(audioFile.getAbsolutePath());//设置输出文件
		                    try {
		                        audioRecord.prepare(); //准备录制
		                    } catch (IllegalStateException | IOException e) {
		                        // isRecording stays false here, so a later stop(boolean) takes its
		                        // early branch and reports what = 0.
		                        handler.sendEmptyMessage(-1);
		                        e.printStackTrace();
		                        return;
		                    }
		                    
		                    // A stop() that came first has ended the take: the recorder is not started.
		                    synchronized(Audio.class){
		                    	// The class lock is the one that synchronized stop(boolean) takes,
		                    	// so stop can't run between reading time_running and calling
		                    	// start().
		                    	isRecording = time_running;
		                    	if(isRecording) audioRecord.start(); //开始录制
		                    	else audioFile.delete();
		                    }
		                }
		        }
		    }
			.start();
		}
	}
	/**
	 * _isOK true hands the file and the counted seconds to the handler. False reports what = 0 and
	 * deletes the file. A stop before the recorder has started reports what = 0.
	 */
	public static synchronized void stop(boolean _isOK){
		// Reached when stop comes during the worker's setup or after a setup failure. In the first
		// case the worker later sees time_running false and deletes the file.
		if(!isRecording){
			onTime(false);
			handler.sendEmptyMessage(0);
			return;
		}
		// Both flags are cleared before stopping, so a tick or a second stop sees the take as
		// ended.
		isRecording = false; 
		onTime(false);
		audioRecord.stop(); //停止录制
		if(_isOK == true){
			Message msg = handler.obtainMessage();
			msg.what = 1;
			JSONObject json = new JSONObject();
			try {
				// The File object itself is stored, so the receiver gets it back with
				// json.get("file").
				json.put("file", audioFile);
				json.put("sec", sec);
				msg.obj = json;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// The cancel is reported before the file is deleted.
			handler.sendEmptyMessage(0);
			if(audioFile.exists()){
				audioFile.delete();
			}
		}
		
	}
	/**
	 * false clears the flag and removes the pending tick, so the counter stops.
	 */
	private static void onTime(boolean _isRun){
		if(time_handler != null){
			// Removing the pending tick first keeps a restart from leaving two runnables counting.
			time_handler.removeCallbacks(runnable);
		}
		if(_isRun == false){
			time_running = false;
		}else{
			sec = 0;
			time_running = true;
			time_handler = new Handler();
			runnable = new Runnable() {  
				public void run() {  
					// The tick reschedules itself only while time_running is set, adding one per
					// second.
					if(time_running == true){
						sec = sec + 1;
						time_handler.postDelayed(this, 1000);
					}
				}  
			};
			time_handler.postDelayed(runnable, 1000);
		}
	}
	
	//播放部分
	private static MediaPlayer mediaPlayer;
	/**
	 * The msgid of the item now playing, or "" after stop(); play compares against it to toggle.
	 */
	private static String play_msgid = "";
	private static String play_file = "";
	private static View play_pic;
	private static boolean play_isMe;
	public static void play(View _pic, boolean _isMe, JSONObject item){
		
		String msgid = Onez.getStr(item, "msgid");
		// Tapping the item that is already playing stops it instead of restarting it.
		if(play_msgid.equals(msgid)){
			stop();
		}else{
			String url = Onez.getStr(item, "url");
				// An empty url does nothing and leaves any current playback running.
				if(!url.equals("")){
					if(_isMe == true){
						_pic.setBackgroundResource(R.anim.audio_to);
					}else{
						_pic.setBackgroundResource(R.anim.audio_from);
					}
					// The cast requires audio_to and audio_from to be animation-list drawables.
					AnimationDrawable animation = (AnimationDrawable)_pic.getBackground();
					animation.start();
					
					// stop() must run before play_pic is reassigned: it resets play_pic, which
					// still points to the old view. Reassigning first would reset the new view and
					// drop the animation just started.
					if(mediaPlayer != null){
						stop();
					}
					play_msgid = msgid;
					play_pic = _pic;
					play_isMe = _isMe;
					// MediaPlayer.create prepares synchronously and returns null on failure;
					// stop() then restores the view and clears play_msgid.
					mediaPlayer = MediaPlayer.create(Onez.context, Uri.parse(url));
					if(mediaPlayer == null){
						stop();
					}else{
						mediaPlayer.start();
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  //当播放完毕后调用
						   public void onCompletion(MediaPlayer mp) {
							   stop();
						   }
						}); 
					}
				}
		}
	}
	/**
	 * The idle frame is a3 or b3, chosen by play_isMe to match the animation that play set.
	 */
	public static void stop(){
		if(play_pic != null){
			if(play_isMe == true){
				play_pic.setBackgroundResource(R.drawable.a3);
			}else{
				play_pic.setBackgroundResource(R.drawable.b3);
			}
		}
		if(mediaPlayer != null){
			// stop() is called only on a playing player, but release() runs in every case and the
			// field is nulled so that play creates a fresh one.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		play_msgid = "";
	}
}
