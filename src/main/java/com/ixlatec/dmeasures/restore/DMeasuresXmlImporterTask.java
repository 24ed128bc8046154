/*
 * Runs the import with a DMeasuresXmlImporter and, when built with replace set, first clears
 * existing user data; the four-argument constructor never replaces.
 */
package com.ixlatec.dmeasures.restore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixlatec.dmeasures.task.TaskListener;

public class DMeasuresXmlImporterTask extends ImportDataXmlTask {

	boolean mReplace = false;
	
	public DMeasuresXmlImporterTask(SQLiteDatabase database, Context context, TaskListener publisher, int mode, boolean replace) {
		super(database, context, publisher, mode);
		mReplace = replace;
	}
	
	public DMeasuresXmlImporterTask(SQLiteDatabase database, Context context, TaskListener publisher, int mode) {
		this(database, context, publisher, mode, false);
	}
	
	@Override
	protected DataXmlImporter getDataXmlImporter(String... paths) {
		return new DMeasuresXmlImporter(db, mContext);
	}
	
	@Override
	protected void beforeRestore() {
		super.beforeRestore();
		if (mReplace) {
			// Replace mode empties drawings, measueres and points, and all folders except those
			// named $DEFAULT$ and $UP$, after super.beforeRestore has run.
			db.execSQL("DELETE FROM folders WHERE name != '$DEFAULT$' AND name != '$UP$'");
			db.execSQL("DELETE FROM drawings");
			db.execSQL("DELETE FROM measueres");
			db.execSQL("DELETE FROM points");
		}
	}
	
	public boolean isReplaceExisting() {
		return mReplace;
	}
}
