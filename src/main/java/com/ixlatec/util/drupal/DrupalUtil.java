/*
 * Posts one usage-log node to a Drupal REST server and returns its node id. It logs in with
 * credentials from string resources, turns the returned session into a cookie, fetches a CSRF
 * token, then posts a node built from the license, Build and package fields. The steps must run in
 * that order because each later request carries the session and token stored on the shared client.
 * A failed login or token fetch is only logged and yields an empty string, and any exception is
 * wrapped in DrupalException.
 */
package com.ixlatec.util.drupal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixlatec.util.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import test.demo.R;

public class DrupalUtil {
	public static String logAppUsage(Context context, String licenseClient) throws DrupalException {
		String result = "";
        String nid = null;
		try {
			RESTServerClient server = new RESTServerClient(context.getString(R.string.SERVER), context.getString(R.string.ENDPOINT));
			JsonReader reader = server.userLogin(context.getString(R.string.USERNAME), context.getString(R.string.USAGE_LOG_PASSWORD));
			String sessid = null;
			String session_name = null;
	        try {
	        	// The login reply is read as one JSON object; only sessid and session_name are
	        	// kept, and every other value is skipped so the reader stays aligned.
	        	reader.beginObject();
	        	while (reader.hasNext()) {
	        		String name = reader.nextName();
	        		if (name.equals("sessid")) {
	        			sessid = reader.nextString();
	        		} else if (name.equals("session_name")) {
	        			session_name = reader.nextString();
	        		} else {
	        			reader.skipValue();
	        		}
	        	}
	        } finally {
	        	reader.close();
	        }
	        if (sessid != null && session_name != null) {
	        	// The cookie has the form name=id, e.g. session_name "SESSabc" and sessid "123"
	        	// give "SESSabc=123", and it is sent with every following request.
	        	server.setSession(session_name + "=" + sessid);
	        	// The token comes from the server root, not the endpoint, and its whole body,
	        	// joined without line breaks, becomes the token.
	        	InputStreamReader isr = server.callPost(context.getString(R.string.SERVER) + "services/session/token", null);
	        	BufferedReader tokenReader = new BufferedReader(isr);
	        	StringBuilder token = new StringBuilder();
	        	String line=null;
				while ((line = tokenReader.readLine()) != null) {
					token.append(line);
				}
				tokenReader.close();
				// An empty token body skips the post and only logs an error.
				if (token.length() > 0) {
					server.setCSRFToken(token.toString());
		        	JSONObject jobj = new JSONObject();
		        	jobj.put("title", "D-Photo Measures");
		        	jobj.put("type", "app_usage_log");
		        	// The license field is added only for a non-empty licenseClient.
		        	if (licenseClient != null && licenseClient.length() > 0) { jobj.put("field_license_client", buildCCKFieldValue(licenseClient)); }
		        	jobj.put("field_android_build_board", buildCCKFieldValue(android.os.Build.BOARD));
		        	jobj.put("field_android_build_bootloader", buildCCKFieldValue(android.os.Build.BOOTLOADER));
		        	jobj.put("field_android_build_brand", buildCCKFieldValue(android.os.Build.BRAND));
		        	jobj.put("field_android_build_cpu_abi", buildCCKFieldValue(android.os.Build.CPU_ABI));
		        	jobj.put("field_android_build_cpu_abi2", buildCCKFieldValue(android.os.Build.CPU_ABI2));
		        	jobj.put("field_android_build_device", buildCCKFieldValue(android.os.Build.DEVICE));
		        	jobj.put("field_android_build_display", buildCCKFieldValue(android.os.Build.DISPLAY));
		        	jobj.put("field_android_build_fingerprint", buildCCKFieldValue(android.os.Build.FINGERPRINT));
		        	jobj.put("field_android_build_hardware", buildCCKFieldValue(android.os.Build.HARDWARE));
		        	jobj.put("field_android_build_host", buildCCKFieldValue(android.os.Build.HOST));
		        	jobj.put("field_android_build_id", buildCCKFieldValue(android.os.Build.ID));
		        	jobj.put("field_android_build_manufacturer", buildCCKFieldValue(android.os.Build.MANUFACTURER));
		        	jobj.put("field_android_build_model", buildCCKFieldValue(android.os.Build.MODEL));
		        	jobj.put("field_android_build_product", buildCCKFieldValue(android.os.Build.PRODUCT));
		        	// SERIAL is read by reflection; when the field is absent or unreadable, the
		        	// serial field is left out and the post continues.
		        	try { jobj.put("field_android_build_serial", buildCCKFieldValue(android.os.Build.class.getField("SERIAL").get(null))); } 
		        	catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}
		        	jobj.put("field_android_build_tags", buildCCKFieldValue(android.os.Build.TAGS));
		        	jobj.put("field_android_build_time", buildCCKFieldValue(android.os.Build.TIME));
		        	jobj.put("field_android_build_type", buildCCKFieldValue(android.os.Build.TYPE));
		        	jobj.put("field_android_build_user", buildCCKFieldValue(android.os.Build.USER));
		        	jobj.put("field_android_build_version_code", buildCCKFieldValue(android.os.Build.VERSION.CODENAME));
		        	jobj.put("field_android_build_version_rele", buildCCKFieldValue(android.os.Build.VERSION.RELEASE));
		        	jobj.put("field_android_build_version_sdk", buildCCKFieldValue(android.os.Build.VERSION.SDK_INT));
		        	try {
			        	// A lookup failure skips the remaining entries in this block, so the
			        	// version fields may be missing and the fixed title stays; on success the
			        	// title is replaced by the app's label.
			        	jobj.put("field_app_version_code", buildCCKFieldValue(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			        	jobj.put("field_app_version_name", buildCCKFieldValue(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
			        	jobj.put("title", context.getString(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).labelRes));
		        	} catch (PackageManager.NameNotFoundException e) {}
		        	// The node is posted to server plus endpoint plus "node", with the session
		        	// cookie and CSRF token stored above.
		        	isr = server.callPost(context.getString(R.string.SERVER) + context.getString(R.string.ENDPOINT) + "node", jobj);
		        	reader = new JsonReader(isr);
	        		try {
	        			reader.beginObject();
	        			while(reader.hasNext()) {
	        				String name = reader.nextName();
	        				if (name.equals("nid")) {
	        					nid = reader.nextString();
	        				} else {
	        					reader.skipValue();
	        				}
	        			}
	        		} finally {
	        			reader.close();
	        		}
	    			// This exception is itself caught by the generic handler below and rewrapped
	    			// with the same message.
	    			if (nid == null || nid.length() == 0) { throw new DrupalException("No nid retrieved while inserting log of app usage."); }
	    			result = nid;
				} else { Log.e(DrupalUtil.class.getName(), "Retrieving session token failed."); }
			} else { Log.e(DrupalUtil.class.getName(), "User login failed. Retrieved no session values."); }
        } catch (ServiceNotAvailableException e) { Log.e(DrupalUtil.class.getName(), e.getMessage(), e); e.printStackTrace(); throw new DrupalException(e.getMessage(), e); 
		} catch (IOException e) { Log.e(DrupalUtil.class.getName(), e.getMessage(), e); e.printStackTrace(); throw new DrupalException(e.getMessage(), e); 
		} catch (JSONException e) { Log.e(DrupalUtil.class.getName(), e.getMessage(), e); e.printStackTrace(); throw new DrupalException(e.getMessage(), e); 
		} catch (Exception e) { Log.e(DrupalUtil.class.getName(), e.getMessage(), e); e.printStackTrace(); throw new DrupalException(e.getMessage(), e);
		}
		// Holds the node id on success, or an empty string when login or token retrieval failed.
		return result;
	}

	/**
	 * Wraps a value in the field layout {"und":[{"value":v}]}, with null turned into an empty
	 * string; for example 23 gives {"und":[{"value":23}]}.
	 */
	public static JSONObject buildCCKFieldValue(Object fieldValue) throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray languageContainer = new JSONArray();
		JSONObject value = new JSONObject();
		value.put("value", fieldValue == null ? "" : fieldValue);
		languageContainer.put(value);
		result.put("und",languageContainer);
		return result;
	}
}
