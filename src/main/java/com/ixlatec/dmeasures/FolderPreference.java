/*
 * A settings entry that, when tapped, opens the folder-picker activity for result instead of a
 * dialog. The picker starts at the stored path and is told to list unwritable folders too. This
 * preference's key goes with the request, under EXTRA_PREF_KEY. setResultFolder records a chosen
 * folder and shows it in the summary.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.util.FileUtil;

public class FolderPreference extends DialogPreference {
	public static final int PICK_FOLDER_RESULT = 649;
	public static final String EXTRA_PREF_KEY = "EXTRA_PREF_KEY";
	
	private String resultFolder;
		
	public FolderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onClick () {
		SharedPreferences prefs = getSharedPreferences();
		// When nothing is stored under this key yet, the picker starts at the absolute path of the
		// default save folder.
		String startPath = prefs.getString(getKey(), FileUtil.getDefaultSaveFolder().getAbsolutePath());
		
		Intent i = new Intent();
		i.setClass(getContext(), FolderDialog.class);
		i.putExtra("START_PATH", startPath);
		i.putExtra("SHOW_UNWRITABLE_FOLDERS", true);
		// The request code PICK_FOLDER_RESULT is used below, and the hosting context must be an
		// Activity for the cast there to succeed.
		i.putExtra(EXTRA_PREF_KEY, getKey());
		
		((Activity) getContext()).startActivityForResult(i, PICK_FOLDER_RESULT);
	}

	public String getResultFolder() {
		return resultFolder;
	}

	public void setResultFolder(String resultFolder) {
		this.resultFolder = resultFolder;
		// The summary string is a format pattern that takes the folder path as its single
		// argument.
		String pattern = getContext().getResources().getString(R.string.export_folder_summary);
		setSummary(String.format(pattern, resultFolder));
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// Lets a long folder path wrap over up to ten lines.
		summary.setMaxLines(10);
	}
}
