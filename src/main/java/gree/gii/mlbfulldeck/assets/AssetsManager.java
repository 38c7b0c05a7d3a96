/*
 * Finds, downloads and deletes game asset files that live either in the APK's bundled asset folder
 * or under the app's external files directory. Lookups first test for a bundled copy by opening
 * it, then fall back to an existing external file. Downloads go to the external directory when
 * storage is mounted and to private internal storage otherwise. Work that must start on the UI
 * thread is posted with runOnUiThread. Results reach JavaScript later through PluginHelper, while
 * the immediate PluginResult is NO_RESULT.
 */
package gree.gii.mlbfulldeck.assets;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class AssetsManager {
	private static final String TAG = AssetsManager.class.getName();
	
	private AssetManager assetManager;
	private Activity activity;
	
	// =================================================================================

	public AssetsManager(Activity activity) {
		this.activity = activity;
		this.assetManager = activity.getAssets();
	}

	// =================================================================================
	
 	public final PluginResult downloadUrl(final Plugin plugin, final String strUrl, final String subDirectory, final String strFile, boolean reqExternal, final String callbackId) {
 		Logger.i(TAG, "downloadUrl: " + strUrl + " : " + subDirectory + " : " + strFile);

 		// Both outcomes report strUrl back through callbackId, so the JavaScript side can tell
 		// which download finished.
 		final AsyncTaskDownloadManager.Callback callback = new AsyncTaskDownloadManager.Callback() {
			@Override
			public void onSuccess() {
				PluginHelper.successWithStringData(TAG, plugin, callbackId, strUrl, false);
			}

			@Override
			public void onError() {
				PluginHelper.errorWithStringData(TAG, plugin, callbackId, strUrl);
			}
		};
		
			
 		// The target file is chosen and the AsyncTask started on the UI thread; downloadUrl
 		// returns before any of it runs.
 		activity.runOnUiThread(new Runnable() {
			public void run() {
				File fileExternal = getFileExternal(strFile, subDirectory);
		 		// Null means no usable external storage. The task then writes strFile into private
		 		// internal storage, and subDirectory is not used.
		 		if (fileExternal == null) {
		 			Logger.i(TAG, "downloadUrl to internal");
		 			
		 			AsyncTaskDownloadManager am = new AsyncTaskDownloadManager(activity, strFile, callback);
					am.execute(strUrl);
		 		} else {
		 			Logger.i(TAG, "downloadUrl to external");
		 			
					// An existing external file counts as success without any request, so it is
					// not fetched again until the local copy is deleted.
					if (fileExternal.exists()) {
						Logger.w(TAG, "File " + strFile + " already exist!");
						callback.onSuccess();
					} else {
						AsyncTaskDownloadManager am = new AsyncTaskDownloadManager(activity, fileExternal, callback);
						am.execute(strUrl);
					}
		 		}
			}
		});
 		
 		// The real answer follows later through the callback above.
 		return PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
	}

 	private File getFileExternal(String strFile, String subDirectory) {
 		File fileExternal = null;
 		
 		StringBuilder sbPath = getAssetExternalPath(subDirectory, activity);
 		if (sbPath != null) {
 			File directory = new File(sbPath.toString());
	
	 		String state = Environment.getExternalStorageState();
	 		// A File is returned only when the external files directory exists and storage is
	 		// mounted. If mkdirs fails, the path is still returned, the FileOutputStream later
	 		// throws, and the task reports onError.
	 		if (Environment.MEDIA_MOUNTED.equals(state)) {
	 			// We can read and write the media
	 			if (!directory.exists() && directory.mkdirs()) {
	 				Logger.i(TAG, "Created directory: " + directory);
	 			}
	
	 			fileExternal = new File(sbPath.append("/").append(strFile).toString());
	 		}
 		}
 		
 		return fileExternal;
 	}
 	
 	public final PluginResult getAssetURI(String strFile) {
		Logger.i(TAG, "getFileURI: " + strFile);
 		String result;
 		try {
			// The bundled asset is reported by its WebView path but checked through AssetManager
			// under ASSET_PATH; opening and closing it only tests that it exists.
			result = "/android_asset/www/assets/" + strFile;
			assetManager.open(Constants.Application.ASSET_PATH + "/" + strFile).close();
			Logger.i(TAG, "getFileURI internalPathUri: " + result);
			return new PluginResult(PluginResult.Status.OK, result);
		} catch (IOException e) {
			// An IOException means there is no bundled copy, so an existing file in external
			// storage is returned as a plain file path instead.
			StringBuilder externalPath = getAssetExternalPath(strFile, activity);
			result = externalPath == null ? null : externalPath.toString();
			if (result != null) {
				File fileExternal = new File(result);
				if (fileExternal.exists()) {
					Logger.i(TAG, "getFileURI externalPathUri exist");
					return new PluginResult(PluginResult.Status.OK, result);
				}
			}
			Logger.e(TAG,"getFileURI exception error", e, false);
		} 
		// NO_RESULT here means the file was found in neither place.
		return new PluginResult(PluginResult.Status.NO_RESULT);
 	}
 	
 	private Runnable getAsynctaskURIsRunnable(final Plugin plugin, final String callbackId) {
		return new Runnable() {
            public void run() {
            	AsyncTaskURIs am = new AsyncTaskURIs(activity, plugin, callbackId);
            	try {
            		// Without external storage only the bundled URIs are listed. The task answers
            		// the callback itself, so the UI thread does not wait for it.
            		StringBuilder strDirectoryPath = getAssetExternalPath(null, activity);
            		am.execute(strDirectoryPath == null ? null : strDirectoryPath.toString());
            	} catch (Exception e) {
            		Logger.e(TAG,"getAsynctaskURIsRunnable exception error", e, false);
            	}
                
                // Wake up the thread waiting in getAssetsURIs
                synchronized(this) {
        			// Reached whether or not the task started, so the thread waiting in
        			// getAssetsURIs is always released.
        			notify();
        		}
            }
        };
 	}

	public final PluginResult getAssetsURIs(Plugin plugin, String callbackId) {
		Runnable asynctaskURIsRunnable = getAsynctaskURIsRunnable(plugin, callbackId);
		// The caller takes the runnable's monitor before posting it. The runnable needs that
		// monitor to notify and can only get it once wait releases it, so the notify cannot come
		// before the wait.
		synchronized (asynctaskURIsRunnable) {
			activity.runOnUiThread(asynctaskURIsRunnable);
		
			try {
				asynctaskURIsRunnable.wait();
			} catch (InterruptedException e) {
				Logger.e(TAG,"getAssetsURIs exception error", e, false);
			}
		}
		
		// AsyncTaskURIs answers callbackId itself; this result only tells Cordova that an answer
		// will follow.
		return PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
 	}
 	
	public final PluginResult deleteAsset(String path){
		// Paths into the bundled assets folder are refused, and anything else is deleted as a file
		// with the boolean result returned. Both answers use status OK.
		if (!path.contains("/android_asset/www/assets")){
		//Verify the path is not included internal assets folder...
			File file = new File(path);
			boolean success = file.delete();
			Logger.i(TAG, "deleteFile: " + path + "; success: " + success );
			return new PluginResult(PluginResult.Status.OK, success);
		}
		return new PluginResult(PluginResult.Status.OK, "contains /android_asset/www/assets");
 	}
	
	public final PluginResult deleteAssets(JSONArray paths){
		AsyncTaskDeleteFiles am = new AsyncTaskDeleteFiles();
		// Deletion runs in the background, so OK only means the task was started.
		am.execute(paths);
		return new PluginResult(PluginResult.Status.OK);
	}
	
	public static StringBuilder getAssetExternalPath(String path, Activity activity) {
 		StringBuilder sbPath = null;
		// getExternalFilesDir returns null when external storage is unavailable, and then this
		// method returns null.
		File externalFilesDir = activity.getApplicationContext().getExternalFilesDir(null);
		String strPath = externalFilesDir == null ? null : externalFilesDir.getAbsolutePath();
				
 		if (strPath != null) {
 			sbPath = new StringBuilder(strPath).append("/").append(Constants.Application.ASSET_PATH).append("/");

 			if (path != null) {
 				// For path "a.png" this appends a second "/" after the trailing one added above,
 				// then "a.png"; with a null path the builder ends after ASSET_PATH and one slash.
 				sbPath = sbPath.append("/").append(path);
 			}
 		}
 		
 		return sbPath;
 	}

	/**
	 * Static variant of getAssetURI that returns a plain path, or null if the file is found
	 * nowhere, and also accepts paths already in the /android_asset/www/assets/ form.
	 */
	public static String getAssetPath(String strFile, Activity activity) {
		Logger.i(TAG, "getFileURI: " + strFile);
 		String result = null;

 		AssetManager assetManager = activity.getAssets();
 		try {
 			//Already got internal asset path
 			if (strFile.indexOf("/android_asset/www/assets/") != -1){
 				result = strFile;
 				Logger.i(TAG, "path: " + strFile.substring(15));
 				// substring(15) drops a leading "/android_asset/" (15 characters), so
 				// "/android_asset/www/assets/x.png" is checked as "www/assets/x.png".
 				assetManager.open(strFile.substring(15)).close();
 			}else{
 				result = "/android_asset/www/assets/" + strFile;
 				assetManager.open(Constants.Application.ASSET_PATH + "/" + strFile).close();
 			}
 			
			Logger.i(TAG, "getFileURI internalPathUri: " + result);
		} catch (IOException e) {
			// With no bundled copy, the external path is returned only if that file exists;
			// otherwise the result is null.
			StringBuilder externalPath = getAssetExternalPath(strFile, activity);
			result = externalPath == null ? null : externalPath.toString();
			if (result != null) {
				File fileExternal = new File(result);
				if (fileExternal.exists()) {
					Logger.i(TAG, "getFileURI externalPathUri exist");
				}else{
					result = null;
					Logger.e(TAG,"getFileURI exception error", e, false);
				}
			}else{
				result = null;
				Logger.e(TAG,"getFileURI exception error", e, false);
			}
		} 
		
		return result;
 	}
 	
}
