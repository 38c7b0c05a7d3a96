/*
 * Background task that deletes every file path in a JSON array, skipping paths inside the bundled
 * assets folder and logging each result.
 */
package gree.gii.mlbfulldeck.assets;

import android.os.AsyncTask;

import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class AsyncTaskDeleteFiles extends AsyncTask<Object, Integer, Integer> {
	private static final String TAG = AsyncTaskDeleteFiles.class.getName();

	/**
	 * Only a logging buffer, rebuilt per file and dropped in onPostExecute.
	 */
	private StringBuilder sb;

	@Override
	protected Integer doInBackground(Object... objects) {
		JSONArray files = (JSONArray) objects[0];
		String path;
		
		for(int i = 0; i < files.length(); i++){
			// Reset on each pass, so an unreadable entry becomes an empty path whose delete fails
			// and is only logged.
			path = "";

			try {
				path = files.getString(i);
			} catch (JSONException e) {
				Logger.e(TAG, "Download failed", e, false);
			}
			
			if (!path.contains("/android_asset/www/assets")){
				//Verify the path is not included internal assets folder...
				File file = new File(path);
				boolean success = file.delete();
				sb = new StringBuilder("deleteFile: ").append(path).append("; success: ").append(success);
				Logger.i(TAG, sb.toString());
			}
		}

		// The task always returns 1, so onPostExecute always takes the first branch, whatever the
		// individual deletes returned.
		return 1; // success
	}

	protected void onPostExecute(Integer result) {
		sb = null;
		if (result == 1) {
			Logger.i(TAG, "Download complete");
		} else {
			Logger.w(TAG, "Download failed");
		}
	}
	
}
