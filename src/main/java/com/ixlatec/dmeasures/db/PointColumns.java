/*
 * Defines the point table's column names, its MIME type, a content URI nested under measures, and
 * QUERY_COLUMNS with its index constants. DEFAULT_SORT_ORDER sorts by seq, so a measure's points
 * come back in sequence.
 */
package com.ixlatec.dmeasures.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

public class PointColumns implements BaseColumns {
	public static final String CONTENT_TYPE =  "vnd.android.cursor.dir/vnd.dsol512.points";
	
	public static final String ID_MEASURE = "measureId";
	public static final String X = "x";
	public static final String Y = "y";
	public static final String SEQUENCE = "seq";
	
	/**
	 * These indexes follow QUERY_COLUMNS. Point(Cursor) reads the columns through them.
	 */
	public static final int ID_MEASURE_INDEX = 1;
	
	public static final int POINT_X_INDEX = 2;
	public static final int POINT_Y_INDEX = 3;
	public static final int SEQUENCE_INDEX = 4;
	public static final int ID_POINT_INDEX = 0;
	
	public static final String DEFAULT_SORT_ORDER = "seq ASC";
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority() + "/folders/drawings/measures/points");
	/**
	 * ID_POINT_INDEX 0 and SEQUENCE_INDEX 4 match _ID and seq at the two ends of this array.
	 */
	public static final String[] QUERY_COLUMNS = { _ID, ID_MEASURE, X, Y, SEQUENCE};
}
