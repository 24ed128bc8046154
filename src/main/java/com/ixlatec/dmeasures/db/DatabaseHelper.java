/*
 * Creates the schema on the first open and updates older drawings when the stored version is
 * lower. It then serves the rest of the app through thin wrappers that each fetch the writable
 * database from SQLiteOpenHelper, which opens it once and keeps it. The per-table insert, update
 * and delete methods address a single row by _id through idArgs. beginTransaction and
 * endTransaction must be called in pairs on the same thread. Static helpers give the text date
 * format used for setup's expiredate and parse it back.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.ixlatec.dmeasures.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the app's database and holds its schema. Foreign keys are written as table constraints,
 * because the restore remaps ids through them. Deleting a drawing or a measure deletes what belongs
 * to it through triggers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "dmeasures.db";
	/**
	 * Passed to SQLiteOpenHelper, so raising it makes the next open call onUpgrade; it is also the
	 * default dbversion of drawings and the featuresversion of a new setup row.
	 */
	public static final int DATABASE_VERSION = 28;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, parentId INTEGER, name TEXT,"
				+ " FOREIGN KEY(parentId) REFERENCES folders(_id))");
		db.execSQL("CREATE TABLE drawings (_id INTEGER PRIMARY KEY, folderId INTEGER, name TEXT,"
				+ " image TEXT, thumbnail TEXT, fullimage TEXT, dbversion INTEGER DEFAULT " + DATABASE_VERSION
				+ ", orientation INTEGER DEFAULT 0, FOREIGN KEY(folderId) REFERENCES folders(_id))");
		db.execSQL("CREATE TABLE measueres (_id INTEGER PRIMARY KEY, drawingId INTEGER,"
				+ " x1 REAL, y1 REAL, x2 REAL, y2 REAL, x3 REAL, y3 REAL, type INTEGER, subtype INTEGER,"
				+ " measureText TEXT, dimension TEXT, color TEXT, textcolor TEXT, measureComment TEXT,"
				+ " FOREIGN KEY(drawingId) REFERENCES drawings(_id))");
		db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY, measureId INTEGER, x REAL, y REAL,"
				+ " seq INTEGER, FOREIGN KEY(measureId) REFERENCES measueres(_id))");
		db.execSQL("CREATE TABLE helpitems (_id INTEGER PRIMARY KEY, title TEXT, filename TEXT,"
				+ " ranking INTEGER, language TEXT)");
		db.execSQL("CREATE TABLE setup (expiredate TEXT, expired INTEGER, featuresversion INTEGER)");
		// The two triggers chain: deleting a drawing deletes its measures, and each of those
		// deletions deletes that measure's points. Folders have no trigger, so deleting one leaves
		// its drawings and sub-folders in place.
		db.execSQL("CREATE TRIGGER drawings_delete AFTER DELETE ON drawings BEGIN"
				+ " DELETE FROM measueres WHERE drawingId = old._id; END");
		db.execSQL("CREATE TRIGGER measueres_delete AFTER DELETE ON measueres BEGIN"
				+ " DELETE FROM points WHERE measureId = old._id; END");

		// Seeded with fixed ids 1 and 2, so folders inserted later without an _id get ids from 3
		// on.
		db.execSQL("INSERT INTO folders (_id, parentId, name) VALUES (?, NULL, ?)", new Object[] { 1, "$UP$" });
		db.execSQL("INSERT INTO folders (_id, parentId, name) VALUES (?, NULL, ?)", new Object[] { 2, "$DEFAULT$" });

		// Local device time plus Setup.TRIAL_EXPIRE_DAYS days, stored as text in
		// getSqliteDateTimeFormat's pattern.
		Calendar expire = Calendar.getInstance();
		expire.add(Calendar.DAY_OF_YEAR, Setup.TRIAL_EXPIRE_DAYS);
		db.execSQL("INSERT INTO setup (expiredate, expired, featuresversion) VALUES (?, ?, ?)",
				new Object[] { getSqliteDateTimeFormat().format(expire.getTime()), 0, DATABASE_VERSION });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only drawings older than the current version are visited, each updated from its own
		// dbversion; the tables themselves are not altered here. SQLiteOpenHelper runs this inside
		// its upgrade transaction.
		Cursor c = db.query("drawings", DrawingColumns.QUERY_COLUMNS, "dbversion < ?",
				new String[] { Integer.toString(DATABASE_VERSION) }, null, null, null);
		try {
			while (c.moveToNext()) {
				Drawing drawing = new Drawing(c);
				drawing.updateDrawingToDbVersion(db, drawing.dbversion);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Goes through getWritableDatabase, so the first call of any wrapper may run onCreate or
	 * onUpgrade.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getWritableDatabase().rawQuery(sql, selectionArgs);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public long insertFolder(ContentValues values) {
		return getWritableDatabase().insert("folders", null, values);
	}

	/**
	 * A drawing inserted without a dbversion gets the current one.
	 */
	public long insertDrawing(ContentValues values) {
		// A dbversion the caller supplies is kept as given; the caller's ContentValues object is
		// changed in place.
		if (!values.containsKey(DrawingColumns.DBVERSION)) {
			values.put(DrawingColumns.DBVERSION, DATABASE_VERSION);
		}
		return getWritableDatabase().insert("drawings", null, values);
	}

	public long insertMeasure(ContentValues values) {
		return getWritableDatabase().insert("measueres", null, values);
	}

	public long insertPoint(ContentValues values) {
		return getWritableDatabase().insert("points", null, values);
	}

	public long insertHelpItem(ContentValues values) {
		return getWritableDatabase().insert("helpitems", null, values);
	}

	/**
	 * These return the number of rows changed, 0 when no row has that id.
	 */
	public int updateFolder(ContentValues values, long id) {
		return update("folders", values, "_id=?", idArgs(id));
	}

	public int updateDrawing(ContentValues values, long id) {
		return update("drawings", values, "_id=?", idArgs(id));
	}

	public int updateMeasure(ContentValues values, long id) {
		return update("measueres", values, "_id=?", idArgs(id));
	}

	public int updatePoint(ContentValues values, long id) {
		return update("points", values, "_id=?", idArgs(id));
	}

	public int updateHelpItem(ContentValues values, long id) {
		return update("helpitems", values, "_id=?", idArgs(id));
	}

	public int deleteFolder(long id) {
		return delete("folders", "_id=?", idArgs(id));
	}

	/**
	 * Fires drawings_delete, which removes the drawing's measures and, through them, their points.
	 */
	public int deleteDrawing(long id) {
		return delete("drawings", "_id=?", idArgs(id));
	}

	public int deleteMeasure(long id) {
		return delete("measueres", "_id=?", idArgs(id));
	}

	public int deletePoint(long id) {
		return delete("points", "_id=?", idArgs(id));
	}

	/**
	 * Matches on the owning measure, not the point's own _id, so all points of that measure go.
	 */
	public int deletePoints(long measureId) {
		return delete("points", "measureId=?", idArgs(measureId));
	}

	public int deleteHelpItem(long id) {
		return delete("helpitems", "_id=?", idArgs(id));
	}

	public Setup getSetup() {
		Cursor c = query("setup", SetupColumns.QUERY_COLUMNS, null, null, null, null, null);
		try {
			// Only the first row is read; an empty setup table gives null.
			return c.moveToFirst() ? new Setup(c) : null;
		} finally {
			c.close();
		}
	}

	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	/**
	 * Without success the transaction rolls back; with Android's nested transactions, an inner
	 * rollback makes the outer one roll back too.
	 */
	public void endTransaction(boolean success) {
		SQLiteDatabase db = getWritableDatabase();
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}

	/**
	 * The same URI with the trial build's provider authority in place of this build's.
	 */
	public static Uri getDemoContentUri(Uri uri) {
		// Only the authority is replaced; scheme, path, query and fragment stay.
		return uri.buildUpon().authority("com.ixlatec.dmeasures.demo.provider.FolderContentProvider").build();
	}

	public static SimpleDateFormat getSqliteDateTimeFormat() {
		// A new instance on every call, since SimpleDateFormat holds state while it works and
		// cannot be shared between threads; Locale.US keeps ASCII digits whatever the device
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public static Date toDateTime(String value) {
		try {
			// null gives null; text that does not parse is logged and also gives null.
			return value == null ? null : getSqliteDateTimeFormat().parse(value);
		} catch (ParseException e) {
			Log.e("Invalid date " + value, e);
			return null;
		}
	}

	private static String[] idArgs(long id) {
		return new String[] { Long.toString(id) };
	}
}
