package test.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ixlatec.util.drupal.RESTServerClient;
import com.ixlatec.util.drupal.ServiceNotAvailableException;
import com.ixlatec.util.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in, fetches a session token, posts a node describing the device and app build, then shows
 * the server reply.
 */
@SuppressLint("NewApi") public class Test extends Activity {
	TextView mText = null;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mText = (TextView) findViewById(R.id.text);

		// The client should be provided with a server name and an endpoint.
		final RESTServerClient sandbox = new RESTServerClient(getString(R.string.SERVER), getString(R.string.ENDPOINT));

		new ServiceWrapper().execute(sandbox); // execute from the UI Thread as that is what the AsyncTask needs to register to its lifetime events
	}
	
	/** Because long running HTTP communication over the network must not be executed on the UI thread, we need to wrap our call here in AsyncTask */
	@TargetApi(8) private class ServiceWrapper extends AsyncTask<RESTServerClient, Void, String> {
		/* This method is run in an own thread which was spawned by the AsyncTask. */
		@Override protected String doInBackground(RESTServerClient... rsc) {
			try {
				// This is the login before we have access to other services
				String sessionId = null, sessionName = null;
				JsonReader jr = rsc[0].userLogin(getString(R.string.USERNAME), getString(R.string.DEMO_PASSWORD));
				// The login reply is read as one object. Only sessid and session_name are kept,
				// and other members are skipped so the reader stays on the next name.
				try {
					jr.beginObject();
					while (jr.hasNext()) {
						String name = jr.nextName();
						if (name.equals("sessid")) { sessionId = jr.nextString(); }
						else if (name.equals("session_name")) { sessionName = jr.nextString(); }
						else jr.skipValue();
					}
				} finally {
					jr.close();
				}

				// Both values are needed to build the session cookie. An empty result is shown as
				// "Empty response".
				if (sessionId == null || sessionName == null) { 
					Log.e("Test", "User login failed. Retrieved no session values.");
					return ""; 
				}
				
				// Cookie form is name=id, e.g. name "SESSabc" and id "123" give "SESSabc=123".
				rsc[0].setSession(sessionName + "=" + sessionId);
				/***************************************************************
				 *                     Now also get the session token          *
				 ***************************************************************/
				InputStreamReader isr = rsc[0].callPost(getString(R.string.SERVER) + "services/session/token", null); 
				BufferedReader br = new BufferedReader(isr);
				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, so a multi-line body loses its newlines.
				while ((line = br.readLine()) != null) { total.append(line); }
				br.close();
				// An empty body means no token was issued, so nothing is posted.
				if (total.length() > 0) { rsc[0].setCSRFToken(total.toString()); }
				else {
					Log.e("Test", "Retrieving session token failed.");
					return ""; 
				}
				
				/***************************************************************
				 *                     Post some node                          *
				 ***************************************************************/
				JSONObject node;
				node = new JSONObject();
				node.put("title", "D-Photo Measures");
				node.put("type", "app_usage_log");
				node.put("field_android_build_board", buildCCKFieldValue(Build.BOARD));
				node.put("field_android_build_bootloader", buildCCKFieldValue(Build.BOOTLOADER));
				node.put("field_android_build_brand", buildCCKFieldValue(Build.BRAND));
				node.put("field_android_build_cpu_abi", buildCCKFieldValue(Build.CPU_ABI));
				node.put("field_android_build_cpu_abi2", buildCCKFieldValue(Build.CPU_ABI2));
				node.put("field_android_build_device", buildCCKFieldValue(Build.DEVICE));
				node.put("field_android_build_display", buildCCKFieldValue(Build.DISPLAY));
				node.put("field_android_build_fingerprint", buildCCKFieldValue(Build.FINGERPRINT));
				node.put("field_android_build_hardware", buildCCKFieldValue(Build.HARDWARE));
				node.put("field_android_build_host", buildCCKFieldValue(Build.HOST));
				node.put("field_android_build_id", buildCCKFieldValue(Build.ID));
				node.put("field_android_build_manufacturer", buildCCKFieldValue(Build.MANUFACTURER));
				node.put("field_android_build_model", buildCCKFieldValue(Build.MODEL));
				node.put("field_android_build_product", buildCCKFieldValue(Build.PRODUCT));
				// SERIAL is looked up by reflection as it is missing on older API levels
				try { node.put("field_android_build_serial", buildCCKFieldValue(Build.class.getField("SERIAL").get(null))); } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) { }
				node.put("field_android_build_tags", buildCCKFieldValue(Build.TAGS));
				node.put("field_android_build_time", buildCCKFieldValue(Build.TIME));
				node.put("field_android_build_type", buildCCKFieldValue(Build.TYPE));
				node.put("field_android_build_user", buildCCKFieldValue(Build.USER));
				node.put("field_android_build_version_code", buildCCKFieldValue(android.os.Build.VERSION.CODENAME));
				node.put("field_android_build_version_rele", buildCCKFieldValue(Build.VERSION.RELEASE));
				// SDK_INT and TIME are numbers and are stored as JSON numbers, not strings.
				node.put("field_android_build_version_sdk", buildCCKFieldValue(Build.VERSION.SDK_INT));
						
				try {
					// If the own package cannot be found, both version fields are left out and the
					// title keeps its earlier value.
					node.put("field_app_version_code", buildCCKFieldValue(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
					node.put("field_app_version_name", buildCCKFieldValue(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
						
					// Replaces the title set above with the application label.
					node.put("title", getString(getPackageManager().getApplicationInfo(getPackageName(), 0).labelRes));
				} catch (PackageManager.NameNotFoundException e) { }

				// The URL is SERVER + ENDPOINT + "node", so both resources must end with "/", e.g.
				// "host/" + "rest/" gives "host/rest/node".
				isr = rsc[0].callPost(getString(R.string.SERVER) + getString(R.string.ENDPOINT) + "node", node); 
				br = new BufferedReader(isr);
				total = new StringBuilder();
				while ((line = br.readLine()) != null) { total.append(line); }
				br.close();
				return total.toString();
			} catch (ServiceNotAvailableException snae) {
				// The message becomes the displayed text. A null message is shown as "Empty
				// response".
				Log.e("Test", snae.getMessage(), snae);
				snae.printStackTrace();
				return snae.getMessage();
			} catch (IOException ioex) {
				// Never ignore exceptions.
				Log.e("Test", ioex.getMessage(), ioex);
				ioex.printStackTrace();
				return ioex.getMessage();
			} catch (JSONException je) {
				// Never ignore exceptions.
				Log.e("Test", je.getMessage(), je);
				je.printStackTrace();
				return je.getMessage();
			}
		}
		
		/** Access the UI Thread and put something to the TextView here */
		@Override protected void onPostExecute(String result) {
			// Show a placeholder text when the response is empty
			mText.setText((result == null || result.length() == 0) ? "Empty response" : result);
		}
		
		// Little helper for usage logs. In fact, this is a little helper for all types of nodes which have CCK fields.
		protected JSONObject buildCCKFieldValue(Object fieldValue) throws JSONException {
			// Shape is {"und":[{"value":v}]}, one value per field. A null value is sent as "".
			JSONObject returnValue = new JSONObject();
			JSONArray languageContainer = new JSONArray();
			JSONObject textField = new JSONObject();
			textField.put("value", (fieldValue == null) ? "" : fieldValue);
			languageContainer.put(textField);
			returnValue.put("und", languageContainer); // only a single value per field is built here
			return returnValue;
		}
	}
}
