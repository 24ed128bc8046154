/*
 * End-to-end Robolectric tests of the editor. Each test starts ReceiveImageActivity as a sharing
 * or editing app would, takes the intent it starts, builds the editor from it, and drives the
 * drawing view with synthetic touch events. Results are read back from the database through the
 * Measures and Drawings cursors, by column position, and from views, toasts and dialogs. Native
 * graphics mode makes the JPEGs really decode and the views really draw; AsyncTasks run on the
 * calling thread, and idle then runs what they posted, so each step is finished before its
 * assertions.
 */
package com.ixlatec.dmeasures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlatec.dmeasures.color.HueSelectionView;
import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Down time of the gesture in progress: set on ACTION_DOWN and repeated in every later event
	 * of the same gesture, as MotionEvent expects.
	 */
	private long downTime;

	@Before
	public void runTasksInline() {
		// AsyncTasks run on the calling thread; their onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Exports go through the shared pictures folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeDatabase() {
		// Runs after every test, so no test leaves the database of DatabaseEntities open for the
		// next.
		DatabaseEntities.closeDatabase();
	}

	/**
	 * A solid-colour JPEG of the given size at quality 90, used as the received picture.
	 */
	static File writeJpeg(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 90, 160));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static void idle() {
		// Runs everything due on the main looper, such as the onPostExecute of inline tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts ReceiveImageActivity as a host would and returns it once the drawing is made. */
	private ReceiveImageActivity receive(String action, Uri image) {
		Intent intent = new Intent(action).setType("image/jpeg").setClass(app, ReceiveImageActivity.class);
		// ACTION_SEND carries the picture as EXTRA_STREAM; other actions, such as ACTION_EDIT,
		// carry it as the intent data.
		if (Intent.ACTION_SEND.equals(action)) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
		} else {
			intent.setData(image);
		}
		// setup runs create, start and resume; idle then lets the drawing be made and the editor
		// started.
		ReceiveImageActivity activity = Robolectric.buildActivity(ReceiveImageActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Builds the editor from the intent ReceiveImageActivity started and draws it once. */
	private static <T extends EditDrawingActivity> ActivityController<T> open(Class<T> type, Intent intent) {
		// Fails early when ReceiveImageActivity started another editor than the one expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// visible attaches the window, so views are laid out with real sizes before draw renders
		// them once.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
		draw(controller.get());
		return controller;
	}

	static Bitmap draw(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private ActivityController<EditDrawingActivity> shareController() throws Exception {
		// A 240x320 JPEG in the cache folder, shared as a file: URI.
		ReceiveImageActivity receive = receive(Intent.ACTION_SEND, Uri.fromFile(writeJpeg(new File(app.getCacheDir(), "shared.jpg"), 240, 320)));
		return open(EditDrawingActivity.class, shadowOf(receive).getNextStartedActivity());
	}

	private EditDrawingActivity share() throws Exception {
		return shareController().get();
	}

	/** Sends one event to the view; xy holds x and y of each finger. */
	private void touch(View view, int action, float... xy) {
		// Example: touch(view, ACTION_MOVE, 10, 20, 30, 40) sends two fingers with ids 0 and 1, at
		// (10, 20) and (30, 40).
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = System.currentTimeMillis();
		}
		// The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, System.currentTimeMillis(), action, count, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static int pointerAction(int action, int index) {
		// The pointer index goes into the action's upper bits: ACTION_POINTER_DOWN with index 1
		// gives 0x105.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	/** Draws a measure with two fingers from (x1, y) to (x2, y). */
	private void twoFingerDrag(View view, float x1, float x2, float y) {
		// First finger down, second finger down 10 px off it, second finger moved to x2, then both
		// lifted in turn; idle runs whatever the gesture posted.
		touch(view, MotionEvent.ACTION_DOWN, x1, y);
		touch(view, pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), x1, y, x1 + 10, y + 10);
		touch(view, MotionEvent.ACTION_MOVE, x1, y, x2, y);
		touch(view, pointerAction(MotionEvent.ACTION_POINTER_UP, 1), x1, y, x2, y);
		touch(view, MotionEvent.ACTION_UP, x1, y);
		idle();
	}

	private long[] measureIds(long drawingId) {
		// Column 0 is the measure id; ids come in cursor order.
		Cursor cursor = Measures.getMeasuresCursor(app, drawingId);
		long[] ids = new long[cursor.getCount()];
		while (cursor.moveToNext()) {
			ids[cursor.getPosition()] = cursor.getLong(0);
		}
		cursor.close();
		return ids;
	}

	private String measureColumn(long drawingId, int column) {
		Cursor cursor = Measures.getMeasuresCursor(app, drawingId);
		// Needs at least one measure and reads the first.
		assertTrue(cursor.moveToFirst());
		String value = cursor.getString(column);
		cursor.close();
		return value;
	}

	private boolean drawingExists(long id) {
		Cursor cursor = Drawings.getDrawingCursor(app, id);
		boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	private static long drawingId(Activity editor) {
		// -1 when the editor was started without a drawing id.
		return editor.getIntent().getLongExtra("ID_DRAWING", -1);
	}

	@Test
	public void sharedJpegOpensEditorOnNewDrawingInDefaultFolder() throws Exception {
		EditDrawingActivity editor = share();
		long id = drawingId(editor);
		assertTrue(id > 0);
		// "$DEFAULT$" is the folder name a new shared drawing gets.
		assertEquals("$DEFAULT$", Drawings.getFolderName(app, id));
		Cursor cursor = Drawings.getDrawingCursor(app, id);
		assertTrue(cursor.moveToFirst());
		// Columns 3, 4 and 5 hold file: URIs, and the file behind each must exist.
		for (int column : new int[] { 3, 4, 5 }) {
			assertTrue(new File(Uri.parse(cursor.getString(column)).getPath()).exists());
		}
		cursor.close();
		// The photo is in the image view and the busy indicator is gone once the view has drawn.
		assertNotNull(editor.getDrawingDrawable());
		assertEquals(View.GONE, editor.findViewById(R.id.processing).getVisibility());
		// No measures yet: the help shows until it is tapped.
		View help = editor.findViewById(R.id.help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void sharedMissingFileOpensEditorShowingNotFound() throws Exception {
		// Nothing is written at this path, so the editor opens on a missing image.
		ReceiveImageActivity receive = receive(Intent.ACTION_SEND, Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")));
		EditDrawingActivity editor = open(EditDrawingActivity.class, shadowOf(receive).getNextStartedActivity()).get();
		View view = editor.findViewById(R.id.drawingview);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// "Image not found" in red at the top left
		int red = 0;
		// Counts clearly red pixels, red above 150 and green below 100, in the 120x12 corner; more
		// than 10 means the red text was drawn.
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 12; y++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.red(pixel) > 150 && Color.green(pixel) < 100) red++;
			}
		}
		assertTrue(red > 10);
	}

	/** A gallery's provider: the file path and orientation of its one picture, as the media store gives them. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static, so the test can set the picture before Robolectric creates the provider.
		 */
		static File picture;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Values fill columns by position, whatever the projection names: the path first, then
			// 0, further columns null, and only as many as were asked for.
			cursor.addRow(Arrays.copyOf(new Object[] { picture.getPath(), 0 }, projection.length));
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sharedGalleryPictureLeftInPlaceOpensAtFullSize() throws Exception {
		GalleryProvider.picture = writeJpeg(new File(app.getCacheDir(), "gallery.jpg"), 1200, 900);
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
		// With copy_original off, the editor is expected to show the gallery picture at its full
		// 1200 px width.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("copy_original", false).commit();
		ReceiveImageActivity receive = receive(Intent.ACTION_SEND, Uri.parse("content://gallery/images/1"));
		EditDrawingActivity editor = open(EditDrawingActivity.class, shadowOf(receive).getNextStartedActivity()).get();
		ImageView photo = editor.findViewById(R.id.drawingimage);
		assertEquals(1200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void twoFingerDragStoresArrowAndUndoRedoFollowIt() throws Exception {
		ActivityController<EditDrawingActivity> controller = shareController();
		EditDrawingActivity editor = controller.get();
		long id = drawingId(editor);
		View view = editor.findViewById(R.id.drawingview);
		twoFingerDrag(view, view.getWidth() * 0.3f, view.getWidth() * 0.7f, view.getHeight() * 0.5f);
		long[] ids = measureIds(id);
		assertEquals(1, ids.length);
		// Column 8 holds the measure type: "0" under the default settings, and "2" for the text
		// box set in keypadTypesTextBoxText.
		assertEquals("0", measureColumn(id, 8));

		// The history outlives a configuration change.
		editor = controller.recreate().get();
		assertTrue(editor.findViewById(R.id.undo).isEnabled());

		editor.findViewById(R.id.undo).performClick();
		assertEquals(0, measureIds(id).length);
		editor.findViewById(R.id.redo).performClick();
		// Redo brings back the same row id, not a new one.
		assertTrue(Arrays.equals(ids, measureIds(id)));
	}

	@Test
	public void oneFingerHoldAndDragStoresArrow() throws Exception {
		EditDrawingActivity editor = share();
		View view = editor.findViewById(R.id.drawingview);
		float x = view.getWidth() * 0.5f;
		float y = view.getHeight() * 0.5f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Advances the main looper's clock by a second while the finger rests, so anything the
		// editor delayed for a held finger runs before the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(view, MotionEvent.ACTION_MOVE, x + 20, y + 20);
		touch(view, MotionEvent.ACTION_UP, x + 20, y + 20);
		assertEquals(1, measureIds(drawingId(editor)).length);
	}

	@Test
	public void keypadTypesTextBoxText() throws Exception {
		// The settings give the starting measure: a green text box.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.DIMENSION_TYPE, "2")
				.putString(SettingsActivity.DIMENSION_COLOR, "00ff00").commit();
		EditDrawingActivity editor = share();
		long id = drawingId(editor);
		View view = editor.findViewById(R.id.drawingview);
		float y = view.getHeight() * 0.5f;
		twoFingerDrag(view, view.getWidth() * 0.3f, view.getWidth() * 0.7f, y);
		// Select mode, then a tap on the measure's middle opens the keypad for its text.
		editor.findViewById(R.id.mode_select).performClick();
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.5f, y);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.5f, y);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.keyboardcontainer).getVisibility());

		View keyboard = editor.findViewById(R.id.keyboard);
		// "\n" marks the delete key here: 1, 2, delete, 3 leaves "13".
		for (String key : new String[] { "1", "2", "\n", "3" }) {
			("\n".equals(key) ? editor.findViewById(R.id.key_del) : keyboard.findViewWithTag(key)).performClick();
		}
		idle();
		// Column 10 is the text, and column 12 the colour as hex without '#'.
		assertEquals("13", measureColumn(id, 10));
		assertEquals("2", measureColumn(id, 8));
		assertEquals("00ff00", measureColumn(id, 12));
	}

	@Test
	public void erasingAsksThenDeletes() throws Exception {
		EditDrawingActivity editor = share();
		long id = drawingId(editor);
		View view = editor.findViewById(R.id.drawingview);
		float y = view.getHeight() * 0.5f;
		twoFingerDrag(view, view.getWidth() * 0.3f, view.getWidth() * 0.7f, y);
		// The measure stays until the dialog's positive button is pressed.
		editor.findViewById(R.id.mode_erase).performClick();
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.5f, y);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.5f, y);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(1, measureIds(id).length);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, measureIds(id).length);
	}

	@Test
	public void hueBarColoursTheSelectedMeasure() throws Exception {
		EditDrawingActivity editor = share();
		long id = drawingId(editor);
		View view = editor.findViewById(R.id.drawingview);
		float y = view.getHeight() * 0.5f;
		twoFingerDrag(view, view.getWidth() * 0.3f, view.getWidth() * 0.7f, y);
		editor.findViewById(R.id.mode_select).performClick();
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.5f, y);
		// The edit buttons show while the finger is still down on the measure.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.editbuttons).getVisibility());
		touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.5f, y);

		editor.findViewById(R.id.editcolour).performClick();
		idle();
		draw(editor);
		HueSelectionView picker = editor.findViewById(R.id.colorpicker);
		// A tap 5 px from the top of the hue bar; the colour it gives must not be pure red and
		// must be stored on the selected measure.
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.5f, 5);
		touch(picker, MotionEvent.ACTION_UP, picker.getWidth() * 0.5f, 5);
		// Drops alpha and pads to six hex digits, e.g. 0xff00ff00 gives "00ff00".
		String hex = String.format("%06x", picker.getColor() & 0xffffff);
		assertFalse("ff0000".equals(hex));
		assertEquals(hex, measureColumn(id, 12));
	}

	/** ACTION_EDIT, then Done in the editor, then the given button of the Overwrite dialog. */
	private long editAndLeave(File image, int button) {
		ReceiveImageActivity receive = receive(Intent.ACTION_EDIT, Uri.fromFile(image));
		// ACTION_EDIT starts the editor for a result, so the intent is taken from the for-result
		// record.
		Intent started = shadowOf(receive).getNextStartedActivityForResult().intent;
		EditExternalPictureActivity editor = open(EditExternalPictureActivity.class, started).get();
		View view = editor.findViewById(R.id.drawingview);
		twoFingerDrag(view, view.getWidth() * 0.3f, view.getWidth() * 0.7f, view.getHeight() * 0.5f);
		editor.findViewById(R.id.done).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The drawing is still there while the dialog asks.
		long id = drawingId(editor);
		assertTrue(drawingExists(id));

		// Delivering the editor's result to ReceiveImageActivity makes it ask about overwriting;
		// after the button, the drawing is gone either way.
		shadowOf(receive).receiveResult(started, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		assertTrue(receive.isFinishing());
		assertFalse(drawingExists(id));
		return id;
	}

	@Test
	public void editDoneOverwriteWritesJpegOverInput() throws Exception {
		File image = writeJpeg(new File(app.getCacheDir(), "edited.jpg"), 240, 320);
		byte[] before = Files.readAllBytes(image.toPath());
		// The neutral button overwrites the input file.
		editAndLeave(image, DialogInterface.BUTTON_NEUTRAL);
		byte[] after = Files.readAllBytes(image.toPath());
		// The file has changed, a toast names it, and it still decodes as a JPEG.
		assertFalse(Arrays.equals(before, after));
		assertEquals(app.getString(R.string.msg_save_done, image.getPath()), ShadowToast.getTextOfLatestToast());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(image)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		assertEquals("image/jpeg", options.outMimeType);
	}

	@Test
	public void editDoneCancelLeavesNoDrawing() throws Exception {
		File image = writeJpeg(new File(app.getCacheDir(), "kept.jpg"), 240, 320);
		byte[] before = Files.readAllBytes(image.toPath());
		// The negative button leaves the input byte for byte as it was.
		editAndLeave(image, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Arrays.equals(before, Files.readAllBytes(image.toPath())));
	}
}
