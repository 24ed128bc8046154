package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Static access to the "helpitems" table. All queries sort by ranking and then title, the same as
 * DEFAULT_SORT_ORDER.
 */
public class HelpItems extends DatabaseEntities {

	public static Cursor getHelpItemsCursor(Context context) {
		return getDatabaseHelper(context).query(
				"helpitems", HelpItemColumns.QUERY_COLUMNS, null, null,
				null, null, "ranking ASC, title ASC");
	}

	public static Cursor getHelpItemCursor(Context context, String[] columns,
			String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query(
				"helpitems", columns, selection, selectionArgs, null, null,
				"ranking ASC, title ASC");
	}

	/**
	 * idDrawing is matched against HelpItemColumns._ID, so this returns at most one help item.
	 */
	public static Cursor getHelpItemCursor(Context context, long idDrawing) {
		return getHelpItemCursor(context, HelpItemColumns.QUERY_COLUMNS, HelpItemColumns._ID + "=?",
				new String[] { Long.toString(idDrawing) });
	}

	public static long insertHelpItem(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertHelpItem(values);
	}

	public static int updateHelpItem(Context context, long idDrawing, ContentValues values) {
		return getDatabaseHelper(context).updateHelpItem(values, idDrawing);
	}

	public static int deleteHelpItem(Context context, long idDrawing) {
		return getDatabaseHelper(context).deleteHelpItem(idDrawing);
	}
}
