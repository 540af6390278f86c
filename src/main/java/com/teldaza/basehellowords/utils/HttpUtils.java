/*
 * Network helpers: doPost sends a blocking form POST with its own client and per-call timeouts,
 * and isNetworkValid reports whether an active network is connected.
 */
package com.teldaza.basehellowords.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * Posts params form-encoded (UTF-8) to baseUrl + action.
	 *
	 * @return the body of a 200 response, otherwise null
	 */
	public static String doPost(List<NameValuePair> params, String action, String baseUrl,
			int connTimeout, int soTimeout) {
		try {
			HttpPost httpPost = new HttpPost(baseUrl + action);
			// UTF-8 encoding keeps non-ASCII values, such as Chinese text, intact in the form.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// Both timeouts are in milliseconds: connTimeout bounds connecting, and soTimeout
			// bounds each wait for data.
			HttpConnectionParams.setConnectionTimeout(httpParams, connTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any other status, such as 404 or 500, falls through to null with the body unread.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			}
		} catch (Exception e) {
			// Every failure, including timeouts and bad URLs, is swallowed and reported as null.
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isNetworkValid(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
