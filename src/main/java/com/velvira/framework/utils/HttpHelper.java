package com.velvira.framework.utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Standardized Class to manage all repetitive task for configure HTTPClient portions 
 */
public class HttpHelper {
	/**
	 * Convenience method to avoid manually setting timeouts
	 * @return Configured HTTPClient
	 */
	public static HttpClient createConfiguredHTTPClient() {
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 180000;
		// 180000 ms is 3 minutes allowed for establishing the connection.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 180000;
		// Each read may block up to 3 minutes while waiting for data. This is not a limit on the
		// whole request.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		return httpclient;
	}

	/**
	 * Convenience method to enforce same created data structure. Allows posting Soap XMLs
	 * @param postXMLData - Data to be posted
	 * @param url - URI to push xml to
	 * @return Configured HTTPPost 
	 */
	public static HttpPost createConfiguredHTTPPost(String postXMLData, String url) {
		HttpPost createdHttpPost = new HttpPost(url);
		try {
			// Encoded as UTF-8, the charset of XML that declares none.
			StringEntity entityXMLSoap = new StringEntity(postXMLData, "text/xml", "UTF-8");
			entityXMLSoap.setContentType("text/xml");
			createdHttpPost.setHeader("Content-Type","text/xml");
			createdHttpPost.setEntity(entityXMLSoap);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If the entity could not be built, the post is still returned, with the URL set but no
		// body.
		return createdHttpPost;
	}

	/**
	 * Convenience Method to enforce same created structure. Allows getting any URL
	 * @param url - URI to get
	 *  @return {@link HttpGet} initialized properly with Header data
	 */
	public static HttpGet createconfiguredHTTPGet(String url) {
		HttpGet createdHTTPGet = new HttpGet(url);
		// A GET carries no body here; this header only marks the request as XML.
		createdHTTPGet.setHeader("Content-Type", "text/xml");
		return createdHTTPGet;
	}
}
