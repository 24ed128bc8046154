/*
 * Lets a caller pick an existing file or type a name for one, and returns the path as the activity
 * result. Browsing comes from BrowserActivity; this class adds the name field, the Select and
 * Cancel buttons, the file-name filter and the result.
 */
package com.ixlatec.dialog.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlatec.dialog.BrowserActivity;
import com.ixlatec.filedialog.R;

import java.io.File;

/**
 * Picks a file or names a new one. In: START_PATH (optional, else the external storage folder),
 * DEFAULT_FILENAME (optional, fills the name field), FILENAME_REGEXP (only matching files are
 * listed; folders always are). A tap on a file, or Select with a typed name (a file in the current
 * folder, which may not exist yet), returns RESULT_OK with the full path in RESULT_PATH; Cancel
 * returns RESULT_CANCELED.
 */
public class FileDialog extends BrowserActivity {
	public static final String START_PATH = "START_PATH";
	public static final String DEFAULT_FILENAME = "DEFAULT_FILENAME";
	public static final String FILENAME_REGEXP = "FILENAME_REGEXP";
	public static final String RESULT_PATH = "RESULT_PATH";

	private String filenameRegexp;
	private EditText fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);

		// Null lists every file. matches() must cover the whole name, so .*\.txt lists a.txt but
		// not a.txt.bak.
		filenameRegexp = getIntent().getStringExtra(FILENAME_REGEXP);
		fileName = (EditText) findViewById(R.id.fdEditTextFile);
		// The default is applied only on the first creation, so a name typed before a rotation is
		// not replaced by it.
		if (savedInstanceState == null && getIntent().hasExtra(DEFAULT_FILENAME)) {
			fileName.setText(getIntent().getStringExtra(DEFAULT_FILENAME));
		}

		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blank or space-only names do nothing; a name containing a separator points below
				// the current folder.
				String name = fileName.getText().toString().trim();
				if (name.length() > 0) {
					returnPath(new File(currentDir, name));
				}
			}
		});
		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// This comes last because browseTo writes the path label and the list, which exist only
		// after setContentView.
		showStartFolder(getIntent().getStringExtra(START_PATH), savedInstanceState);
	}

	@Override
	protected int getRowLayout() {
		return R.layout.file_dialog_row;
	}

	@Override
	protected boolean isListed(File file) {
		// Folders are always listed so the user can still move through folders that hold no
		// matching file.
		return file.isDirectory() || filenameRegexp == null || file.getName().matches(filenameRegexp);
	}

	@Override
	protected void onFileClicked(File file) {
		returnPath(file);
	}

	private void returnPath(File file) {
		Intent result = new Intent();
		result.putExtra(RESULT_PATH, file.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
}
