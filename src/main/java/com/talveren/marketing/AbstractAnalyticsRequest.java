/*
 * Posts a conversion entity to a URI that the subclass builds, on a new thread, retrying until the
 * server answers 200 or the attempts run out. A 200 answer sets a flag in shared preferences,
 * which hasRegisterConversionTracking reads. When expectedResponseToggle is set, the answer's body
 * is also stored in responseEntity before onConversionSuccess is called. Subclasses decide through
 * mustRunConversionTrack whether anything is sent.
 */
package com.talveren.marketing;

import android.app.Activity;
import android.content.Context;

import com.talveren.marketing.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base of a conversion tracking request: posts an entity to the subclass's URI off the UI thread,
 * keeps the answer in responseEntity and hands it to onConversionSuccess. A successful
 * registration is remembered for this install.
 */
public abstract class AbstractAnalyticsRequest {

	/**
	 * Preference key of the flag that a 200 answer sets and hasRegisterConversionTracking reads.
	 */
	private static final String PREFS_CONVERSION_REGISTERED = "GREE_MARKETING_CONVERSION_REGISTERED";

	protected boolean serviceToggle;
	/**
	 * While this is false, a successful answer's body is not stored and onConversionSuccess is
	 * never called.
	 */
	protected boolean expectedResponseToggle;
	/**
	 * Written on the worker thread just before onConversionSuccess, so that callback can read the
	 * answer body.
	 */
	protected String responseEntity;

	protected abstract boolean mustRunConversionTrack(Context context);

	protected abstract void onConversionSuccess();

	protected abstract String createUri(Activity activity);

	public void setServiceToggle(boolean serviceToggle) {
		this.serviceToggle = serviceToggle;
	}

	/**
	 * Posts entity to createUri(activity), trying up to attempts times until the server answers
	 * 200. Nothing is sent while mustRunConversionTrack is false.
	 */
	public void conversionTrackTo(final Activity activity, final int attempts, final HttpEntity entity) {
		// Checked on the calling thread, before any thread is started.
		if (!mustRunConversionTrack(activity)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Attempts follow one another with no delay. An attempts value of zero or less
				// starts the thread but sends nothing.
				for (int attempt = 0; attempt < attempts; attempt++) {
					if (post(activity, entity)) {
						return;
					}
				}
			}
		}, "Conversion tracking").start();
	}

	private boolean post(Activity activity, HttpEntity entity) {
		try {
			HttpPost request = new HttpPost(createUri(activity));
			request.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(request);
			// The body is read before the status check so that a refusal can be logged together
			// with it.
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Logger.i(getClass(), "Conversion tracking refused: " + response.getStatusLine() + " " + body);
				return false;
			}
			// commit writes synchronously, and it runs here on the worker thread, not the UI
			// thread.
			activity.getSharedPreferences(Constants.Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean(PREFS_CONVERSION_REGISTERED, true).commit();
			if (expectedResponseToggle) {
				responseEntity = body;
				onConversionSuccess();
			}
			return true;
		} catch (Exception e) {
			Logger.i(getClass(), "Conversion tracking failed: " + e);
			return false;
		}
	}

	/**
	 * Whether this install has already registered its conversion with the server.
	 */
	protected static boolean hasRegisterConversionTracking(Context context) {
		// False until some post in this app has received a 200 answer.
		return context.getSharedPreferences(Constants.Preferences.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean(PREFS_CONVERSION_REGISTERED, false);
	}
}
