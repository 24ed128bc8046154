package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlatec.dmeasures.R;

import java.io.File;

/**
 * Folder database entity class
 * 
 */
public class Folder implements Parcelable {

	/** _id - folder id, the primary key id in the folders table */
	public long id;
	/** id_parent - id of parent folder of this folder. */
	public long idParent;
	/** name - folder name */
	public String name;

	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in Folder(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeLong(this.id);
		dest.writeLong(this.idParent);
		dest.writeString(this.name);
	}

	public static final Creator<Folder> CREATOR = new Creator<Folder>() {
		public Folder[] newArray(int size) {
			return new Folder[size];
		}

		public Folder createFromParcel(Parcel source) {
			return new Folder(source);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param c
	 *            Cursor
	 */
	public Folder(Cursor c) {
		// Requires a cursor with FolderColumns.QUERY_COLUMNS in that order.
		this.id = c.getLong(FolderColumns.ID_FOLDER_INDEX);
		this.idParent = c.getLong(FolderColumns.ID_PARENT_INDEX);
		this.name = c.getString(FolderColumns.FOLDER_NAME_INDEX);
	}

	/**
	 * Constructor
	 * 
	 * @param in
	 *            Parcel
	 */
	public Folder(Parcel in) {
		this.id = in.readLong();
		this.idParent = in.readLong();
		this.name = in.readString();
	}

	/**
	 * Constructor: Uninitialized folder
	 */
	public Folder() {
		this.id = -1;
		this.idParent = -1;
		this.name = "";
	}

	/**
	 * Get the folder name, or if the folder name is not set, returns a default name
	 * 
	 * @param context
	 *            Context
	 * @return the folder name
	 */
	public String getNameOrDefault(Context context) {
		return (this.name == null || this.name.length() == 0) ? context.getString(R.string.folder_name_default) : this.name;
	}

	/**
	 * Get folder name corresponding to id
	 * 
	 * @param context
	 *            Context 
	 * @param id
	 *            long
	 * @return String
	 */
	public static String getFolderName( Context context, long id) {
		// Returns "" when no folder has this id.
		String folderName = "";
		Cursor c = Folders.getFolderCursor(context, id);
		if (c != null) {
			if (c.moveToFirst()) {
				folderName = c.getString(FolderColumns.FOLDER_NAME_INDEX);
			}
			c.close();
		}
		return folderName;
	}

	/**
	 * Get folder path string corresponding to folder id
	 * 
	 * @param context
	 *            Context 
	 * @param id
	 *            long
	 * @param separator
	 *            String
	 * @return the folder names from the root down to the folder, joined by the separator
	 */
	public static String getFolderPath(Context context, long id, String separator) {
		// Prepends names while walking up through the parents. For example, with folder 2 named B
		// under folder 1 named A, and folder 1 with parent 0, getFolderPath(2, "/") gives "A/B".
		// An unknown id gives "".
		StringBuffer path = new StringBuffer();
		
		// Walk up from the folder id until root
		long currentFolderId = id;
		Cursor c = Folders.getFolderCursor(context, currentFolderId);
		while (c != null && c.moveToFirst()) {
			// Add current foldername to the beginning of the path
			String foldername = c
					.getString(FolderColumns.FOLDER_NAME_INDEX);
			currentFolderId = c.getLong(FolderColumns.ID_PARENT_INDEX);			
			c.close();
			
			// The separator goes only between names, never at the start or the end.
			if ( path.length() > 0 )
				path.insert(0, separator);
			path.insert(0, foldername);
			
			// Do not try to determine parent for root folder
			if (currentFolderId <= 0)
				break;
			
			// Query parent folder
			c = Folders.getFolderCursor(context, currentFolderId);
		}
		if (c != null)
			c.close();
		return path.toString();
	}

	/**
	 * Get the full folder path associated to the folder id
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            long
	 * @param root
	 *            File
	 * @return the folder path
	 */
	public static File getFolderPath(Context context, long id, File root) {
		// Adds a separator only when root lacks one. Example: root /r with the path A/B gives
		// /r/A/B.
		String path = root.getAbsolutePath();
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		path = path + getFolderPath(context, id, File.separator);
		return new File(path);
	}

	/**
	 * Gets the folder content values. Does not set folder id.
	 * 
	 * @return a content values object with the columns for a folder
	 */
	public ContentValues toContentValues() {
		// Leaves out the id, so the values fit both insert and update.
		ContentValues cv = new ContentValues(2);
		cv.put(FolderColumns.ID_PARENT, this.idParent);
		cv.put(FolderColumns.NAME, this.name);
		return cv;
	}
}
