package com.gartalin.MusicPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the music app's client library (a stand-in, not that app's code). There is no
 * music service here: binding reports the connection at once, and playAll keeps the queue,
 * position, device and playing state itself and sends the player's change broadcasts.
 */
public class MusicUtils {

    /** What bindToService hands back for unbindFromService. */
    public static class ServiceToken {
    }

    private static long[] sQueue;
    private static int sPosition;
    private static int sDev = -1;
    private static boolean sPlaying = false;

    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        callback.onServiceConnected(
                new ComponentName("com.gartalin.music", MusicUtils.class.getName()), null);
        return new ServiceToken();
    }

    /** Nothing is bound, so there is nothing to release; like unbindService, no disconnect call. */
    public static void unbindFromService(ServiceToken token) {
    }

    /** Plays ids[position] from device dev, the list being the new queue. */
    public static void playAll(Context context, long[] ids, int position, int dev) {
        boolean trackChanged = getCurrentAudioId() != ids[position] || sDev != dev;
        boolean wasPlaying = sPlaying;
        sQueue = ids.clone();
        sPosition = position;
        sDev = dev;
        sPlaying = true;
        if (trackChanged) {
            context.sendBroadcast(new Intent("com.gartalin.music.metachanged"));
        }
        if (!wasPlaying) {
            context.sendBroadcast(new Intent("com.gartalin.music.playstatechanged"));
        }
    }

    public static boolean isPlaying() {
        return sPlaying;
    }

    /** -1 until something is played. */
    public static long getCurrentAudioId() {
        return sQueue == null ? -1 : sQueue[sPosition];
    }

    /** -1 until something is played. */
    public static int getDevId() {
        return sDev;
    }
}
