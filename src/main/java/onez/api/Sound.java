/*
 * Plays short sounds by string key from one shared SoundPool of up to 10 streams on the system
 * stream. init must run before load, and load before play; play ignores unknown keys.
 */
package onez.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class Sound {
	private static Sound sound;
	private SoundPool pool;
	private Context context;
	public static HashMap<String,Integer> sounds = new HashMap<String,Integer>();
	public Sound(Context _context){
		context = _context;
	}
	public static void init(Context _context){
		if(sound == null){
			sound = new Sound(_context);
			sound.pool = new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
		}
	}
	public static void load(String token,int resid){
		// SoundPool loads asynchronously, so a play right after load may be silent.
		sounds.put(token,sound.pool.load(sound.context, resid, 3));
	}
	public static void play(String token){
		if(sounds.containsKey(token)){
			// Full left and right volume, priority 1, no loop, normal rate.
			sound.pool.play(sounds.get(token), 1, 1, 1, 0, 1); 
		}
	}
}
