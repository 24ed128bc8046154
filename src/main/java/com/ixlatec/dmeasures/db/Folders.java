package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Static access to the "folders" table. Every read here sorts by name ascending, so callers always
 * get folders in alphabetical order.
 */
public class Folders extends DatabaseEntities {

	/**
	 * Gets folders cursor.
	 * 
	 * @param Context
	 *            context
	 * @return Cursor cursor to folders table
	 */
	public static Cursor getFoldersCursor(Context context) {
		return getDatabaseHelper(context).query("folders",
				FolderColumns.QUERY_COLUMNS, null, null, null, null,
				"name ASC");
	}

	/**
	 * Gets folder cursor.
	 * 
	 * @param Context
	 *            context
	 * @param columns
	 *            columns to be selected.
	 * @param selection
	 *            selection for the query.
	 * @param selectionArgs
	 *            selection arguments.
	 * @return Cursor cursor to folder table.
	 */
	public static Cursor getFolderCursor(Context context,
			String[] columns, String selection, String[] selectionArgs) {
		return getDatabaseHelper(context).query("folders",
				columns, selection, selectionArgs, null, null,
				"name ASC");
	}

	/**
	 * Gets folder id.
	 * 
	 * @param Context
	 *            context
	 * @param String
	 *            name: name of the folder
	 * @return Cursor cursor to folder id.
	 */
	public static Cursor getFolderCursor(Context context, String name) {
		// Only the _ID column is selected, so this cursor gives the ids of folders whose name
		// matches exactly. The name is bound as an argument, not spliced into the SQL.
		return getFolderCursor(context, new String[] { FolderColumns._ID }, "name=?" , new String[] {name});
	}
	
	/**
	 * Gets folder cursor.
	 * 
	 * @param Context
	 *            context
	 * @param long
	 *            idFolder: id of the folder.
	 * @return Cursor cursor to folder table.
	 */
	public static Cursor getFolderCursor(Context context, long idFolder) {
		// Returns all QUERY_COLUMNS for a single folder, with the id bound as a text argument.
		return getFolderCursor(context, FolderColumns.QUERY_COLUMNS, FolderColumns._ID + "=?", new String[] {Long.toString(idFolder)});
	}
	
	/**
	 * Gets subfolder cursor.
	 * 
	 * @param Context
	 *            context
	 * @param long
	 *            idParent: id of the parent folder.
	 * @return Cursor cursor to folder table.
	 */
	public static Cursor getFolderCursorByParent(Context context, long idParent) {
		// Ids of zero or below mean the top level. Those folders have a NULL parentId, which
		// "parentId=?" can never match, so "IS NULL" is used instead, or one of zero or below,
		// as a new Folder saved through toContentValues stores -1.
		if (idParent > 0) {
			return getFolderCursor(context, FolderColumns.QUERY_COLUMNS,
					"parentId=?",
					new String[] { Long.toString(idParent) });
		} else {
			return getFolderCursor(context, FolderColumns.QUERY_COLUMNS,
					"parentId IS NULL OR parentId <= 0", null);
		}
	}

	/**
	 * Inserts a folder
	 * 
	 * @param context
	 * @param content
	 *            values.
	 * @return row id of the inserted folder.
	 */
	public static long insertFolder(Context context, ContentValues values) {
		return getDatabaseHelper(context).insertFolder(values);
	}

	/**
	 * Updates a folder
	 * 
	 * @param context
	 * @param long idFolder: id of the folder, to be updated.
	 * @param content
	 *            values.
	 * @return number of affected rows.
	 */
	public static int updateFolder(Context context, long idFolder, ContentValues values) {
		return getDatabaseHelper(context).updateFolder(values, idFolder);
	}

	/**
	 * Delete a folder
	 * 
	 * @param context
	 * @param long idFolder id of the folder
	 */
	public static int deleteFolder(Context context, long idFolder) {
		return getDatabaseHelper(context).deleteFolder(idFolder);
	}
}
