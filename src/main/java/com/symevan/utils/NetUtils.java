/*
 * Performs blocking HTTP GET and POST requests with Apache HttpClient and checks whether a network
 * is available. Each GET call builds fresh connection settings, a client bound to one scheme and
 * port, and a URI with a UTF-8 form-encoded query, then returns the trimmed response body. getMap
 * further splits that body on & and = into a key-value map. The map-based overloads turn entries
 * with non-empty values into name-value pairs first. On API level 9 and above, each GET first
 * relaxes the calling thread's StrictMode policy through reflection.
 */
package com.symevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;


import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class NetUtils {

	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";

	private static final int BUFFER_SIZE = 8 * 1024;
	private static final String TAG = "NetUtils";
	private static final int TIMEOUT_CONNECTION = 60000;
	private static final int TIMEOUT_SOCKET = 60000;

	/**
	 * Only the requested scheme is registered, on the given port, so the returned client can reach
	 * only that scheme. An https scheme (any case) gets the default SSL factory with
	 * browser-compatible hostname checks; anything else gets plain sockets. If setting up the SSL
	 * factory throws, the error is logged and the registry stays empty, so later requests through
	 * this client find no registered scheme.
	 */
	private static DefaultHttpClient createHttpClient(final String scheme, final HttpParams params, int port) {
		final SchemeRegistry registry = new SchemeRegistry();

		if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
			try {
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				
				factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme(SCHEME_HTTPS, factory, port));
			} catch (Exception e) {
				Log.e(TAG, "Create SSLSocketFactory: " + e.getMessage());
			}
		} else {
			final SocketFactory factory = PlainSocketFactory.getSocketFactory();
			registry.register(new Scheme(SCHEME_HTTP, factory, port));
		}

		// The pooled thread-safe manager is what applies the limits from createHttpParams: 20
		// connections per route and 100 in total.
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

		return new DefaultHttpClient(manager, params);
	}

	/**
	 * Builds the settings every GET client uses: HTTP/1.1, UTF-8 content charset, Expect:
	 * 100-continue, a fixed user agent, pool limits, 60-second connect and read timeouts, and an 8
	 * KiB socket buffer.
	 */
	private static HttpParams createHttpParams() {
		final HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpProtocolParams.setUserAgent(params, "MeneameAndroid/0.1.6");

		// Use a single default for each route.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));

		// Use a single global maximum for now.
		ConnManagerParams.setMaxTotalConnections(params, 100);

		// Turn off stale checking.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);

		// Set the default socket timeout in milliseconds which is the timeout
		// for waiting for data.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);

		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

		return params;
	}

	/**
	 * A null or empty list gives a URI with no query. Otherwise the pairs are form-encoded in
	 * UTF-8, so [q="a b", n="1"] becomes q=a+b&n=1. No fragment is ever set.
	 */
	private static URI createURI(final String scheme, final String hostName, final int port, final String path,
			final List queryParams)
			throws URISyntaxException {
		final String queryString = queryParams == null || queryParams.isEmpty() ? null
				: URLEncodedUtils.format(queryParams, HTTP.UTF_8);

		return URIUtils.createURI(scheme, hostName, port, path, queryString, null);
	}

	/**
	 * Parses a body such as a=1&b=&c into {a=1, b=null, c=null}. A piece with exactly one = keeps
	 * both sides, a bare key or an empty value maps to null, and a piece with more than one =,
	 * such as x=1=2, is dropped. A repeated key keeps its last value. An empty body returns null
	 * rather than an empty map.
	 */
	public static Map getMap(String scheme, String hostName, int port, String path, Map reqParam)
			throws IOException, URISyntaxException {
		String respString = getString(scheme, hostName, port, path, reqParam);

		if (respString == null || "".equals(respString)) {
			return null;
		}

		String[] infos = respString.trim().split("&");
		Map respStringMap = new HashMap();

		for (String info : infos) {
			String[] kv = info.split("=");

			if (kv != null && kv.length == 2) {
				respStringMap.put(kv[0], kv[1]);
			} else if (kv != null && kv.length == 1) {
				respStringMap.put(kv[0], null);
			}
		}

		return respStringMap;
	}

	/**
	 * GET with no query string.
	 */
	public static String getString(final String scheme, final String hostName, final int port, final String path)
			throws IOException, URISyntaxException {
		return getString(scheme, hostName, port, path, (List) null);
	}

	/**
	 * BasicResponseHandler throws an HttpResponseException for any status of 300 or above. A null
	 * or empty body comes back as an empty string; any other body is trimmed.
	 */
	public static String getString(final String scheme, final String hostName, final int port, final String path,
			final List queryParams)
			throws IOException, URISyntaxException {
		// This must run before execute so that the thread policy allows the network call on the
		// calling thread.
		initThreadPolicy();

		final HttpParams params = createHttpParams();
		final HttpClient client = createHttpClient(scheme, params, port);
		final HttpRequestBase request = new HttpGet(createURI(scheme, hostName, port, path, queryParams));
		final ResponseHandler<String> responseHandler = new BasicResponseHandler();
		final String response = client.execute(request, responseHandler);

		return response == null || "".equals(response) ? "" : response.trim();
	}

	/**
	 * Entries whose value is null or empty are left out of the query. A map with only such entries
	 * becomes an empty list, which createURI treats the same as null.
	 */
	public static String getString(String scheme, String hostName, int port, String path, Map reqParam)
			throws IOException, URISyntaxException {
		return getString(scheme, hostName, port, path, toPairs(reqParam));
	}

	/**
	 * Works through reflection, so the code needs no compile-time link to StrictMode. On success
	 * the thread policy becomes LAX. Any exception is swallowed, which leaves the policy
	 * unchanged.
	 */
	private static void initThreadPolicy() {
		if (DeviceUtils.getSDKVersion() >= 9) {
			try {
				Class<?> strictModeClass = Class.forName("android.os.StrictMode");
				Class<?> threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy");

				Field laxField = threadPolicyClass.getField("LAX");
				Object threadPolicy = laxField.get(null);

				Method method = strictModeClass.getMethod("setThreadPolicy", threadPolicyClass);
				method.invoke(null, threadPolicy);
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns false when there is no connectivity service or no active network. Otherwise it
	 * reports whether the active network is available.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return false;
		}

		if (cm.getActiveNetworkInfo() == null) {
			return false;
		}

		return cm.getActiveNetworkInfo().isAvailable();
	}

	/**
	 * Sends the file as a raw octet-stream body to the full URL using a default client. None of
	 * the timeouts, pool limits or the user agent from createHttpParams apply here. Only status
	 * 200 counts as success, so any other 2xx code returns false. Transport errors propagate as
	 * IOException.
	 */
	public static boolean postFile(String urlStr, File file) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(urlStr);

		FileEntity entity = new FileEntity(file, "binary/octet-stream");
		post.setEntity(entity);

		HttpResponse response = client.execute(post);

		return response != null && response.getStatusLine().getStatusCode() == 200;
	}

	/**
	 * Every key and value is cast to String, so a non-String entry throws ClassCastException. A
	 * null or empty map returns null.
	 */
	private static List toPairs(Map reqParam) {
		if (reqParam == null || reqParam.isEmpty()) {
			return null;
		}

		List paramList = new ArrayList();

		for (Object key : reqParam.keySet()) {
			if (reqParam.get((String)key) != null && !"".equals(reqParam.get((String)key))) {
				paramList.add(new BasicNameValuePair((String)key, (String)reqParam.get((String)key)));
			}
		}

		return paramList;
	}
}
