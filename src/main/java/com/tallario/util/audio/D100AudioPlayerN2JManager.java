/*
 * Lets native code drive audio players. init keeps the application context and registers this
 * manager with native code through initJNI, and after that N2JcreateJavaObject builds a new
 * D100AudioPlayerN2J from that context on each call. The remaining methods take such a player
 * handle and forward to it, so one manager serves any number of players. Loop state crosses to
 * native code as an int in both directions.
 */
package com.tallario.util.audio;

import android.content.Context;

public class D100AudioPlayerN2JManager {
    //Debug
    static String TAG = "D100AudioPlayerN2JManager(Java)";

    //************************************ Private Variable Definition ****************************************
    private Context mAppContext = null;

    //************************************ Public Method **********************************************

    //init
    public void init(Context appContext) {
        // The context is stored before initJNI, so N2JcreateJavaObject already has it when native
        // code can reach this manager.
        mAppContext = appContext;

        // Initialize JNI
        initJNI(this);
    }

    //N2JcreateJavaObject
    private D100AudioPlayerN2J
    N2JcreateJavaObject ()
    {
        // A fresh player is made on every call; before init, the context passed in is null.
        D100AudioPlayerN2J player = new D100AudioPlayerN2J(mAppContext);
        return player;
    }

    //N2JsetData
    public void
    N2JsetData (
            D100AudioPlayerN2J player,
            String filepath)
    {
        player.setData(filepath);
    }


    //N2Jreset
    public void
    N2Jreset (
            D100AudioPlayerN2J player)
    {
        player.reset();
    }

    //N2Jplay
    public void
    N2Jplay (
            D100AudioPlayerN2J player)
    {
        player.play();
    }

    //N2Jstop
    public void
    N2Jstop (
            D100AudioPlayerN2J player)
    {
        player.stop();
    }

    //N2Jpause
    public void
    N2Jpause (
            D100AudioPlayerN2J player)
    {
        player.pause();
    }

    //N2Jrelease
    public void
    N2Jrelease (
            D100AudioPlayerN2J player)
    {
        player.release();
    }

    //N2JgetDurationInMSec
    public int
    N2JgetDurationInMSec (
            D100AudioPlayerN2J player)
    {
        return player.getDurationInMSec();
    }

    //N2JgetCurrentTimeInMSec
    public int
    N2JgetCurrentTimeInMSec (
            D100AudioPlayerN2J player)
    {
        return player.getCurrentTimeInMSec();
    }

    //N2JisPlaying
    public int
    N2JisPlaying (
            D100AudioPlayerN2J player)
    {
        return player.isPlaying();
    }

    //N2JsetLoop
    public void
    N2JsetLoop (
            D100AudioPlayerN2J player,
            int loop)
    {
        // Only 1 enables looping; 0, 2 and -1 all disable it.
        player.setLoop(loop == 1);
    }

    //N2JisLoop
    public int
    N2JisLoop (
            D100AudioPlayerN2J player)
    {
        // Converts back to the 1/0 form that N2JsetLoop accepts.
        return (player.isLoop())? 1: 0;
    }

    //N2JgetVolume
    public float
    N2JgetVolume (
            D100AudioPlayerN2J player)
    {
        return player.getVolume();
    }

    //N2JsetVolume
    public void
    N2JsetVolume (
            D100AudioPlayerN2J player,
            float volume)
    {
        player.setVolume(volume);
    }

    //************************************ Native Method **********************************************

    //JNI initialization
    private native void initJNI (Object manager);
}
