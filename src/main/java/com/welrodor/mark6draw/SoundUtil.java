/*
 * Loads, plays, stops and releases one drawing sound through a SoundPool held in static fields.
 * initDrawingSound must run first: it creates the pool and starts an asynchronous load, and the
 * load listener sets soundLoaded only on success. playDrawingSound does nothing until that flag is
 * set. It records the stream id that stopDrawingSound and releaseDrawingSound use, and 0 means no
 * stream is active.
 */
package com.welrodor.mark6draw;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

class SoundUtil {

    /**
     * Process-wide state shared by all callers, so there is only one pool and one loaded sample at
     * a time.
     */
    private static SoundPool soundPool;
    private static int soundId;
    private static int streamId;
    private static boolean soundLoaded = false;

    static void initDrawingSound(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        }
        else {
            // Before API 21, the legacy constructor gives the same single-stream pool on the music
            // stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Set listener for receiving the callback for loading has been completed
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // A status of 0 means the sample loaded; on failure the flag stays false and
                // playback stays disabled.
                if (0 == status) {
                    //  Set flag to indicate sound file has been loaded successfully.
                    soundLoaded = true;
                }
            }
        });

        // Load sound file from res/raw; loading completes asynchronously
        soundId = soundPool.load(context, R.raw.drawaudio, 1);
    }


    /**
     * Expects initDrawingSound to have created the pool. It stops any active stream before
     * unloading and releasing.
     */
    static void releaseDrawingSound() {
        stopDrawingSound();
        if (soundLoaded) {
            soundPool.unload(soundId);
            soundLoaded = false;
        }
        soundPool.release();
    }


    /**
     * Returns whether a stream id is recorded, that is, whether play returned a non-zero id.
     */
    static boolean playDrawingSound(Context context) {
        do {
            // Play only once the asynchronous loading has completed successfully
            if (null == soundPool || !soundLoaded) {
                break;
            }

            AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int currValue = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxValue = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Setup the  same/relative volume for right and left audio channels
            float volume = (float)currValue/maxValue;
            // Priority 1, loop 0 (play once), normal rate 1.0f; play returns 0 when it fails.
            streamId = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        } while (false);

        return (0 != streamId);
    }


    static void stopDrawingSound() {
        // Zero marks that no stream is active, so repeated calls are harmless.
        if (0 != streamId) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }
}
