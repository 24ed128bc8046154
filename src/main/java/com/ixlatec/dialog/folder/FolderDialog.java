/*
 * Lets a caller pick a folder it can write to, optionally making a new one first, and returns its
 * path. Two button bars share the screen: the select bar (New, Select) and the create bar (name
 * field, Create, Cancel); the New listener and showSelect swap them. Only folders are listed, so
 * BrowserActivity's file rows never appear. onFolderShown runs after each browseTo, sets the
 * buttons for the folder now shown and goes back to the select bar.
 */
package com.ixlatec.dialog.folder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlatec.dialog.BrowserActivity;
import com.ixlatec.filedialog.R;

import java.io.File;

/**
 * Picks a folder. In: START_PATH (may not exist yet: the dialog starts at its nearest existing
 * parent), SHOW_UNWRITABLE_FOLDERS (unwritable folders are listed with their own icon and cannot
 * be chosen), EXTRA_PREF_KEY. New creates a folder in the current one and opens it. Select returns
 * RESULT_OK with the current folder in RESULT_PATH and EXTRA_PREF_KEY echoed back.
 */
public class FolderDialog extends BrowserActivity {
	public static final String START_PATH = "START_PATH";
	public static final String SHOW_UNWRITABLE_FOLDERS = "SHOW_UNWRITABLE_FOLDERS";
	public static final String EXTRA_PREF_KEY = "EXTRA_PREF_KEY";
	public static final String RESULT_PATH = "RESULT_PATH";

	private boolean showUnwritableFolders;
	private View selectLayout;
	private View createLayout;
	private EditText folderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_dialog_main);

		// False unless asked for: unwritable folders are then hidden rather than shown with the
		// no-access icon.
		showUnwritableFolders = getIntent().getBooleanExtra(SHOW_UNWRITABLE_FOLDERS, false);
		selectLayout = findViewById(R.id.fdLinearLayoutSelect);
		createLayout = findViewById(R.id.fdLinearLayoutCreate);
		folderName = (EditText) findViewById(R.id.fdEditTextFile);

		findViewById(R.id.fdButtonNew).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				folderName.setText("");
				selectLayout.setVisibility(View.GONE);
				createLayout.setVisibility(View.VISIBLE);
			}
		});
		// Cancel only closes the create bar; it does not end the dialog.
		findViewById(R.id.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelect();
			}
		});
		findViewById(R.id.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createFolder();
			}
		});
		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// onFolderShown disables Select for an unwritable folder, so the returned folder
				// was writable when it was shown.
				result.putExtra(RESULT_PATH, currentDir.getPath());
				result.putExtra(EXTRA_PREF_KEY, getIntent().getStringExtra(EXTRA_PREF_KEY));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		showStartFolder(getIntent().getStringExtra(START_PATH), savedInstanceState);
	}

	private void showSelect() {
		createLayout.setVisibility(View.GONE);
		selectLayout.setVisibility(View.VISIBLE);
	}

	private void createFolder() {
		// A blank name leaves the create bar open and does nothing.
		String name = folderName.getText().toString().trim();
		if (name.length() == 0) {
			return;
		}
		File dir = new File(currentDir, name);
		// exists() is also true for a file of that name, which blocks the folder as well.
		if (dir.exists()) {
			Toast.makeText(this, R.string.folder_already_exists, Toast.LENGTH_SHORT).show();
		} else if (!dir.mkdir()) {
			Toast.makeText(this, R.string.folder_creation_failed, Toast.LENGTH_SHORT).show();
		} else {
			// Opening the new folder also runs onFolderShown, which closes the create bar.
			browseTo(dir);
		}
	}

	@Override
	protected int getRowLayout() {
		return R.layout.folder_dialog_row;
	}

	@Override
	protected boolean isListed(File file) {
		return file.isDirectory() && (showUnwritableFolders || file.canWrite());
	}

	@Override
	protected int getFolderIcon(File dir) {
		return dir.canWrite() ? R.drawable.folder : R.drawable.folder_noaccess;
	}

	@Override
	protected void onFolderShown(File dir) {
		// Writability is read for the folder now shown, so moving into an unwritable folder
		// disables both Select and New.
		boolean writable = dir.canWrite();
		findViewById(R.id.fdButtonSelect).setEnabled(writable);
		findViewById(R.id.fdButtonNew).setEnabled(writable);
		showSelect();
	}
}
