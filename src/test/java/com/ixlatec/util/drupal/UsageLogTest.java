/*
 * Tests DrupalUtil and the demo activity against a UsageLogServer run in this process on the port
 * that R.string.SERVER names. startServer registers one account, mobile, with the password a test
 * passes, and stopServer stops the server after each test. The first test calls logAppUsage
 * directly and inspects the node JSON it posted. The other two launch test.demo.Test and poll its
 * TextView until it no longer shows the hello text. A wrong password must reach the screen as the
 * JSON reader's error and store no node.
 */
package com.ixlatec.util.drupal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.ixlatec.stub.UsageLogServer;

import java.net.BindException;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import test.demo.R;

/** The usage log against the stand-in server, started on localhost at the port the SERVER setting names. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private UsageLogServer mServer;

	private UsageLogServer startServer(String password) throws Exception {
		int port = URI.create(mContext.getString(R.string.SERVER)).getPort();
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) { // the port may be busy a while
			try {
				mServer = new UsageLogServer(port, Collections.singletonMap("mobile", password));
				break;
			} catch (BindException e) {
				// Only BindException is retried, and once the minute is up it is rethrown; any
				// other failure ends the test at once.
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		mServer.start();
		return mServer;
	}

	@After public void stopServer() { if (mServer != null) mServer.stop(); }

	@Test
	public void logAppUsageReturnsTheNidOfTheStoredNode() throws Exception {
		// logAppUsage must log in as mobile with this password, since any other password gets a
		// 401 and no node.
		startServer("YOUR_PASSWORD");
		String nid = DrupalUtil.logAppUsage(mContext, "client-7");
		Map<Integer, String> nodes = mServer.nodes();
		// A fresh server numbers nodes from 1, so the returned nid must be the one and only stored
		// key.
		assertEquals(Collections.singleton(Integer.valueOf(nid)), nodes.keySet());
		JSONObject node = new JSONObject(nodes.get(Integer.valueOf(nid)));
		assertEquals("app_usage_log", node.getString("type"));
		assertEquals(mContext.getString(R.string.app_name), node.getString("title"));
		for (Iterator<String> it = node.keys(); it.hasNext(); ) {
			String key = it.next();
			// Every field_ member must have the shape {"und":[{one member}]}, the shape that
			// value() reads.
			if (key.startsWith("field_")) assertEquals(key, 1, node.getJSONObject(key).getJSONArray("und").getJSONObject(0).length());
		}
		assertEquals("client-7", value(node, "field_license_client"));
		assertEquals(Build.VERSION.SDK_INT, value(node, "field_android_build_version_sdk"));
		assertEquals(Build.MODEL, value(node, "field_android_build_model"));
		assertBoardAndDisplayApart(node);
	}

	/**
	 * Both the direct call and the demo use this, so each path must put Build.BOARD and
	 * Build.DISPLAY in separate fields.
	 */
	private static void assertBoardAndDisplayApart(JSONObject node) throws Exception {
		assertEquals(Build.BOARD, value(node, "field_android_build_board"));
		assertEquals(Build.DISPLAY, value(node, "field_android_build_display"));
	}

	private static Object value(JSONObject node, String field) throws Exception {
		return node.getJSONObject(field).getJSONArray("und").getJSONObject(0).get("value");
	}

	private String runDemo() throws Exception {
		// setup() takes the activity through create, start and resume, which starts its request to
		// the server.
		TextView text = Robolectric.buildActivity(test.demo.Test.class).setup().get().findViewById(R.id.text);
		String hello = mContext.getString(R.string.hello);
		// The loop ends as soon as the text differs from hello, or after 20 s; the text then left
		// is what is returned.
		for (long end = System.currentTimeMillis() + 20000; text.getText().toString().equals(hello) && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle(); // runs onPostExecute once the background work is done
		}
		return text.getText().toString();
	}

	@Test
	public void demoShowsTheReplyToTheDeviceNodeItPosts() throws Exception {
		startServer("PASSWORD_PLACEHOLDER");
		// The uri is built from the request's Host header and path, so this string holds only
		// while SERVER names localhost port 8765.
		assertEquals("{\"nid\":1,\"uri\":\"http://localhost:8765/rest/node/1\"}", runDemo());
		assertBoardAndDisplayApart(new JSONObject(mServer.nodes().get(1)));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndPostsNothing() throws Exception {
		startServer("another password");
		String shown = runDemo();
		// The server answers a bad login with 401 and a JSON array body, and the error shown means
		// the client read that array where it expected an object.
		assertTrue(shown, shown.startsWith("Expected BEGIN_OBJECT but was BEGIN_ARRAY"));
		assertTrue(mServer.nodes().isEmpty());
	}
}
