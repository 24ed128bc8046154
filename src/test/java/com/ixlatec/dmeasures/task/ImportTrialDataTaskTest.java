/*
 * Runs ImportTrialDataTask against a trial database held by TrialFolderContentProvider and image
 * files under files/trial, then reads this build's database through DatabaseEntities to check what
 * was copied. setUp closes any open database, registers the provider and makes AsyncTask run
 * inline; runImport then drains the main looper so the listener has recorded maximum, progress and
 * result before any assertion. folders() and drawing() seed the trial tables directly, and rows()
 * flattens a query into one comparable string. The cases are a full import, a rollback when one
 * image row is missing, and a second import over the first.
 */
package com.ixlatec.dmeasures.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.Drawing;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.demo.provider.TrialFolderContentProvider;
import com.ixlatec.dmeasures.graphics.DrawingFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportTrialDataTaskTest {
	private Context context;
	private SQLiteDatabase trial;
	private File trialDir;
	/**
	 * Starts at -1 so a task that never reports a maximum fails the check for 2 rather than
	 * passing by chance.
	 */
	private int maximum = -1;
	private final List<Integer> progress = new ArrayList<Integer>();
	/**
	 * Starts non-null so assertNull(result) proves the completion callback ran with null, not
	 * merely that it never ran.
	 */
	private Object result = "not run";

	@Before
	public void setUp() {
		// Closing both here and in tearDown keeps a connection opened by an earlier test from
		// carrying into this one.
		DatabaseEntities.closeDatabase();
		context = RuntimeEnvironment.getApplication();
		// The provider is registered under the authority of the demo folders URI, so queries built
		// from DatabaseHelper.getDemoContentUri reach it; its writable database is kept so the
		// fixtures can seed rows.
		String authority = DatabaseHelper.getDemoContentUri(FolderColumns.CONTENT_URI).getAuthority();
		trial = Robolectric.setupContentProvider(TrialFolderContentProvider.class, authority).getWritableDatabase();
		trialDir = new File(context.getFilesDir(), "trial");
		trialDir.mkdirs();
		// With this executor, execute() runs the background work at once on the calling thread;
		// anything posted to the main looper still waits for the idle() in runImport.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		DatabaseEntities.closeDatabase();
	}

	@Test
	public void importsFoldersDrawingsImagesMeasuresAndPoints() throws Exception {
		ContentValues shared = new ContentValues();
		shared.put("name", "Shared");
		// A folder named Shared already exists in this build before the import, to show that the
		// trial's root Shared is matched onto it rather than copied.
		long sharedId = Folders.insertFolder(context, shared);
		// Triples of trial id, parent id and name: Trips (3) at the root, Day 1 (4) under Trips,
		// Shared (5) at the root, Garage (6) under 2, the $DEFAULT$ row the provider seeds.
		folders(3, null, "Trips", 4, 3, "Day 1", 5, null, "Shared", 6, 2, "Garage");
		drawing(7, 2, "Kitchen", 20, 90, true);
		drawing(9, 3, "Beach", 21, 270, true);

		runImport();

		assertNull(result);
		// Two drawings give a maximum of 2 and progress 0, 1, 2: one report before the first
		// drawing and one after each.
		assertEquals(2, maximum);
		assertEquals(List.of(0, 1, 2), progress);
		// Trips goes from trial id 3 to 4 and Day 1 from 4 to 5 with parent 4, so parent links
		// follow the new ids. Garage keeps parent 2 because the trial $DEFAULT$ matches this
		// build's own, and $UP$ and $DEFAULT$ each appear once. A NULL parent id comes out of
		// rows() as the text null.
		assertEquals("$DEFAULT$ 2 null|$UP$ 1 null|Day 1 5 4|Garage 6 2|Shared " + sharedId + " null|Trips 4 null|",
				rows("SELECT f.name, f._id, p._id FROM folders f LEFT JOIN folders p ON p._id = f.parentId ORDER BY f.name"));
		// Beach's folderId 3 becomes 4 with Trips, while fullimage, dbversion, orientation and
		// measureText are copied unchanged. Each drawing keeps one measure with two points in seq
		// order; seq 0 (x 1.5) comes first although drawing() inserts it second.
		assertEquals("Beach 4 content://full/9 21 270 Beach m 1.5 0|Beach 4 content://full/9 21 270 Beach m 3.5 1|"
				+ "Kitchen 2 content://full/7 20 90 Kitchen m 1.5 0|Kitchen 2 content://full/7 20 90 Kitchen m 3.5 1|",
				rows("SELECT d.name, d.folderId, d.fullimage, d.dbversion, d.orientation, m.measureText, p.x, p.seq"
						+ " FROM drawings d JOIN measueres m ON m.drawingId = d._id JOIN points p ON p.measureId = m._id"
						+ " ORDER BY d.name, p.seq"));
		// The imported image files are named after the new drawing _id, so their content is
		// checked instead, since it still names the trial id it was written for.
		Cursor c = DatabaseEntities.getDatabaseHelper(context).rawQuery("SELECT _id, name, image, thumbnail FROM drawings", null);
		while (c.moveToNext()) {
			// Ids differ after import, so the drawing name leads back to the trial id: Kitchen was
			// 7, Beach 9.
			long trialId = c.getString(1).equals("Kitchen") ? 7 : 9;
			File image = new File(new URI(c.getString(2)));
			assertEquals(c.getLong(0) + ".jpg", image.getName());
			assertArrayEquals(bytes(trialId, ".jpg"), Files.readAllBytes(image.toPath()));
			assertArrayEquals(bytes(trialId, "_thumb.jpg"), Files.readAllBytes(new File(new URI(c.getString(3))).toPath()));
		}
		c.close();
	}

	@Test
	public void missingImageRowRollsTheWholeImportBack() throws Exception {
		folders(3, null, "Trips");
		drawing(7, 2, "Kitchen", 20, 0, true);
		// Beach gets a thumbnail and a drawings row but no image file, so the provider returns no
		// image row for drawing 9.
		drawing(9, 3, "Beach", 20, 0, false);

		runImport();

		// The message names the drawing and its trial folder by name.
		assertEquals("Error transferring image of drawing Beach in folder Trips", result);
		// Two folders (the build's $UP$ and $DEFAULT$) and no drawings, measures or points are
		// left: Trips and Kitchen, whose files are all present, are gone too.
		assertEquals("2 0 0 0|", rows("SELECT (SELECT count(*) FROM folders), (SELECT count(*) FROM drawings),"
				+ " (SELECT count(*) FROM measueres), (SELECT count(*) FROM points)"));
	}

	/**
	 * Native graphics make Bitmap.compress write a real JPEG, which DrawingFactory needs to decode
	 * at the end.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reimportMapsMatchedFoldersAndKeepsTextBoxColoursToDraw() throws Exception {
		folders(3, null, "Trips", 4, 3, "Day 1");
		drawing(9, 4, "Beach", 21, 0, true);
		// Replaces the text bytes that drawing() wrote as 9.jpg with a decodable 40 by 30 JPEG.
		try (FileOutputStream out = new FileOutputStream(new File(trialDir, "9.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Every trial measure becomes type 2 with text colour and comment set, and these must
		// survive both imports.
		trial.execSQL("UPDATE measueres SET type = 2, color = 'ff0000', textcolor = '00ff00', measureComment = 'tide'");

		runImport();
		assertNull(result);
		// The second run imports the same trial data into a database that already holds the first
		// run's folders and drawing.
		runImport();

		assertNull(result);
		// Only one folder has a parent, so neither Trips nor Day 1 was created a second time; a
		// duplicated pair would give two rows.
		assertEquals("Day 1 Trips|", rows("SELECT f.name, p.name FROM folders f JOIN folders p ON p._id = f.parentId"));
		// Drawings are not matched like folders: each run adds the drawing again, so its measure
		// appears twice, each time with its text colour and comment.
		assertEquals("00ff00 tide|00ff00 tide|", rows("SELECT textcolor, measureComment FROM measueres"));
		// Drawing _id 1 is the first imported copy; generating it with its type 2 measure must not
		// give null.
		Cursor c = Drawings.getDrawingCursor(context, 1);
		c.moveToFirst();
		assertNotNull(DrawingFactory.generateDrawing(context, new Drawing(c), false, false));
		c.close();
	}

	private void runImport() {
		// The listener only records what it is given into the fields that the tests then check.
		new ImportTrialDataTask(context, new TaskListener() {
			public void onMaximumUpdate(int count) {
				maximum = count;
			}

			public void onProgessUpdate(int count) {
				progress.add(count);
			}

			public void onTaskExecuted(AsyncTask task, Object taskResult) {
				result = taskResult;
			}
		}).execute();
		// Runs whatever the task posted to the main looper, so the fields are set when runImport
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The arguments are read in triples of id, parentId and name, and null is allowed as a parent;
	 * a length that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
	 */
	private void folders(Object... idParentName) {
		for (int i = 0; i < idParentName.length; i += 3) {
			trial.execSQL("INSERT INTO folders (_id, parentId, name) VALUES (?, ?, ?)",
					new Object[] { idParentName[i], idParentName[i + 1], idParentName[i + 2] });
		}
	}

	/** A trial drawing with its image files (the image only if withImage), a measure and two points. */
	private void drawing(long id, long folderId, String name, int dbversion, int orientation, boolean withImage) throws Exception {
		File image = new File(trialDir, id + ".jpg");
		File thumb = new File(trialDir, id + "_thumb.jpg");
		// The thumbnail file is always written, and the drawings row always points to the image
		// file even when withImage left it unwritten.
		if (withImage) write(image, bytes(id, ".jpg"));
		write(thumb, bytes(id, "_thumb.jpg"));
		// Values go in by position, so they follow the provider's column order: _id, folderId,
		// name, image, thumbnail, fullimage, dbversion, orientation.
		trial.execSQL("INSERT INTO drawings VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { id, folderId, name,
				image.toURI().toString(), thumb.toURI().toString(), "content://full/" + id, dbversion, orientation });
		// The measure id is the drawing id times 10, so drawing 7 has measure 70 with points 700
		// and 701.
		trial.execSQL("INSERT INTO measueres (_id, drawingId, x1, y1, x2, y2, x3, y3, type, subtype, measureText, dimension, color)"
				+ " VALUES (?, ?, 1, 2, 3, 4, 5, 6, 1, 0, ?, 'cm', '#ff0000')", new Object[] { id * 10, id, name + " m" });
		// Each point is _id, measureId, x, y, seq; seq 1 is inserted before seq 0, so only ORDER
		// BY seq puts them in order.
		trial.execSQL("INSERT INTO points VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
				new Object[] { id * 100 + 1, id * 10, 3.5, 4.5, 1, id * 100, id * 10, 1.5, 2.5, 0 });
	}

	/**
	 * Each file's content is its own name, such as 7.jpg or 7_thumb.jpg, so a copied file shows
	 * which drawing and kind it came from.
	 */
	private static byte[] bytes(long id, String suffix) {
		return (id + suffix).getBytes();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		Cursor c = DatabaseEntities.getDatabaseHelper(context).rawQuery(sql, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Columns are joined by single spaces and every row ends in '|', so an empty
				// result is an empty string.
				sb.append(i > 0 ? " " : "").append(c.getString(i));
			}
			sb.append('|');
		}
		c.close();
		return sb.toString();
	}
}
