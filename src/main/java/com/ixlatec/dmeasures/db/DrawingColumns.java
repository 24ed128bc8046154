package com.ixlatec.dmeasures.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

/**
 * Data columns and table definition for the drawings database table
 * 
 */
public class DrawingColumns implements BaseColumns {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dsol512.drawings";

	/**
	 * Drawings list alphabetically by name unless the caller sorts otherwise.
	 */
	public static final String DEFAULT_SORT_ORDER = DrawingColumns.NAME + " ASC";
	
	// This content Uri is served by the FolderContentProvider
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority()
			+ "/folders/drawings");

	/** id_folder - id of the parent folder of this drawing in the folders table */
	public static final String ID_FOLDER = "folderId";
	/** name - name of the drawing */
	public static final String NAME = "name";
	/** image - name of the image file belonging to this drawing. This is optional (can be null). */
	public static final String IMAGE = "image";
	/** thumbnail - name of the thumbnail file belonging to this drawing. This is optional (can be null). */
	public static final String THUMBNAIL = "thumbnail";
	/** fullImage - uri of the full size image belonging to this drawing. This is optional (can be null). */
	public static final String FULLIMAGE = "fullimage";
	/** dbversion - the dbversion used for the drawing database measures */
	public static final String DBVERSION = "dbversion";
	/** orientation - the orientation used for the drawing rotated view */
	public static final String ORIENTATION = "orientation";

	/**
	 * This order must match the *_INDEX constants below, since Drawing(Cursor) reads values by
	 * position. Adding a column means updating both.
	 */
	public static final String[] QUERY_COLUMNS = { 
		DrawingColumns._ID,
		DrawingColumns.ID_FOLDER,
		DrawingColumns.NAME,
		DrawingColumns.IMAGE,
		DrawingColumns.THUMBNAIL,
		DrawingColumns.FULLIMAGE,
		DrawingColumns.DBVERSION,
		DrawingColumns.ORIENTATION,
	};

	/** column index of the id_drawing field */
	public static final int ID_DRAWING_INDEX = 0;
	/** column index of the id_folder field */
	public static final int ID_FOLDER_INDEX = 1;
	/** column index of the name field */
	public static final int DRAWING_NAME_INDEX = 2;
	/** column index of the image field */
	public static final int DRAWING_IMAGE_INDEX = 3;
	/** column index of the thumbnail field */
	public static final int DRAWING_THUMBNAIL_INDEX = 4;
	/** column index of the fullImage field */
	public static final int DRAWING_FULLIMAGE_INDEX = 5;
	/** column index of the dbversion field */
	public static final int DRAWING_DBVERSION_INDEX = 6;
	/** column index of the orientation field */
	public static final int DRAWING_ORIENTATION_INDEX = 7;
}
