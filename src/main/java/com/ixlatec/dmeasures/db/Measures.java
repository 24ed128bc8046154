/*
 * Gives static access to measures through the shared database helper: cursor queries sorted by
 * _id, lookups by measure id or by drawing, and insert, update and delete passed to the helper's
 * measure methods.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class Measures extends DatabaseEntities {
	
	public static Cursor getMeasuresCursor(Context context) {
		return getDatabaseHelper(context).query(
				"measueres", MeasureColumns.QUERY_COLUMNS, null, null,
				null, null, "_id ASC");
	}

	public static Cursor getMeasureCursor(Context context, String[] columns,
			String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query(
				"measueres", columns, selection, selectionArgs, null, null,
				"_id ASC");
	}

	/**
	 * The id is written into the selection text, and the cursor is moved to its first row so
	 * callers can read columns at once; on an empty result moveToFirst returns false and there is
	 * no row to read.
	 */
	public static Cursor getMeasureCursor(Context context, long idMeasure) {
		Cursor result = getMeasureCursor(context, MeasureColumns.QUERY_COLUMNS, MeasureColumns._ID + "=" + Long.toString(idMeasure), null);
		if (result.isBeforeFirst())
			result.moveToFirst();
		return result;
	}
	
	/**
	 * Binds the drawing id as a "?" argument, so the cursor lists every measure of that drawing in
	 * _id order.
	 */
	public static Cursor getMeasuresCursor(Context context, long idDrawing) {
		return getMeasureCursor(context, MeasureColumns.QUERY_COLUMNS, MeasureColumns.ID_DRAWING + "=?",
				new String[] { Long.toString(idDrawing) });
	}

	public static long insertMeasure(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertMeasure(values);
	}

	public static int updateMeasure(Context context, long idMeasure, ContentValues values) {
		return getDatabaseHelper(context).updateMeasure(values, idMeasure);
	}

	public static int deleteMeasure(Context context, long idMeasure) {
		return getDatabaseHelper(context).deleteMeasure(idMeasure);
	}

}
