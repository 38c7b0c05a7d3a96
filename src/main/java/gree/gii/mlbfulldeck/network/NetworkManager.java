/*
 * Decides whether the game server is reachable in two stages. First it asks ConnectivityManager
 * for an active connected network; if there is none, it answers false without touching the
 * network. Otherwise it fetches a configured check URL on an AsyncTask worker thread and treats
 * the device as online only if the reply is HTTP 200 with the exact expected body. The result goes
 * to a StatusCallback, which is invoked on that worker thread. runInternetConnectionCheck uses
 * that callback to hide or show the no-internet dialog.
 */
package gree.gii.mlbfulldeck.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetworkManager {

	private static final String TAG = "NetworkManager";
	
	/**
	 * The body must match exactly; a reply of "MLB-CONNECTED\n" compares unequal and counts as
	 * offline.
	 */
	private static final String SUCCESS_RESPONSE = "MLB-CONNECTED";
	
	/**
	 * 5000 ms is applied separately to connect and to read, so a stalled check can take about 10 s
	 * before failing.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 5 * 1000;  // 5s
	
	public interface StatusCallback {
		public void onStatus(boolean isConnected);
	}
		
	public static void checkNetworkStatus(final Context context, final StatusCallback callback) {
		new AsyncTask<Void, Void, Void> () {
			
			@Override
			protected Void doInBackground(Void... arg0) {
				Logger.i(TAG, "Start check network status");
				
				boolean isOnline = NetworkManager.isOnline(context);
				if (!isOnline) {
					Logger.i(TAG, "Network isn't connected.");
					if (callback != null) {
						callback.onStatus(isOnline);
					}
					return null;
				}
				
				HttpURLConnection connection = null;
				String url = context.getString(R.string.connection_check_url);
				try {
					URL netUrl = new URL(url);
					connection = (HttpURLConnection) netUrl.openConnection();
					connection.setConnectTimeout(SOCKET_OPERATION_TIMEOUT);
					connection.setReadTimeout(SOCKET_OPERATION_TIMEOUT);
					connection.setUseCaches(false);
					
					int code = connection.getResponseCode();
					
					// getInputStream throws for error status codes, which sends those replies to
					// the catch block as offline.
					InputStream is = connection.getInputStream();
                    String response = IOUtils.toString(is, "UTF-8");
					is.close();
					connection.disconnect();
                    						
					Logger.i(TAG, code + " : " + response);
					isOnline = code == HttpURLConnection.HTTP_OK && SUCCESS_RESPONSE.equals(response);
					if (isOnline) {
						Logger.i(TAG, "Network is connected. Connected to " + url);
					} else {
						Logger.i(TAG, "Network isn't connected. Could not connect to " + url);
					}
				} catch (Exception e) {
					// Any failure (bad URL, timeout, I/O) yields false, and the connection is
					// closed if it was opened.
					e.printStackTrace();
					Logger.w(TAG, "Network isn't connected with error", e);
					isOnline = false;
					if (connection != null) {
						try {
							connection.disconnect();
						} catch (Exception ignored) {}
					}
				}
				
				if (callback != null) {
					callback.onStatus(isOnline);
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * Reports only whether the system has an active connected network, not whether any server
	 * answers; true only when the network info is non-null and connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connMgr = 
		        (ConnectivityManager) context.getSystemService(
		        		Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
		    return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A connected result hides the current dialog; anything else shows the no-internet dialog for
	 * this activity.
	 */
	public static void runInternetConnectionCheck(final Activity activity) {
		Logger.i(TAG, "runInternetConnectionCheck starting");
		checkNetworkStatus(activity, new StatusCallback() {

			@Override
			public void onStatus(boolean isConnected) {
				if (isConnected) {
					AlertDialogManager.hideDialog();
				} else {
					AlertDialogManager.showDialogNoInternet(activity);
				}
			}
			
		});
	}
	
}
