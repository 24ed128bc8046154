/*
 * Plays the part of a host app end to end: the intent built from the system properties is resolved
 * through the manifest, ReceiveImageActivity runs on it, and the activity it starts is built from
 * that started intent and rendered. Control passes between the test thread and the main looper,
 * which the loop below idles until the background work has started the editor.
 */
package com.ixlatec.dmeasures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Not a test: an example of what a host does to open a photo in the app. It shares (or, with
 * -Daction=edit, edits) the photo named by -Dimage, lets ReceiveImageActivity make the drawing,
 * opens the editor it starts and writes the editor's window to target/editor.png:
 *
 * <pre>
 * mvn -B test -Dtest=ShareExample -Dsurefire.failIfNoSpecifiedTests=false -Dimage=/path/to/photo.jpg
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareExample {

	@Test
	public void run() throws Exception {
		String image = System.getProperty("image");
		if (image == null) {
			throw new IllegalArgumentException("Name the photo with -Dimage=/path/to/photo.jpg");
		}
		// Any action other than edit, including none, shares the photo.
		boolean edit = "edit".equals(System.getProperty("action"));
		Application app = RuntimeEnvironment.getApplication();
		// An absolute path keeps the file URI valid whatever the working directory.
		Uri uri = Uri.fromFile(new File(image).getAbsoluteFile());

		// The host finds the activity through the manifest's filters, as a share or edit chooser does.
		Intent intent = new Intent(edit ? Intent.ACTION_EDIT : Intent.ACTION_SEND);
		// An edit carries the photo as the intent's data; a share carries it in EXTRA_STREAM with
		// only a type set.
		if (edit) {
			intent.setDataAndType(uri, "image/jpeg");
		} else {
			intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		}
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		// The first matching activity is made the explicit target; with no match, get(0) throws.
		intent.setClassName(app, found.get(0).activityInfo.name);
		Activity receive = Robolectric.buildActivity(ReceiveImageActivity.class, intent).setup().get();

		// The drawing is made in the background; the editor is started when it is done.
		Intent started = null;
		// Up to 600 passes of 50 ms, about 30 seconds; each pass idles the main looper so the
		// task's completion can run and start the editor.
		for (int i = 0; i < 600 && started == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(receive).getNextStartedActivity();
		}
		System.out.println("Started " + started.getComponent().getClassName() + " on drawing "
				+ started.getLongExtra("ID_DRAWING", -1));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> editorClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(editorClass, started).setup().visible().get();

		// The first frame lets the drawing view place the photo; the second shows it.
		View window = editor.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idle();
		window.draw(new Canvas(bitmap));
		File png = new File("target", "editor.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}
}
