/*
 * Runs a DataXmlImporter on a background thread inside one database transaction while a
 * non-cancelable ProgressDialog is shown. doInBackground builds the importer through an
 * overridable factory, then calls beforeRestore, restore and afterRestore. It marks the
 * transaction successful only in MODE_PROCESS, so a MODE_VERIFY run checks the file and then rolls
 * back. The result is null on success or an error message, which onPostExecute hands to the
 * listener. Progress reaches the dialog as message, increment and maximum strings sent by the
 * update methods.
 */
package com.ixlatec.dmeasures.restore;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.task.TaskListener;

public class ImportDataXmlTask extends AsyncTask<String, String, String>  {
	public static final int 	MODE_PROCESS = 0,
								MODE_VERIFY = 1;

	protected String[] mArgs = null;
	protected TaskListener mListener = null;
	protected ProgressDialog dialog;
	protected Context mContext;
	protected SQLiteDatabase db;
	protected int mMode;

	public ImportDataXmlTask(SQLiteDatabase db, Context context, TaskListener listener, int mode) {
		mContext = context;
		dialog = new ProgressDialog(mContext);
		this.db = db;
		mMode = mode;
		this.mListener = listener;
	}
	
	public ImportDataXmlTask(SQLiteDatabase db, Context context, TaskListener listener) {
		this(db, context, listener, MODE_PROCESS);
	}
	
	@Override
	protected void onPreExecute() {
		dialog.setMessage(mContext.getResources().getString(mMode == MODE_VERIFY ? 
				R.string.import_xml_progress_message_verify : R.string.import_xml_progress_message));
		dialog.setCancelable(false);
		dialog.show();
		
    }

	@Override
	protected String doInBackground(String ... args) {
		mArgs = args;
    	// beforeRestore, restore and afterRestore share this transaction, so a failure in any of
    	// them undoes every imported row.
    	db.beginTransaction();
    	try {
    		DataXmlImporter dm = getDataXmlImporter(args);
    		dm.setTask(this);
    		beforeRestore();
    		dm.restore(args, mMode);
    		afterRestore();
			if (mMode == MODE_PROCESS) {
	    		db.setTransactionSuccessful();
			}
    	} catch (Exception e) {
    		Log.e(e.getMessage(), e);
    		// The error is returned instead of thrown; an empty message is replaced by the
    		// exception class name.
    		return (e.getMessage() == null || e.getMessage().length() == 0) ? "An unknown error has occurred : " + e.getClass().getName() : e.getMessage();
    	} finally {
    		// Rolls back unless setTransactionSuccessful was reached.
    		db.endTransaction();
    	}
    	
		return null;
	}

	protected void beforeRestore() {
		// do nothing by default
	}

	protected void afterRestore() {
		// do nothing by default
	}

	/**
	 * Factory hook that lets subclasses choose the importer from args.
	 */
	protected DataXmlImporter getDataXmlImporter(String ... args) {
		return new DataXmlImporter(db, mContext);
	}
	
	@Override
	protected void onPostExecute(final String errMsg) {
		if (dialog.isShowing()) {
            dialog.dismiss();
        }
		if (mListener != null) {
			mListener.onTaskExecuted(this, errMsg);
		}
	}
	
    @Override
    protected void onProgressUpdate(String... values) {
    	// values holds message, increment and maximum, and an empty or missing entry leaves that
    	// setting alone. Example: updateProgressMessage(m, 50) sends {text, "", "50"}, which shows
    	// a bar from 0 to 50, and updateProgress(1) then sends {"", "1"}, which advances it by
    	// one.
    	if (values != null) {
    		if (values.length > 2 && values[2].length() > 0) {
    			int max = Integer.parseInt(values[2]);
    			// A maximum of 0 selects a spinner; switching between spinner and bar replaces the
    			// dialog with a new non-cancelable one.
    			if (max == 0) {
    				if (!dialog.isIndeterminate()) {
	    				dialog.dismiss();
	    				dialog = new ProgressDialog(mContext);
	    				dialog.setCancelable(false);
	    				if (values[0].length() > 0)
	    	    			dialog.setMessage(values[0]);
    				}
    				dialog.setIndeterminate(true);
    				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			} else {
    				if (dialog.isIndeterminate()) {
	    				dialog.dismiss();
	    				dialog = new ProgressDialog(mContext);
	    				dialog.setCancelable(false);
	    				if (values[0].length() > 0)
	    	    			dialog.setMessage(values[0]);
    				}
    				dialog.setIndeterminate(false);
    				dialog.setMax(max);
	    			dialog.setProgress(0);
	    			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			}
    			if (!dialog.isShowing())
    				dialog.show();
    		}
    		
    		if (values.length > 0 && values[0].length() > 0)
    			dialog.setMessage(values[0]);
    		if (values.length > 1 && values[1].length() > 0)
    			dialog.incrementProgressBy(Integer.parseInt(values[1]));
    	}
    	super.onProgressUpdate(values);
    }
    
    /**
     * Safe to call from the background thread, because publishProgress delivers the values to
     * onProgressUpdate on the UI thread.
     */
    public final void updateProgressMessage(int message) {
    	publishProgress(new String[] {mContext.getResources().getString(message)});
    }
    
    public final void updateProgressMessage(int message, int max) {
    	publishProgress(new String[] {mContext.getResources().getString(message), "", Integer.toString(max) });
    }
    
    public final void updateProgress(int progress) {
    	publishProgress(new String[] {"", Integer.toString(progress)});
    }

    public final void updateMaximumProgress(int max) {
    	publishProgress(new String[] {"", "", Integer.toString(max)});
    }
    
    public SQLiteDatabase getDatabase() {
    	return this.db;
    }

    public int getMode() {
    	return mMode;
    }

    public String[] getArguments() {
    	return mArgs;
    }
}
