/*
 * Exposes the app's SQLite tables for folders, drawings, measures, points and help items through
 * one content authority, mapping each URI path to a table and passing calls to a single shared
 * DatabaseHelper. The authority is worked out once at runtime by probing which provider class can
 * be loaded, and the URI matcher and content URI are built from it lazily. Inserts, updates and
 * deletes notify observers of the changed URI, and a drawing insert can start a background task.
 * The image and thumbnail paths are read-only and return file contents as Base64 instead of the
 * stored column values.
 */
package com.ixlatec.dmeasures.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;

import com.android.vending.licensing.util.Base64;
import com.ixlatec.dmeasures.db.DatabaseHelper;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.PointColumns;
import com.ixlatec.dmeasures.task.CreateDrawingTask;
import com.ixlatec.dmeasures.util.ImageUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class FolderContentProvider extends ContentProvider {
	/**
	 * Shared by every instance and created on first use; closeDatabase clears it so the next call
	 * to getDatabaseHelper builds a new one.
	 */
	private static DatabaseHelper databaseHelper;
	private static String sProviderPackage = null;
	private static Uri sContentUri = null;
	private static String sAuthority = null;
	private static UriMatcher sUriMatcher = null;
	/**
	 * Match codes returned by the URI matcher; each value is distinct, so each path selects
	 * exactly one case in the switches below.
	 */
	private static final int FOLDERS = 1;
	private static final int DRAWINGS = 2;
	private static final int DRAWING_IMAGE = 3;
	private static final int DRAWING_THUMB = 4;
	private static final int MEASURES = 8;
	private static final int POINTS = 16;
	private static final int HELPITEMS = 32;

	/**
	 * Returns the package name that prefixes the authority, cached after the first call.
	 */
	public static String getProviderPackage() {
		if (sProviderPackage == null) {
			/* try sProviderPackage value = com.ixlatec.dmeasures */
			sProviderPackage = "com.ixlatec.dmeasures";
			// A class that loads under the first candidate package decides the suffix; if neither
			// candidate loads, the base package is kept unchanged.
			try {
				Class.forName(sProviderPackage
						+ ".demo.provider.FolderContentProvider");
				sProviderPackage += ".demo";
			} catch (ClassNotFoundException e) {
				try {
					Class.forName(sProviderPackage
							+ ".monkeytalk.provider.FolderContentProvider");
					sProviderPackage += ".monkeytalk";
				} catch (ClassNotFoundException e1) {
				}
			}
			// The suffix is added in every case, e.g. "com.ixlatec.dmeasures.demo" becomes
			// "com.ixlatec.dmeasures.demo.provider".
			sProviderPackage += ".provider";
		}
		return sProviderPackage;
	}

	public static String getAuthority() {
		if (sAuthority == null) {
			sAuthority = getProviderPackage() + ".FolderContentProvider";
		}
		return sAuthority;
	}

	public static Uri getContentUri() {
		if (sContentUri == null) {
			// Built from the authority, so the matcher and listeners take URIs made from it.
			sContentUri = Uri.parse("content://" + getAuthority());
		}
		return sContentUri;
	}

	/**
	 * Every pattern is an exact path with no wildcards, so a URI with an appended row id falls
	 * through to NO_MATCH and is rejected by the callers.
	 */
	private static UriMatcher getUriMatcher() {
		if (sUriMatcher == null) {
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

			sUriMatcher.addURI(getAuthority(), "folders", FOLDERS);
			sUriMatcher.addURI(getAuthority(), "folders/drawings", DRAWINGS);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/image",
					DRAWING_IMAGE);
			sUriMatcher.addURI(getAuthority(), "folders/drawings/thumbnail",
					DRAWING_THUMB);
			sUriMatcher
					.addURI(getAuthority(), "folders/drawings/measures",
							MEASURES);
			sUriMatcher.addURI(getAuthority(),
					"folders/drawings/measures/points", POINTS);
			sUriMatcher.addURI(getAuthority(), "helpitems", HELPITEMS);
		}
		return sUriMatcher;
	}

	public String getType(Uri uri) {
		// Every matched path reports a directory MIME type, including the image and thumbnail
		// paths.
		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			return "vnd.android.cursor.dir/vnd.dsol512.folders";
		case DRAWINGS:
			return "vnd.android.cursor.dir/vnd.dsol512.drawings";
		case DRAWING_IMAGE:
			return "vnd.android.cursor.dir/vnd.dsol512.drawings.image";
		case DRAWING_THUMB:
			return "vnd.android.cursor.dir/vnd.dsol512.drawings.thumbnail";
		case MEASURES:
			return "vnd.android.cursor.dir/vnd.dsol512.measures";
		case POINTS:
			return "vnd.android.cursor.dir/vnd.dsol512.points";
		case HELPITEMS:
			return "vnd.android.cursor.dir/vnd.dsol512.helpitems";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Returns the number of rows the helper reports as deleted; image and thumbnail URIs delete
	 * nothing and return 0.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			count = getDatabaseHelper(getContext()).delete("folders", where,
					whereArgs);
			break;
		case DRAWINGS:
			count = getDatabaseHelper(getContext()).delete("drawings", where,
					whereArgs);
			break;
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			break;
		case MEASURES:
			count = getDatabaseHelper(getContext()).delete("measueres", where,
					whereArgs);
			break;
		case POINTS:
			count = getDatabaseHelper(getContext()).delete("points", where,
					whereArgs);
			break;
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Runs for every case that does not throw, including the image and thumbnail cases where
		// count stays 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Returns the new row's URI built from the table's own content URI, not from the incoming one;
	 * a non-positive row id from the helper is treated as failure.
	 */
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri newUri = null;
		switch (getUriMatcher().match(uri)) {
		case FOLDERS: {
			// The helper works on a copy, and a null argument becomes an empty set of values.
			ContentValues values = (initialValues != null) ? new ContentValues(
					initialValues) : new ContentValues();
			long rowId = getDatabaseHelper(getContext()).insertFolder(values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(FolderColumns.CONTENT_URI,
						rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case DRAWINGS: {
			ContentValues values = (initialValues != null) ? new ContentValues(
					initialValues) : new ContentValues();
			long rowId = getDatabaseHelper(getContext()).insertDrawing(values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(
						DrawingColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
				// The task starts only when a non-empty fullimage and a folderId are given and the
				// image or the thumbnail is absent or empty; for example, fullimage set with both
				// image and thumbnail non-empty skips it.
				if (values.containsKey("fullimage")
						&& values.getAsString("fullimage").length() > 0
						&& values.containsKey("folderId")
						&& (!values.containsKey("image")
								|| values.getAsString("image")
										.length() == 0
								|| !values.containsKey("thumbnail") || values
								.getAsString("thumbnail")
								.length() == 0)) {
					// Observers have already been notified of the new row before this task is
					// started with the parsed full image URI and the new row id.
					CreateDrawingTask createDrawingTask = new CreateDrawingTask(
							getContext(),
							values.getAsLong("folderId"));
					createDrawingTask.execute(
							Uri.parse(values
									.getAsString("fullimage")),
							rowId);
				}
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			throw new IllegalArgumentException(
					"Unsupported action for URI " + uri);
		case MEASURES: {
			ContentValues values = (initialValues != null) ? new ContentValues(
					initialValues) : new ContentValues();
			long rowId = getDatabaseHelper(getContext()).insertMeasure(values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(MeasureColumns.CONTENT_URI,
						rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case POINTS: {
			ContentValues values = (initialValues != null) ? new ContentValues(
					initialValues) : new ContentValues();
			long rowId = getDatabaseHelper(getContext()).insertPoint(values);
			if (rowId > 0) {
				newUri = ContentUris.withAppendedId(PointColumns.CONTENT_URI,
						rowId);
				getContext().getContentResolver().notifyChange(newUri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return newUri;
	}

	/**
	 * The database is not opened here; the helper is created on the first call that needs it.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the incoming URI pattern is invalid.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		int match = getUriMatcher().match(uri);
		String table;
		switch (match) {
		case FOLDERS:
			table = "folders";
			break;
		case DRAWINGS:
			table = "drawings";
			break;
		// The caller's projection is replaced, so these paths always yield exactly the row id and
		// one of the two image columns, with the column chosen by the match.
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			table = "drawings";
			String[] newProjection = new String[2];
			newProjection[0] = "_id";
			projection = newProjection;
			projection[1] = match == DRAWING_THUMB ? "thumbnail"
					: "image";
			break;
		case MEASURES:
			table = "measueres";
			break;
		case POINTS:
			table = "points";
			break;
		case HELPITEMS:
			table = "helpitems";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Ordinary tables return the helper's cursor directly and register the incoming URI for
		// change notifications.
		if (match != DRAWING_IMAGE && match != DRAWING_THUMB) {
			c = getDatabaseHelper(getContext()).query(table, projection,
					selection, selectionArgs, null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} else {
			c = getDatabaseHelper(getContext()).query(table, projection,
					selection, selectionArgs, null, null, sortOrder);
			// The copy keeps the same two column names. Column 1 becomes the Base64 of the file
			// bytes, or an empty byte array when the stored string is missing or not a valid URI. No
			// notification URI is set on this path.
			MatrixCursor mc = new MatrixCursor(projection, c.getCount());
			if (c.moveToFirst()) {
				do {
					MatrixCursor.RowBuilder rowBuilder = mc.newRow();
					// Column 0 is the row id and column 1 the stored path, matching the two-column
					// projection built above.
					rowBuilder.add(c.getLong(0));
					try {
						rowBuilder.add(Base64.encode(ImageUtil
								.readFromFile(new URI(c.getString(1)))));
					} catch (URISyntaxException | NullPointerException e) {
						rowBuilder.add(new byte[] {});
					}
				} while (c.moveToNext());
			}
			// The database cursor is closed once copied, so only the in-memory cursor reaches the
			// caller.
			c.close();
			c = mc;
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Image and thumbnail URIs are read-only here, while table paths return the helper's count
		// of changed rows.
		int count = 0;
		switch (getUriMatcher().match(uri)) {
		case FOLDERS:
			count = getDatabaseHelper(getContext()).update("folders", values,
					where, whereArgs);
			break;
		case DRAWINGS:
			count = getDatabaseHelper(getContext()).update("drawings", values,
					where, whereArgs);
			break;
		case DRAWING_IMAGE:
		case DRAWING_THUMB:
			throw new IllegalArgumentException(
					"Unsupported action for URI " + uri);
		case MEASURES:
			count = getDatabaseHelper(getContext()).update("measueres", values,
					where, whereArgs);
			break;
		case POINTS:
			count = getDatabaseHelper(getContext()).update("points", values,
					where, whereArgs);
			break;
		case HELPITEMS:
			throw new IllegalArgumentException("Unsupported action on " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the incoming URI are notified even when the count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Synchronized so that concurrent first calls create only one helper; the application context
	 * is passed so the helper does not keep the calling component's context.
	 */
	private static synchronized DatabaseHelper getDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			System.out.println("Create database helper");
			databaseHelper = new DatabaseHelper(context.getApplicationContext());
		}
		return databaseHelper;
	}

	/**
	 * Closing twice is harmless because the second call finds the field already null.
	 */
	public static synchronized void closeDatabase() {
		if (databaseHelper != null) {
			System.out.println("Close database helper");
			databaseHelper.close();
			databaseHelper = null;
		}
	}
}
