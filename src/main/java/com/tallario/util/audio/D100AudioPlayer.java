package com.tallario.util.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * One MediaPlayer playing one file. setData prepares it; the other calls do nothing until then.
 */
public class D100AudioPlayer {
	static String TAG = "D100AudioPlayer";

	private MediaPlayer mPlayer = null;
	private boolean mLoop = false;
	private float mVolume = 1.0f;

	public D100AudioPlayer(Context context) {
	}

	/** filepath is a full path of a file; a file that cannot be played leaves no player. */
	public void setData(String filepath) {
		// The old player goes first, so a failed load leaves none rather than the old file.
		release();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(filepath);
			player.prepare();
		} catch (Exception e) {
			Log.e(TAG, TAG + "::setData " + filepath + " : FAIL. " + e.toString());
			player.release();
			return;
		}
		// Loop and volume set before setData carry over to the new player.
		player.setLooping(mLoop);
		player.setVolume(mVolume, mVolume);
		mPlayer = player;
	}

	/** Back to the start, paused. */
	public void reset() {
		// Pauses only while playing, and the player stays prepared, unlike MediaPlayer.stop, so
		// play works afterwards.
		pause();
		if (mPlayer != null) {
			mPlayer.seekTo(0);
		}
	}

	public void play() {
		if (mPlayer != null) {
			mPlayer.start();
		}
	}

	public void stop() {
		// Same as reset: back to the start, paused.
		reset();
	}

	public void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public int getDurationInMSec() {
		return (mPlayer != null) ? mPlayer.getDuration() : 0;
	}

	public int getCurrentTimeInMSec() {
		return (mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public void setLoop(boolean loop) {
		mLoop = loop;
		if (mPlayer != null) {
			mPlayer.setLooping(loop);
		}
	}

	public boolean isLoop() {
		return mLoop;
	}

	public float getVolume() {
		return mVolume;
	}

	public void setVolume(float volume) {
		mVolume = volume;
		if (mPlayer != null) {
			mPlayer.setVolume(volume, volume);
		}
	}
}
