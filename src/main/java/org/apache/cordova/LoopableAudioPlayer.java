/*
 * Extends AudioPlayer with a loop flag that is applied to the MediaPlayer each time it reports
 * prepared.
 */
package org.apache.cordova;

import android.media.MediaPlayer;

public class LoopableAudioPlayer extends AudioPlayer {

    private boolean isLoop = false;

    public LoopableAudioPlayer(AudioHandler handler, String id, String file, boolean isLoop) {
        super(handler, id, file);

        this.isLoop = isLoop;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The flag is read only here, so a later setLoop takes effect at the next preparation.
        player.setLooping(isLoop);

        super.onPrepared(player);
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
}
