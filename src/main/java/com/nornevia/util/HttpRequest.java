/*
 * Builds and sends one HTTP request with Apache HttpClient. addParam and addHeader collect
 * parameters and headers, and send picks GET or POST and runs it. The response status, headers and
 * body are kept in fields for the getters to read afterwards. A new DefaultHttpClient is made for
 * each send. Network failures are only logged and leave the response fields as they were, which is
 * null before any successful send.
 */
package com.nornevia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequest {
	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> requestHeaders;

	private String responseBody;
	private Header[] responseHeaders;
	private int statusCode;
	private String reasonPhrase;

	public HttpRequest(String url) {
		this.url = url;
		this.params = new ArrayList<NameValuePair>();
		this.requestHeaders = new ArrayList<NameValuePair>();
	}

	private String url;

	/**
	 * Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb" comes back
	 * as "a\nb\n". A read error returns what was read so far.
	 */
	private static String readStream(InputStream stream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return builder.toString();
	}

	private void execute(HttpUriRequest request, String url) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			reasonPhrase = response.getStatusLine().getReasonPhrase();
			responseHeaders = response.getAllHeaders();

			HttpEntity entity = response.getEntity();

			// A response without a body leaves responseBody unchanged.
			if (entity != null) {
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);

				// Closing the input stream will trigger connection release
				instream.close();
			}
		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
		}
	}

	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * Only the encoding steps throw UnsupportedEncodingException, and network errors never reach
	 * the caller.
	 */
	public void send(HttpMethod method) throws UnsupportedEncodingException {
		switch (method) {
		case GET:
			String formattedUrl = "";
			// Params a=1 and q="x y" give "?a=1&q=x+y". Names are used as given, and only values
			// are UTF-8 encoded.
			if (!params.isEmpty()) {
				formattedUrl += '?';
				for (NameValuePair nvp : params) {
					String pair = nvp.getName() + '='
							+ URLEncoder.encode(nvp.getValue(), "UTF-8");
					// A length above 1 means a pair already follows the leading "?", so each later
					// pair needs "&".
					if (formattedUrl.length() > 1) {
						formattedUrl += '&' + pair;
					} else {
						formattedUrl += pair;
					}
				}
			}

			HttpGet get = new HttpGet(url + formattedUrl);
			for (NameValuePair pair : requestHeaders) {
				get.addHeader(pair.getName(), pair.getValue());
			}
			execute(get, url);
			break;
		case POST:
			HttpPost post = new HttpPost(url);
			for (NameValuePair pair : requestHeaders) {
				post.addHeader(pair.getName(), pair.getValue());
			}
			// Params go into a form-encoded body, and the URL is sent without a query string.
			if (!params.isEmpty()) {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}

			execute(post, url);
			break;
		}
	}

	public void addParam(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
	}

	public void addHeader(String key, String value) {
		requestHeaders.add(new BasicNameValuePair(key, value));
	}

	public Header[] getResponseHeaders() {
		return responseHeaders;
	}
}
