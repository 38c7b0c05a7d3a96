/*
 * Background task that sends a GET for the URL passed to execute, copies the response body into a
 * file and reports through Callback. The constructor chosen decides the target: a name goes to
 * private internal storage through openFileOutput, and a File is written directly. The callback is
 * invoked from doInBackground, so it runs on the worker thread. It also runs before the finally
 * block closes the streams.
 */
package gree.gii.mlbfulldeck.assets;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import gree.gii.mlbfulldeck.network.HttpClients;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AsyncTaskDownloadManager extends AsyncTask<Object, String, Integer> {
	private static final String TAG = AsyncTaskDownloadManager.class.getName();
	
	private Activity activity;
	private String strFile;
	/**
	 * The constructors set exactly one of strFile and file; doInBackground tests strFile for null
	 * to pick the stream.
	 */
	private File file;
	
	private Callback mCallback;

	public AsyncTaskDownloadManager(Activity activity, String strFile, Callback callback) {
		this.activity = activity;
		this.strFile = strFile;
		
		this.mCallback = callback;
	}

	public AsyncTaskDownloadManager(Activity activity, File file, Callback callback) {
		this.activity = activity;
		this.file = file;
		
		this.mCallback = callback;
	}
	
	@SuppressWarnings("resource")
	@Override
	protected Integer doInBackground(Object... objects) {
		InputStream is = null;
		OutputStream os = null;
		HttpResponse response = null; 

		try {
			HttpGet request = new HttpGet((String) objects[0]);
			
			HttpClient httpClient = HttpClients.getHttpClient();
			response = httpClient.execute(request);
			// Any status other than 200 skips the write and ends in onError.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The file is opened only now, so a failed request leaves an earlier file as it was.
				if (strFile == null) {
					os = setupFileStream();
				} else {
					os = setupStringStream();
				}

				if (os == null) {
					onError();
					return 0; // error
				}
				
				is = response.getEntity().getContent();
				// IOUtils.copy reads the body to its end; an IOException goes to the catch block
				// and reports onError.
				IOUtils.copy(is, os);
				onSuccess();
				return 1; // success
			}
			
			onError();
		} catch (Exception e) {
			Logger.e(TAG,"doInBackground exception error", e, false);
			onError();
		} finally {
			// Runs on every path, including the early returns, and IOUtils.closeQuietly ignores a
			// null stream.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			HttpClients.closeQuietly(response);
		}
		
		return 0; // fail
	}

	private OutputStream setupStringStream() {
		FileOutputStream fos = storeFileInternal(strFile);
		if (fos == null) {
			Logger.e(TAG, "Failed to find external and internal storage (no available space?)", false);
		}		
		return fos;
	}

	private OutputStream setupFileStream() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Logger.e(TAG,"setupFileStream exception error", e, false);
		}
		return fos;
	}
	
	private FileOutputStream storeFileInternal(String strFile) {
		FileOutputStream fos = null;
		try {	 			
			// Store in ApplicationContext
			fos = activity.getApplicationContext().openFileOutput(strFile, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Logger.e(TAG,"storeFileInternal exception error", e, false);
		}
		return fos;
	}
	
	private void onError() {
		// The callback may be null; the outcome is then known only from the 0 or 1 return value.
		if (mCallback != null) {
			mCallback.onError();
		}
	}

	private void onSuccess() {
		if (mCallback != null) {
			mCallback.onSuccess();
		}
	}
	
	public interface Callback {
		void onSuccess();
		void onError();
	}
}
