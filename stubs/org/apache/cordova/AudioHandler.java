/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.AudioHandler), which no registry serves:
 * the media plugin's players, one AudioPlayer per id, and the calls the app's AudioHandlerExtend
 * makes on them.
 */
package org.apache.cordova;

import java.util.HashMap;

import org.apache.cordova.api.Plugin;

/**
 * Abstract here and without execute, so the page's media actions reach a player only through a
 * subclass; Cordova's AudioHandler is a concrete plugin whose own execute handles those actions.
 */
public abstract class AudioHandler extends Plugin {

    HashMap<String, AudioPlayer> players = new HashMap<String, AudioPlayer>();

    private AudioPlayer getOrCreate(String id, String file) {
        AudioPlayer audio = players.get(id);
        if (audio == null) {
            audio = new AudioPlayer(this, id, file);
            players.put(id, audio);
        }
        return audio;
    }

    public void startRecordingAudio(String id, String file) {
        getOrCreate(id, file).startRecording(file);
    }

    public void stopRecordingAudio(String id) {
        AudioPlayer audio = players.get(id);
        if (audio != null) {
            audio.stopRecording();
        }
    }

    public void seekToAudio(String id, int milliseconds) {
        AudioPlayer audio = players.get(id);
        if (audio != null) {
            audio.seekToPlaying(milliseconds);
        }
    }

    public void pausePlayingAudio(String id) {
        AudioPlayer audio = players.get(id);
        if (audio != null) {
            audio.pausePlaying();
        }
    }

    public void stopPlayingAudio(String id) {
        AudioPlayer audio = players.get(id);
        if (audio != null) {
            audio.stopPlaying();
        }
    }

    public void setVolume(String id, float volume) {
        AudioPlayer audio = players.get(id);
        if (audio != null) {
            audio.setVolume(volume);
        }
    }

    /** Seconds played, or -1 when there is no such player. */
    public float getCurrentPositionAudio(String id) {
        AudioPlayer audio = players.get(id);
        return audio == null ? -1 : audio.getCurrentPosition();
    }

    /** Seconds long; a player is created for file when id has none. */
    public float getDurationAudio(String id, String file) {
        return getOrCreate(id, file).getDuration(file);
    }
}
