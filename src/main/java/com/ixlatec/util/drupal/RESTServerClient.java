/*
 * Sends JSON requests to a REST server over Apache HttpClient and returns the response body as a
 * UTF-8 reader. Once a session cookie and CSRF token are set, they are added to every later GET
 * and POST, so callers log in first, store the session and token, and then make node calls. Each
 * request uses a new client instance, and the caller owns and must close the returned reader.
 */
package com.ixlatec.util.drupal;

import android.annotation.SuppressLint;

import com.ixlatec.util.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class RESTServerClient {
	public HttpGet mSERVERGET;
	public HttpPost mSERVERPOST;
	public String mENDPOINT;
	private String mSession = null;
	private String mCSRFToken = null;
	
	public RESTServerClient(String _server, String _endpoint) {
		// Server and endpoint are joined with nothing between them, so their slashes must already
		// line up for the paths appended below.
		mENDPOINT = _server + _endpoint;
	}
	
	private String getSession() { return mSession; }
	public void setSession(String _session) { mSession = _session; }
	private String getCSRFToken() { return mCSRFToken; }
	public void setCSRFToken(String csrfToken) { mCSRFToken = csrfToken; }

	/**
	 * The Content-Type header and body are set only for non-empty content, so null or an empty
	 * object posts with no body.
	 */
	public InputStreamReader callPost(String url, JSONObject content) throws ServiceNotAvailableException, ClientProtocolException, IOException {
		// The request is stored in a public field, so each call replaces the previous one.
		mSERVERPOST = new HttpPost(url);
		mSERVERPOST.setHeader("Accept", "application/json");
		if (content != null && content.length()>0) mSERVERPOST.setHeader("Content-Type", "application/json");
		if (getSession() != null) mSERVERPOST.setHeader("Cookie", getSession());
		if (getCSRFToken() != null) mSERVERPOST.setHeader("X-CSRF-Token", getCSRFToken());
		if (content != null && content.length()>0) mSERVERPOST.setEntity(new StringEntity ((content.toString())));
		HttpResponse response = new DefaultHttpClient().execute(mSERVERPOST);
		InputStream is = response.getEntity().getContent();
		return new InputStreamReader(is, "UTF-8");
	}

	public InputStreamReader callGet(String url) throws ServiceNotAvailableException, ClientProtocolException, IOException {
		mSERVERGET = new HttpGet(url);
		mSERVERGET.setHeader("Accept", "application/json");
		if (getSession() != null) mSERVERGET.setHeader("Cookie", getSession());
		if (getCSRFToken() != null) mSERVERGET.setHeader("X-CSRF-Token", getCSRFToken());
	    HttpResponse response = new DefaultHttpClient().execute(mSERVERGET);
	    InputStream is = response.getEntity().getContent();
	    return new InputStreamReader(is, "UTF-8");
	}

	public JsonReader nodeGet(int nid, String fields) throws ServiceNotAvailableException, ClientProtocolException, IOException {
		String uri = mENDPOINT + "node/" + nid;
		return new JsonReader(callGet(uri));
	}

	/**
	 * Sends the credentials as a JSON object and returns a reader over the reply for the caller to
	 * parse.
	 */
	public JsonReader userLogin(String username, String password) throws ServiceNotAvailableException, IOException, JSONException {
		String uri = mENDPOINT + "user/login";
		JSONObject content = new JSONObject();
		content.put("username", username);
		content.put("password", password);
		return new JsonReader(callPost(uri, content));
	}
}
