/*
 * Static factory for Apache HTTP clients with 20-second connect and read timeouts, plus a helper
 * that drains a response so its connection is released. The private constructor keeps the class
 * from being instantiated.
 */
package gree.gii.mlbfulldeck.network;

import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Apache HTTP clients for the game server calls.
 */
public final class HttpClients
{
	private static final String TAG = "HttpClients";

	/**
	 * In milliseconds, and used for both the connection timeout and the socket read timeout.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 20 * 1000;  // 20s

	private HttpClients(){}

	/**
	 * A new client each call, so callers on different threads never share a connection.
	 */
	public static HttpClient getHttpClient()
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * Releases the response's entity so its connection is freed. A null response, or an error
	 * while releasing, is ignored.
	 */
	public static void closeQuietly(HttpResponse response)
	{
		if (response == null)
		{
			return;
		}
		try
		{
			// consume reads whatever remains of the entity and closes its content stream, and
			// returns at once for a null entity.
			EntityUtils.consume(response.getEntity());
		}
		catch (Exception e)
		{
			Logger.w(TAG, "closeQuietly error", e);
		}
	}
}
