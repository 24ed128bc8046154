/*
 * Robolectric tests that start FolderDialog and FileDialog with the intent extras their callers
 * pass, work them through list rows, the name field and the buttons, and check the result code and
 * the RESULT_PATH extra. Each test gets fresh folders from TemporaryFolder.
 */
package com.ixlatec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlatec.dialog.file.FileDialog;
import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.filedialog.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each adapter item is a Map whose "text" entry is the label the row shows, with a trailing
	 * slash for folders.
	 */
	private static List<String> rows(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add((String) ((Map<?, ?>) adapter.getItem(i)).get("text"));
		}
		return texts;
	}

	/**
	 * Rows are found by their exact label, slash included for folders; performItemClick goes
	 * through the list's item click listener.
	 */
	private static void tapRow(Activity a, String text) {
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, rows(a).indexOf(text), 0);
	}

	private static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.fdEditTextFile)).setText(text);
	}

	/** As FolderPreference starts it. */
	private FolderDialog folderDialog(String startPath) {
		Intent i = new Intent().setClass(context, FolderDialog.class);
		// START_PATH sets the first folder shown; the EXTRA_PREF_KEY value is expected back in the
		// result intent.
		i.putExtra("START_PATH", startPath);
		i.putExtra("SHOW_UNWRITABLE_FOLDERS", true);
		i.putExtra("EXTRA_PREF_KEY", "export_folder");
		return Robolectric.buildActivity(FolderDialog.class, i).setup().get();
	}

	/** As ReceiveImageActivity's Save as starts it. */
	private FileDialog fileDialog() throws Exception {
		// One folder, one name that FILENAME_REGEXP accepts and one it rejects.
		tmp.newFolder("sub");
		tmp.newFile("a.jpg");
		tmp.newFile("b.txt");
		Intent i = new Intent().setClass(context, FileDialog.class);
		i.putExtra("DEFAULT_FILENAME", "a.jpg");
		i.putExtra("START_PATH", tmp.getRoot().getPath());
		i.putExtra("FILENAME_REGEXP", ".*\\.(jpg|jpeg|JPG|JPEG)");
		return Robolectric.buildActivity(FileDialog.class, i).setup().get();
	}

	@Test
	public void folderDialogStartsAtExistingParentGoesIntoSubfolderAndReturnsItWithTheKey() throws Exception {
		File photos = tmp.newFolder("photos");
		// The start path does not exist; the dialog is expected to show its nearest existing
		// parent, the temporary root, where the photos row lies.
		FolderDialog dialog = folderDialog(new File(tmp.getRoot(), "missing/deeper").getPath());
		tapRow(dialog, "photos/");
		dialog.findViewById(R.id.fdButtonSelect).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(photos.getPath(), result.getStringExtra("RESULT_PATH"));
		assertEquals("export_folder", result.getStringExtra("EXTRA_PREF_KEY"));
	}

	@Test
	public void folderDialogRefusesAnExistingNameAndOpensTheFolderItCreates() throws Exception {
		tmp.newFolder("photos");
		FolderDialog dialog = folderDialog(tmp.getRoot().getPath());
		dialog.findViewById(R.id.fdButtonNew).performClick();
		type(dialog, "photos");
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		// An existing name only raises the toast; a new name is created on disk and then becomes
		// the selected folder.
		assertEquals(context.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());

		type(dialog, "new");
		dialog.findViewById(R.id.fdButtonCreate).performClick();
		assertTrue(new File(tmp.getRoot(), "new").isDirectory());
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(new File(tmp.getRoot(), "new").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void fileDialogListsFoldersAndMatchingFilesAndATapChoosesAFile() throws Exception {
		FileDialog dialog = fileDialog();
		List<String> rows = rows(dialog);
		// Folders are listed whatever the filter; files only when their names match it.
		assertTrue(rows.contains("sub/"));
		assertTrue(rows.contains("a.jpg"));
		assertFalse(rows.contains("b.txt"));

		tapRow(dialog, "a.jpg");
		// Tapping a file ends the dialog at once with that file's full path.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(new File(tmp.getRoot(), "a.jpg").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void fileDialogIgnoresAnEmptyNameAndReturnsATypedNamesFullPath() throws Exception {
		FileDialog dialog = fileDialog();
		// A name of blanks counts as empty: Select does nothing and the dialog stays open.
		type(dialog, " ");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertFalse(dialog.isFinishing());

		type(dialog, "new.jpg");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(new File(tmp.getRoot(), "new.jpg").getPath(), shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	@Test
	public void fileDialogCancelReturnsCanceled() throws Exception {
		FileDialog dialog = fileDialog();
		dialog.findViewById(R.id.fdButtonCancel).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
	}
}
