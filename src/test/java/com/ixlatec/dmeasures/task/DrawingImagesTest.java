/*
 * Tests the image side of drawings end to end. CreateDrawingTask turns a photo whose EXIF asks for
 * a 90-degree turn into an upright working image, a stored full copy and a thumbnail.
 * GenerateDrawingsTask then renders a drawing's measures over the upright photo into JPEG files,
 * optionally into one gallery folder with MediaStore rows. The photo is red on the left and blue
 * on the right, so pixel colours show which way it was turned, and insertLine adds a green
 * horizontal line that must come out vertical. The error test idles the main looper so toasts
 * posted there can be read.
 */
package com.ixlatec.dmeasures.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.provider.FolderContentProvider;
import com.ixlatec.dmeasures.util.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingImagesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabases() {
		DatabaseEntities.closeDatabase();
		FolderContentProvider.closeDatabase();
	}

	/** A JPEG red on its left half and blue on its right half, taken with the camera turned: EXIF says rotate 90. */
	private Uri photo(int width, int height) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.BLUE);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2, height, paint);
		// Every call writes the same cache file, so a later photo overwrites an earlier one; each
		// drawing keeps its own copy named after its id, as the first test checks.
		File file = new File(context.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The orientation tag is added to the finished JPEG after compression, and saveAttributes
		// writes the file back with the tag in place.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return Uri.fromFile(file);
	}

	private Drawing drawing(long id) {
		Cursor cursor = Drawings.getDrawingCursor(context, id);
		cursor.moveToFirst();
		Drawing drawing = new Drawing(cursor);
		cursor.close();
		return drawing;
	}

	private static void assertColor(int expected, int pixel) {
		// Each channel may differ by up to 59 because JPEG compression shifts the flat colours;
		// the pixel in hex serves as the failure message.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 60
				&& Math.abs(Color.green(pixel) - Color.green(expected)) < 60
				&& Math.abs(Color.blue(pixel) - Color.blue(expected)) < 60);
	}

	@Test
	public void createdDrawingHasUprightScaledImageAndThumbnail() throws Exception {
		long id = new CreateDrawingTask(context, 2).execute(photo(300, 200), 0);

		Drawing drawing = drawing(id);
		assertEquals(90, drawing.orientation);
		assertEquals(Uri.fromFile(new File(context.getFilesDir(), id + "_ori.jpg")).toString(), drawing.fullImage);
		// turned clockwise: the left (red) half is now on top
		Bitmap image = drawing.getImageBitmap(context);
		// A quarter turn makes 300 by 200 into 200 by 300; red now covers y 0 to 150 and blue 150
		// to 300, so y 60 and 240 sit well inside each half.
		assertEquals(200, image.getWidth());
		assertEquals(300, image.getHeight());
		assertColor(Color.RED, image.getPixel(100, 60));
		assertColor(Color.BLUE, image.getPixel(100, 240));
		Bitmap thumb = drawing.getThumbnailBitmap(context);
		// The thumbnail keeps the 2:3 shape at 64 by 96 with its halves meeting at y 48, so y 20
		// falls on red and y 76 on blue.
		assertEquals(64, thumb.getWidth());
		assertEquals(96, thumb.getHeight());
		assertColor(Color.RED, thumb.getPixel(32, 20));
		assertColor(Color.BLUE, thumb.getPixel(32, 76));
	}

	@Test
	public void exportedJpegShowsMeasureOverUprightPhoto() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentValues values = new ContentValues();
		values.put("folderId", 2L);
		values.put("name", "Plan");
		// The insert goes straight through the provider with raw column names and only a full
		// image, and it must still create the thumbnail file checked below.
		values.put("fullimage", photo(1200, 800).toString());
		long id = ContentUris.parseId(context.getContentResolver().insert(DrawingColumns.CONTENT_URI, values));
		assertTrue(new File(context.getFilesDir(), id + "_thumb.jpg").exists());

		insertLine(id);

		HashMap<String, Uri> uris = new GenerateDrawingsTask(context, null).execute(Long.toString(id)).get();

		File file = new File(uris.get(Long.toString(id)).getPath());
		assertEquals("Plan.jpg", file.getName());
		Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(file));
		// The 1200 by 800 photo exports upright as 800 by 1200; the horizontal line at half height
		// becomes the vertical x = 400, with red above y 600 and blue below.
		assertEquals(800, bm.getWidth());
		assertEquals(1200, bm.getHeight());
		// upright photo, the line turned with it: vertical down the middle
		assertColor(Color.RED, bm.getPixel(200, 300));
		assertColor(Color.BLUE, bm.getPixel(200, 900));
		assertColor(Color.GREEN, bm.getPixel(400, 300));
		assertColor(Color.GREEN, bm.getPixel(400, 900));
	}

	@Test
	public void exportWithoutFullPhotoKeepsWorkingImageSize() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long id = new CreateDrawingTask(context, 2).execute(photo(940, 627), 0);
		Drawing drawing = drawing(id);
		// With the full copy deleted, the export must fall back to the working image and match its
		// size, which is read before the export runs; the turned line still runs down the middle,
		// so half width at a quarter height is green.
		assertTrue(new File(Uri.parse(drawing.fullImage).getPath()).delete());
		insertLine(id);
		Bitmap image = drawing.getImageBitmap(context);

		HashMap<String, Uri> uris = new GenerateDrawingsTask(context, null).execute(Long.toString(id)).get();

		Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(uris.get(Long.toString(id)).getPath()));
		assertEquals(image.getWidth(), bm.getWidth());
		assertEquals(image.getHeight(), bm.getHeight());
		assertColor(Color.GREEN, bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 4));
	}

	@Test
	public void galleryExportWritesBucketFilesAndMediaStoreRows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long first = new CreateDrawingTask(context, 2).execute(photo(300, 200), 0);
		long second = new CreateDrawingTask(context, 2).execute(photo(300, 200), 0);

		// The extra true argument sends both drawings to one gallery folder; that folder must hold
		// exactly the two exported files, and MediaStore must hold exactly two rows, each readable
		// through the resolver as the upright 200-wide picture.
		HashMap<String, Uri> uris = new GenerateDrawingsTask(context, null, true)
				.execute(Long.toString(first), Long.toString(second)).get();

		assertEquals(2, uris.size());
		File firstFile = new File(uris.get(Long.toString(first)).getPath());
		File secondFile = new File(uris.get(Long.toString(second)).getPath());
		assertEquals(firstFile.getParentFile(), secondFile.getParentFile());
		assertEquals(Set.of(firstFile.getName(), secondFile.getName()), Set.of(firstFile.getParentFile().list()));
		Cursor rows = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID }, null, null, null);
		assertEquals(2, rows.getCount());
		while (rows.moveToNext()) {
			Uri row = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, rows.getLong(0));
			Bitmap bm = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(row));
			assertEquals(200, bm.getWidth());
			assertColor(Color.RED, bm.getPixel(100, 60));
		}
		rows.close();
	}

	@Test
	public void backgroundTaskErrorsAreToastedAndTheTaskStillReports() throws Exception {
		long id = new CreateDrawingTask(context, 2).execute(photo(300, 200), 0);
		// no external storage: the listener gets null
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted the result is null; the toast is posted to the main looper, so
		// the looper must run idle before the latest toast text can be read.
		assertNull(new GenerateDrawingsTask(context, null).execute(Long.toString(id)).get());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.error_generatedrawing_appdir), ShadowToast.getTextOfLatestToast());

		// a folder where the drawing's file goes: that drawing is left out and the write error shown
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory at the exact path the drawing's JPEG would take, made non-empty by a child
		// folder, blocks the write; the result map is then empty and the toast names that path.
		File taken = new File(FileUtil.getExternalPicturesDirectory(), "share/" + FileUtil.getSafeFileName(drawing(id).name) + ".jpg");
		assertTrue(new File(taken, "kept").mkdirs());
		assertEquals(0, new GenerateDrawingsTask(context, null).execute(Long.toString(id)).get().size());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(taken.getPath()));

		// a zoom background too large for memory gives the 1x1 stand-in and the message
		Bitmap zoom = new CreateZoomBitmapTask(context, null, drawing(id).getImageBitmap(context), 10,
				new RectF(0, 0, 60000, 60000), 0, new HashMap<Long, Measure>(), 0).execute().get();
		assertEquals(1, zoom.getWidth());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.error_outofmemory_zoom), ShadowToast.getTextOfLatestToast());
	}

	/** A green dimension line across the middle of the photo as taken. */
	private void insertLine(long id) {
		// Coordinates are fractions of the image: y 0.5 from x 0.1 to 0.9 is a horizontal line
		// through the centre of the photo as taken.
		Measure measure = new Measure();
		measure.id_drawing = id;
		measure.type = Measure.TYPE_ARROW;
		measure.subtype = Measure.SUBTYPE_ARROW_START_END;
		measure.x1 = 0.1f;
		measure.y1 = 0.5f;
		measure.x2 = 0.9f;
		measure.y2 = 0.5f;
		measure.color = Measure.COLOR_GREEN;
		measure.refresh();
		Measures.insertMeasure(context, measure.toContentValues());
	}
}
