/*
 * Sends every GET through one shared asynchronous client, which calls the given handler back when
 * the response or failure arrives.
 */
package com.sellanex.weather.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}
}
