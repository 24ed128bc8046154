/*
 * Runs the base export task with a `DMeasuresXmlExporter` over a readable database, so image
 * copies and zipping are included.
 */
package com.ixlatec.dmeasures.backup;

import android.content.Context;

import com.ixlatec.dmeasures.db.DatabaseEntities;

public class DMeasuresXmlExporterTask extends ExportDataAsXmlTask {

	public DMeasuresXmlExporterTask(Context context) {
		super(context);
	}
	
	@Override
	protected DataXmlExporter getDataXmlExporter(String ... args) {
		return new DMeasuresXmlExporter(DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(), mContext);
	}
	
}
