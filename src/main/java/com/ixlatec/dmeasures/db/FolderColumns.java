package com.ixlatec.dmeasures.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

/*
 * Folder table columns and type.
 * 
 */
public class FolderColumns implements BaseColumns {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dsol512.folders";

	public static final String DEFAULT_SORT_ORDER = FolderColumns.NAME + " ASC";
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority()
			+ "/folders");

	/** id_parent - id of parent folder in the folders table */
	public static final String ID_PARENT = "parentId";
	/** name - folder name */
	public static final String NAME = "name";

	/**
	 * This order must match the *_INDEX constants below. A parent id of 0 or less marks a root
	 * folder for getFolderPath.
	 */
	public static final String[] QUERY_COLUMNS = { 
		FolderColumns._ID,
		FolderColumns.ID_PARENT,
		FolderColumns.NAME,
	};

	/** column index of the id field */
	public static final int ID_FOLDER_INDEX = 0;
	/** column index of the id_parent field */
	public static final int ID_PARENT_INDEX = 1;
	/** column index of the folder name field */
	public static final int FOLDER_NAME_INDEX = 2;
}
