/*
 * Stand-in for the FolderContentProvider of the trial build (authority
 * com.ixlatec.dmeasures.demo.provider.FolderContentProvider), another program that cannot be had
 * here. It answers the queries ImportTrialDataTask makes from its own SQLite tables (the same
 * columns as this build's) and its own image files: folders, drawings (also count(*)), measures,
 * points, and a drawing's image or thumbnail as rows of _id and the file's bytes as Base64 text.
 * A drawing whose file cannot be read has no such row. It is not named FolderContentProvider, so
 * this build keeps its own authority; a run registers it under DatabaseHelper.getDemoContentUri's
 * authority and fills it through getWritableDatabase().
 */
package com.ixlatec.dmeasures.demo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.util.ImageUtil;

public class TrialFolderContentProvider extends ContentProvider {
	public static final String DATABASE_NAME = "dmeasures_trial.db";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, parentId INTEGER, name TEXT)");
				db.execSQL("CREATE TABLE drawings (_id INTEGER PRIMARY KEY, folderId INTEGER, name TEXT,"
						+ " image TEXT, thumbnail TEXT, fullimage TEXT, dbversion INTEGER, orientation INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE measueres (_id INTEGER PRIMARY KEY, drawingId INTEGER, x1 REAL, y1 REAL,"
						+ " x2 REAL, y2 REAL, x3 REAL, y3 REAL, type INTEGER, subtype INTEGER, measureText TEXT,"
						+ " dimension TEXT, color TEXT, textcolor TEXT, measureComment TEXT)");
				db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY, measureId INTEGER, x REAL, y REAL, seq INTEGER)");
				db.execSQL("INSERT INTO folders (_id, parentId, name) VALUES (?, NULL, ?)", new Object[] { 1, "$UP$" });
				db.execSQL("INSERT INTO folders (_id, parentId, name) VALUES (?, NULL, ?)", new Object[] { 2, "$DEFAULT$" });
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The trial build's database, for a run to fill. */
	public SQLiteDatabase getWritableDatabase() {
		return mHelper.getWritableDatabase();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.endsWith("/image") || path.endsWith("/thumbnail")) {
			String column = uri.getLastPathSegment();
			Cursor c = getWritableDatabase().query("drawings", new String[] { "_id", column }, selection, selectionArgs, null, null, sortOrder);
			MatrixCursor mc = new MatrixCursor(new String[] { "_id", column });
			while (c.moveToNext()) {
				byte[] bytes = c.isNull(1) ? new byte[0] : ImageUtil.readFromFile(c.getString(1));
				if (bytes.length > 0) {
					mc.addRow(new Object[] { c.getLong(0), Base64.encode(bytes) });
				}
			}
			c.close();
			return mc;
		}
		String table;
		if (path.endsWith("/points")) {
			table = "points";
		} else if (path.endsWith("/measures")) {
			table = "measueres";
		} else if (path.endsWith("/drawings")) {
			table = "drawings";
		} else if (path.equals("/folders")) {
			table = "folders";
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return getWritableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The trial build is only read");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The trial build is only read");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The trial build is only read");
	}
}
