/*
 * Lists one folder at a time as tappable rows and moves through the file system as rows are
 * tapped. showStartFolder picks the first folder, browseTo rebuilds the rows and the path label,
 * and onListItemClick maps a tapped position back to its File through rowFiles, which browseTo
 * fills in the same order as the adapter's rows. Subclasses must set a layout holding R.id.path
 * and the list before calling showStartFolder, and use the protected hooks to decide which entries
 * show and what a file tap or a folder change does.
 */
package com.ixlatec.dialog;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatec.filedialog.R;
import com.ixlatec.folder.util.FolderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part FileDialog and FolderDialog share: the current folder's path (R.id.path) above a list
 * of rows (root, up, the storage roots, then the folders and files of the current folder by name).
 * A tap on a folder row opens that folder; subclasses choose which entries are listed and what a
 * tap on a file does.
 */
public abstract class BrowserActivity extends ListActivity {
	private static final String STATE_CURRENT_DIR = "CURRENT_DIR";
	private static final String ROW_ICON = "icon";
	private static final String ROW_TEXT = "text";

	protected File currentDir;
	/**
	 * One File per adapter row, in the same order, so a row position indexes it directly; addRow
	 * is the only writer apart from the clear at the start of browseTo.
	 */
	private final List<File> rowFiles = new ArrayList<File>();

	/** Row layout holding R.id.fdrowimage and R.id.fdrowtext. */
	protected abstract int getRowLayout();

	/** Whether an entry of the current folder is listed. */
	protected abstract boolean isListed(File file);

	protected int getFolderIcon(File dir) {
		return R.drawable.folder;
	}

	protected void onFileClicked(File file) {
	}

	/** Called each time the list shows another folder. */
	protected void onFolderShown(File dir) {
	}

	/**
	 * Shows the saved folder, else startPath (the external storage folder when null), or its
	 * nearest existing parent when it does not exist.
	 */
	protected void showStartFolder(String startPath, Bundle savedInstanceState) {
		// A saved folder wins over startPath, so a recreated dialog stays where the user had gone.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_DIR)) {
			startPath = savedInstanceState.getString(STATE_CURRENT_DIR);
		}
		// The path is made absolute so getParentFile can climb to the root. For example, a start
		// path of /sdcard/new/sub where only /sdcard exists ends at /sdcard. The loop also stops
		// at the root even when the root is not a directory.
		File dir = new File(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath()).getAbsoluteFile();
		while (dir.getParentFile() != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		browseTo(dir);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentDir != null) {
			outState.putString(STATE_CURRENT_DIR, currentDir.getPath());
		}
	}

	/** Lists dir; an unreadable folder is not entered (its message shows instead). */
	protected void browseTo(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a readable directory.
		if (files == null) {
			Toast.makeText(this, getString(R.string.cant_read_folder, dir.getPath()), Toast.LENGTH_SHORT).show();
			// With a folder already on screen, the list stays as it is; on the first call an empty
			// list is shown instead, so the screen still gets its path label and navigation rows.
			if (currentDir != null) {
				return;
			}
			files = new File[0];
		}
		currentDir = dir;
		rowFiles.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		File parent = dir.getParentFile();
		if (parent != null) {
			// The root row is left out when the parent already is the root: for /sdcard only Up is
			// shown, since Up already leads to /.
			if (parent.getParentFile() != null) {
				addRow(rows, new File("/"), R.drawable.root, getString(R.string.root));
			}
			addRow(rows, parent, R.drawable.level_up, getString(R.string.up));
		}
		for (String storage : FolderUtil.getStorageDirectories()) {
			// The storage root being shown gets no row of its own.
			if (!storage.equals(dir.getPath())) {
				addRow(rows, new File(storage), R.drawable.sdcard, getString(R.string.sdcard) + " (" + storage + ")");
			}
		}
		// Names are sorted once, ignoring case; the two passes below then put all folders before
		// all files, each group kept in that order.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			if (f.isDirectory() && isListed(f)) {
				addRow(rows, f, getFolderIcon(f), f.getName() + "/");
			}
		}
		for (File f : files) {
			if (!f.isDirectory() && isListed(f)) {
				addRow(rows, f, R.drawable.file, f.getName());
			}
		}
		((TextView) findViewById(R.id.path)).setText(getString(R.string.location) + ": " + dir.getPath());
		setListAdapter(new SimpleAdapter(this, rows, getRowLayout(), new String[] {ROW_ICON, ROW_TEXT}, new int[] {R.id.fdrowimage, R.id.fdrowtext}));
		onFolderShown(dir);
	}

	private void addRow(List<Map<String, Object>> rows, File file, int icon, String text) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ROW_ICON, icon);
		row.put(ROW_TEXT, text);
		rows.add(row);
		rowFiles.add(file);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Root, up and storage rows are directories, so they take the browseTo branch just like
		// listed subfolders.
		File file = rowFiles.get(position);
		if (file.isDirectory()) {
			browseTo(file);
		} else {
			onFileClicked(file);
		}
	}
}
