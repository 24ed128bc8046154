/*
 * Fills the database with two nested folders, two drawings backed by JPEG files, two measures and
 * three points, then runs the exporter task to write a zip and the importer task to read it back.
 * A dump of the rows with every id column dropped lets the restored data be compared with what was
 * there before, even though a replacing restore numbers the rows anew. The device id in
 * Settings.Secure is switched between runs to take the path where the work images are drawn again
 * rather than copied, and tearDown closes the database helper that setUp opened.
 */
package com.ixlatec.dmeasures.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.restore.DMeasuresXmlImporterTask;
import com.ixlatec.dmeasures.restore.ImportDataXmlTask;
import com.ixlatec.dmeasures.task.TaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs 11 and 12: a backup through DMeasuresXmlExporterTask, restored through
 * DMeasuresXmlImporterTask.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupRestoreTest {
	/**
	 * Holds XML special characters, an entity, a CDATA end marker, a non-ASCII letter and a
	 * newline, which the round trip must all keep unchanged.
	 */
	static final String TEXT = "a & b < c \"q\" 'x' &amp; ]]> \u00e9\nnext";

	Activity activity;
	SQLiteDatabase db;
	File exportDir;

	@Before
	public void setUp() throws Exception {
		// Mounted external storage lets the export directory under getExternalFilesDir be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setDevice("device-a");
		DatabaseEntities.closeDatabase(); // another test's helper may still be open
		db = DatabaseEntities.getDatabaseHelper(activity).getWritableDatabase();
		exportDir = new File(activity.getExternalFilesDir(null), "backup");
		// Outer (7) holds Inner (5): the child comes first in the file, its parent is set later.
		folder(7, "Outer", null);
		folder(5, "Inner", 7L);
		drawing(20, 5, TEXT, Color.RED);
		drawing(21, 2, "second", Color.BLUE);
		ContentValues m = new ContentValues();
		m.put("_id", 30);
		m.put("drawingId", 20);
		m.put("x1", 0.1f);
		m.put("y1", 12.5);
		m.put("x2", 30);
		m.put("y2", 20);
		m.put("type", 3);
		m.put("subtype", 0);
		m.put("measureText", TEXT);
		m.put("measureComment", "<b>&lt;</b>");
		m.put("color", "00ff00");
		m.put("textcolor", "000000");
		db.insert("measueres", null, m);
		// Reusing the values gives measure 31 the same coordinates, comment and colours as 30,
		// with only id, drawing, type and text changed.
		m.put("_id", 31);
		m.put("drawingId", 21);
		m.put("type", 0);
		m.put("measureText", "m2");
		db.insert("measueres", null, m);
		// Three points of measure 30: x is 0, 1.25 and 2.5, y is 7.5, 6.5 and 5.5, seq 0 to 2.
		for (int i = 0; i < 3; i++) {
			db.execSQL("INSERT INTO points (_id, measureId, x, y, seq) VALUES (?, ?, ?, ?, ?)",
					new Object[] { 40 + i, 30, i * 1.25, 7.5 - i, i });
		}
	}

	@After
	public void tearDown() {
		DatabaseEntities.closeDatabase();
	}

	@Test
	public void backupThenVerifyThenReplacingRestoreGivesTheSameRowsAndImages() throws Exception {
		List<String> before = dump();
		byte[][] images = { bytes("fullimage", 20), bytes("image", 20), bytes("thumbnail", 20) };

		// Both flags true: the originals and the work images go into the zip.
		File zip = backup("true", "true");
		assertEquals(activity.getString(com.ixlatec.dmeasures.R.string.export_xml_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Only the zip is left in the export folder.
		assertArrayEquals(new String[] { "dmeasures.zip" }, exportDir.list());
		try (ZipFile z = new ZipFile(zip)) {
			// One entry from each image folder, across both drawings.
			for (String entry : new String[] { "dmeasures.xml", "original/20.jpg", "scaled/21.jpg", "thumbnail/20.jpg" })
				assertNotNull(entry, z.getEntry(entry));
		}

		// Verify mode reports no error and writes nothing: the rows and ids stay.
		assertNull(restore(zip, ImportDataXmlTask.MODE_VERIFY, true));
		assertEquals(before, dump());
		assertEquals("20,21", ids("drawings"));

		// The images are gone from this device too: they come back from the zip.
		for (String column : new String[] { "fullimage", "image", "thumbnail" })
			assertTrue(file(column, 20).delete());
		// The replacing restore gives equal rows under new ids, and brings the deleted files back
		// with their original bytes.
		assertNull(restore(zip, ImportDataXmlTask.MODE_PROCESS, true));
		assertEquals(before, dump());
		assertEquals("1,2", ids("drawings"));
		assertEquals("1,2,3,4", ids("folders"));
		long restored = longOf("SELECT _id FROM drawings WHERE folderId = 3");
		assertArrayEquals(images[0], bytes("fullimage", restored));
		assertArrayEquals(images[1], bytes("image", restored));
		assertArrayEquals(images[2], bytes("thumbnail", restored));

		// From another device the photo comes from the zip and the work images are drawn anew.
		setDevice("device-b");
		assertTrue(file("image", restored).delete() && file("thumbnail", restored).delete());
		assertNull(restore(zip, ImportDataXmlTask.MODE_PROCESS, true));
		assertEquals(before, dump());
		// The restore numbers the rows again, so the id is read anew.
		restored = longOf("SELECT _id FROM drawings WHERE folderId = 3");
		assertArrayEquals(images[0], bytes("fullimage", restored));
		for (String column : new String[] { "image", "thumbnail" }) {
			byte[] jpeg = bytes(column, restored);
			Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// The work images are redrawn on this device, so their bytes may differ; the centre
			// pixel must still be the red the drawing was filled with.
			int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			assertTrue(column, Color.red(pixel) > 200 && Color.green(pixel) < 60);
		}
	}

	@Test
	public void badBackupsGiveAnErrorAndLeaveTheRowsAsTheyWere() throws Exception {
		List<String> before = dump();
		// A zip with an image but no dmeasures.xml must give an error and change no row.
		File noXml = new File(activity.getCacheDir(), "other.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noXml))) {
			out.putNextEntry(new ZipEntry("original/20.jpg"));
			out.write(bytes("fullimage", 20));
		}
		assertNotNull(restore(noXml, ImportDataXmlTask.MODE_PROCESS, true));
		assertEquals(before, dump());

		exportDir = new File(activity.getCacheDir(), "file");
		// A plain file where the export directory should be makes the export fail with the failure
		// message.
		assertTrue(exportDir.createNewFile());
		backup("true", "true");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(
				activity.getString(com.ixlatec.dmeasures.R.string.export_xml_failure) + " - "));

		exportDir = new File(activity.getCacheDir(), "backup");
		// A backup without originals or work images, restored on device-b, has no image to draw
		// from, so the restore names the drawing and its folder in its error and leaves the rows
		// and ids as they were.
		File zip = backup("false", "false");
		setDevice("device-b");
		Object error = restore(zip, ImportDataXmlTask.MODE_PROCESS, true);
		assertTrue(String.valueOf(error), String.valueOf(error).startsWith(
				"Neither the original photo, nor the scaled down image of drawing " + TEXT + " in folder Inner"));
		assertEquals(before, dump());
		assertEquals("20,21", ids("drawings"));
	}

	void setDevice(String id) {
		// Changes ANDROID_ID, so later backups and restores run as that device.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	void folder(long id, String name, Long parent) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("name", name);
		// A null parent is stored as SQL NULL.
		v.put("parentId", parent);
		db.insert("folders", null, v);
	}

	void drawing(long id, long folderId, String name, int color) throws Exception {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("folderId", folderId);
		v.put("name", name);
		v.put("dbversion", DatabaseHelper.DATABASE_VERSION);
		int[] sizes = { 80, 40, 20 };
		String[] columns = { "fullimage", "image", "thumbnail" };
		for (int i = 0; i < 3; i++) {
			// Images of 80 by 60, 40 by 30 and 20 by 15 pixels, all filled with one colour, saved
			// as JPEG and referred to by file URI.
			Bitmap b = Bitmap.createBitmap(sizes[i], sizes[i] * 3 / 4, Bitmap.Config.ARGB_8888);
			b.eraseColor(color);
			File f = new File(activity.getFilesDir(), "src_" + id + "_" + columns[i] + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			v.put(columns[i], f.toURI().toString());
		}
		db.insert("drawings", null, v);
	}

	File backup(String originals, String workImages) throws Exception {
		AsyncTask<String, Void, String> task = new DMeasuresXmlExporterTask(activity).execute(
				DatabaseHelper.DATABASE_NAME, DMeasuresXmlExporter.XML_FILENAME, exportDir.getPath(), originals, workImages);
		// get() waits for the background work; idling the main looper then runs its completion,
		// which shows the result dialog.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected zip path is returned even when the export failed.
		return new File(exportDir, "dmeasures.zip");
	}

	Object restore(File zip, int mode, boolean replace) throws Exception {
		// Starts as a marker, so a listener that never fires is told apart from a null, which
		// means success.
		final Object[] result = { "not called" };
		TaskListener listener = new TaskListener() {
			public void onMaximumUpdate(int count) {
			}

			public void onProgessUpdate(int count) {
			}

			public void onTaskExecuted(AsyncTask task, Object r) {
				result[0] = r;
			}
		};
		new DMeasuresXmlImporterTask(db, activity, listener, mode, replace).execute(zip.getPath()).get();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** The rows with each id replaced by what it stands for. */
	List<String> dump() {
		List<String> rows = new ArrayList<String>();
		// Each query orders by name or text and joins ids to names, so the order and content don't
		// depend on id values.
		for (String sql : new String[] {
				"SELECT f.name, p.name FROM folders f LEFT JOIN folders p ON f.parentId = p._id ORDER BY f.name",
				"SELECT d.name, f.name, d.dbversion, d.orientation FROM drawings d LEFT JOIN folders f ON d.folderId = f._id ORDER BY d.name",
				"SELECT d.name, m.* FROM measueres m LEFT JOIN drawings d ON m.drawingId = d._id ORDER BY m.measureText",
				"SELECT m.measureText, p.x, p.y, p.seq FROM points p LEFT JOIN measueres m ON p.measureId = m._id ORDER BY p.seq" }) {
			try (Cursor c = db.rawQuery(sql, null)) {
				while (c.moveToNext()) {
					StringBuilder row = new StringBuilder();
					for (int i = 0; i < c.getColumnCount(); i++)
						if (!c.getColumnName(i).endsWith("Id") && !c.getColumnName(i).equals("_id"))
							row.append(c.getString(i)).append('|');
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}

	String ids(String table) {
		List<String> ids = new ArrayList<String>();
		// The ids in ascending order, joined with commas.
		try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " ORDER BY _id", null)) {
			while (c.moveToNext())
				ids.add(c.getString(0));
		}
		return String.join(",", ids);
	}

	long longOf(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	File file(String column, long drawingId) {
		try (Cursor c = db.rawQuery("SELECT " + column + " FROM drawings WHERE _id = ?", new String[] { "" + drawingId })) {
			c.moveToFirst();
			// The column holds a file URI; its path names the image file.
			return new File(Uri.parse(c.getString(0)).getPath());
		}
	}

	byte[] bytes(String column, long drawingId) throws Exception {
		return Files.readAllBytes(file(column, drawingId).toPath());
	}
}
