package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlatec.dmeasures.R;

/**
 * Drawings database class
 * 
 */
public class Drawings extends DatabaseEntities {

	/**
	 * Get drawing cursor for all drawings
	 * 
	 * @param context
	 *            Context
	 * @return Cursor
	 */
	public static Cursor getDrawingsCursor(Context context) {
		return getDatabaseHelper(context).query("drawings",
				DrawingColumns.QUERY_COLUMNS, null, null, null, null,
				DrawingColumns.DEFAULT_SORT_ORDER);
	}

	/**
	 * Get a cursor for the columns specified to all drawings matching the
	 * selection
	 * 
	 * @param context
	 *            Context
	 * @param cols
	 *            String[]
	 * @param selection
	 *            String
	 * @param selectionArgs
	 *            String[]
	 * @return Cursor
	 */
	public static Cursor getDrawingCursor(Context context, String[] cols,
			String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("drawings",
				cols, selection, selectionArgs, null, null,
				DrawingColumns.DEFAULT_SORT_ORDER);
	}

	/**
	 * Get a cursor for all drawings matching the drawing id.
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 * @return Cursor
	 */
	public static Cursor getDrawingCursor(Context context, long id) {
		// The id is passed as a selection argument. The result has all QUERY_COLUMNS, so
		// Drawing(Cursor) can read it.
		return getDrawingCursor(context, DrawingColumns.QUERY_COLUMNS, DrawingColumns._ID + "=?", new String[] { Long.toString(id) });
	}

	/**
	 * Get a cursor with the ids of all drawings matching the drawing name.
	 * 
	 * @param context
	 *            Context
	 * @param name
	 *            String
	 * @return Cursor
	 */
	public static Cursor getDrawingCursor(Context context, String name) {
		// Returns only the _id column, so Drawing(Cursor) cannot be built from this cursor.
		// Several drawings may share a name.
		return getDrawingCursor(context, new String[] { DrawingColumns._ID },
				DrawingColumns.NAME + "=?", new String[] { name });
	}

	/**
	 * Insert a drawing in the database.
	 * 
	 * @param context
	 *            Context
	 * @param cv
	 *            ContentValues
	 * @return the result of the insert
	 */
	public static long insertDrawing(Context context, ContentValues cv) {
		return getDatabaseHelper(context).insertDrawing(cv);
	}

	/**
	 * Update a drawing in the database.
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 * @param cv
	 *            ContentValues
	 * @return The number of rows updated
	 */
	public static int updateDrawing(Context context, long id, ContentValues cv) {
		return getDatabaseHelper(context).updateDrawing(cv, id);
	}

	/**
	 * Delete a drawing from the database.
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 * @return The number of rows deleted
	 */
	public static int deleteDrawing(Context context, long id) {
		return getDatabaseHelper(context).deleteDrawing(id);
	}

	/**
	 * Get a drawing folder name from the database.
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 * @return The name of the folder of the drawing matching the id provided
	 */
	public static String getFolderName(Context context, long id) {

		String folderName = "";
		DatabaseHelper db = getDatabaseHelper(context);

		// A LEFT JOIN still returns a row for a drawing whose folder is missing, with a null name.
		// An unknown drawing id returns no rows.
		Cursor c = db.rawQuery(
				"SELECT folders." + FolderColumns.NAME
						+ " FROM drawings LEFT JOIN folders ON drawings."
						+ DrawingColumns.ID_FOLDER + " = folders."
						+ FolderColumns._ID + " WHERE drawings."
						+ DrawingColumns._ID + " = " + id, new String[] {});
		// This cursor is closed here. Cursors returned by the other methods must be closed by the
		// caller.
		if (c != null) {
			// There should only be one parent if at all
			if (c.moveToFirst()) {
				folderName = c.getString(0);
			}
			c.close();
		}

		// Both a null name and an empty name fall back to the default folder name.
		if (folderName == null || folderName.length() <= 0) {
			folderName = context.getResources().getString(
					R.string.default_folder_name);
		}
		return folderName;
	}
}
