/*
 * Runs the editor for one stored drawing and links DrawingView to the controls around it. Buttons,
 * the lock and the hue bars set the mode and the next measure's type, subtype and colours, which
 * DrawingView reads through the getters; DrawingView calls back to set the photo and its matrix,
 * enable undo, redo and zoom, and open the edit bar or keypad for a measure. Changes to an
 * existing measure go through updateMeasure, into the view and then the database. Mode and measure
 * settings survive recreation through instance state, and the undo and redo lists through the
 * retained object.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.ixlatec.dmeasures.color.HueSelectionView;
import com.ixlatec.dmeasures.color.OnColorChangedListener;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.undo.RestorePoint;

import java.util.ArrayList;

/**
 * The editor of one drawing (extra ID_DRAWING): the photo in an image view behind the
 * DrawingView, and the controls that drive the view. DrawingView asks this activity for the
 * edit mode and the measure type, subtype and colours, and hands it the photo, its matrix and
 * the state of undo, redo and zoom.
 */
public class EditDrawingActivity extends Activity implements View.OnClickListener, OnColorChangedListener {
	/**
	 * Row id of the drawing in the database; values of 0 or less make onCreate finish at once.
	 */
	public static final String EXTRA_ID_DRAWING = "ID_DRAWING";

	/**
	 * MODE_DRAW to MODE_ZOOM are indexes into MODE_IDS; MODE_BLOCK is never stored as the mode.
	 */
	public static final int MODE_DRAW = 1;
	public static final int MODE_ERASE = 2;
	public static final int MODE_EDIT = 3;
	public static final int MODE_MOVE = 4;
	public static final int MODE_SELECT = 5;
	public static final int MODE_ZOOM = 6;
	/**
	 * Returned by getLastActionMode while the lock is on: a touch in draw mode then always starts
	 * a new measure instead of picking one under the finger.
	 */
	public static final int MODE_BLOCK = 7;

	private static final String STATE_EDIT_MODE = "EDIT_MODE";
	private static final String STATE_MODE_BEFORE_EDIT = "MODE_BEFORE_EDIT";
	private static final String STATE_MEASURE_TYPE = "MEASURE_TYPE";
	private static final String STATE_MEASURE_SUBTYPE = "MEASURE_SUBTYPE";
	private static final String STATE_MEASURE_COLOR = "MEASURE_COLOR";
	private static final String STATE_MEASURE_TEXTCOLOR = "MEASURE_TEXTCOLOR";
	private static final String STATE_SELECTED_MEASURE = "SELECTED_MEASURE";

	/**
	 * The subtypes of each measure type (0 arrow, 1 angle, 2 text box, 3 freehand), as
	 * MeasureFactory draws them.
	 */
	private static final int[][] SUBTYPES = {
			{ Measure.SUBTYPE_ARROW_START_END, Measure.SUBTYPE_ARROW_END, Measure.SUBTYPE_ARROW_MARK_OVERFLOW,
					Measure.SUBTYPE_ARROW_MARK, Measure.SUBTYPE_ARROW_SPLIT, Measure.SUBTYPE_ARROW_HALF_OPEN,
					Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE, Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 },
			{ Measure.SUBTYPE_NONE },
			{ Measure.SUBTYPE_TEXT_SMALL, Measure.SUBTYPE_TEXT_MEDIUM, Measure.SUBTYPE_TEXT_LARGE },
			{ Measure.SUBTYPE_FREEHAND_THIN, Measure.SUBTYPE_FREEHAND_MEDIUM, Measure.SUBTYPE_FREEHAND_THICK,
					Measure.SUBTYPE_FREEHAND_DOTTED } };
	/**
	 * Radio button of each mode, by mode number. The value 0 marks index 0, which is no mode, and
	 * MODE_EDIT, which has no button and is entered only through enterEditMode.
	 */
	private static final int[] MODE_IDS = { 0, R.id.mode_draw, R.id.mode_erase, 0, R.id.mode_move, R.id.mode_select, R.id.mode_zoom };
	/**
	 * Radio button of each measure type, by type number, so the types used here run 0 to 3 in the
	 * SUBTYPES order.
	 */
	private static final int[] TYPE_IDS = { R.id.type_arrow, R.id.type_angle, R.id.type_text, R.id.type_freehand };

	protected DrawingView mDrawingView = null;
	private ImageView mImageView = null;
	/**
	 * The last matrix DrawingView gave, kept so applyDrawingMatrix can run again when the bitmap
	 * changes.
	 */
	private final Matrix mDrawingMatrix = new Matrix();

	private int mEditMode = MODE_DRAW;
	/** The mode to go back to when editing a measure or its text ends. */
	private int mModeBeforeEdit = MODE_DRAW;
	/**
	 * Set by the lock check box and read only through getLastActionMode.
	 */
	private boolean mBlock = false;
	/** The arrow subtype of the settings, which the other types do not share. */
	private int mArrowSubType = Measure.SUBTYPE_ARROW_START_END;
	private int mMeasureType = Measure.TYPE_ARROW;
	private int mMeasureSubType = Measure.SUBTYPE_ARROW_START_END;
	/**
	 * Colours are six hex digits with no alpha, as colorChanged writes them.
	 */
	private String mMeasureColor = "ff0000";
	private String mMeasureTextColor = "ffffff";
	/** The measure the edit controls work on, -1 when they are hidden. */
	private long mEditMeasureId = -1;
	/** The text box the keypad types into, -1 when it is hidden. */
	private long mTextMeasureId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_edit);

		mImageView = (ImageView) findViewById(R.id.drawingimage);
		mDrawingView = (DrawingView) findViewById(R.id.drawingview);
		mDrawingView.setVisibility(View.VISIBLE);
		findViewById(R.id.controls).setVisibility(View.VISIBLE);
		int[] buttons = { R.id.mode_draw, R.id.mode_erase, R.id.mode_move, R.id.mode_select, R.id.mode_zoom,
				R.id.type_arrow, R.id.type_angle, R.id.type_text, R.id.type_freehand, R.id.lock, R.id.style,
				R.id.colour, R.id.zoomup, R.id.zoomdown, R.id.history, R.id.undo, R.id.redo, R.id.done,
				R.id.editstyle, R.id.edittext, R.id.editcomment, R.id.editunit, R.id.editcolour, R.id.editclose,
				R.id.colorclose, R.id.help };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		((HueSelectionView) findViewById(R.id.colorpicker)).setOnColorChangedListener(this);
		((HueSelectionView) findViewById(R.id.textcolorpicker)).setOnColorChangedListener(this);

		// The starting measure comes from the settings (list preferences, kept as text), with
		// DrawingView's own defaults.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The settings must hold integers here, or parseInt throws; the type later indexes
		// TYPE_IDS and SUBTYPES.
		mMeasureType = Integer.parseInt(prefs.getString(SettingsActivity.DIMENSION_TYPE, "0"));
		mArrowSubType = Integer.parseInt(prefs.getString(SettingsActivity.DIMENSION_SUBTYPE, "1"));
		mMeasureSubType = mArrowSubType;
		mMeasureColor = prefs.getString(SettingsActivity.DIMENSION_COLOR, mMeasureColor);

		if (savedInstanceState != null) {
			// Saved values override the settings, so a rotation keeps what was chosen on screen.
			mEditMode = savedInstanceState.getInt(STATE_EDIT_MODE, mEditMode);
			mModeBeforeEdit = savedInstanceState.getInt(STATE_MODE_BEFORE_EDIT, mModeBeforeEdit);
			mMeasureType = savedInstanceState.getInt(STATE_MEASURE_TYPE, mMeasureType);
			mMeasureSubType = savedInstanceState.getInt(STATE_MEASURE_SUBTYPE, mMeasureSubType);
			mMeasureColor = savedInstanceState.getString(STATE_MEASURE_COLOR, mMeasureColor);
			mMeasureTextColor = savedInstanceState.getString(STATE_MEASURE_TEXTCOLOR, mMeasureTextColor);
			// An edit in progress is not carried over; its mode ends with it.
			if (mEditMode == MODE_EDIT) {
				mEditMode = mModeBeforeEdit;
			}
		}
		// These run even without saved state, so the radio groups show the starting mode and type.
		setEditMode(mEditMode);
		setMeasureType(mMeasureType);

		// -1 also stands for a missing extra, so a start without one leaves at once.
		long drawingId = getIntent().getLongExtra(EXTRA_ID_DRAWING, -1);
		if (drawingId <= 0) {
			// ReceiveImageActivity passes -1 when the drawing could not be made.
			finish();
			return;
		}
		mDrawingView.setActivity(this);
		mDrawingView.setDrawingId(drawingId);

		Object retained = getLastNonConfigurationInstance();
		// The retained object is present only after a configuration change.
		if (retained instanceof Object[]) {
			@SuppressWarnings("unchecked")
			ArrayList<RestorePoint> undoPoints = (ArrayList<RestorePoint>) ((Object[]) retained)[0];
			@SuppressWarnings("unchecked")
			ArrayList<RestorePoint> redoPoints = (ArrayList<RestorePoint>) ((Object[]) retained)[1];
			mDrawingView.setUndoRedoPoints(undoPoints, redoPoints);
		}
		if (savedInstanceState != null) {
			// The selection is restored after the drawing id is set; -1 means none.
			mDrawingView.setSelectedMeasureId(savedInstanceState.getLong(STATE_SELECTED_MEASURE, -1));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_EDIT_MODE, mEditMode);
		outState.putInt(STATE_MODE_BEFORE_EDIT, mModeBeforeEdit);
		outState.putInt(STATE_MEASURE_TYPE, mMeasureType);
		outState.putInt(STATE_MEASURE_SUBTYPE, mMeasureSubType);
		outState.putString(STATE_MEASURE_COLOR, mMeasureColor);
		outState.putString(STATE_MEASURE_TEXTCOLOR, mMeasureTextColor);
		outState.putLong(STATE_SELECTED_MEASURE, mDrawingView.getSelectedMeasureId());
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainNonConfigurationInstance() {
		// Handed to the next instance after a configuration change; onCreate reads index 0 as the
		// undo list and index 1 as the redo list.
		return new Object[] { mDrawingView.getUndoPoints(), mDrawingView.getRedoPoints() };
	}

	public void onClick(View v) {
		int id = v.getId();
		// Mode buttons are checked first: the index of the matching id is the mode, and index 3
		// holds 0, which no button id equals.
		for (int mode = 1; mode < MODE_IDS.length; mode++) {
			if (id == MODE_IDS[mode]) {
				setEditMode(mode);
				return;
			}
		}
		for (int type = 0; type < TYPE_IDS.length; type++) {
			if (id == TYPE_IDS[type]) {
				setMeasureType(type);
				// Arrows go back to the arrow subtype from the settings; other types start at
				// their first subtype, so text starts small.
				mMeasureSubType = type == Measure.TYPE_ARROW ? mArrowSubType : SUBTYPES[type][0];
				// Picking a type also switches any other mode back to drawing.
				setEditMode(MODE_DRAW);
				return;
			}
		}
		if (id == R.id.lock) {
			// The lock only changes what getLastActionMode reports; the radio groups stay as they
			// are.
			mBlock = ((CheckBox) v).isChecked();
		} else if (id == R.id.style) {
			// Style steps the next measure's subtype, wrapping as nextSubType does.
			mMeasureSubType = nextSubType(mMeasureType, mMeasureSubType);
		} else if (id == R.id.colour || id == R.id.editcolour) {
			// The same colour panel serves new measures and the edited one; colorChanged tells
			// them apart by mEditMeasureId.
			findViewById(R.id.colorpanel).setVisibility(View.VISIBLE);
		} else if (id == R.id.colorclose) {
			findViewById(R.id.colorpanel).setVisibility(View.GONE);
		} else if (id == R.id.zoomup) {
			mDrawingView.zoomUp();
		} else if (id == R.id.zoomdown) {
			mDrawingView.zoomDown();
		} else if (id == R.id.history) {
			showHistoryControls(!isHistoryVisible());
		} else if (id == R.id.undo) {
			mDrawingView.undoAction();
		} else if (id == R.id.redo) {
			mDrawingView.redoAction();
		} else if (id == R.id.done) {
			done();
		} else if (id == R.id.help) {
			// The help overlay is itself a button and hides when tapped.
			v.setVisibility(View.GONE);
		} else if (id == R.id.editclose) {
			closeEditButtons();
		} else {
			// The remaining ids are the edit bar's buttons. The view's selection is first set to
			// the measure being edited, so getSelectedMeasure returns that measure.
			mDrawingView.setSelectedMeasureId(mEditMeasureId);
			Measure measure = mDrawingView.getSelectedMeasure();
			if (measure == null) {
				return;
			}
			if (id == R.id.editstyle) {
				// The view changes the subtype first; the subtype and third point are then read
				// back from measure and written together.
				mDrawingView.updateMeasureSubType(measure.id, nextSubType(measure.type, measure.subtype));
				// A subtype change may move the third point too.
				ContentValues values = new ContentValues(3);
				values.put(MeasureColumns.SUBTYPE, measure.subtype);
				values.put(MeasureColumns.X3, measure.x3);
				values.put(MeasureColumns.Y3, measure.y3);
				Measures.updateMeasure(this, measure.id, values);
			} else if (id == R.id.edittext) {
				askMeasureValue(measure.id, MeasureColumns.TEXT, measure.text);
			} else if (id == R.id.editcomment) {
				askMeasureValue(measure.id, MeasureColumns.COMMENT, measure.comment);
			} else if (id == R.id.editunit) {
				askMeasureValue(measure.id, MeasureColumns.DIMENSION, measure.dimension);
			}
		}
	}

	/**
	 * Returns the subtype after subType in its type's row, wrapping to the first. The last
	 * subtype, or one not in the row, also gives the first. For an angle, whose row has one entry,
	 * the loop never runs and SUBTYPE_NONE comes back.
	 */
	private static int nextSubType(int type, int subType) {
		int[] subTypes = SUBTYPES[type];
		for (int i = 0; i < subTypes.length - 1; i++) {
			if (subTypes[i] == subType) {
				return subTypes[i + 1];
			}
		}
		return subTypes[0];
	}

	/**
	 * The dialog starts with the current value; Cancel changes nothing, and OK stores the text as
	 * typed, even when it is empty.
	 */
	private void askMeasureValue(final long measureId, final String column, String value) {
		final EditText input = new EditText(this);
		input.setText(value);
		new AlertDialog.Builder(this).setView(input).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// measureId and column are final so the listener can still use them after
						// this method has returned.
						updateMeasure(measureId, column, input.getText().toString());
					}
				})
				.show();
	}

	/**
	 * Changes one text column of a measure in the view (which records the restore point) and in
	 * the database.
	 */
	protected void updateMeasure(long measureId, String column, String value) {
		// Any column other than the first four is taken as the text colour, so only the five
		// columns the callers use may be passed.
		if (MeasureColumns.TEXT.equals(column)) {
			mDrawingView.updateMeasureText(measureId, value);
		} else if (MeasureColumns.COMMENT.equals(column)) {
			mDrawingView.updateMeasureComment(measureId, value);
		} else if (MeasureColumns.DIMENSION.equals(column)) {
			mDrawingView.updateMeasureDimension(measureId, value);
		} else if (MeasureColumns.COLOR.equals(column)) {
			mDrawingView.updateMeasureColor(measureId, value);
		} else {
			mDrawingView.updateMeasureTextColor(measureId, value);
		}
		// The database gets just this one column, with the same value the view received.
		ContentValues values = new ContentValues(1);
		values.put(column, value);
		Measures.updateMeasure(this, measureId, values);
	}

	/**
	 * The hue bars: the colour goes to the measure being edited, or else to the next new measure.
	 */
	public void colorChanged(int viewId, int color, boolean reset) {
		// The alpha byte is dropped and the rest is padded to six digits: 0xff00ff00 becomes
		// 00ff00, and 0xff0000ff becomes 0000ff.
		String hex = String.format("%06x", color & 0xffffff);
		boolean textColor = viewId == R.id.textcolorpicker;
		// Measure ids are positive; -1 means no measure is being edited.
		if (mEditMeasureId > 0) {
			updateMeasure(mEditMeasureId, textColor ? MeasureColumns.TEXTCOLOR : MeasureColumns.COLOR, hex);
		} else if (textColor) {
			mMeasureTextColor = hex;
		} else {
			mMeasureColor = hex;
		}
	}

	/**
	 * The keys of the keypad (android:onClick). Del sends "\n", which DrawingView takes as a
	 * backspace; OK closes the keypad.
	 */
	public void onKey(View v) {
		// OK ends typing and returns to the mode that was on before the keypad opened.
		if (v.getId() == R.id.key_ok) {
			findViewById(R.id.keyboardcontainer).setVisibility(View.GONE);
			mTextMeasureId = -1;
			mEditMode = mModeBeforeEdit;
			mDrawingView.zoomOutMeasure();
			return;
		}
		// Other keys carry their text in the view tag.
		String text = v.getId() == R.id.key_del ? "\n" : v.getId() == R.id.key_space ? " " : (String) v.getTag();
		// DrawingView drops its selection after asking for the keypad, so it is set again here.
		mDrawingView.setSelectedMeasureId(mTextMeasureId);
		mDrawingView.addMeasureText(text);
	}

	/**
	 * Leaves once the measure writes DrawingView has queued on the serial AsyncTask executor are
	 * done.
	 */
	protected void done() {
		// The background step does nothing; only its place in the serial queue matters, and
		// onPostExecute then runs on the main thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onStored();
			}
		}.execute();
	}

	/**
	 * Called by done() when everything is stored.
	 */
	protected void onStored() {
		// EditExternalPictureActivity overrides this to set RESULT_OK before finishing.
		finish();
	}

	private void setEditMode(int mode) {
		// Callers never pass MODE_EDIT here; onCreate turns a saved edit mode back into the
		// earlier mode before calling this.
		mEditMode = mode;
		((RadioGroup) findViewById(R.id.modes)).check(MODE_IDS[mode]);
	}

	private void enterEditMode() {
		// Re-entering edit mode keeps the earlier mode. Without this check, a second edit would
		// record MODE_EDIT as the mode to return to, and closing would never leave it.
		if (mEditMode != MODE_EDIT) {
			mModeBeforeEdit = mEditMode;
		}
		mEditMode = MODE_EDIT;
	}

	private void closeEditButtons() {
		findViewById(R.id.editbuttons).setVisibility(View.GONE);
		findViewById(R.id.colorpanel).setVisibility(View.GONE);
		findViewById(R.id.mainbuttons).setVisibility(View.VISIBLE);
		mEditMeasureId = -1;
		// Only the field changes back, because enterEditMode never moved the mode radio group off
		// that mode.
		mEditMode = mModeBeforeEdit;
		mDrawingView.zoomOutMeasure();
	}

	// The methods DrawingView calls.

	public int getEditMode() {
		return mEditMode;
	}

	public int getLastActionMode() {
		// MODE_BLOCK replaces the real mode only here; getEditMode still reports the real one.
		return mBlock ? MODE_BLOCK : mEditMode;
	}

	public int getMeasureType() {
		return mMeasureType;
	}

	public int getMeasureSubType() {
		return mMeasureSubType;
	}

	public void setMeasureType(int type) {
		// type must be 0 to 3, the range of TYPE_IDS.
		mMeasureType = type;
		((RadioGroup) findViewById(R.id.types)).check(TYPE_IDS[type]);
	}

	public void setMeasureSubType(int subType) {
		mMeasureSubType = subType;
	}

	public String getMeasureColor() {
		return mMeasureColor;
	}

	public String getMeasureTextColor() {
		return mMeasureTextColor;
	}

	public float getDisplayDensity() {
		return getResources().getDisplayMetrics().density;
	}

	public void setDrawingBitmap(Bitmap bitmap) {
		// The bitmap setter and the matrix setter both reapply the combined matrix, so the two may
		// arrive in either order.
		mImageView.setImageBitmap(bitmap);
		applyDrawingMatrix();
	}

	public void setDrawingMatrix(Matrix matrix) {
		mDrawingMatrix.set(matrix);
		applyDrawingMatrix();
	}

	/**
	 * DrawingView's matrix places the photo turned by its image rotation and sized in pixels
	 * divided by the display density. The image view gets the same: its drawable is brought back
	 * to bitmap pixels, turned as DrawingView turns the same bitmap for its magnifier, shrunk by
	 * the density, then moved by DrawingView's matrix.
	 */
	private void applyDrawingMatrix() {
		Drawable drawable = mImageView.getDrawable();
		if (!(drawable instanceof BitmapDrawable)) {
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		Matrix matrix = new Matrix();
		// This undoes the drawable's own scaling so the matrix starts in bitmap pixels: a
		// 400-pixel-wide bitmap with an intrinsic width of 200 gets a factor of 2.
		matrix.setScale(1f * bitmap.getWidth() / drawable.getIntrinsicWidth(),
				1f * bitmap.getHeight() / drawable.getIntrinsicHeight());
		int rotation = mDrawingView.getImageRotation();
		if (rotation != 0) {
			// Rotation turns about the origin and moves the picture into negative coordinates; the
			// shift brings its corner back to 0,0. For a 400 by 300 bitmap turned 90 degrees, x
			// runs from -300 to 0, so it moves right by the height, 300. Turned 270, y runs from
			// -400 to 0 and moves down by the width, 400. 180 and any other angle shift by both.
			matrix.postRotate(rotation);
			switch (rotation) {
			case 90:
			case -270:
				matrix.postTranslate(bitmap.getHeight(), 0);
				break;
			case 270:
			case -90:
				matrix.postTranslate(0, bitmap.getWidth());
				break;
			default:
				matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
				break;
			}
		}
		float density = getDisplayDensity();
		// With density 2, the 400 by 300 bitmap ends up 200 by 150, the units DrawingView's matrix
		// works in.
		matrix.postScale(1f / density, 1f / density);
		// postConcat applies DrawingView's pan and zoom last, once the bitmap is in those units.
		matrix.postConcat(mDrawingMatrix);
		mImageView.setImageMatrix(matrix);
	}

	public Drawable getDrawingDrawable() {
		return mImageView.getDrawable();
	}

	public void hideProcessing() {
		findViewById(R.id.processing).setVisibility(View.GONE);
	}

	public void showHelp() {
		findViewById(R.id.help).setVisibility(View.VISIBLE);
	}

	public boolean isHistoryVisible() {
		return findViewById(R.id.historybuttons).getVisibility() == View.VISIBLE;
	}

	public void showHistoryControls(boolean show) {
		findViewById(R.id.historybuttons).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void updateHistoryControls(boolean undoPossible, boolean redoPossible) {
		findViewById(R.id.undo).setEnabled(undoPossible);
		findViewById(R.id.redo).setEnabled(redoPossible);
	}

	public void enableZoomUpButton(boolean enable) {
		findViewById(R.id.zoomup).setEnabled(enable);
	}

	public void enableZoomDownButton(boolean enable) {
		findViewById(R.id.zoomdown).setEnabled(enable);
	}

	/**
	 * Shows the controls for the measure DrawingView has selected. Edit mode keeps that selection
	 * while the photo is touched.
	 */
	public void switchToEditButtons() {
		// This id is read when the bar opens. The edit buttons reselect it before acting, and
		// colorChanged sends colours to it.
		mEditMeasureId = mDrawingView.getSelectedMeasureId();
		enterEditMode();
		findViewById(R.id.mainbuttons).setVisibility(View.GONE);
		findViewById(R.id.editbuttons).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the keypad for a text box; defaultText, when given, becomes its text.
	 */
	public void editMeasureText(long measureId, String defaultText) {
		// Kept for onKey, which reselects this measure before each key.
		mTextMeasureId = measureId;
		enterEditMode();
		if (defaultText != null) {
			// The default text goes through updateMeasure, so it is in the view and the database
			// before the first key is pressed.
			updateMeasure(measureId, MeasureColumns.TEXT, defaultText);
		}
		findViewById(R.id.keyboardcontainer).setVisibility(View.VISIBLE);
	}
}
