/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.AudioPlayer), which no registry serves: one
 * sound on android.media.MediaPlayer (files, URLs and /android_asset/ paths), or one recording on
 * MediaRecorder.
 */
package org.apache.cordova;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioPlayer";
    private static final String ASSET_PREFIX = "/android_asset/";

    public enum STATE { MEDIA_NONE, MEDIA_STARTING, MEDIA_RUNNING, MEDIA_PAUSED, MEDIA_STOPPED }

    private final AudioHandler handler;
    private final String id;
    private String audioFile;
    /**
     * State changes stay inside this object, unlike Cordova's AudioPlayer, which reports each
     * state change and each MediaPlayer error to the page through the web view.
     */
    private STATE state = STATE.MEDIA_NONE;
    private MediaPlayer player;
    private boolean prepared = false;
    private MediaRecorder recorder;

    public AudioPlayer(AudioHandler handler, String id, String file) {
        this.handler = handler;
        this.id = id;
        this.audioFile = file;
    }

    /** Plays file, or with null resumes the current sound. Playback starts once it is prepared. */
    public void startPlaying(String file) {
        if (player != null && (file == null || file.equals(audioFile))) {
            if (prepared) {
                player.start();
                state = STATE.MEDIA_RUNNING;
            }
            return;
        }
        if (file != null) {
            audioFile = file;
        }
        load(true);
    }

    private void load(boolean play) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (audioFile.startsWith(ASSET_PREFIX)) {
                AssetFileDescriptor fd = handler.cordova.getActivity().getAssets().openFd(audioFile.substring(ASSET_PREFIX.length()));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                player.setDataSource(audioFile);
            }
            state = play ? STATE.MEDIA_STARTING : STATE.MEDIA_NONE;
            if (play) {
                player.prepareAsync();
            } else {
                player.prepare();
                prepared = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + audioFile + " for " + id, e);
            release();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        state = STATE.MEDIA_RUNNING;
    }

    public void onCompletion(MediaPlayer mp) {
        state = STATE.MEDIA_STOPPED;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra + " for " + id);
        release();
        return true;
    }

    public void pausePlaying() {
        if (state == STATE.MEDIA_RUNNING) {
            player.pause();
            state = STATE.MEDIA_PAUSED;
        }
    }

    public void stopPlaying() {
        if (state == STATE.MEDIA_RUNNING || state == STATE.MEDIA_PAUSED) {
            player.pause();
            player.seekTo(0);
            state = STATE.MEDIA_STOPPED;
        }
    }

    public void seekToPlaying(int milliseconds) {
        if (player != null && prepared) {
            player.seekTo(milliseconds);
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public float getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() / 1000.0f : -1;
    }

    /** Seconds long, preparing the sound without playing it when it is not loaded yet. */
    public float getDuration(String file) {
        if (player == null && file != null) {
            audioFile = file;
            load(false);
        }
        return player != null && prepared ? player.getDuration() / 1000.0f : -1;
    }

    public int getState() {
        return state.ordinal();
    }

    /** Records from the microphone into file until stopRecording. */
    public void startRecording(String file) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(file);
        try {
            recorder.prepare();
            recorder.start();
            state = STATE.MEDIA_RUNNING;
        } catch (IOException e) {
            Log.e(TAG, "Cannot record to " + file, e);
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            state = STATE.MEDIA_STOPPED;
        }
    }

    public void destroy() {
        stopRecording();
        release();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        state = STATE.MEDIA_NONE;
    }
}
