/*
 * Checks, under Robolectric, that ids taken from the app's R, test.demo.R and
 * com.ixlatec.filedialog.R each resolve to the expected string or resource entry name in the
 * running application.
 */
package com.ixlatec.dmeasures;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void handWrittenRClassesKeepTheirPinnedIds() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("$DEFAULT$", context.getString(R.string.default_folder_name));
		// The test.demo id must give the same text as the app's own app_name.
		assertEquals(context.getString(R.string.app_name), context.getString(test.demo.R.string.app_name));
		assertEquals("Folder name:", context.getString(com.ixlatec.filedialog.R.string.folder_name));
		assertEquals("text", context.getResources().getResourceEntryName(test.demo.R.id.text));
		assertEquals("main", context.getResources().getResourceEntryName(test.demo.R.layout.main));
	}
}
