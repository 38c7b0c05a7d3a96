/*
 * Cordova plugin that exposes AssetsManager to JavaScript. Each execute call builds a fresh
 * AssetsManager for the current activity and dispatches the five file actions to it. The private
 * helpers unpack the argument array and turn a missing or malformed argument into an ERROR result.
 * getFileURIs blocks the calling thread until the listing task has been started on the UI thread.
 */
package gree.gii.mlbfulldeck.assets;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AssetsPlugin extends Plugin {
	private static final String TAG = AssetsPlugin.class.getName();

	private AssetsManager assetsManager;
	
	// =================================================================================

	/**
	 * Executes the request.
	 *
	 * @return A PluginResult object with a status and message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {

		Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));
		// Rebuilt on every call, so it always wraps the activity Cordova currently holds.
		assetsManager = new AssetsManager(this.cordova.getActivity());
		PluginResult result = null;
		if (action.equals("downloadFile")) {
			result = downloadAsset(data, callbackId);
		} else if (action.equals("getFileURI")) {
			result = getAssetURI(data);
		} else if (action.equals("getFileURIs")) {
			result = assetsManager.getAssetsURIs(this, callbackId);
		} else if (action.equals("deleteFile")){
			result = deleteAsset(data);
		} else if (action.equals("deleteFiles")){
			result = assetsManager.deleteAssets(data);
		} else {
			String errorMsg = "Invalid " + TAG + " action '" +  action + "'";
			Logger.w(TAG, errorMsg);
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, errorMsg);
		}
		return result;
	}

	// =================================================================================

	private PluginResult downloadAsset(JSONArray data, String callbackId) {
		PluginResult result;

	 	try {
		 	// Index 0 holds the URL and index 1 the local name, which may include folders.
		 	String strLocalFile = data.getString(1);
			// A name with no slash goes straight into the assets folder.
			String subDirectory = strLocalFile.substring(0, Math.max(0, strLocalFile.lastIndexOf("/")));
			// For "cards/2013/a.png", lastIndexOf gives 10, so subDirectory is "cards/2013" and
			// strFile is "a.png". For "a.png" it gives -1, Math.max keeps 0, subDirectory is empty
			// and the +1 yields the whole name.
			String strFile = strLocalFile.substring(strLocalFile.lastIndexOf("/")+1);
			
	 		result = assetsManager.downloadUrl(this, data.getString(0), subDirectory, strFile, true, callbackId);
		} catch (JSONException e) {
			String errorMsg = "downloadAsset exception error";
			Logger.e(TAG, errorMsg, e, false);
			result = new PluginResult(PluginResult.Status.ERROR, errorMsg);
		}
		return result;
 	}
	
	private PluginResult getAssetURI(JSONArray data) {
		PluginResult result;
		try {
			// A missing index 0 throws before AssetsManager is called and yields ERROR, while a
			// file found nowhere yields NO_RESULT from AssetsManager.
			return assetsManager.getAssetURI(data.getString(0));
		} catch (JSONException e) {
			String errorMsg = "assetsManager exception error";
			Logger.e(TAG, errorMsg, e, false);
			result = new PluginResult(PluginResult.Status.ERROR, errorMsg);
		}
		return result;
	}
	
	private PluginResult deleteAsset(JSONArray data) {
		PluginResult result;
		try {
			// A missing path yields ERROR; a refused or failed delete still comes back as OK from
			// AssetsManager.
			return assetsManager.deleteAsset(data.getString(0));
		} catch (JSONException e) {
			String errorMsg = "deleteAsset exception error";
			Logger.e(TAG, errorMsg, e, false);
			result = new PluginResult(PluginResult.Status.ERROR, errorMsg);
		}
		return result;
	}

}
