/*
 * Collects parameters and headers in the order they are added; Execute builds one request from
 * them, runs it with a fresh HTTP client and keeps the body as a string for getResponse. GET
 * appends the parameters to the URL, while any other method sends them as a UTF-8 form POST, and
 * every header is added to either. getResponse stays null until an Execute succeeds, and a failing
 * call throws while the earlier body is kept.
 */
package com.zalnovel.poteo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request with the headers and parameters added to it: GET puts the parameters in the
 * query string, POST sends them as a form.
 */
public class RestClient {

	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	private String url;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public String getResponse() {
		return response;
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void AddHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	public void Execute(RequestMethod method) throws IOException {
		HttpUriRequest request;
		// A null method also takes the POST branch.
		if (method == RequestMethod.GET) {
			String query = "";
			// Only values are encoded: a=1 and b=x y give ?a=1&b=x+y.
			for (NameValuePair p : params)
				query += (query.length() == 0 ? "?" : "&") + p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
			request = new HttpGet(url + query);
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		}
		for (NameValuePair h : headers)
			request.addHeader(h.getName(), h.getValue());
		HttpResponse httpResponse = new DefaultHttpClient().execute(request);
		response = EntityUtils.toString(httpResponse.getEntity());
	}
}
