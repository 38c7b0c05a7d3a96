package org.apache.cordova;

import gree.gii.mlbfulldeck.audio.SoundPools;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.ArrayList;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioHandlerExtend extends AudioHandler {

	private static final String TAG = "AudioHandlerExtend";
    private static final String ANDROID_ASSET = "/android_asset";

    /**
     * Players that were running at onPause; filled there and emptied at the end of onResume, so
     * each resume restarts only these.
     */
    ArrayList<AudioPlayer> pausedPlayers = new ArrayList<AudioPlayer>();

    /**
     * Holds the non-background sounds, loaded on "create" and played on "startPlayingAudio" under
     * the caller's id.
     */
    SoundPools soundPools = new SoundPools();


    /**
     * 執行指定的動作
     *
     * @param action			執行的動作
     * @param args				Javascript的參數
     * @param callbackId		Javascript的CallBackID
     * @return A PluginResult object with a status and message.
     */
    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {

		Logger.i(TAG, PluginHelper.getExecuteString(action, args, callbackId));

        // Actions without their own return, including unknown ones, fall through to an OK result
        // carrying an empty string.
        PluginResult.Status status = PluginResult.Status.OK;
        String result = "";
        try {
            if (action.equals("startRecordingAudio")) {
                this.startRecordingAudio(args.getString(0), FileUtils.stripFileProtocol(args.getString(1)));
            }
            else if (action.equals("stopRecordingAudio")) {
                this.stopRecordingAudio(args.getString(0));
            }
            else if (action.equals("startPlayingAudio")) {
                String srcPath = FileUtils.stripFileProtocol(args.getString(1));

                // Background music goes through startPlayingAudio, which reuses or creates a
                // player; anything else is handed to the sound pool with its asset prefix removed.
                if (isBackgroundMusic(srcPath)) {
                    this.startPlayingAudio(args.getString(0), srcPath, isLoop(args));
                } else {
                    soundPools.playSound(this.cordova.getActivity(), args.getString(0), stripAssetPrefix(srcPath));
                }
            }
            else if (action.equals("seekToAudio")) {
                this.seekToAudio(args.getString(0), args.getInt(1));
            }
            else if (action.equals("pausePlayingAudio")) {
                this.pausePlayingAudio(args.getString(0));
            }
            else if (action.equals("stopPlayingAudio")) {
                this.stopPlayingAudio(args.getString(0));
            }
            else if (action.equals("setVolume")) {
                try {
                    // A non-numeric volume string is swallowed here, so the call still answers OK.
                    this.setVolume(args.getString(0), Float.parseFloat(args.getString(1)));
                } catch (NumberFormatException nfe) {

                }
            }
            else if (action.equals("getCurrentPositionAudio")) {
                float f = this.getCurrentPositionAudio(args.getString(0));
                return new PluginResult(status, f);
            }
            else if (action.equals("getDurationAudio")) {
                float f = this.getDurationAudio(args.getString(0), args.getString(1));
                return new PluginResult(status, f);
            }
            else if (action.equals("create")) {
				String id = args.getString(0);
				String src = FileUtils.stripFileProtocol(args.getString(1));

				if (isBackgroundMusic(src)) {
					// The loop flag comes from the optional third argument, as decided by isLoop.
					players.put(id, new LoopableAudioPlayer(this, id, src, isLoop(args)));
                } else {
					soundPools.loadSound(this.cordova.getActivity(), args.getString(0), stripAssetPrefix(src));
				}
            }
            else if (action.equals("release")) {
            	// Only the players map is checked, so an id loaded into the sound pool yields
            	// false.
            	boolean b = release(args.getString(0));
            	return new PluginResult(status, b);
			}

            return new PluginResult(status, result);
        } catch (JSONException e) {
            e.printStackTrace();
            return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        }
    }

    /**
     * Reuses the player stored under id and updates its loop flag, or creates and registers a new
     * one; either way playback then starts with the given file.
     */
    public void startPlayingAudio(String id, String file, boolean loop) {
		
		AudioPlayer audio = players.get(id);
		if (audio == null) {
			audio = new LoopableAudioPlayer(this, id, file, loop);
			players.put(id, audio);
        } else {
			try {
				//See if need to set loop or just resume
				LoopableAudioPlayer loopableAudioPlayer = (LoopableAudioPlayer) audio;
				loopableAudioPlayer.setLoop(loop);
			} catch(Exception e) {
				// A plain AudioPlayer keeps its previous looping behaviour but is still started
				// below.
				Logger.w(TAG, "Cast to LoopableAudioPlayer error", e);
			}
		}
		audio.startPlaying(file);
    }

    @Override
    public void onPause(boolean multitasking) {
		super.onPause(multitasking);
        for (AudioPlayer audio : this.players.values()) {
			try {
				// Only running players are recorded, so players the page had already paused or
				// stopped stay that way after resume.
				if (audio.getState() == AudioPlayer.STATE.MEDIA_RUNNING.ordinal()) {
					this.pausedPlayers.add(audio);
					audio.pausePlaying();
				}
			} catch (Exception e) {
				Logger.w(TAG, "Error while pause player", e);
			}
        }
        soundPools.onPause();
    }

    @Override
    public void onResume(boolean multitasking) {
		super.onResume(multitasking);
        for (AudioPlayer audio : this.pausedPlayers) {
			try {
				// No file is passed here; each recorded player is restarted as it stands.
				audio.startPlaying(null);
			} catch (Exception e) {
				Logger.w(TAG, "Error while resume player", e);
			}
        }
		this.pausedPlayers.clear();
        soundPools.onResume();
    }

    /**
     * Removes the player before destroying it, so later lookups by this id miss; returns false
     * when no player is registered.
     */
    private boolean release(String id) {

    	if (!players.containsKey(id)) {
    		return false;
		}

    	AudioPlayer audioPlayer = players.get(id);
		players.remove(id);
		audioPlayer.destroy();

		return true;
	}

    private String stripAssetPrefix(String src) {
        // For example "/android_asset/sfx/hit.ogg" becomes "sfx/hit.ogg"; other paths pass
        // unchanged.
        if (src.startsWith(ANDROID_ASSET)) {
            // Strip the first 15 characters representing "/android_asset/"
            return src.substring(ANDROID_ASSET.length() + 1);
        }

        return src;
    }

	/**
	 * Any path containing "bgm" anywhere, including in a directory name, counts as background
	 * music.
	 */
	private boolean isBackgroundMusic(String src) {
		return src.contains("bgm");
	}

	/**
	 * True when a third argument exists and is an object with a numberOfLoops entry; the number
	 * itself is ignored, and a missing entry or non-object argument gives false through the
	 * swallowed exception.
	 */
	private boolean isLoop(JSONArray args) {
    	boolean result = false;

    	if (args.length() >= 3) {
			try {
				if (args.getJSONObject(2).getString("numberOfLoops") != null) {
					result = true;
				}
			} catch (Exception e) {

			}
		}
		return result;
	}
}
