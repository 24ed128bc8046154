/*
 * Drives the settings screen under Robolectric the way a user does: it opens the screen from the
 * launcher intent, taps preference rows through the list adapter and answers the dialogs and
 * activity results those taps start. Each test then reads the default shared preferences, the
 * preference widgets and the static state in MeasureFactory and Measure to see that a change is
 * stored and reaches its readers. Every helper idles the main looper after acting, so posted work
 * has run before anything is asserted.
 */
package com.ixlatec.dmeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the activity writes, read back to check stored types and
	 * values.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/** Started as the launcher starts the app. */
	private SettingsActivity open() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Also checks that the manifest's launcher entry is the settings activity.
		assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, launch).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A tap on the preference's row, as the user does it. */
	@SuppressWarnings("deprecation")
	private static void tap(SettingsActivity a, String key) {
		Preference p = a.findPreference(key);
		// The preference is found in the root adapter by identity, and its position there is the
		// one the list view clicks.
		android.widget.ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) {
				a.getListView().performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key + " not listed");
	}

	@SuppressWarnings("deprecation")
	private static CheckBoxPreference box(SettingsActivity a, String key) {
		return (CheckBoxPreference) a.findPreference(key);
	}

	/**
	 * Depth-first search of the view tree that returns the first SeekBar in child order, or null
	 * when there is none.
	 */
	private static SeekBar findSeekBar(View v) {
		if (v instanceof SeekBar) {
			return (SeekBar) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	@Test
	public void launcherOpensSettingsWithTheReadersDefaults() {
		SettingsActivity a = open();
		// Stored with the types and defaults their readers use.
		assertEquals(10, prefs.getInt("freehand_quality", -1));
		assertEquals(80, prefs.getInt("export_quality", -1));
		assertEquals(80, prefs.getInt("export_quality_pdf", -1));
		assertEquals("A4", prefs.getString("pdf_paper_size", null));
		assertEquals("2", prefs.getString("dimension_thickness", null));
		assertEquals("0", prefs.getString("dimension_type", null));
		assertEquals("1", prefs.getString("dimension_subtype", null));
		assertEquals("ff0000", prefs.getString("dimension_color", null));
		assertTrue(prefs.getBoolean("text_auto_orientation", false));
		assertFalse(prefs.getBoolean("prof_annotations", true));
		// No multitouch here: one-finger creation is forced on.
		assertTrue(box(a, "onefinger_creation").isChecked());
		// Disabled as well as checked, so the user cannot turn it off.
		assertFalse(box(a, "onefinger_creation").isEnabled());
		// With nothing stored, the summary shows the default save folder's absolute path in the
		// export_folder_summary format.
		assertEquals(context.getString(R.string.export_folder_summary, FileUtil.getDefaultSaveFolder().getAbsolutePath()),
				a.findPreference("export_folder").getSummary().toString());
	}

	@Test
	public void horizontalTextDisablesAndClearsAutoOrientation() {
		SettingsActivity a = open();
		// Turning horizontal text on both disables auto orientation and writes false for it.
		tap(a, "text_horizontal");
		assertTrue(prefs.getBoolean("text_horizontal", false));
		assertFalse(box(a, "text_auto_orientation").isEnabled());
		assertFalse(prefs.getBoolean("text_auto_orientation", true));

		// Turning it off again enables the box but leaves it unchecked: the cleared value is not
		// brought back.
		tap(a, "text_horizontal");
		assertTrue(box(a, "text_auto_orientation").isEnabled());
		assertFalse(box(a, "text_auto_orientation").isChecked());
	}

	@Test
	public void professionalAnnotationsReachMeasureFactoryAtOnce() {
		// Set false first, so the true read below can only come from the tap.
		MeasureFactory.useProfessionalAnnotations(false);
		SettingsActivity a = open();
		tap(a, "prof_annotations");
		// The cast selects the Context overload; with a null context the value still reads true.
		assertTrue(MeasureFactory.useProfessionalAnnotations((Context) null));
		assertEquals("250mm", arrowLabel(a, "250", "mm"));
		// With professional annotations on, the prime and double prime in the text come out as an
		// apostrophe and a straight quote.
		assertEquals("3'4\"", arrowLabel(a, "3\u20324\u2033", null));
	}

	/** The label the editor draws for an arrow measure. */
	private static String arrowLabel(Context context, String text, String unit) {
		Measure m = new Measure();
		m.type = Measure.TYPE_ARROW;
		m.text = text;
		m.dimension = unit;
		return MeasureFactory.getTextCenter(context, m, new Paint(), 0, 0, 100, 0, 50, 0).text;
	}

	@Test
	public void freehandQualityIsStoredFromOneAndResetsThePointTolerance() {
		// Reset before the first read, so before is computed for this test's starting preferences.
		Measure.resetPointTolerance();
		SettingsActivity a = open();
		float before = Measure.getPointTolerance(context);
		tap(a, "freehand_quality");
		AlertDialog dialog = (AlertDialog) ((SeekBarPreference) a.findPreference("freehand_quality")).getDialog();
		SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
		// The bar runs 0 to 14 and stores progress plus one, so values 1 to 15: the default 10
		// shows as 9 and progress 14 stores 15.
		assertEquals(14, bar.getMax());
		assertEquals(9, bar.getProgress());
		bar.setProgress(14);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15, prefs.getInt("freehand_quality", -1));
		// Raising the quality from 10 to 15 must leave a tolerance one sixth of the earlier one,
		// so the value is recomputed after the change.
		assertEquals(before / 6, Measure.getPointTolerance(context), 1e-6f);
	}

	@Test
	public void pickedExportFolderIsStoredAndShownAndAnEmptyResultChangesNothing() {
		SettingsActivity a = open();
		tap(a, "export_folder");
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The tap starts FolderDialog for a result, with the preference key as an extra that the
		// result carries back.
		assertEquals(FolderPreference.PICK_FOLDER_RESULT, started.requestCode);
		assertEquals(FolderDialog.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("export_folder", started.intent.getStringExtra("EXTRA_PREF_KEY"));

		Intent result = new Intent().putExtra("EXTRA_PREF_KEY", "export_folder").putExtra("RESULT_PATH", "/sdcard/Plans");
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("/sdcard/Plans", prefs.getString("export_folder", null));
		String summary = context.getString(R.string.export_folder_summary, "/sdcard/Plans");
		assertEquals(summary, a.findPreference("export_folder").getSummary().toString());

		// A copy of that result with an empty RESULT_PATH leaves the stored path and the summary
		// as they were.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent(result).putExtra("RESULT_PATH", ""));
		assertEquals("/sdcard/Plans", prefs.getString("export_folder", null));
		assertEquals(summary, a.findPreference("export_folder").getSummary().toString());
	}
}
