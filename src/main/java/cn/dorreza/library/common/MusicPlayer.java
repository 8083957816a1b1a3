/*
 * Plays one looping background track at a time, chosen by index 0 to 3 from four raw resources.
 * getInstance lazily shares one player. release stops and frees it and clears the instance, so the
 * next getInstance builds a fresh MediaPlayer.
 */
package cn.dorreza.library.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.drabeto.borrow.R;

import java.util.HashMap;

public class MusicPlayer {


	public MediaPlayer player = null;
	private boolean paused;
	private static MusicPlayer instance;

	private HashMap<Integer, Integer> musicIds = new HashMap<Integer, Integer>();

	public MusicPlayer(){
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_SYSTEM);

		initMusicIds();
	}

	private void initMusicIds(){
		musicIds.put(0,R.raw.lyric); //纯音乐
		musicIds.put(1,R.raw.freshness); //小清新
		musicIds.put(2,R.raw.cure); //治愈
		musicIds.put(3,R.raw.happy); //欢快
	}

	public static MusicPlayer getInstance(){
		if(instance == null){
			instance = new MusicPlayer();
		}

		return instance;
	}

	public void play(Context context, int backgroundMusicIndex){
		// Frees the previous player before replacing it.
		player.release();
		// create returns a prepared player, so start can follow directly. An index outside 0 to 3
		// maps to null, and unboxing that null throws NullPointerException.
		player = MediaPlayer.create(context,musicIds.get(backgroundMusicIndex));
		player.setLooping(true);
		player.start();
	}

	public void release() {
		if(player != null){
			player.stop();
			player.release();
			player = null;
			instance = null;
		}
	}

	public void pause() {
		if(player != null) {
			paused = true;
			player.pause();
		}
	}

	public void togglePause(int backgroundMusicIndex) {
		if (player != null) {
			// Resumes only when paused and the index is not -1; any other call pauses, so passing
			// -1 always pauses.
			if (paused && backgroundMusicIndex != -1) {
				paused = false;
				player.start();
			} else {
				paused = true;
				player.pause();
			}
		}
	}

}
