/*
 * Plays short asset sounds through a SoundPool on the music stream and adjusts the device's ringer
 * mode and music volume so the sound can be heard. addSoundFile fills slots in request order, and
 * the load listener turns each pending slot into a registered one. play and playHasDone address
 * sounds by that registration index. prepareToPlayShutter saves the ringer mode and volume, then
 * forces normal mode and the reduced maximum. resetEnvironment restores the saved values, and
 * release unloads the sounds and drops the pool.
 */
package com.tallario.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

public class D100Sound {
	static String TAG ="D100Sound";

	private AudioManager mAudioManager = null;

	/**
	 * Ringer mode and music volume saved by stockOldProperties, put back by resetRingerMode and
	 * resetVolume.
	 */
	int mOldmode = 0;
	int mOldvol = 0;
	int mMaxVol; // Music
	/**
	 * Registration index of the last sound passed to play, read by playHasDone; SOUND_NOT_LOADED
	 * until then.
	 */
	int mSoundID;
	boolean mStarted;
	
    protected Context mCtx;
    
    private SoundPool mSoundPool = null;
    
    private static final int MAX_SOUND = 10;
    private String[] mSoundFilePaths;
    private int[] mSoundIds;	// SoundPoolだけリソースIDが生成されるのでそれを保持しておく
    /**
     * Per-slot time in milliseconds that playHasDone treats as the sound's length.
     */
    private int[] mSoundDurations;

    private final int SOUND_NOT_LOADED= -1;

    private int mRegisterdNum;
    private int mLoadingNum;	// loads asked for and not yet completed: they hold the slots after mRegisterdNum
    
	private long mStartTimeMS;
	
	// これもSoundPool用
	private SoundPool.OnLoadCompleteListener mLoadCompleteListener = new SoundPool.OnLoadCompleteListener() {

		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			mLoadingNum--;
			// Each result is matched to slot mRegisterdNum, the oldest pending request. Example:
			// with 0 registered and 2 pending, a success stores the id in slot 0 and leaves 1
			// registered and 1 pending, while a failure shifts slot 1 down into slot 0.
			if(status==0){
		    	mSoundIds[mRegisterdNum] = sampleId;
		    	Log.i(TAG,TAG+":: LoadComplete : OK > '"+mSoundFilePaths[mRegisterdNum]+"' : SoundID="+mSoundIds[mRegisterdNum] +
		    			" : Duration=" + mSoundDurations[mRegisterdNum]+"[ms]");
		    	mRegisterdNum++;
			}else{
				Log.e(TAG,TAG+":: LoadComplete : FAIL > Unable to load sound for playback (status: " + status +")");
				// The loads still pending move down over the failed slot, the slot freed at their
				// end is cleared, and mSoundIds keeps SOUND_NOT_LOADED from _initData.
				System.arraycopy(mSoundDurations, mRegisterdNum + 1, mSoundDurations, mRegisterdNum, mLoadingNum);
				System.arraycopy(mSoundFilePaths, mRegisterdNum + 1, mSoundFilePaths, mRegisterdNum, mLoadingNum);
				mSoundDurations[mRegisterdNum + mLoadingNum] = 0;
				mSoundFilePaths[mRegisterdNum + mLoadingNum] = null;
			}
		}
	}; 
	
    /**
     * The order matters: _init creates the AudioManager and the arrays that _initData,
     * stockOldProperties and _createPlayer use.
     */
    public D100Sound(Context ctx){
    	mCtx = ctx;
    	_init(ctx);
    	_initData();
    	stockOldProperties();	// 最初に現在の状態を取得
    	
    	_createPlayer();
    }
    
	private void _init(Context ctx){

        // オーディオのコントロールクラスを取り出す
        mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);		
        
        // メディアの最大音量を取り出す
		int maxvol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The target volume is 60% of the stream maximum, truncated: a maximum of 7 gives 4.
		mMaxVol = (int)(maxvol*0.6);
		Log.i(TAG,TAG+":: STREAM_MUSIC: maxvol="+maxvol+" -> mMaxVol="+mMaxVol);

		// SoundPool用
		mSoundIds = new int[MAX_SOUND];
		mSoundDurations = new int[MAX_SOUND];
		mSoundFilePaths=new String[MAX_SOUND];
    }
	private void _createPlayer(){
		// Clearing mStarted makes playHasDone report true until the first play.
		mStarted = false;
		mStartTimeMS=0;
		mSoundID = SOUND_NOT_LOADED;
		
		//STREAM_MUSIC でSoundPoolを作成しておくとボリュームはMusicボリュームに従う
		mSoundPool = new SoundPool(MAX_SOUND,AudioManager.STREAM_MUSIC,0);
		// ロード完了状態を受け取るためのリスナーを登録
		mSoundPool.setOnLoadCompleteListener(mLoadCompleteListener);
	}
	private void _initData(){
		for(int i=0;i<MAX_SOUND;i++){
			mSoundIds[i]= SOUND_NOT_LOADED;
			mSoundDurations[i] = 0;
			mSoundFilePaths[i] = null;
		}
		mRegisterdNum=0;		
		mLoadingNum=0;
	}
	public void addSoundFile(String assetsFilepath, int durationMS){	// durationMS: filepathで指定した発音時間[ms]
		
		Log.i(TAG,TAG+"::addSoundFile file="+assetsFilepath);
		// Beyond MAX_SOUND (10) registered sounds, the call is ignored without logging.
		// The slot is the first one after the registered sounds and the loads still pending.
		int slot = mRegisterdNum + mLoadingNum;
		// Example: 3 registered and 2 pending give slot 5.
		if(slot<MAX_SOUND){
			try {
				mSoundFilePaths[slot]=assetsFilepath;
				AssetFileDescriptor afd = mCtx.getAssets().openFd(assetsFilepath);
				// SoundIDはmRegisterdNum番目を指定　追加する場合は必ずこのほうRegisterd番号となる
				mSoundPool.load(afd,1);
				afd.close();
				// The duration and the pending count are recorded only when openFd and load did
				// not throw; otherwise the slot stays uncounted and the next call reuses it.
				mSoundDurations[slot] = durationMS;
				mLoadingNum++;
			} catch (IllegalArgumentException e) {
				Log.e(TAG,TAG+"::addSoundFile > error 1: "+ e.toString());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e(TAG,TAG+"::addSoundFile > error 2: "+ e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG,TAG+"::addSoundFile > error 3: "+ e.toString());
				e.printStackTrace();
			}
		}
	}
	public boolean isSoundAdded(int soundID){		// soundIDはリソースIDではなく登録順のindexなので注意
		boolean res = false;
		// A sound counts as added only once its load has completed successfully and moved it into
		// the registered range.
		if(soundID<mRegisterdNum && mSoundIds[soundID]!=SOUND_NOT_LOADED){
			res = true;
		}
		return res;
	}
    public boolean isRingerModeNormal(){
    	boolean res = false;
    	int mode = mAudioManager.getRingerMode();
    	if(AudioManager.RINGER_MODE_NORMAL == mode){
    		res = true;
    	}
    	return res;
    }
    public boolean isCurrentVolumeMax(){
    	boolean res = false;
		int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Compares with the reduced target mMaxVol, not the stream's true maximum, so this is true
		// right after changeVolumeToMax.
		if(vol == mMaxVol){
    		res = true;
		}
		return res;
    }
		
    public void stockOldProperties(){
        mOldmode = mAudioManager.getRingerMode();
        mOldvol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(TAG,TAG+":: Old-mode=" + mOldmode + ", Old-vol="+mOldvol);
    }
    public void changeRingerModeToNormal(){
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }
    public void changeVolumeToMax(){
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mMaxVol,0);    
    }
    public void resetVolume(){
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mOldvol,0);
    }
    public void resetRingerMode(){
    	mAudioManager.setRingerMode(mOldmode);
    }
    public void prepareToPlayShutter(){
    	// Saving first lets resetEnvironment restore the state from before this change.
    	stockOldProperties();
    	changeRingerModeToNormal();
    	changeVolumeToMax();
    }
    public boolean isPreparedToPlayShutter(){
    	return isRingerModeNormal() && isCurrentVolumeMax();
    }

    public void play(int soundID){ // 事前にPATHを追加しておいて、そのindexを指定して再生
	 
    	if(soundID >= mRegisterdNum){
    		Log.e(TAG,TAG+"::play() : sound not registered.");
    	}else{
    		mSoundID = soundID;
    		mStarted = true;
    		mStartTimeMS = System.currentTimeMillis();
    		
	    	// Plays full volume on both channels, priority 0, no loop and normal rate; SoundPool
	    	// needs the sample id stored for the index, not the index itself.
	    	int streamID = mSoundPool.play(mSoundIds[mSoundID], 1.0f, 1.0f, 0, 0, 1.0f);
	    	Log.i(TAG,TAG+"::play() : soundID=" + mSoundIds[mSoundID] +" ->streamID="+streamID);
    	}
    }
    public boolean playHasDone(){	// 一応再生し終わったかどうかを調べる　これは再生開始時の時間から規定時間だけ過ぎたかどうかを調べる
    	boolean res = false;
    	if(!mStarted){
    		res = true;
    	}else{
    		long current = System.currentTimeMillis();
    		// Done once more time than the slot's duration has passed: with 500 ms, a check 501 ms
    		// after play returns true.
    		if(current - mStartTimeMS > mSoundDurations[mSoundID]){
    			res = true;
    		}
    	}
    	return res;
    }
    
    public void resetEnvironment(){
		// 元のVolume, modeに戻す
        resetRingerMode();
        resetVolume();
    }

    public void release(){
    	if(mSoundPool!=null){
        	Log.i(TAG,TAG+"::release()");
    		// Only registered slots hold sample ids; setting mSoundPool to null afterwards makes a
    		// second release do nothing.
    		for(int i=0;i<mRegisterdNum;i++){
    			mSoundPool.unload(mSoundIds[i]);
    		}
    		mSoundPool.release();
    		mSoundPool = null;
    	}
    }
}
