/*
 * Manages audio focus for the game's background music, played through the GearAudio singleton.
 * start requests transient, duckable focus once, with a listener: a transient loss pauses the
 * music and records the time, a full loss abandons focus, and a gain resumes the music on a worker
 * thread no sooner than RESUME_DELAY_MS after that pause and only while the activity is in the
 * foreground. Every field is guarded by sync; methods copy what they need under the lock and call
 * AudioManager outside it. The activity calls start in onCreate, setForeground in onResume and
 * onPause, and stop in onDestroy.
 */
package com.seldera.gear;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class GearAudioFocusManager {
    private final Object sync = new Object();
    private AudioManager audioManager = null;
    private AudioFocusRequest audioFocusRequest = null;
    /**
     * Set by the activity on resume and pause, and cleared by stop.
     */
    private boolean isForeground = true;
    /**
     * Zero means no pause yet, so the elapsed time in handleFocusGain is huge and no wait happens.
     */
    private long lastPauseTime = 0;
    private boolean started = false;

    private static final long RESUME_DELAY_MS = 2000; /* 2 seconds */
    private static final String AUDIO_LOG_TAG = "GearAudio";
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch(focusChange){
                case AudioManager.AUDIOFOCUS_GAIN:{
                    GearAudioFocusManager.this.handleFocusGain();
                    return;
                }

                // After a full loss focus is not requested again until stop and start run.
                case AudioManager.AUDIOFOCUS_LOSS:{
                    GearAudioFocusManager.this.abandonAudioFocus();
                    return;
                }

                // Transient loss pauses background music and records when. Focus is kept, so the
                // gain comes back, and handleFocusGain uses that time to delay resuming.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    GearAudio gearAudio = GearAudio.s_GearAudio;
                    if (gearAudio != null ){
                        gearAudio.pauseBg();
                        synchronized(sync){
                            lastPauseTime = System.currentTimeMillis();
                        }
                    }

                    return;
                }
            }
        }
    };

    /**
     * Repeat calls are ignored while started, and a null context leaves the manager not started;
     * the request itself is made outside the lock.
     */
    public void start(Context context) {
        synchronized(sync){
            if(started ) return;
            if(context ==  null) return;
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            started = true;
        }

        requestAudioFocus();
    }

    public void setForeground(boolean isForeground) {
        synchronized(sync){
            this.isForeground = isForeground;
        }
    }

    /**
     * Focus is abandoned with the stored manager and request before they are cleared, and after
     * this start can request again.
     */
    public void stop() {
        synchronized(sync){
            if(!started) return;
        }

        abandonAudioFocus();
        synchronized(sync){
            started = false;
            audioFocusRequest = null;
            audioManager = null;
            isForeground = false;
        }
    }

    private void requestAudioFocus() {
        AudioManager audioManager;
        synchronized(sync){
            audioManager = this.audioManager;
        }
        if ( audioManager == null ) return;
        // From API 26 the AudioFocusRequest is kept so that abandonAudioFocus can pass back the
        // same object; older releases key the request by the listener. The result of the request
        // is not checked.
        if (Build.VERSION.SDK_INT >= 26 ) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(this.focusChangeListener).build();
            synchronized(sync){
                this.audioFocusRequest = audioFocusRequest;
            }
            audioManager.requestAudioFocus(audioFocusRequest);
        }
        else {
            audioManager.requestAudioFocus(this.focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        Log.d(AUDIO_LOG_TAG, "GearAudioFocusManager started");
    }

    private void abandonAudioFocus() {
        AudioManager audioManager;
        AudioFocusRequest audioFocusRequest;
        synchronized(sync){
            audioManager = this.audioManager;
            audioFocusRequest = this.audioFocusRequest;
        }
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < 26 ) audioManager.abandonAudioFocus(this.focusChangeListener);
            else if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    private void handleFocusGain() {
        // A new thread per gain keeps the sleep off the thread that delivers focus callbacks.
        new Thread() {
            public void run() {
                try{
                    long lastPause;
                    synchronized(sync){
                        lastPause = lastPauseTime;
                    }

                    long lastPausePeriod = System.currentTimeMillis() - lastPause;
                    // For example, paused at time 1000 and gained at 1500 gives a period of 500,
                    // so the thread sleeps 1500 and resumes 2000 ms after the pause.
                    if(lastPausePeriod < RESUME_DELAY_MS) Thread.sleep(RESUME_DELAY_MS - lastPausePeriod);
                    boolean fg;
                    synchronized(sync){
                        // Read after the sleep, so going to the background during the wait cancels
                        // the resume.
                        fg = isForeground;
                    }

                    if(fg){
                        GearAudio gearAudio = GearAudio.s_GearAudio;
                        // Restarts from the current position scaled by 1000 and cast to int, so
                        // 12.3456 becomes 12345.
                        if ( gearAudio != null ) gearAudio.playBgFromPosition((int)(gearAudio.getPositionBg() * 1000.0F));
                    }
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }
        }.start();
    }
}
