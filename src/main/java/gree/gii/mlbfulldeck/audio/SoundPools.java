/*
 * Maps caller-chosen ids to sound ids in one lazily created pool and tracks which sounds have
 * finished loading. A play request for a sound that is still loading is queued, and onLoadComplete
 * plays it. Every method synchronizes on the instance, so the load callback and the callers never
 * see the three collections half-updated. onPause and onResume pause and resume all streams, and
 * do nothing before the pool exists.
 */
package gree.gii.mlbfulldeck.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Short sound effects on one SoundPool, kept under the ids the page gives them. Sounds load
 * asynchronously, so a sound played before it has loaded is played once loading completes.
 */
public class SoundPools implements SoundPool.OnLoadCompleteListener {

	private static final String TAG = SoundPools.class.getName();

	/**
	 * At most this many streams play at once.
	 */
	private static final int MAX_STREAMS = 8;

	private SoundPool soundPool;
	private final Map<String, Integer> soundIds = new HashMap<String, Integer>();
	private final Set<Integer> loaded = new HashSet<Integer>();
	/**
	 * A set, so several play requests made before loading finishes produce only one play.
	 */
	private final Set<Integer> waitingToPlay = new HashSet<Integer>();

	@SuppressWarnings("deprecation")
	private synchronized SoundPool getSoundPool() {
		if (soundPool == null) {
			soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(this);
		}
		return soundPool;
	}

	/**
	 * Loads the asset at assetPath (relative to the assets folder) under id; a later load with the
	 * same id replaces it.
	 */
	public synchronized void loadSound(Activity activity, String id, String assetPath) {
		try {
			// The returned sound id is stored right away, before loading completes.
			int soundId = getSoundPool().load(activity.getAssets().openFd(assetPath), 1);
			soundIds.put(id, soundId);
		} catch (IOException e) {
			Logger.w(TAG, "loadSound failed for " + assetPath, e);
		}
	}

	/**
	 * Plays the sound loaded under id, loading it from assetPath first when it is not loaded.
	 */
	public synchronized void playSound(Activity activity, String id, String assetPath) {
		// Only an unknown id is loaded. A known id is never reloaded, even when assetPath differs.
		if (!soundIds.containsKey(id)) {
			loadSound(activity, id, assetPath);
		}
		Integer soundId = soundIds.get(id);
		if (soundId == null) {
			return;
		}
		if (loaded.contains(soundId)) {
			// Plays at full volume on both channels, priority 1, with no loop and at normal rate.
			getSoundPool().play(soundId, 1f, 1f, 1, 0, 1f);
		} else {
			waitingToPlay.add(soundId);
		}
	}

	@Override
	public synchronized void onLoadComplete(SoundPool pool, int soundId, int status) {
		// A failed sound never enters loaded, so later play requests for it are only queued.
		if (status != 0) {
			Logger.w(TAG, "Sound " + soundId + " failed to load: " + status);
			return;
		}
		loaded.add(soundId);
		// remove returns true only when a play was queued, so each queued request plays once.
		if (waitingToPlay.remove(soundId)) {
			pool.play(soundId, 1f, 1f, 1, 0, 1f);
		}
	}

	public synchronized void onPause() {
		if (soundPool != null) {
			soundPool.autoPause();
		}
	}

	public synchronized void onResume() {
		if (soundPool != null) {
			soundPool.autoResume();
		}
	}
}
