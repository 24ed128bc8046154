package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Static access to the "points" table. Every query sorts by seq ascending, so the points of a
 * measure arrive in sequence order.
 */
public class Points extends DatabaseEntities {

	/**
	 * Gets points cursor.
	 * 
	 * @param Context
	 *            context
	 * @return Cursor cursor to points table
	 */
	public static Cursor getPointsCursor(Context context) {
		return getDatabaseHelper(context).query("points",
				PointColumns.QUERY_COLUMNS, null, null, null, null,
				"seq ASC");
	}

	/**
	 * Gets point cursor.
	 * 
	 * @param Context
	 *            context
	 * @param columns
	 *            columns to be selected.
	 * @param selection
	 *            selection for the query.
	 * @param selectionArgs
	 *            selection arguments.
	 * @return Cursor cursor to point table.
	 */
	public static Cursor getPointCursor(Context context, String[] columns, String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("points",
				columns, selection, selectionArgs, null, null,
				"seq ASC");
	}

	/**
	 * Gets point cursor.
	 * 
	 * @param Context
	 *            context
	 * @param long
	 *            idPoint: id of the point.
	 * @return Cursor cursor to point table.
	 */
	public static Cursor getPointCursor(Context context, long idPoint) {
		Cursor result = getPointCursor(context, PointColumns.QUERY_COLUMNS,
				PointColumns._ID + "=" + Long.toString(idPoint), null);
		// Moves to the row when there is one, so the result can go straight into Point(Cursor). If
		// no row matches, the cursor ends after the last row and Point(Cursor) returns a default
		// point with id -1.
		if (result.isBeforeFirst())
			result.moveToFirst();
		return result;
	}

	/**
	 * Gets points cursor of a measure.
	 * 
	 * @param Context
	 *            context
	 * @param long
	 *            idMeasure: id of the measure.
	 * @return Cursor cursor to point table.
	 */
	public static Cursor getPointsCursor(Context context, long idMeasure) {
		// Gets every point of one measure, with measureId bound as an argument.
		return getPointCursor(context, PointColumns.QUERY_COLUMNS,
				PointColumns.ID_MEASURE + "=?", new String[] { Long.toString(idMeasure) });
	}

	/**
	 * Inserts a point.
	 * 
	 * @param context
	 * @param content
	 *            values.
	 * @return row id of the inserted point.
	 */
	public static long insertPoint(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertPoint(values);
	}

	/**
	 * Updates a point
	 * 
	 * @param context
	 * @param long idPoint: id of the point, to be updated.
	 * @param content
	 *            values.
	 * @return number of affected rows.
	 */
	public static int updatePoint(Context context, long idPoint, ContentValues values) {
		return getDatabaseHelper(context).updatePoint(values, idPoint);
	}

	/**
	 * Delete a point
	 * 
	 * @param context
	 * @param long idPoint: id of the point
	 */
	public static int deletePoint(Context context, long idPoint) {
		return getDatabaseHelper(context).deletePoint(idPoint);
	}
	
	/**
	 * Delete points of a measure
	 * 
	 * @param context
	 * @param long idMeasure: id of the measure, of which points should be deleted.
	 */
	public static int deletePoints(Context context, long idMeasure) {
		// The argument is a measure id, not a point id.
		return getDatabaseHelper(context).deletePoints(idMeasure);
	}
	
	
}
