/*
 * Builds a SharePickerAdapter over hand-made folder and drawing rows in a real ExpandableListView
 * and clicks row check boxes to see how a check spreads between a folder, its drawings and its
 * sub-folders. Groups and children are parallel lists: the children at index i belong to the group
 * at index i.
 */
package com.ixlatec.dmeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePickerAdapterTest {
	private ExpandableListView list;
	private SharePickerAdapter adapter;
	private ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
	private ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
	private String thumb;

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static HashMap<String, String> row(String... keyValues) {
		HashMap<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			row.put(keyValues[i], keyValues[i + 1]);
		return row;
	}

	private void addGroup(String id, String parentId, String... childIds) {
		groups.add(row("_id", id, "parentId", parentId, "name", "Folder " + id));
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Every drawing row points at the same thumbnail file.
		for (String childId : childIds)
			rows.add(row("_id", childId, "name", "Drawing " + childId, "thumbnail", thumb));
		children.add(rows);
	}

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An 8 by 8 PNG written to the files dir gives each thumbnail URI a file that decodes.
		File file = new File(context.getFilesDir(), "thumb.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		thumb = Uri.fromFile(file).toString();
		// Folders 2 and 7 have parent 0; folder 5 sits inside 2 and holds drawing 12.
		addGroup("2", "0", "10", "11");
		addGroup("5", "2", "12");
		addGroup("7", "0", "13");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ExpandableListView(activity);
		adapter = new SharePickerAdapter(activity, list, groups, children);
		list.setAdapter(adapter);
		// Only the first group is expanded, which gives the five rows listed in the test.
		list.expandGroup(0);
		activity.setContentView(list);
		layout();
	}

	private void layout() {
		// Runs tasks due within one second, so the list's posted updates and layout finish before
		// the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The check box of the row at the flat list position. */
	private CheckBox check(int position) {
		// Child views match flat positions only while the list starts at its first row.
		return (CheckBox) list.getChildAt(position).findViewById(R.id.check);
	}

	@Test
	public void checkingAGroupChecksItsChildrenAndSubGroup() {
		// rows: 0 folder 2, 1 drawing 10, 2 drawing 11, 3 folder 5, 4 folder 7
		check(0).performClick();
		layout();
		assertTrue(check(1).isChecked());
		assertTrue(check(3).isChecked());
		assertFalse(check(4).isChecked());
		// Checking folder 2 selects its own drawings and the one in sub-folder 5, but nothing in
		// folder 7.
		assertEquals(Arrays.asList("10", "11", "12"), adapter.getSelectedChildIds());

		check(2).performClick();
		layout();
		// Unchecking one drawing clears its folder's box while the other selections stay.
		assertFalse(check(0).isChecked());
		assertEquals(Arrays.asList("10", "12"), adapter.getSelectedChildIds());

		check(2).performClick();
		layout();
		// Checking it again, with all rows of the folder checked, checks the folder once more.
		assertTrue(check(0).isChecked());
	}
}
