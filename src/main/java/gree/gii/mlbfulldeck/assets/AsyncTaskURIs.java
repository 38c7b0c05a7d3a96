/*
 * Builds one JSON object that maps asset paths to entries, for a plugin callback. On a background
 * thread, doInBackground first loads the bundled asset manifest as the base object and then walks
 * the external directory given as the first parameter, adding every file under it. onPostExecute
 * hands the finished object to the waiting callback and drops the references the task held. Each
 * step has its own catch, so a failure in one still delivers whatever the other produced.
 */
package gree.gii.mlbfulldeck.assets;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.cordova.api.Plugin;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskURIs extends AsyncTask<String , Integer, JSONObject> {

	private static final String TAG = AsyncTaskURIs.class.getName();
	private Activity context;
	private Plugin plugin;
	private String callbackId;
	private JSONObject JSONObjectURIs  = new JSONObject();
	private AssetManager assetDirectory;
	private String externalPath;
	private String tempAssetPath;

	public AsyncTaskURIs(Activity context, Plugin plugin, String callbackId) {
		this.context = context;
		this.plugin = plugin;
		this.callbackId = callbackId;
	}

	
	
	@Override
	protected JSONObject doInBackground(String... params) {
		// The external root must be passed as the first argument; with no argument this throws
		// before either try block runs.
		externalPath = params[0];
		assetDirectory = context.getAssets();
		
		try {
			// This step replaces the whole object, so it must run before the external walk; if it
			// fails, the walk starts from the empty object created with the field.
			retrieveInternalURIs();
		} catch (Exception e) {
			Logger.e(TAG, "retrieve Internal URIs exception error", e, false);
		}
		
		try {
			retrieveExternalURIs(new File(externalPath));
		} catch (Exception e) {
			Logger.e(TAG, "retrieve External URIs exception error", e, false);
		}

		return JSONObjectURIs;
	}
	
	@Override
	protected void onPostExecute(JSONObject jsonObject) {
		
		if (jsonObject == null ){
			Logger.w(TAG, "URIs failed");
		}else{
			Logger.i(TAG, "URIs complete");
		}
		
		PluginHelper.successWithJSONData(TAG, plugin, callbackId, JSONObjectURIs, false);
		
		tempAssetPath = null;
		externalPath =null;
		assetDirectory = null;
		context = null;
	}

	private void retrieveInternalURIs() throws IOException, JSONException {
        InputStream input = assetDirectory.open(Constants.Application.ASSET_PATH + "/" + Constants.Application.ASSET_JSON_FILE);
        // The "\A" delimiter makes the whole stream a single token; an empty manifest makes next()
        // throw, and doInBackground catches and logs it.
        String json = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
        input.close();
        JSONObjectURIs = new JSONObject(json); 
		
	}

	private void retrieveExternalURIs(File path) throws JSONException, IOException {
				
		File[] list = path.listFiles();

		if (list==null || list.length==0) {
			Logger.w(TAG, "retrieveExternalFileURIs list is null");
			return;
		}

		for (File f : list) {
			if (f.isFile()) {
				// Keys are relative to the root: with root "/sdcard/x", the file
				// "/sdcard/x/img/a.png" becomes "/img/a.png", and it overwrites a manifest entry
				// with the same key.
				tempAssetPath = f.getPath().replace(externalPath, "");
				JSONObjectURIs.put(tempAssetPath, f);
			} else {
				// Directories recurse depth-first; an empty or unreadable directory returns early
				// without stopping its siblings.
				retrieveExternalURIs(f);
			}
		}
		
	}


}
