/*
 * Robolectric tests of the Media plugin using shadowed devices: music plays through MediaPlayer,
 * short effects through the shadowed SoundPool, and recording through the shadowed MediaRecorder.
 * The shadows record what the app does, such as samples loaded, sounds played, pause state and
 * output path. @Before clears them and makes every media source 90 seconds long. The cases cover
 * looping music and its lifecycle with the app, effects in the pool, recording to a given file,
 * and malformed calls.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Every test in this class runs with SoundPool and MediaRecorder replaced by the shadows below.
 */
@Config(shadows = {AudioTest.DeviceSoundPool.class, AudioTest.DeviceRecorder.class})
public class AudioTest extends Host {

    private static final String MUSIC = "/android_asset/www/audio/bgm_title.ogg";
    private static final String HIT = "/android_asset/www/sfx/hit.ogg";
    // Every MediaPlayer the app creates, in creation order, filled by the create listener set in
    // device.
    private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /** The device's sound pool: loads a sample from its asset, then reports it loaded; keeps what it plays. */
    @Implements(SoundPool.class)
    public static class DeviceSoundPool {
        /**
         * One entry per pool that set a load listener, which SoundPools does once when it creates
         * its pool.
         */
        static final List<DeviceSoundPool> pools = new ArrayList<DeviceSoundPool>();
        @RealObject
        SoundPool pool;
        SoundPool.OnLoadCompleteListener listener;
        /**
         * Start offsets of the loaded asset descriptors, used to tell which asset was loaded.
         */
        final List<Long> samples = new ArrayList<Long>();
        final List<Integer> played = new ArrayList<Integer>();
        boolean paused;

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            this.listener = listener;
            pools.add(this);
        }

        @Implementation
        protected int load(AssetFileDescriptor sample, int priority) {
            samples.add(sample.getStartOffset());
            // Reports a successful load at once, before load returns, with a sound id equal to the
            // sample count, so the first load gets id 1.
            listener.onLoadComplete(pool, samples.size(), 0);
            return samples.size();
        }

        @Implementation
        protected int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            // Records each play by sound id, and the returned stream id counts up from 1.
            played.add(soundId);
            return played.size();
        }

        @Implementation
        protected void autoPause() {
            paused = true;
        }

        @Implementation
        protected void autoResume() {
            paused = false;
        }
    }

    /** The device's recorder, noted where the app has it record. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        static final List<DeviceRecorder> recorders = new ArrayList<DeviceRecorder>();

        @Override
        @Implementation
        protected void setOutputFile(String path) {
            // The super call keeps the path for getOutputPath, and the shadow is listed once for
            // each output file set.
            super.setOutputFile(path);
            recorders.add(this);
        }
    }

    @Before
    public void device() {
        players.clear();
        DeviceSoundPool.pools.clear();
        DeviceRecorder.recorders.clear();
        // Every source reports a duration of 90000 ms and no preparation delay, so players start
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private Object ok(String action, String args) throws Exception {
        JSONObject answer = call("Media", action, args);
        // The action name is the assertion message, so a failure shows which call failed.
        assertEquals(action, Status.OK.ordinal(), answer.getInt("status"));
        return answer.get("message");
    }

    private static State state(MediaPlayer player) {
        return Shadow.<ShadowMediaPlayer>extract(player).getState();
    }

    @Test
    public void musicLoopsPausesWithTheAppAndIsReleased() throws Exception {
        start(true);
        // A numberOfLoops of -1 asks for endless looping, which isLooping confirms below.
        ok("create", "[\"m1\", \"" + MUSIC + "\", {\"numberOfLoops\":-1}]");
        // create alone builds no player for music, and startPlayingAudio does.
        assertTrue(players.isEmpty());
        ok("startPlayingAudio", "[\"m1\", \"" + MUSIC + "\", {\"numberOfLoops\":-1}]");
        waitFor(() -> state(players.get(0)) == State.STARTED);
        MediaPlayer music = players.get(0);
        assertTrue(music.isLooping());

        ok("seekToAudio", "[\"m1\", 5000]");
        // The seek is given in milliseconds and the position reads back in seconds, so 5000
        // becomes 5.0.
        assertEquals(5.0, ((Number) ok("getCurrentPositionAudio", "[\"m1\"]")).doubleValue(), 0.001);
        // The 90000 ms duration reads back as 90 seconds.
        assertEquals(90.0, ((Number) ok("getDurationAudio", "[\"m1\", \"" + MUSIC + "\"]")).doubleValue(), 0.001);
        // The volume arrives as a string and the left channel is checked at 0.5.
        ok("setVolume", "[\"m1\", \"0.5\"]");
        assertEquals(0.5f, Shadow.<ShadowMediaPlayer>extract(music).getLeftVolume(), 0.001);

        ok("create", "[\"m2\", \"/android_asset/www/audio/bgm_title.ogg\"]");
        ok("startPlayingAudio", "[\"m2\", \"" + MUSIC + "\"]");
        // A second id gets a second player, and it does not loop because no numberOfLoops is
        // given.
        waitFor(() -> players.size() == 2 && state(players.get(1)) == State.STARTED);
        MediaPlayer once = players.get(1);
        assertFalse(once.isLooping());
        ok("pausePlayingAudio", "[\"m2\"]");

        // An app pause pauses the playing music. Resume restarts only the player that was playing,
        // so the one the page paused stays paused.
        controller.pause();
        assertEquals(State.PAUSED, state(music));
        controller.resume();
        assertEquals(State.STARTED, state(music));
        assertEquals(State.PAUSED, state(once));

        ok("stopPlayingAudio", "[\"m1\"]");
        // stopPlayingAudio leaves the player in the PAUSED state.
        assertEquals(State.PAUSED, state(music));
        assertEquals(true, ok("release", "[\"m1\"]"));
        assertEquals(State.END, state(music));
        // release answers true the first time and false once the id is gone.
        assertEquals(false, ok("release", "[\"m1\"]"));
    }

    @Test
    public void soundEffectsPlayInTheSoundPool() throws Exception {
        start(true);
        ok("create", "[\"s1\", \"" + HIT + "\"]");
        DeviceSoundPool pool = DeviceSoundPool.pools.get(0);
        // The start offset matches the hit effect's asset descriptor, which shows that the pool
        // loaded that asset.
        assertEquals(Long.valueOf(app.getAssets().openFd("www/sfx/hit.ogg").getStartOffset()), pool.samples.get(0));
        ok("startPlayingAudio", "[\"s1\", \"" + HIT + "\"]");
        // Played once in the pool, and no MediaPlayer was created for it.
        assertEquals(1, pool.played.size());
        assertTrue(players.isEmpty());

        controller.pause();
        // The app's pause and resume reach the pool's autoPause and autoResume.
        assertTrue(pool.paused);
        controller.resume();
        assertFalse(pool.paused);
    }

    @Test
    public void recordsToTheGivenFile() throws Exception {
        start(true);
        String file = app.getFilesDir() + "/take1.3gp";
        // Given as a file URL, the path reaches the recorder without its scheme.
        ok("startRecordingAudio", "[\"r1\", \"file://" + file + "\"]");
        DeviceRecorder recorder = DeviceRecorder.recorders.get(0);
        assertEquals(file, recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        ok("stopRecordingAudio", "[\"r1\"]");
        // stopRecordingAudio both stops and releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void malformedCallsAreJsonErrorsAndABadVolumeIsIgnored() throws Exception {
        start(true);
        // A create without its source path gives a JSON_EXCEPTION.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), call("Media", "create", "[\"m1\"]").getInt("status"));
        ok("create", "[\"m1\", \"" + MUSIC + "\"]");
        // A volume that is not a number still answers OK.
        ok("setVolume", "[\"m1\", \"loud\"]");
    }
}
