/*
 * Executes one analytics HTTP request synchronously on a newly built client whose connect and read
 * timeouts are both 30 seconds.
 */
package com.talveren.analytics.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends the analytics requests.
 */
public class GreeAnalyticsHttpManager {

	/**
	 * In milliseconds, and applied both to connecting and to each socket read.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Runs the request on the calling thread and returns the server's response.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// A new client is built on every call, so no connection state is shared between requests.
		return new DefaultHttpClient(params).execute(request);
	}
}
