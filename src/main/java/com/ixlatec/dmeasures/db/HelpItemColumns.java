/*
 * Names the help item table's columns, its MIME type and provider content URI, and a default
 * column list whose order the index constants follow, so a cursor built from QUERY_COLUMNS can be
 * read by index.
 */
package com.ixlatec.dmeasures.db;

import android.net.Uri;
import android.provider.BaseColumns;

import com.ixlatec.dmeasures.provider.FolderContentProvider;

public class HelpItemColumns implements BaseColumns {
	public static final String CONTENT_TYPE =  "vnd.android.cursor.dir/vnd.dsol512.helpitems";
	
	public static final String TITLE = "title";
	public static final String FILENAME = "filename";
	public static final String RANKING = "ranking";
	public static final String LANGUAGE = "language";
	
	/**
	 * These indexes match the positions in QUERY_COLUMNS: _ID 0, title 1, filename 2, ranking 3,
	 * language 4.
	 */
	public static final int HELPITEM_FILENAME_INDEX = 2;
	public static final int HELPITEM_TITLE_INDEX = 1;
	public static final int HELPITEM_RANKING_INDEX = 3;
	public static final int HELPITEM_LANGUAGE_INDEX = 4;
	
	public static final int ID_HELPITEM_INDEX = 0;
	
	public static final String DEFAULT_SORT_ORDER = "ranking ASC, title ASC";
	public static final Uri CONTENT_URI = Uri.parse("content://" + FolderContentProvider.getAuthority() + "/helpitems");
	public static final String[] QUERY_COLUMNS = { _ID, TITLE, FILENAME, RANKING, LANGUAGE};
}
