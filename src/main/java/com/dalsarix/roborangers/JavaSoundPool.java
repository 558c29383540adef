/*
 * Wraps a SoundPool on the music stream: sounds are loaded from Android resources or from files
 * under the www asset folder, played at equal left and right volume, and freed together by
 * release.
 */
package com.dalsarix.roborangers;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class JavaSoundPool extends Activity
{
	SoundPool pool;
	
	public JavaSoundPool(int streamCount)
	{
		pool = new SoundPool(streamCount, AudioManager.STREAM_MUSIC, 0);
	}
	
	/**
	 * Always returns 0, not the stream id; plays once (no loop) at normal rate with priority 0.
	 */
	public int play(final int soundId, final float volume, int coresCount)
	{
		// Devices with fewer than 3 cores play directly; others post to the UI thread
		if (coresCount < 3) {
			pool.play(soundId, volume, volume, 0, 0, 1f);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pool.play(soundId, volume, volume, 0, 0, 1f);
				}
			});
		}
		
		return 0;
	}
	
	public int load(Context context, int resource)
	{		
		return pool.load(context, resource, 1);
	}
	
	public int loadFile(Context ctx, String filepath) {
		AssetFileDescriptor afd = null;
		try {
			// Paths are relative to the www asset folder, e.g. "sfx/hit.ogg" opens
			// "www/sfx/hit.ogg".
			afd = ctx.getAssets().openFd("www/" + filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Stays 0 when the asset can't be opened, so callers get 0 instead of a pool sound id.
		int ret = 0;
		if(afd != null) {
			ret = pool.load(afd, 1);
			// The pool keeps its own copy of the descriptor.
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public void release()
	{
		// Leaves pool null, so any later play or load throws NullPointerException.
		pool.release();
		pool = null;
	}

}
