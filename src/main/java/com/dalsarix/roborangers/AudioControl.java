/*
 * Plays short sound effects through a JavaSoundPool and longer music tracks through one prepared
 * MediaPlayer per track name. Tracks must be loaded with loadMusicTrack before they can be played,
 * paused or stopped, and effects are played by the id that loadFX returns.
 */
package com.dalsarix.roborangers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class AudioControl {

	
	private static final String TAG = "AudioDebug";
	private HashMap<String, Integer> currentSounds;
	private HashMap<String, MediaPlayer> currentMusicTracks;
	private Context ctx;
	private final static int MAX_PLAYER_GAP = 20;
	private JavaSoundPool currentPool;
	private static final int MAX_STREAMS = 24;
	private static final int INT_PLAYER_THREADS = 4;
	
	public AudioControl(Context ctx, int cores)
	{
		currentSounds = new HashMap<String, Integer>();
		currentMusicTracks = new HashMap<String, MediaPlayer>();				
		this.ctx = ctx;
		// The pool is created with room for 24 streams.
		currentPool = new JavaSoundPool(MAX_STREAMS);
		numCores = cores;
	}

	private int numCores;
	
	public void playSound(int id) {
		this.playSound(id, 1.0f);
	}
	
	public void playSound(int id, float volume)
	{
		// The core count given to the constructor is passed on to the pool with each play.
		currentPool.play(id, volume, numCores);
	}
	
	public void playMusicTrack(String name)
	{
		playMusicTrack(name, false);
	}

	public void playMusicTrack(String name, boolean looping)
	{
		playMusicTrack(name, looping, 1.0f);
	}

	public void playMusicTrack(String name, boolean looping, float volume)
	{
		// If the name was never loaded, or its load failed and left null, playing it is only
		// logged.
		MediaPlayer player = currentMusicTracks.get(name);
		if(player != null)
		{

			player.setVolume(volume, volume);
			player.setLooping(looping);
			player.start();
		}
		else
			Log.v(TAG, "player is null for " + name);
	}
	
	public void pauseAll()
	{
		Iterator <MediaPlayer> it = currentMusicTracks.values().iterator();
		while (it.hasNext()) {
			MediaPlayer player = it.next();
			if(player != null && player.isPlaying())
				player.pause();
		}		
	}
	
	public void stopMusicTrack(String name)
	{
		MediaPlayer player = currentMusicTracks.get(name);
		if(player != null)
		{
			// Only a playing track is rewound to the start; a track that is already paused keeps
			// its position.
			if(player.isPlaying())
			{
				player.pause();
				player.seekTo(0);
			}
		}
		else
			Log.v(TAG, "player is null for " + name);		
	}
	
	public int loadFX(String name, String file)
	{
		// The pool's id is recorded under the given name and also returned, and playSound takes
		// that id.
		int id = currentPool.loadFile(ctx, file);
		currentSounds.put(name, id);
		return id;
	}
	
	
	public void loadMusicTrack(String name, String file)
	{
		MediaPlayer player = null;
		// Music paths are resolved inside the "www" folder of the assets.
		String path = "www/" + file;
		try {
			AssetFileDescriptor fd = ctx.getAssets().openFd(path);
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
			fd.close();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepare();
		} catch (IOException e) {
			Log.e("BotWorld", "Could not read " + path);
			Log.e("BotWorld", e.getMessage());
			e.printStackTrace();
			// A player that failed to load is released, not kept.
			if (player != null) {
				player.release();
			}
			player = null;
		}
		// A repeated name replaces the earlier map entry, and a failed load stores null so that
		// later calls only log.
		currentMusicTracks.put(name, player);
	}
}
