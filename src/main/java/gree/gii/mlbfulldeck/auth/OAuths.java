/*
 * Signs HTTP requests and URLs with OAuth through signpost consumers built from the consumer key
 * and secret in the resources. The auth methods build a new consumer on every call and carry no
 * user token, for the token request made before login. The plain methods share one cached consumer
 * that holds the saved user's token pair and is built on first use. In every method a signing
 * failure is logged and the unsigned input is returned.
 */
package gree.gii.mlbfulldeck.auth;

import android.content.Context;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpUriRequest;

public class OAuths {
	
	private static final String TAG = "OAuths";
	/**
	 * Built from the last logged-in user's tokens; AuthUser.save clears it for the next user.
	 */
	static volatile CommonsHttpOAuthConsumer sCommonsHttpOAuthConsumer;
	
	public static HttpUriRequest signAuthRequest(final Context context,
			final HttpUriRequest request) {
		
		HttpUriRequest signedRequest = request;

		CommonsHttpOAuthConsumer commonsHttpOAuthConsumer = newCommonsHttpOAuthConsumer(context);
		
		try {
			// unwrap returns the request that the signpost adapter wraps, so the caller receives
			// the same request type it passed in.
			signedRequest = (HttpUriRequest) commonsHttpOAuthConsumer.sign(
					request).unwrap();
		} catch (Exception e) {
			Logger.w(TAG, "Sign auth request error", e);
		}
		
		return signedRequest;
	}

	public static String signAuthUrl(final Context context, final String url) {

		String signedUrl = url;
		CommonsHttpOAuthConsumer commonsHttpOAuthConsumer = newCommonsHttpOAuthConsumer(context);

		try {
			signedUrl = commonsHttpOAuthConsumer.sign(url);
		} catch (Exception e) {
			Logger.w(TAG, "Sign auth url error", e);
		}
		
		return signedUrl;
	}

	public static HttpUriRequest signRequest(final Context context,
			final HttpUriRequest request) {
		HttpUriRequest signedRequest = request;

		try {
			
			// When no user is saved, the consumer is null and sign throws; the catch then returns
			// the request unsigned.
			signedRequest = (HttpUriRequest) getCommonsHttpOAuthConsumer(context)
					.sign(request).unwrap();
		} catch (Exception e) {
			Logger.w(TAG, "Sign request error.", e);
		}
		
		return signedRequest;
	}

	public static String signUrl(final Context context, final String url) {
		String signedUrl = url;

		try {
			signedUrl = getCommonsHttpOAuthConsumer(context).sign(url);
		} catch (Exception e) {
			Logger.w(TAG, "Sign url error.", e);	
		}

		return signedUrl;
	}

	private static CommonsHttpOAuthConsumer getCommonsHttpOAuthConsumer(
			final Context context) {
		
		CommonsHttpOAuthConsumer commonsHttpOAuthConsumer;

		// The field is volatile, so this check without the lock sees a fully built consumer; the
		// second check inside the lock stops two threads from both building one.
		if (sCommonsHttpOAuthConsumer != null) {
			commonsHttpOAuthConsumer = sCommonsHttpOAuthConsumer;
		} else {
			
			synchronized (OAuths.class) {
				
				if (sCommonsHttpOAuthConsumer == null) {
					AuthUser loggedInUser = AuthUser
							.lastLoggedInUser(context);

					if (loggedInUser == null) {
						Logger.w(TAG, "User doesn't login");
						// Returning null here leaves the cache empty, so a later call tries to
						// build the consumer again once a user is saved.
						return null;
					}

					CommonsHttpOAuthConsumer consumer = newCommonsHttpOAuthConsumer(context);
					if (loggedInUser.accessToken != null
							&& loggedInUser.accessSecret != null) {
						// The token pair is attached only when both values exist; otherwise the
						// consumer signs with the consumer key and secret alone.
						consumer.setTokenWithSecret(loggedInUser.accessToken,
								loggedInUser.accessSecret);
					}

					sCommonsHttpOAuthConsumer = consumer;
				}
				
				commonsHttpOAuthConsumer = sCommonsHttpOAuthConsumer;
			}
		}

		return commonsHttpOAuthConsumer;
	}

	private static CommonsHttpOAuthConsumer newCommonsHttpOAuthConsumer(
			final Context context) {

		String consuerKey = context.getString(R.string.consumer_key);
		String consumerSecret = context.getString(R.string.consumer_secret);

		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				consuerKey, consumerSecret);
		return consumer;
	}

}
