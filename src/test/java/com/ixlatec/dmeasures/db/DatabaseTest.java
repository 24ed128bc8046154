/*
 * Tests the drawing database from two sides. One side is the content resolver, whose URIs route
 * inserts, queries, updates and deletes for folders, drawings, measures and points. The other is
 * the static helpers Folders, Folder, Drawings and Setup. Robolectric gives each test a fresh
 * application, and the after-hook closes both statically held databases so no handle outlives its
 * test. The last test uses ReadOnlyCursor, an in-memory cursor built from column names and row
 * maps, with no database behind it.
 */
package com.ixlatec.dmeasures.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabases() {
		DatabaseEntities.closeDatabase();
		FolderContentProvider.closeDatabase();
	}

	/**
	 * Counts the rows that a one-argument selection matches, and closes the cursor in the finally
	 * block even if getCount throws.
	 */
	private static long count(ContentResolver resolver, Uri uri, String selection, String arg) {
		Cursor c = resolver.query(uri, null, selection, new String[] { arg }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void providerInsertsQueriesUpdatesAndDeletesRows() {
		ContentResolver resolver = context.getContentResolver();
		ContentValues folder = new ContentValues();
		folder.put(FolderColumns.NAME, "Kitchen");
		folder.put(FolderColumns.ID_PARENT, 2);
		// Each insert returns the new row's URI, and parseId reads the id from its last segment;
		// these ids chain folder to drawing to measure to points.
		long folderId = ContentUris.parseId(resolver.insert(FolderColumns.CONTENT_URI, folder));

		ContentValues drawing = new ContentValues();
		drawing.put(DrawingColumns.ID_FOLDER, folderId);
		drawing.put(DrawingColumns.NAME, "Wall");
		long drawingId = ContentUris.parseId(resolver.insert(DrawingColumns.CONTENT_URI, drawing));

		ContentValues measure = new ContentValues();
		measure.put(MeasureColumns.ID_DRAWING, drawingId);
		measure.put(MeasureColumns.TYPE, 3);
		measure.put(MeasureColumns.TEXT, "1.20 m");
		long measureId = ContentUris.parseId(resolver.insert(MeasureColumns.CONTENT_URI, measure));
		// Three points with sequence 0 to 2 and x of 0, 0.1 and 0.2 belong to the one measure, so
		// the count below expects exactly three.
		for (int seq = 0; seq < 3; seq++) {
			ContentValues point = new ContentValues();
			point.put(PointColumns.ID_MEASURE, measureId);
			point.put(PointColumns.X, 0.1f * seq);
			point.put(PointColumns.Y, 0.5f);
			point.put(PointColumns.SEQUENCE, seq);
			resolver.insert(PointColumns.CONTENT_URI, point);
		}

		Cursor c = resolver.query(DrawingColumns.CONTENT_URI, DrawingColumns.QUERY_COLUMNS, "_id=?",
				new String[] { Long.toString(drawingId) }, null);
		assertTrue(c.moveToFirst());
		Drawing stored = new Drawing(c);
		c.close();
		assertEquals(folderId, stored.id_folder);
		// The insert never put a dbversion, so the 28 read back is filled in on the stored row's
		// side.
		assertEquals(28, stored.dbversion);
		assertEquals(3, count(resolver, PointColumns.CONTENT_URI, "measureId=?", Long.toString(measureId)));
		// Before its image is made, the drawing's image row comes back empty.
		assertEquals(1, count(resolver, Uri.withAppendedPath(DrawingColumns.CONTENT_URI, "image"), "_id=?", Long.toString(drawingId)));

		ContentValues text = new ContentValues();
		text.put(MeasureColumns.TEXT, "1.25 m");
		assertEquals(1, resolver.update(MeasureColumns.CONTENT_URI, text, "_id=?",
				new String[] { Long.toString(measureId) }));
		c = resolver.query(MeasureColumns.CONTENT_URI, new String[] { MeasureColumns.TEXT }, "_id=?",
				new String[] { Long.toString(measureId) }, null);
		assertTrue(c.moveToFirst());
		assertEquals("1.25 m", c.getString(0));
		c.close();

		// Deleting the drawing takes its measures and their points with it.
		assertEquals(1, resolver.delete(DrawingColumns.CONTENT_URI, "_id=?", new String[] { Long.toString(drawingId) }));
		assertEquals(0, count(resolver, MeasureColumns.CONTENT_URI, "drawingId=?", Long.toString(drawingId)));
		assertEquals(0, count(resolver, PointColumns.CONTENT_URI, "measureId=?", Long.toString(measureId)));

		// Inserting into the help-items URI and querying an unmatched path under the provider's
		// authority both throw IllegalArgumentException, and the empty catch blocks treat that as
		// a pass.
		try {
			resolver.insert(HelpItemColumns.CONTENT_URI, new ContentValues());
			fail("help items are read only");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.query(Uri.parse("content://" + FolderContentProvider.getAuthority() + "/unknown"), null, null, null, null);
			fail("unknown URI");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void dataAccessLayerReadsFolderPathsNamesAndSetup() {
		ContentValues values = new ContentValues();
		values.put(FolderColumns.NAME, "House");
		// The same ContentValues is reused: the second insert replaces the name with Kitchen and
		// adds House as parent, so Kitchen becomes House's child.
		long house = Folders.insertFolder(context, values);
		values.put(FolderColumns.NAME, "Kitchen");
		values.put(FolderColumns.ID_PARENT, house);
		long kitchen = Folders.insertFolder(context, values);
		Cursor c;
		// The path is joined root first with the given separator; an id with no row gives an empty
		// string rather than an error.
		assertEquals("House/Kitchen", Folder.getFolderPath(context, kitchen, "/"));
		assertEquals("", Folder.getFolderPath(context, 999, "/"));
		// a top-level folder saved from a new Folder, whose parent is -1, is listed at the top level
		Folder garden = new Folder();
		garden.name = "Garden";
		long gardenId = Folders.insertFolder(context, garden.toContentValues());
		c = Folders.getFolderCursorByParent(context, garden.idParent);
		String top = "";
		while (c.moveToNext()) {
			top += c.getLong(0) + " ";
		}
		c.close();
		// The expected string fixes the cursor's exact order: rows 2 and 1, which exist before
		// this test inserts anything, then Garden, then House, each followed by a space.
		assertEquals("2 1 " + gardenId + " " + house + " ", top);

		Drawing drawing = new Drawing();
		drawing.id_folder = 999;
		drawing.name = "Orphan";
		// Folder 999 has no row, yet the drawing is stored; its folder name reads as $DEFAULT$,
		// and the folder with that name is row 2.
		long drawingId = Drawings.insertDrawing(context, drawing.toContentValues());
		assertEquals("$DEFAULT$", Drawings.getFolderName(context, drawingId));
		c = Folders.getFolderCursor(context, "$DEFAULT$");
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getLong(0));
		c.close();

		Setup setup = Setup.getInstance(context);
		assertFalse(setup.expired);
		// Integer division truncates to whole days, so a date set exactly TRIAL_EXPIRE_DAYS ahead
		// reads one day less once any milliseconds have passed; that is why two values are
		// accepted.
		long days = (setup.expiredate.getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
		assertTrue(days == Setup.TRIAL_EXPIRE_DAYS || days == Setup.TRIAL_EXPIRE_DAYS - 1);
		Parcel parcel = Parcel.obtain();
		setup.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0, or CREATOR would start reading after the
		// written data.
		parcel.setDataPosition(0);
		assertEquals(setup.expiredate, Setup.CREATOR.createFromParcel(parcel).expiredate);
		parcel.recycle();
	}

	@Test
	public void readOnlyCursorReadsRowsByColumnName() {
		ReadOnlyCursor cursor = new ReadOnlyCursor(new String[] { "_id", "name", "x" });
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("_id", 7L);
		row.put("name", "Wall");
		row.put("x", "2.5");
		cursor.add(row);
		assertTrue(cursor.moveToFirst());
		assertEquals(7, cursor.getLong(0));
		assertEquals("Wall", cursor.getString(1));
		// The x value was stored as the string 2.5 and getFloat converts it to 2.5f; index 5 is
		// past the three columns, and getInt returns 0 there instead of throwing.
		assertEquals(2.5f, cursor.getFloat(2), 0f);
		assertEquals(0, cursor.getInt(5));
	}
}
