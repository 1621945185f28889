/*
 * Wraps one D100AudioPlayer created from the given context and forwards every call to it, so
 * native code can hold the player as a single handle. Results pass through unchanged except
 * isPlaying, which becomes 1 or 0.
 */
package com.tallario.util.audio;

import android.content.Context;

public class D100AudioPlayerN2J {
	//************************************ Private Variable Definition ****************************************
	private D100AudioPlayer mPlayer = null;

	//************************************ Public Method **********************************************

	//Constructor
	public D100AudioPlayerN2J(Context context) {
		mPlayer = new D100AudioPlayer(context);
	}

	//setData
	public void setData(String filepath) {
		mPlayer.setData(filepath);
	}

	//reset
	public void reset() {
		mPlayer.reset();
	}

	//play
	public void play() {
		mPlayer.play();
	}

	//stop
	public void stop() {
		mPlayer.stop();
	}

	//pause
	public void pause() {
		mPlayer.pause();
	}

	//release
	public void release() {
		mPlayer.release();
	}

	//getDurationInMSec
	public int getDurationInMSec() {
		return mPlayer.getDurationInMSec();
	}

	//getCurrentTimeInMSec
	public int getCurrentTimeInMSec() {
		return mPlayer.getCurrentTimeInMSec();
	}

	//isPlaying
	public int isPlaying() {
		boolean isPlaying = mPlayer.isPlaying();
		// Only this result is converted to an int; isLoop below still returns a boolean.
		return (isPlaying)?1:0;
	}

	//setLoop
	public void setLoop (boolean loop) {
		mPlayer.setLoop(loop);
	}


	//isLoop
	public boolean isLoop () {
		return mPlayer.isLoop();
	}

	//getVolume
	public float getVolume () {
		return mPlayer.getVolume();
	}

	//setVolume
	public void setVolume (float volume) {
		mPlayer.setVolume(volume);
	}
}
