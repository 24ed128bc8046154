/*
 * Gives static access to help items through the database helper obtained from DatabaseEntities.
 * Its query methods return cursors sorted by ranking, then title, and insert, update and delete
 * are passed on to the helper's help item methods.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class HelpItems extends DatabaseEntities {

	public static Cursor getHelpItemsCursor(Context context) {
		return getDatabaseHelper(context).query(
				"helpitems", HelpItemColumns.QUERY_COLUMNS, null, null,
				null, null, "ranking ASC, title ASC");
	}

	/**
	 * Callers choose the columns and the filter, while the fixed sort keeps the order the same as
	 * getHelpItemsCursor; each "?" in selection is bound from selectionArgs.
	 */
	public static Cursor getHelpItemCursor(Context context, String[] columns,
			String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query(
				"helpitems", columns, selection, selectionArgs, null, null,
				"ranking ASC, title ASC");
	}

	/**
	 * idHelpItem is matched against HelpItemColumns._ID, so this returns at most one help item.
	 */
	public static Cursor getHelpItemCursor(Context context, long idHelpItem) {
		return getHelpItemCursor(context, HelpItemColumns.QUERY_COLUMNS, HelpItemColumns._ID + "=?",
				new String[] { Long.toString(idHelpItem) });
	}

	/**
	 * Returns whatever row id the helper's insertHelpItem reports for the new row.
	 */
	public static long insertHelpItem(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertHelpItem(values);
	}

	public static int updateHelpItem(Context context, long idHelpItem, ContentValues values) {
		return getDatabaseHelper(context).updateHelpItem(values, idHelpItem);
	}

	public static int deleteHelpItem(Context context, long idHelpItem) {
		return getDatabaseHelper(context).deleteHelpItem(idHelpItem);
	}
}
