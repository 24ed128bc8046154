/*
 * Keeps one shared DatabaseHelper built lazily from the application context; both methods lock on
 * the class, so creation and closing cannot interleave.
 */
package com.ixlatec.dmeasures.db;

import android.content.Context;
import android.util.Log;

public class DatabaseEntities {

	protected static DatabaseHelper databaseHelper = null;

	/**
	 * @return Get an instance of the DatabaseHelper.
	 */
	public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			Log.d(DatabaseEntities.class.getSimpleName(), "Create database helper");
			databaseHelper = new DatabaseHelper(context.getApplicationContext());
		}

		return databaseHelper;
	}

	/**
	 * Closes the database
	 */
	public static synchronized void closeDatabase() {
		if (databaseHelper != null) {
			Log.d(DatabaseEntities.class.getSimpleName(), "Close database helper");
			databaseHelper.close();
			// Cleared so the next getDatabaseHelper call builds a new helper rather than returning
			// the closed one.
			databaseHelper = null;
		}
	}
}
