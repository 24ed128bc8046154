/*
 * Runs test.demo.Test end to end and prints what it shows instead of asserting, so it fails only
 * if something throws. A socket probe decides whether to use a server already listening at the
 * SERVER address or to start a UsageLogServer there with the mobile account. The main looper is
 * idled for up to 30 s until the text leaves hello, and then the text and any stored node ids are
 * printed. The finally block stops only a server this run started.
 */
package test.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlatec.stub.UsageLogServer;

import java.net.Socket;
import java.net.URI;
import java.util.Collections;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: runs the demo activity as its user would, against the usage-log server the SERVER
 * setting names (the stand-in in stubs/ when nothing listens there), and prints what it shows.
 *   mvn -B test -Dtest=DemoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DemoExample {
	@org.junit.Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		URI server = URI.create(context.getString(R.string.SERVER));
		UsageLogServer standIn = null;
		// A successful connect is closed at once by the try-with-resources; any IOException, such
		// as a refused connection, leads to starting a local server instead.
		try (Socket s = new Socket(server.getHost(), server.getPort())) {
			System.out.println("Using the server running at " + server);
		} catch (java.io.IOException notRunning) {
			standIn = new UsageLogServer(server.getPort(), Collections.singletonMap("mobile", "PASSWORD_PLACEHOLDER"));
			standIn.start();
			System.out.println("Started the usage-log stand-in at " + server);
		}
		try {
			// An explicit ACTION_MAIN intent starts the activity the way a launcher would.
			Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(context, "test.demo.Test");
			TextView text = Robolectric.buildActivity(Test.class, launch).setup().get().findViewById(R.id.text);
			String hello = context.getString(R.string.hello);
			for (long end = System.currentTimeMillis() + 30000; text.getText().toString().equals(hello) && System.currentTimeMillis() < end; ) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle(); // delivers the reply to the activity
			}
			System.out.println("The demo shows: " + text.getText());
			// Only a server started here can be asked for its nodes; an outside server's store
			// cannot be reached this way.
			if (standIn != null) System.out.println("The stand-in holds node(s) " + standIn.nodes().keySet());
		} finally {
			if (standIn != null) standIn.stop();
		}
	}
}
