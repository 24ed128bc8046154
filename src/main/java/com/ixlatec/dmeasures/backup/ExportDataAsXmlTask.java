/*
 * Runs an XML data export off the UI thread. A progress dialog is shown first, and the background
 * step passes all task arguments to the exporter, which subclasses choose through
 * `getDataXmlExporter`. The background step returns null on success or the `IOException` message
 * on failure. That result then picks a success or error alert that stays until the user presses
 * OK.
 */
package com.ixlatec.dmeasures.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.DatabaseEntities;

import java.io.IOException;

public class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {
	
	protected Context mContext;
	protected ProgressDialog dialog;
	
	public ExportDataAsXmlTask(Context context) {
		this.mContext = context;
		// The dialog is built in the constructor from the given context and shown in
		// `onPreExecute`.
		dialog = new ProgressDialog(this.mContext);
	}

	@Override
	protected void onPreExecute() {
	    dialog.setMessage(mContext.getResources().getString(R.string.export_xml_progress_message));
	    dialog.show();
	}
	
	@Override
	protected String doInBackground(String... args) {
		String errMsg = null;
		DataXmlExporter exporter = getDataXmlExporter(args);
		try {
			exporter.export(args);
		} catch (IOException e) {
			Log.e(e.getMessage(), e);
			// A non-null result signals failure to `onPostExecute`.
			errMsg = e.getMessage();
		}
		return errMsg;
	}
	
	/**
	 * Hook for subclasses, called once per run with the same arguments that are later passed to
	 * `export`.
	 */
	protected DataXmlExporter getDataXmlExporter(String ... args) {
		return new DataXmlExporter(DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(), mContext);
	}

	@Override
    protected void onPostExecute(final String errMsg) {
        // Dismissed only if still showing, so a dialog already closed is left alone.
        if (dialog.isShowing())
           dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (errMsg == null) {
        	builder.setMessage(R.string.export_xml_success);
        	builder.setTitle(R.string.title_done);
        	builder.setIcon(android.R.drawable.ic_dialog_info);
        } else {
        	// The failure text joins the localized message and the exception message with " - ".
        	builder.setMessage(new StringBuilder(mContext.getResources().getString(R.string.export_xml_failure)).append(" - ").append(errMsg).toString());
        	builder.setTitle(R.string.title_error);
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        // Non-cancelable, so only the OK button closes the result dialog.
        builder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
}
