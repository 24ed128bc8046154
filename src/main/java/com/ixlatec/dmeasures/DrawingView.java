/*
 * Shows a drawing's photo with its measures drawn on top, and turns touches into creating, moving,
 * resizing, selecting, editing and erasing measures, plus pinch, drag and double-tap zoom of the
 * photo. setDrawingId loads the image URIs and the drawing's measures from the database. The first
 * onDraw sizes and orients the image, builds mImageMatrix and hands the bitmap and matrix to the
 * activity; later frames draw the measures and magnifier circles beside the touching fingers.
 * onTouchEvent drives mMode together with the activity's edit mode and reaches the database
 * through updateMeasureLocation, moveMeasureCoordinates and addMeasurePoint. Every recorded change
 * pushes a RestoreMeasurePoint and refreshes mHistoryMeasures, which undo and redo read as the
 * before-state.
 */
package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.MeasureColumns;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.graphics.BitmapRegionDecoder;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.task.CreateZoomBitmapTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.undo.RestoreMeasurePoint;
import com.ixlatec.dmeasures.undo.RestorePoint;
import com.ixlatec.dmeasures.util.Geometry;
import com.ixlatec.dmeasures.util.ImageUtil;
import com.ixlatec.dmeasures.util.PointerLocationComparator;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as its own long-click listener in initialize, so onLongClick depends on View's
 * long-press detection, which only sees a press where onTouchEvent forwards the event to super.
 * onTaskExecuted takes finished CreateZoomBitmapTask results into the magnifier cache.
 */
public class DrawingView extends View implements OnLongClickListener, TaskListener {

	private static final String TAG = "DrawingView";

	/**
	 * Values of mMode, the view's own gesture state, which is kept apart from the activity's edit
	 * mode read through getEditMode. A gesture moves through these values, and ACTION_UP sets
	 * mMode back to MODE_NONE.
	 */
	private static final int MODE_CREATE_MEASURE = 1;
	private static final int MODE_MOVE_MEASUREPOINT = 2;
	private static final int MODE_MOVE_MEASURE = 3;
	private static final int MODE_EDIT_TEXT = 4;

	/**
	 * Set when a draw-mode finger lands on a measure's outline. A move past the tolerance in
	 * ACTION_MOVE turns it into MODE_MOVE_MEASURE; the long-click timer instead turns it into an
	 * edit.
	 */
	private static final int MODE_MOVE_OR_EDIT_MEASURE = 5;
	/**
	 * Set by highlightTouchedMeasure while an erase-mode finger is over a measure.
	 */
	private static final int MODE_DELETE_MEASURE = 6;
	/**
	 * MODE_ZOOM is a two-finger pinch and MODE_DRAG a one-finger pan, both reached only in the
	 * activity's zoom mode.
	 */
	private static final int MODE_ZOOM = 7;
	private static final int MODE_DRAG = 8;

	private static final int MODE_NONE = 0;
	private int mMode = MODE_NONE;

	/**
	 * Set through setActivity. The first-draw setup, applyImageMatrixLimits, the zoom methods and
	 * zoomInOnMeasure call it directly, so it has to be set before the view is first drawn. The
	 * mode and style getters below fall back to defaults when it is null.
	 */
	EditDrawingActivity mActivity = null;

	/**
	 * Pixel size of the full image. Under hardware acceleration it is reduced to the canvas's
	 * maximum bitmap size, and onDraw swaps it after a quarter-turn rotation so that it describes
	 * the image as shown.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	/**
	 * Size of the image fitted into the view at first draw. Zero means the onDraw setup has not
	 * run yet; the out-of-memory path sets it back to 0 so that setup runs again on the next
	 * frame.
	 */
	private int mScaledImageBitmapWidth = 0;
	private int mScaledImageBitmapHeight = 0;
	/**
	 * Cached source for the fallback magnifier. onDraw rebuilds it when the selected measure
	 * differs from mZoomMeasureId or the cache is null; a 1x1 bitmap marks a failed build and
	 * suppresses the magnifier.
	 */
	private Bitmap mZoomImageBitmap = null;
	int mZoomCircleScale = 2; // Not used anymore
	/**
	 * Region decoder over the full image, used for the magnifier on API 10 and up and created
	 * lazily in onDraw.
	 */
	private BitmapRegionDecoder mZoomImageBitmapDecoder = null;
	/**
	 * Once set, onDraw stops trying to create the decoder and uses the cached-bitmap magnifier
	 * instead.
	 */
	private boolean mZoomImageBitmapDecoderFailed = false;
	/**
	 * URI of the drawing's scaled image, which is also the fallback whenever the full image cannot
	 * be used.
	 */
	private URI mImageBitmapUri = null;
	/**
	 * URI of the full image. It becomes the scaled image's URI when no full file is found or
	 * loading runs out of memory, and null after a bad stored URI, which leads to the not-found
	 * text.
	 */
	private URI mImageFullImageUri = null;
	/**
	 * Measure the cached magnifier bitmap was built for. insertMeasure carries it from 0 to the
	 * new row id, so saving a new measure does not force a rebuild.
	 */
	private long mZoomMeasureId = -1;
	// View port area
	private RectF mViewPort = null;

	/**
	 * Orientation stored with the drawing row; it is set to 0 when the view falls back to the
	 * scaled image.
	 */
	private int mImageOrientation = 0;
	/**
	 * Rotation applied to the image, worked out once in onDraw from mImageOrientation and the
	 * shapes of the image and the canvas.
	 */
	private int mImageRotation = 0;
	/**
	 * Rotation used for measure coordinates. At -1, onDraw copies mImageRotation into it; a value
	 * preset by the scaled-image fallback is shifted by the same quarter turn as the image.
	 */
	private int mMeasuresRotation = -1;

	/**
	 * Rectangle inside the cached magnifier bitmap that holds the image, inset by mZoomRadius on
	 * each side.
	 */
	private RectF mZoomViewPort = null;
	/**
	 * Magnifier circle radius in pixels, taken from ImageUtil.getZoomCircleRadius at first draw.
	 */
	private int mZoomRadius = 0;
	private Paint mZoomBgPaint = null;
	private Paint mZoomStrokePaint = null;
	/**
	 * DST_IN keeps destination pixels only where the drawn source has alpha.
	 */
	private Paint mZoomMaskPaint = null;
	/**
	 * Set to null in onTaskExecuted once its bitmap arrives.
	 */
	private CreateZoomBitmapTask mZoomBitmapTask = null;
	/**
	 * Default for the "selection_color" preference. Only its red, green and blue parts are used;
	 * alpha is forced to 192.
	 */
	public static final int DEFAULT_SELECTION_COLOR = Color.rgb(0xCC, 0xFF, 0);
	/**
	 * Stroke paint for selected or highlighted measures. Its path effect is swapped between the
	 * move, edit and delete stamps.
	 */
	private Paint mSelectedPaint = null;
	/**
	 * Rebuilt by getMovePathEffect with a new phase on every tick of the path timer.
	 */
	private PathDashPathEffect mSelectedMovePathEffect = null;
	private Path mSelectedMovePath = null;
	private PathDashPathEffect mSelectedEditPathEffect = null;
	private PathDashPathEffect mSelectedDeletePathEffect = null;
	/**
	 * Top-left corners of the four magnifier circles, one per quadrant. They are computed on first
	 * draw so that each circle's centre sits at a quarter point of the displayed image.
	 */
	private PointF mZoomUpperLeft = null;
	private PointF mZoomUpperRight = null;
	private PointF mZoomLowerLeft = null;
	private PointF mZoomLowerRight = null;

	private long mDrawingId = -1;
	/**
	 * Selected measure id: -1 for none, 0 for the unsaved measure that createMeasure puts into
	 * mMeasures, otherwise a database row id.
	 */
	private long mMeasureId = -1;
	/**
	 * Measure highlighted in erase mode, waiting for release and confirmation; -1 when none.
	 */
	private long mEraseMeasureId = -1;

	/**
	 * Read from "forced_scaled_photo". When true, setDrawingId skips locating the full image, so
	 * the scaled image is used.
	 */
	private boolean mForcedScaledPhoto = false;

	/**
	 * Forward and reverse view animations built by zoomInOnMeasure. zoomOutMeasure plays the
	 * reverse one, and its end listener clears both.
	 */
	private AnimationSet zoomAnimation = null;
	private AnimationSet zoomReversedAnimation = null;

	/**
	 * Measures to show in the current view
	 */
	private HashMap<Long, Measure> mMeasures = new HashMap<Long, Measure>();

	/**
	 * Used to create measure with only one finger.
	 */
	private boolean mOneFingerCreation = false;

	/**
	 * Holds the number of fingers pressed on surface
	 */
	private int pointerCount = 0;

	/**
	 * MotionEvent pointer-index constants, read by reflection on Froyo and later. They stay -1 if
	 * the lookup fails, and on older versions the code uses the literal mask 0xff00 and shift 8
	 * instead.
	 */
	private int ACTION_POINTER_INDEX_MASK = -1;
	private int ACTION_POINTER_INDEX_SHIFT = -1;

	/**
	 * List of pointer ids currently used
	 */
	private ArrayList<Integer> mPointerId = new ArrayList<Integer>();

	/**
	 * Location of pointers
	 */
	private HashMap<Integer, PointerLocation> mPointerLocation = new HashMap<Integer, PointerLocation>();

	/**
	 * Built on first draw from whether the view port is portrait; it orders pointer locations
	 * before magnifier quadrants are assigned.
	 */
	private PointerLocationComparator mPointerLocationComparator = null;

	/**
	 * One-shot 1 s timer started from onLongClick; it triggers the edit when the press on a
	 * measure is still undecided.
	 */
	private Timer longClickTimer = null;

	/**
	 * Repeating timer that animates the move stamp while a press on a measure is still undecided.
	 */
	private Timer longClickPathTimer = null;

	/**
	 * Maps the activity's drawing bitmap into the view. Each change goes through
	 * applyImageMatrixLimits and is passed to the activity with setDrawingMatrix.
	 */
	private Matrix mImageMatrix = new Matrix();
	/**
	 * Matrix at the start of a pinch or drag. Each move resets to it and applies the whole
	 * gesture, so per-event changes do not pile up.
	 */
	private Matrix mImageSavedMatrix = new Matrix();
	private PointF mScaleMidPoint = new PointF();
	/**
	 * Finger distance at pinch start. Later distances are divided by it to get the scale; for
	 * example, 200 px growing to 300 px gives 1.5.
	 */
	private double mInitZoomDist = 0d;
	/**
	 * Scale that fits the image in the view, multiplied by display density. applyImageMatrixLimits
	 * clamps to it and double tap compares against it.
	 */
	private float mMinScale = 1f;
	/**
	 * Upper scale bound, raised to mMinScale when the fit scale is larger, so the clamp range is
	 * never empty.
	 */
	private float mMaxScale = 4f;
	/**
	 * Consulted only in zoom mode, and it sees touches before the rest of onTouchEvent.
	 */
	private GestureDetector mGestureDetector = null;

	// 1=100%
	float[] mZoomScales = new float[] { .01f, .0625f, .125f, .25f,
			.333f, .5f, .667f, .75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f, 3.5f,
			4f };

	/**
	 * Undo stack with the newest restore point at the end. Redo mirrors it, and any new restore
	 * point clears redo.
	 */
	private ArrayList<RestorePoint> mUndoPoints = new ArrayList<RestorePoint>();
	private ArrayList<RestorePoint> mRedoPoints = new ArrayList<RestorePoint>();
	/**
	 * Snapshot from RestoreMeasurePoint.copyMeasures taken after each recorded change. Update
	 * methods pass its entry as the before-state of the next restore point, so it must be
	 * refreshed after every change.
	 */
	private HashMap<Long, Measure> mHistoryMeasures = new HashMap<Long, Measure>();

	/**
	 * Upper quadrants have even values and lower ones odd values, which onDraw's parity test
	 * relies on. Column sums such as 2+3=5 for the left pair and 4+5=9 for the right pair drive
	 * its landscape test.
	 */
	private static final int QUADRANT_UPPER = 0;
	private static final int QUADRANT_LOWER = 1;
	private static final int QUADRANT_UPPER_LEFT = 2;
	private static final int QUADRANT_LOWER_LEFT = 3;
	private static final int QUADRANT_UPPER_RIGHT = 4;
	private static final int QUADRANT_LOWER_RIGHT = 5;
	/**
	 * Aliases that equal the upper-left and upper-right values.
	 */
	private static final int QUADRANT_LEFT = 2;
	private static final int QUADRANT_RIGHT = 4;

	/**
	 * Message code handled by mDialogHandler after the user confirms a deletion.
	 */
	private static final int DIALOG_CONFIRM_DELETE_MEASURE = 1;

	/**
	 * Created without a Looper, so it is bound to the thread that built the view. The erase
	 * dialog's positive button sends it the measure id as a Long.
	 */
	private Handler mDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DIALOG_CONFIRM_DELETE_MEASURE:
				// Records the measure before it leaves the map. Action type 2 is the one
				// redoAction treats as a deletion.
				long measureId = ((Long) msg.obj).longValue();
				addRestorePoint(new RestoreMeasurePoint(mMeasures
						.get(measureId), null,
						2, getContext()));
				// Deletes the row, then drops the in-memory measure and clears both selection and
				// highlight so the next frame no longer draws it.
				Measures.deleteMeasure(getContext(), measureId);
				mMeasures.remove(measureId);
				mMeasureId = -1;
				mEraseMeasureId = -1;
				mMode = MODE_NONE;
				invalidate();
				break;

			default:
				break;
			}
		}
	};

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// selection_color, onefinger_creation and forced_scaled_photo are read only here, so later
		// preference changes reach a view only when it is constructed again.
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		
		// The reflection lookup is wrapped so that a failure only prints a stack trace and leaves
		// both fields at -1.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		
			try {
				ACTION_POINTER_INDEX_MASK = MotionEvent.class.getField("ACTION_POINTER_INDEX_MASK").getInt(null);
				ACTION_POINTER_INDEX_SHIFT = MotionEvent.class.getField("ACTION_POINTER_INDEX_SHIFT").getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		

		// Black fill for the magnifier background and a grey 3 px ring around each circle.
		mZoomBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomBgPaint.setStyle(Style.FILL);
		mZoomBgPaint.setColor(Color.BLACK);
		mZoomStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomStrokePaint.setStyle(Style.STROKE);
		mZoomStrokePaint.setColor(Color.GRAY);
		mZoomStrokePaint.setStrokeWidth(3);
		mZoomMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mZoomMaskPaint.setStyle(Style.FILL);
		mZoomMaskPaint.setFilterBitmap(false);
		mZoomMaskPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));

		// Stamp sizes are in base units multiplied by this factor. At a factor of 2 each edit dot
		// has radius 6 px and the dots repeat every 24 px.
		float scale = MeasureFactory.getScaleFactor(getContext());
		// Edit stamp: a dot repeated along the measure outline. TRANSLATE moves each copy along
		// the path without turning it.
		Path path = new Path();
		path.moveTo(0, 0);
		
		path.addCircle(0, 0, 3 * scale, Direction.CW);
		path.close();
		mSelectedEditPathEffect = new PathDashPathEffect(path,
				12 * MeasureFactory.getScaleFactor(this.getContext()), 0,
				PathDashPathEffect.Style.TRANSLATE);
		// Delete stamp: a closed twelve-corner X outline, spaced like the edit dots.
		path = new Path();
		path.moveTo(-4 * scale, 2 * scale);
		path.lineTo(-2 * scale, 4 * scale);
		path.lineTo(0, 2 * scale);
		path.lineTo(2 * scale, 4 * scale);
		path.lineTo(4 * scale, 2 * scale);
		path.lineTo(2 * scale, 0);
		path.lineTo(4 * scale, -2 * scale);
		path.lineTo(2 * scale, -4 * scale);
		path.lineTo(0, -2 * scale);
		path.lineTo(-2 * scale, -4 * scale);
		path.lineTo(-4 * scale, -2 * scale);
		path.lineTo(-2 * scale, 0);
		path.lineTo(-4 * scale, 2 * scale);
		path.close();

		mSelectedDeletePathEffect = new PathDashPathEffect(path,
				12 * MeasureFactory.getScaleFactor(this.getContext()), 0,
				PathDashPathEffect.Style.TRANSLATE);
		// Move stamp: an arrow-like outline 9 units long, pointing along +x. getMovePathEffect
		// bends it along the outline with MORPH and a changing phase.
		mSelectedMovePath = new Path();
		mSelectedMovePath.moveTo(3 * scale, 0);
		mSelectedMovePath.lineTo(0, -3 * scale);
		mSelectedMovePath.lineTo(6 * scale, -3 * scale);
		mSelectedMovePath.lineTo(9 * scale, 0);
		mSelectedMovePath.lineTo(6 * scale, 3 * scale);
		mSelectedMovePath.lineTo(0, 3 * scale);

		mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSelectedPaint.setStyle(Style.STROKE);
		// Only 75% opaque.
		int selectionColor = PreferenceManager.getDefaultSharedPreferences(
				getContext()).getInt("selection_color",
				DEFAULT_SELECTION_COLOR);
		mSelectedPaint.setColor(Color.argb(192, Color.red(selectionColor),
				Color.green(selectionColor), Color.blue(selectionColor)));

		// Defaults to true. When it is off, a draw-mode finger on empty space is not forwarded to
		// super, so one-finger long-click creation cannot start.
		mOneFingerCreation = PreferenceManager.getDefaultSharedPreferences(
				getContext()).getBoolean("onefinger_creation", true);
		setOnLongClickListener(this);
		mGestureDetector = new GestureDetector(new DoubleTapListener());

		mForcedScaledPhoto = PreferenceManager.getDefaultSharedPreferences(
				getContext()).getBoolean("forced_scaled_photo", false);
	}

	/**
	 * Loads a drawing row and all of its measures. It must run before the first draw, whose setup
	 * depends on mImageFullImageUri; if no row is found, the fields are left as they were.
	 */
	public void setDrawingId(long drawingId) {
		mDrawingId = drawingId;
		Cursor cursor = Drawings.getDrawingCursor(getContext(), mDrawingId);
		Cursor measuresCursor = null;
		// Only the first row is read.
		if (cursor != null && cursor.moveToFirst()) {
			try {
				mImageBitmapUri = new URI(cursor.getString(DrawingColumns.DRAWING_IMAGE_INDEX));
				mImageFullImageUri = new URI(cursor.getString(DrawingColumns.DRAWING_FULLIMAGE_INDEX));
				mImageOrientation = cursor.getInt(DrawingColumns.DRAWING_ORIENTATION_INDEX);
				// Stays null when forced_scaled_photo is set, which sends the code straight into
				// the scaled-image fallback below.
				File file = null;
				// Resolve the full image file, falling back to the media store.
				if (!mForcedScaledPhoto) {
					try {
						// A File can be built only from a file URI. For any other URI the catch
						// asks the media store for the file path, whose URI then stands in for it.
						file = new File(mImageFullImageUri);
					} catch (Exception e) {

						try {
							Cursor fullImageCursor = MediaStore.Images.Media
									.query(mActivity.getContentResolver(),
											Uri.parse(mImageFullImageUri.toString()),
											new String[] { MediaStore.Images.Media.DATA });
							// Asks the media store for the file path of a content URI.
							if (fullImageCursor != null
									&& fullImageCursor.moveToFirst()) {
								file = new File(fullImageCursor.getString(0));
								// A file URI replaces the content URI so that the new
								// File(mImageFullImageUri) calls in onDraw work.
								mImageFullImageUri = file.toURI();
							}
							if (fullImageCursor != null)
								fullImageCursor.close();
						} catch (Exception e1) {
							e1.printStackTrace();
						}

					}
				}

				// With no existing full image file, the scaled image is drawn unrotated, while
				// mMeasuresRotation keeps the stored orientation so measures stay where they were
				// placed.
				if (file == null || !file.exists()) {
					mImageFullImageUri = mImageBitmapUri;
					mMeasuresRotation = mImageOrientation;
					mImageOrientation = 0;
				}

				// A new map keyed by measure id replaces any measures of a drawing loaded earlier.
				mMeasures = new HashMap<Long, Measure>();
				measuresCursor = Measures.getMeasuresCursor(getContext(),
						mDrawingId);
				if (measuresCursor.moveToFirst()) {
					do {
						mMeasures.put(measuresCursor.getLong(MeasureColumns.ID_MEASURE_INDEX), new Measure(
								measuresCursor, true, getContext()));
					} while (measuresCursor.moveToNext());
				}

				// Baseline snapshot, so the first edit has a before-state to record.
				mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);

				// The undo and redo lists are left untouched; only the button states are
				// refreshed.
				if (mActivity != null) {
					mActivity.updateHistoryControls(undoActionPossible(),
							redoActionPossible());
				}
			} catch (URISyntaxException | NullPointerException e) {
				// A bad or missing (NULL) URI leaves mImageFullImageUri null, so onDraw skips
				// setup and shows the not-found text.
				e.printStackTrace();
				mImageFullImageUri = null;
			} finally {
				if (measuresCursor != null)
					measuresCursor.close();
				if (cursor != null)
					cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * The update methods below share a pattern. Each one changes one field of a measure in memory,
	 * drops the cached magnifier so it is redrawn with the new look, records a restore point from
	 * the mHistoryMeasures before-state to the current measure, and redraws. Unknown ids are
	 * ignored, and codes 12 to 17 tell the properties apart.
	 */
	public void updateMeasureSubType(long measureId, int subType) {
		if (mMeasures.containsKey(measureId)) {
			Measure measure = mMeasures.get(measureId);
			int oldSubType = measure.subtype;
			measure.subtype = subType;
			// Refresh the measure when the new subtype requires it.
			if (measure.refreshOnChangeSubType(oldSubType)) {
				measure.refresh();
			}
			// The cached magnifier bitmap has the other measures drawn into it, so any change to
			// their look makes it stale.
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					12, getContext()));
			invalidate();
		}
	}

	/**
	 * Also selects the measure, so addMeasureText keeps appending to it.
	 */
	public void updateMeasureText(long measureId, String text) {
		if (mMeasures.containsKey(measureId)) {
			mMeasureId = measureId;
			mMeasures.get(measureId).text = text;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					16, getContext()));
			invalidate();
		}
	}

	public void updateMeasureComment(long measureId, String comment) {
		if (mMeasures.containsKey(measureId)) {
			mMeasures.get(measureId).comment = comment;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					14, getContext()));
			invalidate();
		}
	}

	public void updateMeasureDimension(long measureId, String dimension) {
		if (mMeasures.containsKey(measureId)) {
			mMeasures.get(measureId).dimension = dimension;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					15, getContext()));
			invalidate();
		}
	}

	public void updateMeasureColor(long measureId, String color) {
		if (mMeasures.containsKey(measureId)) {
			mMeasures.get(measureId).color = color;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					13, getContext()));
			invalidate();
		}
	}

	public void updateMeasureTextColor(long measureId, String textcolor) {
		if (mMeasures.containsKey(measureId)) {
			mMeasures.get(measureId).textColor = textcolor;
			resetZoomBitmap();
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(measureId), mMeasures.get(measureId),
					17,
					getContext()));
			invalidate();
		}
	}

	/**
	 * Appends keyboard input to the selected measure's text. A string starting with a newline acts
	 * as backspace, so the text passed must not be empty (charAt(0)). "abc" followed by "\n"
	 * becomes "ab", and "a" followed by "\n" becomes "" because its length is not above 1.
	 */
	public void addMeasureText(String text) {
		if (mMeasureId > 0 && mMeasures.containsKey(mMeasureId)) {
			Measure measure = mMeasures.get(mMeasureId);
			if (text.charAt(0) == '\n') {
				if (measure.text != null && measure.text.length() > 1) {
					measure.text = measure.text.substring(0, measure.text
							.length() - 1);
				} else {
					measure.text = "";
				}
			} else {
				if (measure.text != null) {
					measure.text += text;
				} else {
					measure.text = text;
				}
			}
			// Only _id and the text are written. UpdateMeasureTask does the write off the UI
			// thread, so the row may change after the restore point below is recorded.
			ContentValues values = new ContentValues(2);
			values.put("_id", measure.id);
			values.put("measureText", measure.text);
			new UpdateMeasureTask().execute(values);

			// Uses the same action code 16 as updateMeasureText.
			addRestorePoint(new RestoreMeasurePoint(
					mHistoryMeasures.get(mMeasureId),
					mMeasures.get(mMeasureId),
					16, getContext()));

			invalidate();
		}
	}

	public void setActivity(EditDrawingActivity activity) {
		mActivity = activity;
	}

	/**
	 * -1 clears the selection; unknown ids are ignored and the current selection stays.
	 */
	public void setSelectedMeasureId(long measureId) {
		if (mMeasures.containsKey(measureId) || measureId==-1) {
			mMeasureId = measureId;
		}
	}

	public long getSelectedMeasureId() {
		return mMeasureId;
	}

	/**
	 * Returns null when nothing is selected or the id is not in the map.
	 */
	public Measure getSelectedMeasure() {
		return mMeasures.get(new Long(mMeasureId));
	}

	/**
	 * Without an activity these getters fall back to draw mode, erase as the last action, an arrow
	 * with start and end subtype, a red stroke and white text.
	 */
	private int getEditMode() {
		return mActivity == null ? EditDrawingActivity.MODE_DRAW
				: mActivity.getEditMode();
	}

	private int getLastActionMode() {
		return mActivity == null ? EditDrawingActivity.MODE_ERASE
				: mActivity.getLastActionMode();
	}

	private boolean inDrawMode() {
		return getEditMode() == EditDrawingActivity.MODE_DRAW;
	}

	private boolean inEraseMode() {
		return getEditMode() == EditDrawingActivity.MODE_ERASE;
	}

	private boolean inEditMode() {
		return getEditMode() == EditDrawingActivity.MODE_EDIT;
	}

	private boolean inMoveMode() {
		return getEditMode() == EditDrawingActivity.MODE_MOVE;
	}

	private boolean inSelectMode() {
		return getEditMode() == EditDrawingActivity.MODE_SELECT;
	}

	private boolean inZoomMode() {
		return getEditMode() == EditDrawingActivity.MODE_ZOOM;
	}

	private boolean isHistoryVisible() {
		return mActivity == null ? false : mActivity.isHistoryVisible();
	}

	/**
	 * Block mode stops draw-mode touches from grabbing existing measures or their endpoints.
	 */
	private boolean inBlockMode() {
		return getLastActionMode() == EditDrawingActivity.MODE_BLOCK;
	}

	private int getMeasureType() {
		return mActivity == null ? Measure.TYPE_ARROW : mActivity
				.getMeasureType();
	}

	private int getMeasureSubType() {
		return mActivity == null ? Measure.SUBTYPE_ARROW_START_END
				: mActivity.getMeasureSubType();
	}

	private String getMeasureColor() {
		return mActivity == null ? "ff0000"
				: mActivity.getMeasureColor();
	}

	private String getMeasureTextColor() {
		return mActivity == null ? "ffffff"
				: mActivity.getMeasureTextColor();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// One-time setup runs while a URI is known and the fitted size is unset. The out-of-memory
		// fallback sets the fitted width back to 0 so that setup runs again on the next frame.
		if (mImageFullImageUri != null && mScaledImageBitmapWidth <= 0) {
			Rect bounds = ImageUtil.getBitmapSize(new File(mImageFullImageUri));
			mImageWidth = bounds.width();
			mImageHeight = bounds.height();

			// Under hardware acceleration the size is shrunk with ImageUtil.fitRectInRect to the
			// canvas's maximum bitmap size; the bitmap handed to the activity later is fitted to
			// this size.
			if (ImageUtil.isHardwareAccelerated(canvas)) {
				if (ImageUtil.getMaximumBitmapWidth(canvas) < mImageWidth
						|| ImageUtil.getMaximumBitmapHeight(canvas) < mImageHeight) {
					RectF newBounds = ImageUtil.fitRectInRect(new Rect(0, 0,
							mImageWidth, mImageHeight), new RectF(0, 0,
							ImageUtil.getMaximumBitmapWidth(canvas),
							ImageUtil.getMaximumBitmapHeight(canvas)), true);
					mImageWidth = new Float(newBounds.width()).intValue();
					mImageHeight = new Float(newBounds.height()).intValue();
				}
			}

			// Traced cases: an image wider than tall, with orientation 0, on a portrait canvas
			// gets rotation 90, and with orientation 90 it keeps 90. On a landscape canvas,
			// orientation 0 stays 0 and orientation 90 becomes 0.
			if (mImageWidth > mImageHeight) {
				// always force landscape
				if (canvas.getWidth() > canvas.getHeight()) {
					mImageRotation = (mImageOrientation % 180) == 0 ? mImageOrientation
							: mImageOrientation - 90;
					// keep measures orientation original orientation
					if (mMeasuresRotation==-1) {
						// The first draw copies the image rotation.
						mMeasuresRotation = mImageRotation;
					}
					else {
						// A preset value from the scaled fallback gets the same -90 or +90 as the
						// image. After the fallback mImageOrientation is 0, so in this branch it
						// is left unchanged.
						mMeasuresRotation = (mImageOrientation % 180) == 0 ? mMeasuresRotation
								: mMeasuresRotation - 90;
					}

				} else {
					// turn to landscape mode
					mImageRotation = (mImageOrientation % 180) == 0 ? mImageOrientation + 90
							: mImageOrientation;
					// Example: a preset 90 for an image wider than tall on a portrait canvas
					// becomes 180.
					if (mMeasuresRotation==-1) {
						mMeasuresRotation = mImageRotation;
					}
					else {
						mMeasuresRotation = (mImageOrientation % 180) == 0 ? mMeasuresRotation + 90
							: mMeasuresRotation;
					}
					
				}
			} else {
				// always force portrait
				if (canvas.getWidth() > canvas.getHeight()) {
					// turn to portrait mode
					mImageRotation = (mImageOrientation % 180) == 0 ? mImageOrientation - 90
							: mImageOrientation;
					// keep measures orientation original orientation
					if (mMeasuresRotation==-1) {
						mMeasuresRotation = mImageRotation;
					}
					else {
						mMeasuresRotation = (mImageOrientation % 180) == 0 ? mMeasuresRotation - 90
							: mMeasuresRotation;
					}
				} else {
					mImageRotation = (mImageOrientation % 180) == 0 ? mImageOrientation
							: mImageOrientation + 90;
					if (mMeasuresRotation==-1) {
						mMeasuresRotation = mImageRotation;
					}
					else {
						mMeasuresRotation = (mImageOrientation % 180) == 0 ? mMeasuresRotation
							: mMeasuresRotation + 90;
					}
				}
			}

			// After a quarter turn, width and height swap. For example, 4000x3000 turned 90
			// degrees is handled as 3000x4000.
			if (mImageRotation % 180 != 0) {
				int width = mImageWidth;
				mImageWidth = mImageHeight;
				mImageHeight = width;
			}

			mZoomRadius = ImageUtil.getZoomCircleRadius(getContext());
			mViewPort = new RectF(0, 0, getWidth(), getHeight());
			RectF newBounds = ImageUtil.fitRectInRect(new Rect(0, 0,
					mImageWidth, mImageHeight), mViewPort, true);
			// Fitted size of the turned image inside the whole view.
			mScaledImageBitmapWidth = new Float(newBounds.width()).intValue();
			mScaledImageBitmapHeight = new Float(newBounds.height()).intValue();

			// Requests a collection before the large bitmap decode below.
			System.gc();
			// Example: an image height of 3000 fitted to 1500 gives 0.5, and at density 2 the
			// matrix scale becomes 1.0.
			mMinScale = (1f * mScaledImageBitmapHeight) / mImageHeight;
			mMinScale *= mActivity.getDisplayDensity();
			// Keeps mMaxScale at least mMinScale so clamping and zoomUp cannot go below the fit.
			mMaxScale = Math.max(mMaxScale, mMinScale);
			mImageMatrix.postScale(mMinScale, mMinScale);
			// Center the image
			float dx = 0.5f * (getWidth() - mScaledImageBitmapWidth);
			float dy = 0.5f * (getHeight() - mScaledImageBitmapHeight);

			// mViewPort becomes the displayed image rectangle in view pixels. Every conversion
			// between touch and relative measure coordinates uses it.
			mViewPort = new RectF(dx, dy, dx + mScaledImageBitmapWidth, dy
					+ mScaledImageBitmapHeight);

			mImageMatrix.postTranslate(dx, dy);

			// Example with W=1000 and r=100: zdx is 150, so the upper-left circle's left edge is
			// dx+150 and its centre dx+250, a quarter of W. The right circle's centre lands at
			// dx+750.
			float zdx = mViewPort.width() / 4 - mZoomRadius;
			float zdy = mViewPort.height() / 4 - mZoomRadius;
			mZoomUpperLeft = new PointF(dx + zdx, dy + zdy);
			mZoomUpperRight = new PointF(dx + mScaledImageBitmapWidth - 2
					* mZoomRadius - zdx, mZoomUpperLeft.y);
			mZoomLowerLeft = new PointF(mZoomUpperLeft.x, dy
					+ mScaledImageBitmapHeight - 2 * mZoomRadius - zdy);
			mZoomLowerRight = new PointF(mZoomUpperRight.x, mZoomLowerLeft.y);

			mPointerLocationComparator = new PointerLocationComparator(
					mViewPort.width() <= mViewPort.height());

			if (mActivity != null) {
				try {
					if (ImageUtil.isHardwareAccelerated(canvas)) {
						// On the hardware path the decoded bitmap is fitted to the capped size
						// measured before the quarter-turn swap, which is why width and height are
						// swapped back here.
						mActivity.setDrawingBitmap(ImageUtil.fitBitmapInRect(
								ImageUtil.getBitmap(new File(mImageFullImageUri), Integer.MAX_VALUE, false, false),
								new RectF(0,
										0,
										mImageRotation % 180 == 0 ? mImageWidth
												: mImageHeight,
										mImageRotation % 180 == 0 ? mImageHeight
												: mImageWidth)));
					} else {
						mActivity.setDrawingBitmap(ImageUtil.getBitmap(new File(
								mImageFullImageUri), Integer.MAX_VALUE, false, false));
					}

					mActivity.setDrawingMatrix(mImageMatrix);
				} catch (OutOfMemoryError e) {
					// Try again with original photo
					mImageFullImageUri = mImageBitmapUri;
					// A fresh matrix and a zero fitted width make the next frame run setup from
					// scratch with the scaled image. The orientation moves into mMeasuresRotation
					// as in setDrawingId, and the return skips drawing this frame.
					mImageMatrix = new Matrix();
					mScaledImageBitmapWidth = 0;
					mMeasuresRotation = mImageOrientation;
					mImageOrientation = 0;
					invalidate();
					return;
				}
				mActivity.hideProcessing();
				// Show help if required.
				if (mMeasures.size() == 0
						&& PreferenceManager.getDefaultSharedPreferences(
								getContext().getApplicationContext())
								.getBoolean("drawing_show_help", true)) {
					mActivity.showHelp();
				}
			}

			// Clamps the new matrix, sets the zoom buttons and rebuilds mViewPort for the current
			// scale.
			applyImageMatrixLimits();
		}

		if (mScaledImageBitmapWidth > 0) {
			// The keys are copied into an array once and reused when drawing measures into the
			// magnifier.
			Long[] mKeys = mMeasures.keySet().toArray(new Long[0]);
			for (int i = 0; i < mKeys.length; i++) {
				Measure measure = mMeasures.get(mKeys[i]);

				// A measure is drawn selected when it is being pressed in draw mode, highlighted
				// for erasing, or selected in select mode.
				boolean isSelected = (mKeys[i] == mMeasureId && mMode == MODE_MOVE_OR_EDIT_MEASURE)
						|| mKeys[i] == mEraseMeasureId && inEraseMode()
						|| (mKeys[i] == mMeasureId && inSelectMode());

				MeasureFactory.drawMeasure(getContext(), canvas,
						MeasureFactory.getMeasurePaint(getContext()), measure,
						mViewPort, getMeasureCoordinatesRotation(), isSelected,
						mSelectedPaint);

			}

			// A magnifier is shown only for a selected non-freehand measure that has fingers down
			// or is being moved in draw or move mode. It is hidden while the press is undecided
			// and while text is edited.
			if (mMeasureId >= 0
					&& mMeasures.get(mMeasureId).type != Measure.TYPE_FREEHAND
					&& mMode != MODE_MOVE_OR_EDIT_MEASURE
					&& mMode != MODE_EDIT_TEXT
					&& (mPointerLocation.size() > 0
							|| ((inDrawMode() || inMoveMode()) && mMode == MODE_MOVE_MEASURE)))
			{

				// Create bitmap decoder
				if (android.os.Build.VERSION.SDK_INT >= 10
						&& mImageBitmapUri != null
						&& !mZoomImageBitmapDecoderFailed
						&& mZoomImageBitmapDecoder == null) {
					// The decoder is opened once on the full image. A failure sets the flag so
					// later frames use the cached-bitmap path.
					try {
						mZoomImageBitmapDecoder = new BitmapRegionDecoder(
								new FileInputStream(
										new File(mImageFullImageUri)), false);
					} catch (Exception e) {
						mZoomImageBitmapDecoder = null;
						mZoomImageBitmapDecoderFailed = true;
					}
				}

				// The fallback cache is used only without a decoder. It is rebuilt when the
				// selection changes or after resetZoomBitmap has cleared it.
				if (mZoomImageBitmapDecoder == null
						&& (mMeasureId != mZoomMeasureId || mZoomImageBitmap == null)) {

					try {

						Drawable drawable = mActivity.getDrawingDrawable();
						// The magnifier source is 1.5 times the fitted image size.
						int mZoomBitmapWidth = Math.round(mScaledImageBitmapWidth * 1.5f);
						int mZoomBitmapHeight = Math.round(mScaledImageBitmapHeight * 1.5f);
						// The activity's bitmap is reused when its drawable is a BitmapDrawable;
						// otherwise a bitmap is decoded at 1.5 times mMinScale.
						if (drawable instanceof BitmapDrawable) {
							mZoomImageBitmap = ((BitmapDrawable) drawable)
									.getBitmap();
						} else {
							mZoomImageBitmap = ImageUtil.getScaledBitmap(
									new File(mImageFullImageUri), mMinScale * 1.5f);
						}
						// A margin of mZoomRadius on every side is filled black first. For a
						// fitted size of 1000x750 and radius 100, the zoom area is 1500x1125 and
						// the bitmap 1700x1325.
						Bitmap scaledBitmap = Bitmap.createBitmap(
								mZoomBitmapWidth + 2 * mZoomRadius,
								mZoomBitmapHeight + 2 * mZoomRadius,
								Config.ARGB_8888);

						Canvas zoomCanvas = new Canvas(scaledBitmap);
						zoomCanvas.drawRect(new RectF(0, 0, zoomCanvas
								.getWidth(), zoomCanvas.getHeight()),
								mZoomBgPaint);

						Matrix matrix = new Matrix();
						RectF imageBounds = new RectF(0, 0,
								mZoomImageBitmap.getWidth(),
								mZoomImageBitmap.getHeight());
						// Rotating about the origin pushes the image into negative coordinates,
						// and the translation brings it back. At +90, a 1000x750 bitmap spans -750
						// to 0 in x and is shifted right by 750; at 270 or -90 the shift is by the
						// width in y.
						if (getImageRotation() != 0) {
							matrix.postRotate(
									getImageRotation(), 0, 0);
							float dmx = 0;
							float dmy = 0;
							switch (getImageRotation()) {
							case 90:
							case -270:
								dmx = mZoomImageBitmap.getHeight();
								break;
							case 270:
							case -90:
								dmy = mZoomImageBitmap.getWidth();
								break;
							default:
								dmx = mZoomImageBitmap.getWidth();
								dmy = mZoomImageBitmap.getHeight();
								break;
							}
							matrix.postTranslate(dmx, dmy);
						}
						// mapRect yields the rotated bounds, which the scale below stretches to
						// the zoom size. The radius offset then places the image inside the black
						// margin.
						matrix.mapRect(imageBounds);

						matrix.postScale(1f * mZoomBitmapWidth
								/ imageBounds.width(), 1f * mZoomBitmapHeight
								/ imageBounds.height());
						matrix.postTranslate(mZoomRadius, mZoomRadius);

						zoomCanvas.drawBitmap(mZoomImageBitmap, matrix, null);

						// draw measures everywhere except on current measure
						// (=sniper / laser effect)
						mZoomViewPort = new RectF(
								mZoomRadius,
								mZoomRadius,
								mZoomRadius + mZoomBitmapWidth,
								mZoomRadius + mZoomBitmapHeight);
						// The selected measure is left out of the cache, because the fallback
						// getZoomCircle call receives it and draws it live on every frame.
						for (int i = 0; i < mKeys.length; i++) {
							if (mKeys[i] != mMeasureId)

								MeasureFactory.drawMeasure(getContext(),
										zoomCanvas,
										MeasureFactory
												.getMeasurePaint(getContext()),
										mMeasures.get(mKeys[i]), mZoomViewPort,
										getMeasureCoordinatesRotation());
						}

						// The composed bitmap replaces the source reference as the cache.
						mZoomImageBitmap = scaledBitmap;

					} catch (OutOfMemoryError e) {
						Toast.makeText(getContext(),
								R.string.error_outofmemory_zoom,
								Toast.LENGTH_LONG).show();
						// The 1x1 placeholder makes the size check below skip the magnifier
						// instead of retrying the build on every frame.
						mZoomImageBitmap = Bitmap.createBitmap(1, 1,
								Config.ARGB_8888);
					} catch (Exception e1) {

					}
					// Remembering the measure keeps the cache until the selection changes or
					// resetZoomBitmap runs.
					mZoomMeasureId = mMeasureId;
				}

				// The return ends onDraw early; the measures have already been drawn by this
				// point.
				if (mZoomImageBitmapDecoder == null
						&& (mZoomImageBitmap == null || mZoomImageBitmap
								.getWidth() <= 1))
					return;

				// Generate zoom screen in all used quadrants.
				int pointerQuadrants[];

				LinkedList<PointerLocation> pointerLocations = null;
				// While a whole measure is moved, magnifiers follow its two endpoints in view
				// space instead of the fingers.
				if ((inDrawMode() || inMoveMode()) && mMode == MODE_MOVE_MEASURE) {
					Measure mCurMeasure = MeasureFactory.coordinatesToViewSpace(
							mMeasures.get(mMeasureId), mViewPort,
							getMeasureCoordinatesRotation());
					pointerLocations = new LinkedList<PointerLocation>();
					pointerLocations.add(new PointerLocation(mCurMeasure.x1,
							mCurMeasure.y1, PointerLocation.INDEX_1));
					pointerLocations.add(new PointerLocation(mCurMeasure.x2,
							mCurMeasure.y2, PointerLocation.INDEX_2));
				} else {
					pointerLocations = new LinkedList<PointerLocation>(
							mPointerLocation.values());
				}

				// Sorting gives pointerQuadrants[0] and [1] a stable order, and the
				// circle-placement rules below depend on that order.
				if (pointerLocations.size() > 1) {
					Collections.sort(pointerLocations,
							mPointerLocationComparator);
				}

				pointerQuadrants = new int[pointerLocations.size()];

				int pointerIndex = 0;
				for (PointerLocation pointerLocation : pointerLocations) {
					pointerQuadrants[pointerIndex] = getQuadrantLocation(pointerLocation);
					pointerIndex++;
				}

				pointerIndex = 0;
				for (PointerLocation pointerLocation : pointerLocations) {

					PointF zoomTranslate;
					// With one pointer, the circle goes to the quadrant across the short side. In
					// a portrait view port, a finger in the upper left gets its circle in the
					// upper right.
					if (pointerQuadrants.length == 1) {
						zoomTranslate = getZoomCirclePointByQuadrant(getQuadrantOppositeShortSide(pointerQuadrants[pointerIndex]));
					} else {

						// usingShort becomes false when both points share the half that a
						// short-side flip would land in. In portrait, both points in upper
						// quadrants (even values) or both in lower ones (odd) flip to the other
						// row instead.
						boolean usingShort = true;
						if (mViewPort.width() <= mViewPort.height()) {
							if (pointerQuadrants[0] % 2 == pointerQuadrants[1] % 2) {
								usingShort = false;
							}
						} else {
							// In landscape, upper left plus lower left is 2+3=5 and upper right
							// plus lower right is 4+5=9. Same-quadrant pairs 2+2 and 5+5 fall in
							// these ranges as well.
							if (pointerQuadrants[0] + pointerQuadrants[1] <= 5) {
								usingShort = false;
							} else if (pointerQuadrants[0]
									+ pointerQuadrants[1] >= 9) {
								usingShort = false;
							}
						}
						int quadrantZoomCircle;
						if (pointerIndex == 0) {
							if (usingShort) {
								quadrantZoomCircle = getQuadrantOppositeShortSide(pointerQuadrants[pointerIndex]);
							} else {
								quadrantZoomCircle = getQuadrantOppositeLongSide(pointerQuadrants[pointerIndex]);
							}

						} else {
							// When both points are in the same quadrant, the second circle goes
							// diagonally opposite, so the two circles do not share a corner. In
							// portrait, two fingers in the upper left put circles at the lower
							// left and lower right.
							if (pointerQuadrants[0] == pointerQuadrants[1]) {
								quadrantZoomCircle = getQuadrantDiagonal(pointerQuadrants[pointerIndex]);
							} else {
								
									if (usingShort) {
										quadrantZoomCircle = getQuadrantOppositeShortSide(pointerQuadrants[pointerIndex]);
									} else {
										quadrantZoomCircle = getQuadrantOppositeLongSide(pointerQuadrants[pointerIndex]);
									}
							}
						}

						zoomTranslate = getZoomCirclePointByQuadrant(quadrantZoomCircle);
					}

					// The radius is taken as a fraction of the fitted width, and the finger as a
					// fraction of the displayed image. A finger 250 px into a view port 1000 px
					// wide gives relX 0.25.
					float zoomRadiusRel = (1f * mZoomRadius  / mScaledImageBitmapWidth);
					float relX = (pointerLocation.x - mViewPort.left)
							/ mViewPort.width();
					float relY = (pointerLocation.y - mViewPort.top)
							/ mViewPort.height();

					Bitmap bgBitmap = null;
					try {
						// Decoder path; an exception switches to the fallback for good and
						// redraws.
						if (mZoomImageBitmapDecoder != null) {
							try {
								bgBitmap = ImageUtil.getZoomCircle(getContext(),
										mZoomImageBitmapDecoder, relX, relY,
										zoomRadiusRel, mMeasures, MeasureFactory
												.getMeasurePaint(getContext()),
										getImageRotation(),
										getMeasureCoordinatesRotation());
							} catch (Exception e) {
								// Try again with default zoom mode.
								mZoomImageBitmapDecoder = null;
								mZoomImageBitmapDecoderFailed = true;
								invalidate();
								return;
							}
						}

						if (bgBitmap == null && mZoomImageBitmap != null) {
							bgBitmap = ImageUtil.getZoomCircle(getContext(),
									mZoomImageBitmap,
									relX,
									relY,
									mZoomRadius,
									mMeasures.get(mMeasureId),
									MeasureFactory.getMeasurePaint(getContext()),
									mZoomViewPort,
									getImageRotation(),
									getMeasureCoordinatesRotation(),
									1.3333334f);
						}

						// A new circle bitmap is made per pointer per frame, so it is recycled
						// right after drawing and a grey ring is drawn on top.
						if (bgBitmap != null) {
							canvas.drawBitmap(bgBitmap, zoomTranslate.x,
									zoomTranslate.y, null);
							bgBitmap.recycle();
							canvas.drawCircle(zoomTranslate.x + mZoomRadius,
									zoomTranslate.y + mZoomRadius, mZoomRadius,
									mZoomStrokePaint);
						}
					} catch (Exception e) {
					}
					pointerIndex++;
				}
			}
		} else {
			// Reached while setup has never completed, for example after a bad URI in
			// setDrawingId.
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.RED);
			canvas.drawText("Image not found", 10, 10, textPaint);
		}

	}

	/**
	 * Force a clean of the cached zoom bitmap (used when user changes an
	 * property of a measure modifying temporary the view).
	 */
	private void resetZoomBitmap() {
		// Recycling and clearing makes onDraw's cache check see null, so the cache is rebuilt even
		// for the same measure.
		if (mZoomImageBitmap != null) {
			mZoomImageBitmap.recycle();
			mZoomImageBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		final int action = event.getAction();

		final int actionCode = action & MotionEvent.ACTION_MASK;
		// In zoom mode the gesture detector sees the event first; when it consumes a double tap,
		// nothing else runs. In other modes the detector is skipped entirely.
		if (!(inZoomMode() && mGestureDetector.onTouchEvent(event))) {
		
			// Any touch hides the history controls.
			if(isHistoryVisible() && mActivity != null) {
				mActivity.showHistoryControls(false);
			}
	
			switch (actionCode) {
			case MotionEvent.ACTION_POINTER_DOWN:
	
				// Only the second finger is handled here; third and later fingers only raise
				// pointerCount.
				if (pointerCount == 1) {
					// 2nd finger, we will start resizing measure, keep current
					// measure id.
					int pointerIndex;
					// The index sits in bits 8 to 15 of the action. For 0x0105, a pointer-down for
					// index 1, (0x0105 & 0xff00) >> 8 gives 1.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pointerIndex = (action & ACTION_POINTER_INDEX_MASK)
							>> ACTION_POINTER_INDEX_SHIFT;
					} else {
						pointerIndex = (action & 0xff00) >> 8;
					}
					int currentPointerId = event.getPointerId(pointerIndex);
					mPointerId.add(currentPointerId);
					// The second finger drives endpoint 2 (INDEX_2); the first finger became
					// INDEX_1 in ACTION_DOWN.
					mPointerLocation.put(currentPointerId, new PointerLocation(
							event.getX(pointerIndex), event.getY(pointerIndex),
							PointerLocation.INDEX_2));
					// Two-finger creation: a temporary measure is created and both endpoints are
					// placed at once.
					if (inDrawMode() && mMode == MODE_NONE
							&& getMeasureType() != Measure.TYPE_FREEHAND) {
						createMeasure();
						updateMeasureLocation(false);

						mMode = MODE_CREATE_MEASURE;
						invalidate();
					}
					else if (inZoomMode() && event.getPointerCount() > 1) {
						// Requiring more than 10 px between the fingers keeps the later dist /
						// mInitZoomDist ratio from blowing up.
						mInitZoomDist = Geometry.length(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
						if (mInitZoomDist > 10f) {
							mImageSavedMatrix.set(mImageMatrix);
							calculateMidPoint(mScaleMidPoint, event);
							mMode = MODE_ZOOM;
						}
					}
				}
				pointerCount++;
	
				break;
			case MotionEvent.ACTION_DOWN:
				// First finger of a gesture.
				pointerCount++;
	
				int currentPointerId = event.getPointerId(0);
	
				PointerLocation startLocation = new PointerLocation(event.getX(0),
						event.getY(0), PointerLocation.INDEX_1);
	
				// Edit mode keeps the current selection; every other mode clears it at the start
				// of a touch.
				if (!inEditMode()) {
					mMeasureId = -1;
				}
	
				// Select point?
				if ((inDrawMode() && !inBlockMode()) || inMoveMode() || inSelectMode()) {
					// The touch is converted into the rotation-aware measure space, and width and
					// height swap for quarter-turn rotations to match.
					if (mMeasures.size() > 0) {
						float x = startLocation.getAbsoluteX((int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, getMeasureCoordinatesRotation());
						float y = startLocation.getAbsoluteY((int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, getMeasureCoordinatesRotation());
	
						int width;
						int height;
						if (getMeasureCoordinatesRotation() % 180 == 0) {
							width = (int) mViewPort.width();
							height = (int) mViewPort.height();
						} else {
							width = (int) mViewPort.height();
							height = (int) mViewPort.width();
						}
	
						float[] v = new float[9];
						mImageMatrix.getValues(v);
						// Current scale divided by the fit scale, passed to hit tests. At scale
						// 1.0 with mMinScale 0.5 it is 2.
						float drawingScale = v[Matrix.MSCALE_X] / mMinScale;
						
	
						Long[] mKeys = mMeasures.keySet().toArray(new Long[0]);
	
						if (inDrawMode() || inMoveMode()) {
							// Endpoints are tested before outlines. touchIndex above 0 names the
							// touched point, which this finger then drags; the first match in key
							// order wins.
							for (Long key : mKeys) {
								Measure measure = mMeasures.get(key);
								int touchIndex = measure.getTouchedPointIndex(
										getContext(), x, y, width, height);
	
								if (touchIndex > 0) {
									startLocation.index = touchIndex;
									mMeasureId = key;
									mMode = MODE_MOVE_MEASUREPOINT;
									break;
								}
							}
						}
	
						// Anywhere on line, select
						if (mMode == MODE_NONE && (inDrawMode() || inSelectMode())) {
							// Touching a measure's text opens it for editing at once. The pointers
							// are cleared and the event is consumed without reaching super.
							for (Long key : mKeys) {
								Measure measure = mMeasures.get(key);
	
								if (measure.hasText()
										&& measure.isTextTouched(
												getContext(),
												event.getX(),
												event.getY(),
												mViewPort,
												getMeasureCoordinatesRotation(),
												MeasureFactory
														.getMeasurePaint(getContext()),
														drawingScale)) {
									editMeasure(measure);
									mPointerId.clear();
									mPointerLocation.clear();
									return true;
								}
	
							}
						}
	
						if (mMode == MODE_NONE) {
							for (Long key : mKeys) {
								Measure measure = mMeasures.get(key);
								// Outline hit: move mode starts moving at once, select mode edits
								// at once, and draw mode waits to decide.
								if (measure.isShapeTouched(getContext(),
										event.getX(), event.getY(), mViewPort,
										getMeasureCoordinatesRotation(), MeasureFactory
														.getMeasurePaint(getContext()),
														drawingScale)) {
									// Keep current measure id for move and
									// resize.
									mMeasureId = key;
	
									mPointerId.add(currentPointerId);
									mPointerLocation.put(currentPointerId,
											startLocation);
	
									if (!inMoveMode()) {
										if (inSelectMode()) {
											editMeasure(measure);
											mPointerId.clear();
											mPointerLocation.clear();
											return true;
										} else {
											// Wait for a long click or a move
											// to decide between editing and
											// moving.
											mMode = MODE_MOVE_OR_EDIT_MEASURE;
	
											// Starts the stamp at phase 0 and its timer. Passing
											// the event to super lets View detect the long press
											// that calls onLongClick.
											applySelectedPaintPath(getMovePathEffect(0));
	
											invalidate();
	
											startLongClickPathTimer();
											return super.onTouchEvent(event);
										}
	
									} else {
										mMode = MODE_MOVE_MEASURE;
									}
								}
	
							}
						}
	
						// In select mode with no hit, a finger sliding onto a measure highlights
						// it.
						if (mMode == MODE_NONE && inSelectMode()) {
							highlightTouchedMeasure(event);
						}
	
					}
	
				} else if (inEraseMode()) {
					// Erase mode only highlights; deletion waits for release.
					if (mMeasures.size() > 0) {
						highlightTouchedMeasure(event);
					}
				}
				else if(inZoomMode()) {
					// A drag starts from a copy of the current matrix.
					mMode = MODE_DRAG;
					mImageSavedMatrix.set(mImageMatrix);
				}
	
				// The finger is tracked as INDEX_1 unless an endpoint hit changed its index.
				mPointerId.add(currentPointerId);
				mPointerLocation.put(currentPointerId, startLocation);
	
				if ((inDrawMode() || inMoveMode() || inSelectMode())
						&& (mMode == MODE_MOVE_MEASURE
								|| mMode == MODE_MOVE_MEASUREPOINT || mMode == MODE_MOVE_OR_EDIT_MEASURE))
					invalidate();
	
				// Freehand creation starts at once with the first point. For other types,
				// one-finger creation relies on super's long-press detection, and two-finger
				// creation on ACTION_POINTER_DOWN.
				if (mMode == MODE_NONE && inDrawMode()) {
					if (getMeasureType() == Measure.TYPE_FREEHAND) {
						createMeasure();
						if (getMeasureType() == Measure.TYPE_FREEHAND) {
							addMeasurePoint(false);
						} else {
							updateMeasureLocation(false);
						}
						mMode = MODE_CREATE_MEASURE;
					} else if (mOneFingerCreation)
						return super.onTouchEvent(event);
				}
	
				break;
			case MotionEvent.ACTION_MOVE:
	
				// A finger leaving its down position by at least 15 scaled px on either axis turns
				// the press into a move and cancels both timers; at a scale factor of 2 that is 30
				// px.
				if (mMode == MODE_MOVE_OR_EDIT_MEASURE) {
					// Compare distance with first.
					float moveTolerance = 15 * MeasureFactory
									.getScaleFactor(getContext());
					for (int p = 0; p < mPointerId.size(); p++) {
						int pointerId = mPointerId.get(p);
	
						int pointerIndex = event.findPointerIndex(pointerId);
						PointerLocation pFirst = mPointerLocation.get(pointerId);
	
						if (Math.abs(pFirst.x - event.getX(pointerIndex)) >= moveTolerance
								|| Math.abs(pFirst.y - event.getY(pointerIndex)) >= moveTolerance) {
							mMode = MODE_MOVE_MEASURE;
							endLongClickTimer();
							endLongClickPathTimer();
							break;
						}
					}
					if (mMode == MODE_MOVE_OR_EDIT_MEASURE) {
						Log.v(TAG,
								"Move tolerance has not been exceeded. Action (move or edit) has not yet been determined.");
					} else {
						Log.v(TAG, "Action has been determined : MOVE MEASURE");
					}
				}
	
				if (mMode == MODE_MOVE_MEASUREPOINT || mMode == MODE_CREATE_MEASURE) {
					// Each tracked PointerLocation is updated in place from the event.
					for (int p = 0; p < mPointerId.size(); p++) {
						int pointerId = mPointerId.get(p);
						int pointerIndex = event.findPointerIndex(pointerId);
						PointerLocation pMove = mPointerLocation.get(pointerId);
						pMove.x = event.getX(pointerIndex);
						pMove.y = event.getY(pointerIndex);
						mPointerLocation.put(pointerId, pMove);
					}
	
					// A freehand measure gains a point; other types have their endpoints
					// recomputed from all fingers.
					Measure measure = mMeasures.get(mMeasureId);
					if (measure != null
							&& measure.type == Measure.TYPE_FREEHAND) {
						addMeasurePoint(false);
					} else {
						updateMeasureLocation(false);
					}
	
					invalidate();
				} else if (mMode == MODE_MOVE_MEASURE) {
	
					// Moves the whole measure by the pointer's change since the last event.
					moveMeasureCoordinates(event,
							false);
					invalidate();
				} else if (inEraseMode() || inSelectMode()) {
					// Erase and select highlighting follows the finger.
					highlightTouchedMeasure(event);
				}
				else if(mMode == MODE_ZOOM) {
					// Scales the saved matrix by the distance ratio about the initial midpoint;
					// 200 px growing to 300 px gives 1.5.
					if(event.getPointerCount() > 1) {
						double dist = Geometry.length(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
						if (dist > 10f) {
		                    mImageMatrix.set(mImageSavedMatrix);
		                    float scale = (float) (dist / mInitZoomDist);
		                    mImageMatrix.postScale(scale, scale, mScaleMidPoint.x, mScaleMidPoint.y);
		                    applyImageMatrixLimits();
		                    mActivity.setDrawingMatrix(mImageMatrix);
		                    invalidate();
						}
					}
				}
				else if(mMode == MODE_DRAG) {
					// Translation from the first finger's down position, applied to the saved
					// matrix, so only one finger pans.
					if(mPointerId.size() == 1) {
						// move image
						mImageMatrix.set(mImageSavedMatrix);
						PointerLocation first = mPointerLocation.get(mPointerId.get(0));
						mImageMatrix.postTranslate(event.getX() - first.x, event.getY() - first.y);
						applyImageMatrixLimits();
						mActivity.setDrawingMatrix(mImageMatrix);
						invalidate();
					}
				}
	
				break;
			case MotionEvent.ACTION_UP:
				pointerCount--;
				if (inDrawMode() || inMoveMode() || inSelectMode()) {
					// Releasing before the move or long-click decision only stops the timers; the
					// mode reset below ends the gesture.
					if (mMode == MODE_MOVE_OR_EDIT_MEASURE) {
						// Select action
						endLongClickTimer();
						endLongClickPathTimer();
					} else if (getMeasureType() == Measure.TYPE_FREEHAND) {
						// Freehand release persists the points, inserting the measure first if it
						// is new.
						if (mMode == MODE_CREATE_MEASURE
								|| mMode == MODE_MOVE_MEASURE) {
							addMeasurePoint(true);
						}
					} else if (mMode == MODE_CREATE_MEASURE
							|| mMode == MODE_MOVE_MEASUREPOINT) {
						// Release persists the endpoints, inserting the temporary measure when its
						// id is 0.
						updateMeasureLocation(true);
					} else if (mMode == MODE_MOVE_MEASURE) {
						moveMeasureCoordinates(event, true);
					} else if (mMode == MODE_EDIT_TEXT) {
						// Opens the measure that select-mode highlighting marked with
						// MODE_EDIT_TEXT.
						if (mMeasureId >= 0) {
							editMeasure(mMeasures.get(mMeasureId));
						}
					}
				} else if (inEraseMode()) {
					// A deletion is offered only when the finger is lifted over the same measure
					// it highlighted.
					if (mEraseMeasureId >= 0) {
						
						float[] v = new float[9];
						mImageMatrix.getValues(v);
						float drawingScale = v[Matrix.MSCALE_X] / mMinScale;
						boolean deletePresent =false;
						Long[] mKeys = mMeasures.keySet().toArray(new Long[0]);
						for (final Long key : mKeys) {
							Measure measure = mMeasures.get(key);
							if (measure.isShapeTouched(getContext(), event.getX(),
									 event.getY(), mViewPort,
									getMeasureCoordinatesRotation(), MeasureFactory
											.getMeasurePaint(getContext()),
											drawingScale) && mEraseMeasureId == measure.id) {
								final Message msg = Message.obtain();
								msg.setTarget(mDialogHandler);
								msg.what = DIALOG_CONFIRM_DELETE_MEASURE;
								msg.obj = key;
								// The dialog cannot be cancelled, so one of its buttons ends the
								// prompt. mEraseMeasureId stays set, keeping the highlight, until
								// then.
								new AlertDialog.Builder(getContext())
										.setMessage(R.string.alert_delete_measure)
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {
	
													public void onClick(DialogInterface dialog, int which) {
														msg.sendToTarget();
	
													}})
										.setNegativeButton(android.R.string.no,
												new DialogInterface.OnClickListener() {
	
													public void onClick(DialogInterface dialog, int which) {
														mMode = MODE_NONE;
														mEraseMeasureId = -1;
														postInvalidate();
													}})
										.setCancelable(false).show();
								deletePresent=true;
								break;
							}
						}
						// Lifted away from the highlighted measure: the highlight is cleared
						// without asking.
						if(!deletePresent) {
							mMode = MODE_NONE;
							mEraseMeasureId = -1;
							invalidate();
						}
					}
				}
	
				// Select mode does not keep a selection after release.
				if (inSelectMode()) {
					mMeasureId = -1;
				}
	
				// All finger tracking is cleared, ready for the next gesture.
				mPointerId.clear();
				mPointerLocation.clear();
				if (mMode != MODE_NONE)
					invalidate();
				mMode = MODE_NONE;
	
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointerCount--;
				int index;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					index = (action & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
				} else {
					index = (action & 0xff00) >> 8;
				}

				int pId = event.getPointerId(index);
	
				// The non-freehand measure is updated while the lifted finger is still tracked, so
				// its last position is kept.
				if (getMeasureType() != Measure.TYPE_FREEHAND)
					updateMeasureLocation(false);
	
				// Boxing to Integer makes this remove(Object) by value; remove(int) would treat
				// pId as a list index.
				mPointerId.remove(new Integer(pId));
				mPointerLocation.remove(pId);
	
				invalidate();
				break;
			}
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Midpoint of pointers 0 and 1, used as the pinch pivot.
	 */
	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1));
		float y = (event.getY(0) + event.getY(1));
		point.set(x/2, y/2);
	}

	private void applyImageMatrixLimits() {
		float[] matrixValues = new float[9];
		mImageMatrix.getValues(matrixValues);
		// Scale is clamped to [mMinScale, mMaxScale] on both axes.
		if (matrixValues[Matrix.MSCALE_X] < mMinScale) {
			matrixValues[Matrix.MSCALE_X] = mMinScale;
			matrixValues[Matrix.MSCALE_Y] = mMinScale;
		} else if (matrixValues[Matrix.MSCALE_X] > mMaxScale) {
			matrixValues[Matrix.MSCALE_X] = mMaxScale;
			matrixValues[Matrix.MSCALE_Y] = mMaxScale;
		}

			// Displayed image size at the clamped scale.
			float sizeX = (mImageWidth / mActivity.getDisplayDensity()) * matrixValues[Matrix.MSCALE_X];
			float sizeY = (mImageHeight / mActivity.getDisplayDensity()) * matrixValues[Matrix.MSCALE_Y];

			// Keep the image inside the view, centered when it is smaller.

			float minX,maxX;
			float minY,maxY;
			
			// An image larger than the view cannot show empty space at an edge; a smaller one is
			// centred. With a view 1080 wide, a displayed width of 800 fixes x at 140, while a
			// width of 2000 allows x from -920 to 0.
			if (sizeX > getWidth()) {
				maxX = 0f;
				minX = getWidth() - sizeX;
			}
			else {
				minX = maxX =(getWidth() - sizeX) / 2;
			}

			if (sizeY > getHeight()) {
				maxY = 0f;
				minY = getHeight() - sizeY;
			} else {
				minY = maxY =(getHeight() - sizeY) / 2;
			}

			if (matrixValues[Matrix.MTRANS_X] > maxX) {
				matrixValues[Matrix.MTRANS_X] = maxX;
			}
			else if (matrixValues[Matrix.MTRANS_X] < minX) {
				matrixValues[Matrix.MTRANS_X] = minX;
			}
			if (matrixValues[Matrix.MTRANS_Y] > maxY) {
				matrixValues[Matrix.MTRANS_Y] = maxY;
			}
			else if (matrixValues[Matrix.MTRANS_Y] < minY) {
				matrixValues[Matrix.MTRANS_Y] = minY;
			}

		// The clamped values are written back to mImageMatrix.
		mImageMatrix.setValues(matrixValues);
		
		// Set up/down buttons state
		mActivity.enableZoomUpButton(matrixValues[Matrix.MSCALE_X] < mMaxScale);
		mActivity.enableZoomDownButton(matrixValues[Matrix.MSCALE_X] > mMinScale);
		
		// mViewPort is rebuilt after every clamp, so touch mapping and measure drawing follow the
		// zoom.
		mViewPort = new RectF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], 
				matrixValues[Matrix.MTRANS_X]+sizeX, matrixValues[Matrix.MTRANS_Y]+sizeY);
	}
	
	public void zoomDown() {
		float[] matrixValues = new float[9];
		mImageMatrix.getValues(matrixValues);
		float curScale = matrixValues[Matrix.MSCALE_X];
		float newScale = 0;
		// Steps to the table entry below the first entry not less than the current scale. A scale
		// of 1.1 matches 1.25 and steps to 1.0; exactly 1.0 steps to 0.75.
		for(int i=1; i<mZoomScales.length; i++) {
			if (curScale <= mZoomScales[i]) {
				newScale = mZoomScales[i-1];
				break;
			}
		}
		// Above the table's top there is no match, so the scale drops to mMinScale; the clamp
		// below keeps the result in range.
		if (newScale==0) {
			newScale=mMinScale;
		}
		newScale=Math.min(mMaxScale,Math.max(mMinScale, newScale));

		// The pivot's x is mViewPort.left plus half the view width, and its y is built the same
		// way.
		float newDx = mViewPort.left + (getWidth() * 0.5f);
		float newDy = mViewPort.top + (getHeight() * 0.5f);
		mImageMatrix.postScale(newScale/curScale, newScale/curScale, newDx, newDy);
		applyImageMatrixLimits();
		mActivity.setDrawingMatrix(mImageMatrix);

		invalidate();
	}
	
	public void zoomUp() {
		float[] matrixValues = new float[9];
		mImageMatrix.getValues(matrixValues);
		float curScale = matrixValues[Matrix.MSCALE_X];
		float newScale = 0;
		// Steps to the entry after the last one not above the current scale; 1.0 and 1.1 both
		// become 1.25.
		for(int i=mZoomScales.length-2; i>=0; i--) {
			if (curScale >= mZoomScales[i]) {
				newScale = mZoomScales[i+1];
				break;
			}
		}
		// Below the table's bottom there is no match, so the scale jumps to mMaxScale before
		// clamping.
		if (newScale==0) {
			newScale=mMaxScale;
		}
		newScale=Math.min(mMaxScale,Math.max(mMinScale, newScale));

		float newDx = mViewPort.left + (getWidth() * 0.5f);
		float newDy = mViewPort.top + (getHeight() * 0.5f);
		mImageMatrix.postScale(newScale/curScale, newScale/curScale, newDx, newDy);
		applyImageMatrixLimits();
		mActivity.setDrawingMatrix(mImageMatrix);

		invalidate();
		
	}

	/**
	 * Moves current measure (only) by the offset of the event pointer since
	 * its last known location.
	 * 
	 * @param event
	 * @param addPoint
	 *            True when the measure has to be persisted.
	 */
	private void moveMeasureCoordinates(
			MotionEvent event, boolean addPoint) {

		// For ACTION_MOVE the index bits are 0, so the first pointer in the event is used.
		int pointerIndex;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK)
				>> ACTION_POINTER_INDEX_SHIFT;
		} else {
			pointerIndex = (event.getAction() & 0xff00) >> 8;
		}
		int pointerId = event.getPointerId(pointerIndex);
		PointerLocation location = mPointerLocation.get(pointerId);

		if (location != null) {

			// The old relative position minus the new one gives the negated change. Moving from
			// 0.40 to 0.45 gives -0.05, which is passed on as 0.05.
			float dx = location.getRelativeX((int) mViewPort.width(),
					(int) mViewPort.height(), mViewPort.left, mViewPort.top,
					getMeasureCoordinatesRotation());
			float dy = location.getRelativeY((int) mViewPort.width(),
					(int) mViewPort.height(), mViewPort.left, mViewPort.top,
					getMeasureCoordinatesRotation());

			// The stored location advances, so the next event's delta starts from here.
			location.x = event.getX(pointerIndex);
			location.y = event.getY(pointerIndex);
			mPointerLocation.put(pointerId, location);
			dx -= location.getRelativeX((int) mViewPort.width(),
					(int) mViewPort.height(), mViewPort.left, mViewPort.top,
					getMeasureCoordinatesRotation());
			dy -= location.getRelativeY((int) mViewPort.width(),
					(int) mViewPort.height(), mViewPort.left, mViewPort.top,
					getMeasureCoordinatesRotation());
			moveMeasureCoordinates(-dx, -dy, addPoint);
		}
	}

	/**
	 * Moves current measure (only) by specified relative offsets.
	 * 
	 * @param dx
	 *            Relative coordinate/offset x translation (between 0 and 1)
	 * @param dy
	 *            Relative coordinate/offset y translation (between 0 and 1)
	 * @param addPoint
	 *            True when the measure has to be persisted and a restore
	 *            point created.
	 */
	private void moveMeasureCoordinates(float dx, float dy, boolean addPoint) {

		if (mMeasureId >= 0) {

			Measure measure = mMeasures.get(mMeasureId);
			// Each axis moves only if all three points stay within 0 to 1, and the axes are
			// checked separately. With x1 at 0.98 and dx 0.05, x is held while y still moves.
			if (measure.type != Measure.TYPE_FREEHAND) {
				// check x limits
				if (measure.x1 + dx >= 0f && measure.x1 + dx <= 1f
						&& measure.x2 + dx >= 0f && measure.x2 + dx <= 1f
						&& measure.x3 + dx >= 0f && measure.x3 + dx <= 1f) {
					measure.x1 += dx;
					measure.x2 += dx;
					measure.x3 += dx;
				}
				// check y limits
				if (measure.y1 + dy >= 0f && measure.y1 + dy <= 1f
						&& measure.y2 + dy >= 0f && measure.y2 + dy <= 1f
						&& measure.y3 + dy >= 0f && measure.y3 + dy <= 1f) {
					measure.y1 += dy;
					measure.y2 += dy;
					measure.y3 += dy;
				}
				// Recomputes the measure after its points change.
				measure.refresh();
			} else {
				// Freehand points are shifted through updatePointsLocation without the limit
				// check.
				measure.updatePointsLocation(dx, dy);
			}

			if (addPoint) {
				// Id 0 is the unsaved measure: it is inserted and recorded as a creation (type 1),
				// which undoAction removes.
				if (mMeasureId == 0) {
					// Persist the new measure.
					mMeasureId = insertMeasure(measure);
					measure.id = mMeasureId;
					addRestorePoint(new RestoreMeasurePoint(null, measure,
							1, getContext()));
				} else {
					// The coordinate update and any freehand points are saved in one transaction;
					// the restore point uses 18 for freehand and 11 for coordinates.
					DatabaseEntities.getDatabaseHelper(getContext())
							.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("x1", measure.x1);
					values.put("y1", measure.y1);
					values.put("x2", measure.x2);
					values.put("y2", measure.y2);
					values.put("x3", measure.x3);
					values.put("y3", measure.y3);
					Measures.updateMeasure(getContext(), mMeasureId, values);

					if (measure.type == Measure.TYPE_FREEHAND) {
						measure.savePoints(getContext(), false);
					}

					addRestorePoint(new RestoreMeasurePoint(
							mHistoryMeasures.get(mMeasureId),
							measure,
							measure.type == Measure.TYPE_FREEHAND ? 18
									: 11,
							getContext()));
					DatabaseEntities.getDatabaseHelper(getContext())
							.endTransaction(true);
				}

			}

		}
	}

	/**
	 * Updates current measure (only) coordinates for any used and found
	 * pointers.
	 * 
	 * @param addPoint
	 *            True when called on release. Indicates that the measure
	 *            has to be persisted.
	 */
	private void updateMeasureLocation(boolean addPoint) {

		// Every tracked finger writes its point into the measure, and the changed columns collect
		// in values for the later write.
		if (mMeasureId >= 0) {

			Measure measure = mMeasures.get(mMeasureId);
			if (measure.type != Measure.TYPE_FREEHAND) {

				ContentValues values = new ContentValues();
				for (int p = 0; p < mPointerId.size(); p++) {
					PointerLocation location = mPointerLocation.get(mPointerId
							.get(p));
					location.updateMeasure(measure, (int) mViewPort.width(),
							(int) mViewPort.height(), mViewPort.left,
							mViewPort.top, getMeasureCoordinatesRotation());

					// Indexes up to INDEX_3 write just their own columns; higher indexes write all
					// six coordinates.
					if (location.index <= PointerLocation.INDEX_3) {
						values.put(location.getColumnX(),
								measure.getX(location.index));
						values.put(location.getColumnY(),
								measure.getY(location.index));
					} else {
						values.put("x1", measure.x1);
						values.put("y1", measure.y1);
						values.put("x2", measure.x2);
						values.put("y2", measure.y2);
						values.put("x3", measure.x3);
						values.put("y3", measure.y3);
					}

					// Update 3rd point if any is changed.
					if (location.index != PointerLocation.INDEX_3 && measure.type != Measure.TYPE_ANGLE) {
						values.put("x3", measure.x3);
						values.put("y3", measure.y3);
					}

				}

				// Puts back the same measure object under the same key.
				mMeasures.put(mMeasureId, measure);

				// Persist the measure when the pointer is released.
				if (addPoint) {
					// Text boxes are normalised so point 1 is the top-left corner; x1 0.7 with x2
					// 0.3 is swapped into 0.3 and 0.7.
					if (measure.type == Measure.TYPE_TEXTBOX) {
						if (measure.x1 > measure.x2) {
							float tmp = measure.x1;
							measure.x1 = measure.x2;
							measure.x2 = tmp;
							values.put("x1", measure.x1);
							values.put("x2", measure.x2);
						}
						if (measure.y1 > measure.y2) {
							float tmp = measure.y1;
							measure.y1 = measure.y2;
							measure.y2 = tmp;
							values.put("y1", measure.y1);
							values.put("y2", measure.y2);
						}
					}

					// The first release inserts the temporary measure; later releases update the
					// existing row.
					if (mMeasureId == 0) {
						mMeasureId = insertMeasure(measure);
						measure.id = mMeasureId;
						addRestorePoint(new RestoreMeasurePoint(null, measure,
								1, getContext()));
					} else {
						// An update failure is printed together with the values that were sent,
						// and no restore point is recorded.
						try {
							Measures.updateMeasure(getContext(), mMeasureId,
									values);
							addRestorePoint(new RestoreMeasurePoint(
									mHistoryMeasures.get(mMeasureId), measure,
									11,
									getContext()));
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Values used to update:");
							System.out.println(values);
						}

					}
				}
			}
		}
	}

	/**
	 * Adds (and saves) a new point to current (freehand) measure.
	 * 
	 * @param addPoint
	 *            True when called on release. Indicates that the measure
	 *            points have to be persisted.
	 */
	private void addMeasurePoint(boolean addPoint) {
		// Only the INDEX_1 finger adds points, and only during creation. A release from
		// MODE_MOVE_MEASURE just persists.
		if (mMeasureId >= 0) {
			Measure measure = mMeasures.get(mMeasureId);

			for (int p = 0; p < mPointerId.size(); p++) {
				PointerLocation location = mPointerLocation.get(mPointerId
						.get(p));

				if (location.index == PointerLocation.INDEX_1 && mMode == MODE_CREATE_MEASURE) {
					measure.addPoint(location.getRelativeX(
							(int) mViewPort.width(), (int) mViewPort.height(),
							mViewPort.left, mViewPort.top,
							getMeasureCoordinatesRotation()), location
							.getRelativeY((int) mViewPort.width(),
									(int) mViewPort.height(),
									mViewPort.left, mViewPort.top,
									getMeasureCoordinatesRotation()));

				}
			}
			// On release a new measure is inserted; insertMeasure saves its points when it has
			// any.
			if (addPoint) {

				if (mMeasureId == 0) {
					mMeasureId = insertMeasure(measure);
					measure.id = mMeasureId;
					addRestorePoint(new RestoreMeasurePoint(null, measure,
							1, getContext()));
				} else {
					DatabaseEntities.getDatabaseHelper(getContext())
							.beginTransaction();
					measure.savePoints(getContext(), false);
					DatabaseEntities.getDatabaseHelper(getContext())
							.endTransaction(true);

					addRestorePoint(new RestoreMeasurePoint(
							mHistoryMeasures.get(mMeasureId), measure,
							18,
							getContext()));
				}

			}
		}
	}

	/**
	 * Maps angles above 180 into the negative range; 270 becomes -90, while 180 and -90 stay as
	 * they are.
	 */
	public int getMeasureCoordinatesRotation() {
		return mMeasuresRotation>180 ? mMeasuresRotation-360 : mMeasuresRotation;
	}

	public int getImageRotation() {
		return mImageRotation>180 ? mImageRotation-360 : mImageRotation;
	}

	/**
	 * Creates new measure based on selected measure type (only properties, no
	 * measure is persisted at this point).
	 * 
	 * @return the new measure
	 */
	public Measure createMeasure() {
		// Id 0 marks the single unsaved measure, so creating another replaces it under the same
		// key.
		mMeasureId = 0;
		Measure measure = new Measure();
		measure.id = mMeasureId;
		measure.id_drawing = mDrawingId;
		measure.type = getMeasureType();
		measure.subtype = getMeasureSubType();
		
		measure.color = getMeasureColor();
		// A fully transparent stroke is replaced by red for every type except text boxes.
		if (measure.color.equals("00000000")
				&& measure.type != Measure.TYPE_TEXTBOX)
			// Set default color.
			measure.color = "ff0000";
		if (measure.type == Measure.TYPE_TEXTBOX)
			measure.textColor = getMeasureTextColor();
		// Angles get a degree unit; arrows get the "dimension_unit" preference, which defaults to
		// empty.
		if (measure.type == Measure.TYPE_ANGLE) {
			measure.dimension = "°";
		}
		else if (measure.type == Measure.TYPE_ARROW) {
			measure.dimension = PreferenceManager
					.getDefaultSharedPreferences(getContext()).getString(
							"dimension_unit", "");
		}

		mMeasures.put(mMeasureId, measure);

		return measure;
	}

	/**
	 * Inserts a new measure row and swaps the temporary entry for one reloaded from the database.
	 * Text and comment are not among the inserted columns.
	 */
	public long insertMeasure(Measure measure) {
		ContentValues values = new ContentValues();
		values.put("drawingId", measure.id_drawing);
		values.put("type", measure.type);
		values.put("subtype", measure.subtype);
		values.put("x1", measure.x1);
		values.put("y1", measure.y1);
		values.put("x2", measure.x2);
		values.put("y2", measure.y2);
		values.put("x3", measure.x3);
		values.put("y3", measure.y3);
		values.put("color", measure.color);
		values.put("textcolor", measure.textColor);
		values.put("dimension", measure.dimension);

		// The row insert and the point save share one transaction, so the points get the new id.
		DatabaseEntities.getDatabaseHelper(getContext()).beginTransaction();
		mMeasureId = Measures.insertMeasure(getContext(), values);
		if (measure.hasPoints()) {
			measure.id = mMeasureId;
			measure.savePoints(getContext(), true);
		}
		DatabaseEntities.getDatabaseHelper(getContext())
				.endTransaction(true);
		// Removes the temporary entry under key 0.
		mMeasures.remove(new Long(0));

		// The map now holds a measure read back from the new row, not the object the caller passed
		// in.
		Cursor measureCursor = Measures.getMeasureCursor(getContext(), mMeasureId);
		mMeasures.put(mMeasureId, new Measure(measureCursor, true, getContext()));
		measureCursor.close();

		// Zoom bitmap was created for the temporary measure.
		if (mZoomMeasureId == 0)
			mZoomMeasureId = mMeasureId;

		return mMeasureId;
	}

	/**
	 * Marks the measure as being edited and picks the editor. An angle without text gets its
	 * absolute angle, computed in view space, as text. A text box without text opens the text
	 * editor.
	 */
	public void editMeasure(Measure measure) {
		mMode = MODE_EDIT_TEXT;

		mMeasureId = measure.id;

		if (measure.type == Measure.TYPE_ANGLE && (measure.text == null || measure.text.length() == 0)) {
			Measure clone = MeasureFactory.coordinatesToViewSpace(measure,
					mViewPort, getMeasureCoordinatesRotation());
			measure.text = MeasureFactory.getAngleFormat().format(Math.abs(
						MeasureFactory.getMeasureAngle(clone.x1, clone.y1,
								clone.x2, clone.y2, clone.x3, clone.y3)));
			editMeasure();
		}
		else if (measure.type == Measure.TYPE_TEXTBOX && (measure.text == null || measure.text.length() == 0)) {
			// editMeasureText reads the selection through getSelectedMeasure, so mMeasureId must
			// still hold this id here; it is cleared only afterwards.
			editMeasureText(measure.id);
			mMeasureId = -1;
		}
		else {
			editMeasure();
		}
	}

		/**
		 * Does nothing without an activity; otherwise switches the buttons and animates towards
		 * the selected measure.
		 */
		public void editMeasure() {
			if(mActivity != null) {
				mActivity.switchToEditButtons();
				zoomInOnMeasure();
			}
	}
		
		private void editMeasureText(long measureId) {
			editMeasureText(measureId, null);
		}


		private void editMeasureText(long measureId, String defaultText) {
			if(mActivity != null) {
				// Passes the selected measure's type and subtype to the activity before opening
				// its text editor.
				Measure measure = getSelectedMeasure();
				mActivity.setMeasureType(measure.type);
				mActivity.setMeasureSubType(measure.subtype);
				mActivity.editMeasureText(measureId, defaultText);
			}
		}
		
		/**
		 * Zoom (animate) onto current measure.
		 */
		public void zoomInOnMeasure() {
			zoomInOnMeasure(mMeasureId);
		}
		
		/**
		 * Brings the selected measure into focus. An off-screen measure is first moved into view
		 * by a timed matrix animation, after which this method runs again; a visible one gets a
		 * view animation that scales it up, levels its text and centres it.
		 */
		public void zoomInOnMeasure(final long measureId) {
			Rect viewPort = null;
			float scale;
			final long animDuration = 1000; // ms
			// Number of steps of the timer based zoom animation.
			final int animSteps = 15;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

			// Works on a view-space copy of the measure selected by mMeasureId; measureId is only
			// passed on to the repeat call.
			Measure viewMeasure = MeasureFactory.coordinatesToViewSpace(mMeasures.get(mMeasureId), mViewPort, getMeasureCoordinatesRotation());
			TextPoint textCenter;
			// For arrows with horizontal text, the box around both endpoints defines the area, and
			// its centre with angle 0 becomes the text centre.
			if(viewMeasure.type == Measure.TYPE_ARROW && (viewMeasure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || viewMeasure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 || prefs.getBoolean("text_horizontal",false))) {
				// Calculate
				RectF bounds = new RectF(Math.min(viewMeasure.x1, viewMeasure.x2), Math.min(viewMeasure.y1, viewMeasure.y2),
						Math.max(viewMeasure.x1, viewMeasure.x2), Math.max(viewMeasure.y1, viewMeasure.y2));
				viewPort = new Rect();
				bounds.roundOut(viewPort);
				textCenter = new TextPoint("", bounds.centerX(), bounds.centerY(), viewPort, 0);
			}
			else if(viewMeasure.type==Measure.TYPE_FREEHAND) {
				Path path = MeasureFactory.createFreeHandPath(getContext(), viewMeasure);
				RectF bounds = new RectF();
				viewPort = new Rect();
				path.computeBounds(bounds, true);
				bounds.roundOut(viewPort);
				textCenter = new TextPoint("", bounds.centerX(), bounds.centerY(), viewPort, 0);
			}
			else {
				// Other measures use MeasureFactory's text centre, including the text angle that
				// the rotation below cancels.
				textCenter = MeasureFactory.getTextCenter(getContext(), 
						viewMeasure, MeasureFactory.getMeasurePaint(getContext()),
						viewMeasure.x1, viewMeasure.y1,
						viewMeasure.x2, viewMeasure.y2,
						viewMeasure.x3, viewMeasure.y3 
				);
			}

			ScaleAnimation scaleAnim;
			
			// The keyboard height is subtracted from the usable height only while its container is
			// visible.
			View buttonsLayout = mActivity.findViewById(R.id.keyboard);
			View keyboardContainer = mActivity.findViewById(R.id.keyboardcontainer);

				// The scale fits the bounds into the view less 15 scaled px and any visible
				// keyboard. In a 1080x1920 view at factor 2 with bounds 200x100, that is
				// min(1050/200, 1890/100) = 5.25.
				if(viewMeasure.type == Measure.TYPE_FREEHAND ||
						(viewMeasure.type == Measure.TYPE_ARROW && (viewMeasure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE || viewMeasure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2 || prefs.getBoolean("text_horizontal",false)))) {
					// Crop viewport for text and freehand (to calculate zoom scale)
					float availWidth = getWidth() - 15 * MeasureFactory.getScaleFactor(getContext());
					float availHeight = getHeight() - (keyboardContainer.getVisibility()==View.VISIBLE ? buttonsLayout.getHeight() : 0) - 15 * MeasureFactory.getScaleFactor(getContext());
					scale = Math.min(availWidth/viewPort.width(), availHeight/viewPort.height()); 
				}
				else if(viewMeasure.type == Measure.TYPE_ANGLE) {
					// Fixed scale
					scale = 3;
				}
				else {
					// Auto zoom for other measures
					float length = (float)Geometry.length(viewMeasure.x1, viewMeasure.y1, viewMeasure.x2, viewMeasure.y2);
					// Fits the measure's length to the view width; a width of 1080 at factor 2
					// with a length of 350 gives 3.0.
					scale = (getWidth() - 15 * MeasureFactory.getScaleFactor(getContext()))/length;
				}
				
				// An off-screen measure is first brought into view with a matrix animation instead
				// of a view animation.
				if(!viewMeasure.isVisible(mActivity, new RectF(0, 0, getWidth(), getHeight()), true)) {
					float margin = 15 * MeasureFactory.getScaleFactor(getContext());
					RectF measureBounds;
					// calc bounds
					if(viewMeasure.type == Measure.TYPE_FREEHAND) {
						// Freehand bounds come from its points.
						measureBounds = new RectF();
						ArrayList<Point> points = viewMeasure.getPoints(mActivity);
						for(int i=0; i<points.size(); i++) {
							Point point = points.get(i);
							if (i==0) {
								measureBounds.left=point.x;
								measureBounds.right=point.x;
								measureBounds.top=point.y;
								measureBounds.bottom=point.y;
							}
							else {
								if(point.x < measureBounds.left) measureBounds.left = point.x;
								if(point.x > measureBounds.right) measureBounds.right = point.x;
								if(point.y < measureBounds.top) measureBounds.top = point.y;
								if(point.y > measureBounds.bottom) measureBounds.bottom = point.y;
							}
						}
					}
					else { // calculated bounds
						// Other measures use the bounds of their three points.
						measureBounds = new RectF(Math.min(Math.min(viewMeasure.x1, viewMeasure.x2), viewMeasure.x3),
								Math.min(Math.min(viewMeasure.y1, viewMeasure.y2), viewMeasure.y3),
								Math.max(Math.max(viewMeasure.x1, viewMeasure.x2), viewMeasure.x3),
								Math.max(Math.max(viewMeasure.y1, viewMeasure.y2), viewMeasure.y3));
					}
					RectF fittingBounds = new RectF(margin, margin, getWidth() - margin, getHeight() - margin);
					float wScale = fittingBounds.width()/measureBounds.width();
					float hScale = fittingBounds.height()/measureBounds.height();
					// Get smaller scale, except when both scales are below 1.
					if(wScale >= 1 || hScale >= 1) {
						scale=Math.min(wScale, hScale);
					}
					else {
						// Both scales below 1 take the larger one; otherwise the smaller is used.
						// wScale 0.5 with hScale 0.8 gives 0.8, and wScale 2 with hScale 0.7 gives
						// 0.7.
						scale=Math.max(wScale, hScale);
					}
					float newLeft;
					float newTop;

					if(scale>=1) {
						// Keep the measure bounds inside the screen bounds.
						scale = 1;
						// The scale is capped at 1 and the bounds are shifted by the least amount
						// that brings them inside the margins.
						if (measureBounds.left < fittingBounds.left) {
							newLeft = fittingBounds.left;
						}
						else if (measureBounds.right > fittingBounds.right) {
							newLeft = fittingBounds.right - measureBounds
								.width();
						}
						else {
							newLeft = measureBounds.left;
						}
						if (measureBounds.top < fittingBounds.top) {
							newTop = fittingBounds.top;
						}
						else if (measureBounds.bottom > fittingBounds.bottom) {
							newTop = fittingBounds.bottom - measureBounds
								.height();
						}
						else {
							newTop = measureBounds.top;
						}
					}
					else {
						// Center the measure bounds on center of the screen bounds.
						newLeft = fittingBounds.left +  ((fittingBounds.width() - measureBounds.width()*scale)/2);
						// The scaled bounds are centred in the margin area.
						newTop = fittingBounds.top + ((fittingBounds.height() - measureBounds.height()*scale)/2);
					}
					// Move view port to new left/top
					final float tx = newLeft - measureBounds.left;
					// Total translation the animation has to deliver.
					final float ty = newTop - measureBounds.top;
					// Animate in async way
					final float scaleStep = (float)Math.pow(scale, 1d/animSteps);
					// Calculate translate step to adjust for scale
					float ts = 1;
					// Each step scales by scaleStep, the 15th root of scale, so 15 steps multiply
					// to scale; 0.5 gives about 0.955. Each step's translation is divided by
					// scaleStep after use, so the steps are t, t/s, t/s², and ts sums these
					// factors.
					for(int i=1; i<animSteps; i++) {
						ts += 1d/Math.pow(scaleStep, i);
					}
					// Dividing by ts makes the steps add up to tx; at scale 1, ts is 15 and each
					// step is tx/15.
					final float translateXStep = tx/ts; 
					final float translateYStep = ty/ts;

					// The pivot is the bounds edge on the side the measure moves towards.
					final PointF zoomPoint = new PointF(translateXStep>0 ? measureBounds.right : measureBounds.left, 
							translateYStep>0 ? measureBounds.bottom : measureBounds.top );
					
					// Matrix steps are worked out on the timer thread every 1000 / 15, about 67 ms.
					// Applying each to the image matrix, clamping and handing the matrix to the
					// activity are posted to the UI thread.
					final Timer animateTimer = new Timer("ZoomTimer");
					// Starts at once and repeats every round(1000/15) = 67 ms.
					animateTimer.schedule(new TimerTask() {
						float stepX=translateXStep;
						float stepY=translateYStep; 
						int count = 0;
						@Override
						public void run() {
							
							if(count < animSteps) {
								
								// Each step builds a small matrix that scales about the pivot and
								// then moves by the current step.
								final Matrix matrix = new Matrix();
								
								// Scale around the zoom point.
								matrix.postScale(scaleStep, scaleStep, zoomPoint.x, zoomPoint.y);
								// Move one translation step.
								matrix.postTranslate(stepX, stepY);
								
								// The pivot is carried through the step, so the next step scales
								// about the same image point.
								float[] zoomPoints = new float[] {zoomPoint.x, zoomPoint.y};
								matrix.mapPoints(zoomPoints);
								zoomPoint.x = zoomPoints[0];
								zoomPoint.y = zoomPoints[1];
								
								stepX /= scaleStep;
								stepY /= scaleStep;
								
								// Applying, clamping and handing over the matrix are posted to the
								// UI thread because they touch view state.
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mImageMatrix.postConcat(matrix);
										applyImageMatrixLimits();
										mActivity.setDrawingMatrix(mImageMatrix);
									}});
								
								count++;
							}
							else {
								// After 15 steps the timer stops and the method runs again. If the
								// measure is now visible it takes the view-animation branch;
								// otherwise it animates again.
								animateTimer.cancel();
								// when finished, zoom in again
								post(new Runnable() {
									public void run() {
										zoomInOnMeasure(measureId);
									}});
							}
						}
					}, 0, Math.round((float) animDuration / animSteps)
					);
					
					return;
				}
				
				// fillAfter keeps the zoomed state once the animation ends, until the reverse set
				// plays.
				scaleAnim = new ScaleAnimation(1f, scale, 1f, scale, textCenter.x, textCenter.y);
				scaleAnim.setDuration(animDuration);
				scaleAnim.setRepeatCount(0);
				scaleAnim.setFillAfter(true);
				ScaleAnimation scaleAnimRev = new ScaleAnimation(scale, 1f, scale, 1f, textCenter.x, textCenter.y);
				scaleAnimRev.setDuration(animDuration);
				scaleAnimRev.setRepeatCount(0);
				scaleAnimRev.setFillAfter(true);
				
				// Rotating by the negated text angle makes the measure's text horizontal.
				RotateAnimation rotateAnim = new RotateAnimation(0f, -textCenter.textAngle, textCenter.x, textCenter.y);
				rotateAnim.setDuration(animDuration);
				rotateAnim.setRepeatCount(0);
				rotateAnim.setFillAfter(true);
				RotateAnimation rotateAnimRev = new RotateAnimation(-textCenter.textAngle, 0f, textCenter.x, textCenter.y);
				rotateAnimRev.setDuration(animDuration);
				rotateAnimRev.setRepeatCount(0);
				rotateAnimRev.setFillAfter(true);
				
				
				
				// Moves the text centre to the middle of the area above any visible keyboard; a
				// text centre at x 300 in a view 1080 wide gives tx 240.
				float tx = (getWidth()/2f)-textCenter.x;
				float ty = ((getHeight() - (keyboardContainer.getVisibility()==View.VISIBLE ? buttonsLayout.getHeight() : 0))/2f)-textCenter.y;
				TranslateAnimation translateAnim = new TranslateAnimation(0f, tx, 0f, ty);
				translateAnim.setDuration(animDuration);
				translateAnim.setRepeatCount(0);
				translateAnim.setFillAfter(true);
				TranslateAnimation translateAnimRev = new TranslateAnimation(tx, 0f, ty, 0f);
				translateAnimRev.setDuration(animDuration);
				translateAnimRev.setRepeatCount(0);
				translateAnimRev.setFillAfter(true);
				
				// Both sets share one interpolator, so scale, rotation and translation stay in
				// step.
				zoomAnimation = new AnimationSet(true);
				zoomAnimation.addAnimation(scaleAnim);
				zoomAnimation.addAnimation(rotateAnim);
				zoomAnimation.addAnimation(translateAnim);
				zoomAnimation.setFillAfter(true);
				zoomReversedAnimation = new AnimationSet(true);
				zoomReversedAnimation.addAnimation(scaleAnimRev);
				zoomReversedAnimation.addAnimation(rotateAnimRev);
				zoomReversedAnimation.addAnimation(translateAnimRev);
				zoomReversedAnimation.setFillAfter(true);
				// Clearing both sets when the reverse ends makes a second zoomOutMeasure call play
				// nothing.
				zoomReversedAnimation.setAnimationListener(new AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						zoomAnimation = null;
						zoomReversedAnimation = null;
					}
				});
			
			// The animation runs on the activity's R.id.drawing view.
			mActivity.findViewById(R.id.drawing).startAnimation(zoomAnimation);
		}
		
		/**
		 * Clears the selection even when no reverse animation is pending.
		 */
		public void zoomOutMeasure() {
			if(zoomReversedAnimation!=null) {
				mActivity.findViewById(R.id.drawing).startAnimation(zoomReversedAnimation);
			}
			mMeasureId=-1;
		}
		
		private int getQuadrantLocation(PointerLocation pointerLocation) {
			// Divide viewport in 4 quadrants

			int quadrant;
			// Quadrants split the whole view at its centre, not the view port; points exactly on a
			// centre line count as left or upper.
			if (pointerLocation.x <= getWidth() / 2f) {
				if (pointerLocation.y <= (getHeight() / 2f))
					quadrant = QUADRANT_UPPER_LEFT;
				else
					quadrant = QUADRANT_LOWER_LEFT;
			} else {
				if (pointerLocation.y <= getHeight() / 2f) {
					quadrant = QUADRANT_UPPER_RIGHT;
				} else {
					quadrant = QUADRANT_LOWER_RIGHT;
				}
			}

			return quadrant;
		}

		private int getQuadrantOppositeShortSide(int quadrant) {
			return getQuadrantOpposite(quadrant, true);
		}
		
		private int getQuadrantOppositeLongSide(int quadrant) {
			return getQuadrantOpposite(quadrant, false);
		}

		/**
		 * Maps each corner to the opposite corner; any other value comes back unchanged.
		 */
		private int getQuadrantDiagonal(int quadrant) {
			switch (quadrant) {
			case QUADRANT_UPPER_LEFT:
				quadrant = QUADRANT_LOWER_RIGHT;
				break;
			case QUADRANT_LOWER_LEFT:
				quadrant = QUADRANT_UPPER_RIGHT;
				break;
			case QUADRANT_UPPER_RIGHT:
				quadrant = QUADRANT_LOWER_LEFT;
				break;
			case QUADRANT_LOWER_RIGHT:
				quadrant = QUADRANT_UPPER_LEFT;
				break;

			default:
				break;
			}
			return quadrant;
		}

		/**
		 * Mirrors left-right for the short side in portrait or the long side in landscape, and
		 * top-bottom otherwise. In landscape, the short side takes upper left to lower left.
		 */
		private int getQuadrantOpposite(int quadrant, boolean shortSide) {
			if((shortSide && (mViewPort.width() <= mViewPort.height())) || (!shortSide && (mViewPort.width() > mViewPort.height()))) {
				switch (quadrant) {
				case QUADRANT_UPPER_LEFT:
					quadrant = QUADRANT_UPPER_RIGHT;
					break;
				case QUADRANT_LOWER_LEFT:
					quadrant = QUADRANT_LOWER_RIGHT;
					break;
				case QUADRANT_UPPER_RIGHT:
					quadrant = QUADRANT_UPPER_LEFT;
					break;
				case QUADRANT_LOWER_RIGHT:
					quadrant = QUADRANT_LOWER_LEFT;
					break;
				}
			}
			else {
				switch (quadrant) {
				case QUADRANT_UPPER_LEFT:
					quadrant = QUADRANT_LOWER_LEFT;
					break;
				case QUADRANT_LOWER_LEFT:
					quadrant = QUADRANT_UPPER_LEFT;
					break;
				case QUADRANT_UPPER_RIGHT:
					quadrant = QUADRANT_LOWER_RIGHT;
					break;
				case QUADRANT_LOWER_RIGHT:
					quadrant = QUADRANT_UPPER_RIGHT;
					break;
				}
			}
			return quadrant;
		}

		/**
		 * Unknown quadrant values fall back to the upper-left circle.
		 */
		private PointF getZoomCirclePointByQuadrant(int quadrant) {
			PointF result;
			switch (quadrant) {

			case QUADRANT_UPPER_RIGHT:
				result=mZoomUpperRight;
				break;
			case QUADRANT_LOWER_LEFT:
				result = mZoomLowerLeft;
				break;
			case QUADRANT_LOWER_RIGHT:
				result = mZoomLowerRight;
				break;
			default:
				result = mZoomUpperLeft;
				break;
			}

			return result;
		}
		
		@Override
		protected void onDetachedFromWindow() {
			// Frees the magnifier cache when the view leaves its window.
			if (mZoomImageBitmap != null) {
				mZoomImageBitmap.recycle();
				mZoomImageBitmap = null;
			}
			super.onDetachedFromWindow();
		}

		public boolean onLongClick(View v) {
			// On a pressed existing measure, starts the 1 s timer that turns the press into an
			// edit; mMeasureId above 0 leaves out the unsaved measure.
			if (mMode == MODE_MOVE_OR_EDIT_MEASURE && mMeasureId>0) {
				startLongClickTimer();
			} else if (mMode != MODE_MOVE_MEASURE
					&& mPointerId.size() == 1
					&& inDrawMode()
					&& getMeasureType() != Measure.TYPE_FREEHAND) {

				// One finger on empty space in draw mode creates a measure at a default size and
				// position around the finger, placed along the screen's horizontal.
				Measure measure = createMeasure();
				// Orient new measure properly for view port / screen
				float measureWidth;
				float measureHeight;

				// Sizes come from the part of the image that is visible on screen.
				measureWidth = Math.min(mViewPort.width(), getWidth());
				measureHeight = Math.min(mViewPort.height(), getHeight());

				// Get nearest "right angle position".
				int orientation = getMeasureCoordinatesRotation() % 360;

				// A negative rotation is moved into 0 to 359, so -90 becomes 270.
				if (orientation < 0) {
					orientation = 360 + orientation;
				}
				// The single tracked finger positions the new measure.
				PointerLocation location = mPointerLocation.get(mPointerId.get(0));
				switch (measure.type) {
				case Measure.TYPE_ARROW:

					switch (orientation) {
					case 0:
						// Horizontal line with x1 near left point and x2
						// near right point.
						measure.y1 = location.getRelativeY(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.y2 = measure.y1;
						// Relative x spans 10% to 90% of the visible width. With the view port at
						// left 0 and 1000 wide, x1 is 0.1 and x2 0.9; with left -500 and 2000 wide
						// in a 1080 view, x1 is (108 + 500) / 2000 = 0.304.
						measure.x1 = (0.1f * measureWidth - mViewPort.left)
								/ mViewPort.width();
						measure.x2 = (0.9f * measureWidth - mViewPort.left)
								/ mViewPort.width();

						break;
					case 90:

						// Horizontal line with x1 near left point and x2
						// near right point.
						measure.x1 = location.getRelativeX(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.x2 = measure.x1;
						measure.y1 = (mViewPort.width() - 0.9f * measureWidth + mViewPort.left)
								/ mViewPort.width();
						measure.y2 = (mViewPort.width() - 0.1f * measureWidth + mViewPort.left)
								/ mViewPort.width();

						break;
					case 180:
						// Horizontal line with x1 near left point and x2
						// near right point.
						measure.y1 = location.getRelativeY(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.y2 = measure.y1;
						measure.x1 = (mViewPort.width() - 0.9f * measureWidth + mViewPort.left)
								/ mViewPort.width();
						measure.x2 = (mViewPort.width() - 0.1f * measureWidth + mViewPort.left)
								/ mViewPort.width();

						break;
					case 270:
						// Horizontal line with x1 near left point and x2
						// near right point.
						measure.x1 = location.getRelativeX(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.x2 = measure.x1;
						measure.y1 = (0.1f * measureWidth - mViewPort.left)
								/ mViewPort.width();
						measure.y2 = (0.9f * measureWidth - mViewPort.left)
								/ mViewPort.width();

						break;
					}
					break;
				case Measure.TYPE_ANGLE:

					// #1: x1,y1 determines the size of both lines.
					// #2: second line from center
					// #3: third point according to size
					// Note: Line with 2 equals center point around which
					// #2/#3 are drawn.
					if (orientation % 180 == 0) {
						measure.y1 = location.getRelativeY(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.y2 = measure.y1;
						measure.x1 = location.getRelativeX(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);

					} else {
						measure.x1 = location.getRelativeX(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);
						measure.x2 = measure.x1;
						measure.y1 = location.getRelativeY(
								(int) mViewPort.width(),
								(int) mViewPort.height(), mViewPort.left,
								mViewPort.top, orientation);

					}

					// Point 1 sets the arm length and point 2 is the vertex. The vertex lies half
					// the visible width towards the side with room, and point 3 is a quarter of
					// the height off. At orientation 0 with a full view port, x1 0.7 gives vertex
					// 0.7 and x1 0.2.
					switch (orientation) {
					case 0:
						// Center near left point
						if (measure.x1 > (0.5f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.x2 = measure.x1;
							measure.x1 -= 0.5f * measureWidth
									/ mViewPort.width();
						} else {
							measure.x2 = measure.x1 + 0.5f
									* (measureWidth / mViewPort.width());
						}
						measure.x3 = measure.x1 + 0.25f * measureHeight
								/ mViewPort.height();
						if (measure.y1 >= (0.5f * measureHeight - mViewPort.top)
								/ mViewPort.height()) {
							// First line up
							measure.y3 = measure.y1 - 0.25f * measureHeight
									/ mViewPort.height();
						} else {
							measure.y3 = measure.y1 + 0.25f * measureHeight
									/ mViewPort.height();
						}
						break;
					case 90:
						// Center near top
						if (measure.y1 < (mViewPort.width() - 0.5f * measureWidth + mViewPort.left)
								/ mViewPort.width()) {
							measure.y2 = measure.y1;
							measure.y1 += 0.5f * measureWidth
									/ mViewPort.width();
						} else {
							measure.y2 = measure.y1 - 0.5f * measureWidth
									/ mViewPort.width();
						}
						measure.y3 = measure.y1 - 0.25f * measureWidth
								/ mViewPort.width();
						if (measure.x1 >= (0.5f * measureHeight - mViewPort.top)
								/ mViewPort.height()) {
							// left down
							measure.x3 = measure.x1 - 0.25f * measureHeight
									/ mViewPort.height();
						} else {
							measure.x3 = measure.x1 + 0.25f * measureHeight
									/ mViewPort.height();
						}
						break;
					case 180:
						// Center near right
						if (measure.x1 > (mViewPort.width() - 0.5f * measureWidth + mViewPort.left)
								/ mViewPort.width()) {
							measure.x2 = measure.x1;
							measure.x1 -= 0.5f * measureWidth
									/ mViewPort.width();
						} else {
							measure.x2 = measure.x1 + 0.5f
									* (measureWidth / mViewPort.width());
						}
						measure.x3 = measure.x1 + 0.25f * measureHeight
								/ mViewPort.height();

						if (measure.y1 >= (mViewPort.height() - 0.5f
								* measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.y3 = measure.y1 - 0.25f * measureHeight
									/ mViewPort.height();
						} else {
							measure.y3 = measure.y1 + 0.25f * measureHeight
									/ mViewPort.height();
						}

						break;
					case 270:

						// Center near bottom
						if (measure.y1 > (0.5f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.y2 = measure.y1;
							measure.y1 -= 0.5f * measureWidth
									/ mViewPort.width();
						} else {
							measure.y2 = measure.y1 + 0.5f * measureWidth
									/ mViewPort.width();
						}
						measure.y3 = measure.y1 + 0.25f * measureWidth
								/ mViewPort.width();

						if (measure.x1 <= (mViewPort.height() - 0.5f
								* measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.x3 = measure.x1 + 0.25f * measureHeight
									/ mViewPort.height();
						} else {
							measure.x3 = measure.x1 - 0.25f * measureHeight
									/ mViewPort.height();
						}
						break;
					}
					break;

				case Measure.TYPE_TEXTBOX:
					// The finger sets point 3, and a box half the visible width by a fifth of its
					// height is built around it.
					measure.x3 = location.getRelativeX(
							(int) mViewPort.width(), (int) mViewPort.height(),
							mViewPort.left, mViewPort.top, orientation);
					measure.y3 = location.getRelativeY(
							(int) mViewPort.width(), (int) mViewPort.height(),
							mViewPort.left, mViewPort.top, orientation);
					switch (orientation) {
					// Near an edge the box snaps to fixed margins: at orientation 0, x3 at 0.1 (at
					// most 0.25) gives a box from 0.02 to 0.52 with x3 moved to 0.27.
					case 0:
						// Set third point near the left circle
						// Circle anywhere in middle
						if (measure.x3 <= (0.25f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.x1 = (0.02f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.x2 = (0.52f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.x3 = (0.27f * measureWidth - mViewPort.left)
									/ mViewPort.width();
						} else if (measure.x3 >= (0.75f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.x1 = (0.48f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.x2 = (0.98f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.x3 = (0.73f * measureWidth - mViewPort.left)
									/ mViewPort.width();
						} else {
							measure.x1 = measure.x3 - 0.25f * measureWidth
									/ mViewPort.width();
							measure.x2 = measure.x3 + 0.25f * measureWidth
									/ mViewPort.width();
						}
						if (measure.y3 <= (0.1f * measureHeight - mViewPort.top)
								/ mViewPort.height()) {
							// Top left
							measure.y1 = (0.02f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.y2 = (0.22f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.y3 = (0.12f * measureHeight - mViewPort.top)
									/ mViewPort.height();

						} else if (measure.y3 >= (0.9f * measureHeight -
								mViewPort.top)
								/ mViewPort.height()) {
							// bottom left;
							measure.y1 = (0.78f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.y2 = (0.98f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.y3 = (0.88f * measureHeight - mViewPort.top)
									/ mViewPort.height();
						} else {
							// Middle left
							measure.y1 = measure.y3 - 0.1f * measureHeight
									/ mViewPort.height();
							measure.y2 = measure.y3 + 0.1f * measureHeight
									/ mViewPort.height();
						}
						break;
					case 90:
						// Circle on the left (anywhere on left side)
						if (measure.x3 <= (0.1f * measureHeight - mViewPort.top)
								/ mViewPort.height()) {
							measure.x1 = (0.02f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.x2 = (0.22f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.x3 = (0.12f * measureHeight - mViewPort.top)
									/ mViewPort.height();
						} else if (measure.x3 >= (0.9f * measureHeight
								- mViewPort.top)
								/ mViewPort.height()) {
							measure.x1 = (0.78f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.x2 = (0.98f * measureHeight - mViewPort.top)
									/ mViewPort.height();
							measure.x3 = (0.88f * measureHeight - mViewPort.top)
									/ mViewPort.height();
						} else {
							measure.x1 = measure.x3 - 0.1f * measureHeight
									/ mViewPort.height();
							measure.x2 = measure.x3 + 0.1f * measureHeight
									/ mViewPort.height();

						}
						if (measure.y3 >= (mViewPort.width() - 0.25f * measureWidth
								+ mViewPort.left)
								/ mViewPort.width()) {
							measure.y2 = (mViewPort.width() - 0.02f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
							measure.y1 = (mViewPort.width() - 0.52f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
							measure.y3 = (mViewPort.width() - 0.27f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
						} else if (measure.y3 <= (mViewPort.width() - 0.75f
								* measureWidth + mViewPort.left)
								/ mViewPort.width()) {
							measure.y2 = (mViewPort.width() - 0.48f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
							measure.y1 = (mViewPort.width() - 0.98f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
							measure.y3 = (mViewPort.width() - 0.73f * measureWidth
									+ mViewPort.left)
									/ mViewPort.width();
						} else {
							measure.y2 = measure.y3 - 0.25f * measureWidth
									/ mViewPort.width();
							measure.y1 = measure.y3 + 0.25f * measureWidth
									/ mViewPort.width();
						}
						break;
					case 180:

						if (measure.x3 >= (mViewPort.width() - 0.25f * measureWidth + mViewPort.left)
								/ mViewPort.width()) {
							measure.x1 = (mViewPort.width() - 0.02f * measureWidth + mViewPort.left)
									/ mViewPort.width();
							measure.x2 = (mViewPort.width() - 0.52f * measureWidth + mViewPort.left)
									/ mViewPort.width();
							measure.x3 = (mViewPort.width() - 0.27f * measureWidth + mViewPort.left)
									/ mViewPort.width();
						} else if (measure.x3 <= (mViewPort.width() - 0.75f * measureWidth + mViewPort.left)
								/ mViewPort.width()) {
							measure.x1 = (mViewPort.width() - 0.48f * measureWidth + mViewPort.left)
									/ mViewPort.width();
							measure.x2 = (mViewPort.width() - 0.98f * measureWidth + mViewPort.left)
									/ mViewPort.width();
							measure.x3 = (mViewPort.width() - 0.73f * measureWidth + mViewPort.left)
									/ mViewPort.width();
						} else {
							measure.x1 = measure.x3 - 0.25f * measureWidth
									/ mViewPort.width();
							measure.x2 = measure.x3 + 0.25f * measureWidth
									/ mViewPort.width();
						}
						if (measure.y3 >= (mViewPort.height() - 0.1f * measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.y1 = (mViewPort.height() - 0.02f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.y2 = (mViewPort.height() - 0.22f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.y3 = (mViewPort.height() - 0.12f * measureHeight + mViewPort.top)
									/ mViewPort.height();
						} else if (measure.y3 <= (mViewPort.height() - 0.9f * measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.y1 = (mViewPort.height() - 0.78f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.y2 = (mViewPort.height() - 0.98f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.y3 = (mViewPort.height() - 0.88f * measureHeight + mViewPort.top)
									/ mViewPort.height();
						} else {
							measure.y1 = measure.y3 - 0.1f * measureHeight
									/ mViewPort.height();
							measure.y2 = measure.y3 + 0.1f * measureHeight
									/ mViewPort.height();
						}
						break;
					case 270:
						// Circle on the left
						if (measure.x3 >= (mViewPort.height() - 0.1f * measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.x2 = (mViewPort.height() - 0.02f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.x1 = (mViewPort.height() - 0.22f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.x3 = (mViewPort.height() - 0.12f * measureHeight + mViewPort.top)
									/ mViewPort.height();
						} else if (measure.x3 <= (mViewPort.height() - 0.9f * measureHeight + mViewPort.top)
								/ mViewPort.height()) {
							measure.x2 = (mViewPort.height() - 0.78f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.x1 = (mViewPort.height() - 0.98f * measureHeight + mViewPort.top)
									/ mViewPort.height();
							measure.x3 = (mViewPort.height() - 0.88f * measureHeight + mViewPort.top)
									/ mViewPort.height();
						} else {
							measure.x2 = measure.x3 - 0.1f * measureHeight
									/ mViewPort.height();
							measure.x1 = measure.x3 + 0.1f * measureHeight
									/ mViewPort.height();
						}
						if (measure.y3 <= (0.25f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.y1 = (0.02f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.y2 = (0.52f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.y3 = (0.27f * measureWidth - mViewPort.left)
									/ mViewPort.width();
						} else if (measure.y3 >= (0.75f * measureWidth - mViewPort.left)
								/ mViewPort.width()) {
							measure.y1 = (0.48f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.y2 = (0.98f * measureWidth - mViewPort.left)
									/ mViewPort.width();
							measure.y3 = (0.73f * measureWidth - mViewPort.left)
									/ mViewPort.width();
						} else {
							measure.y1 = measure.y3 - 0.25f * measureWidth
									/ mViewPort.width();
							measure.y2 = measure.y3 + 0.25f * measureWidth
									/ mViewPort.width();
						}

						break;
					}

					break;
				}

				// Recomputes the measure for the view-port size and orientation.
				measure.refresh((int) mViewPort.width(), (int) mViewPort.height(),
						orientation);
				// The finger that is still down now moves the new measure, and its release inserts
				// it because its id is 0.
				mMode = MODE_MOVE_MEASURE;
				invalidate();
			}

			// Returning false tells the view system the long click was not handled.
			return false;
		}

		/**
		 * Double tap toggles between the fit scale and a scale of 1.0 around the tap.
		 */
		private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
			
			/**
			 * Returning true claims the whole double-tap sequence, so its events do not reach the
			 * rest of onTouchEvent.
			 */
			public boolean onDoubleTapEvent(MotionEvent e) {
			    return true;
			}

			public boolean onDoubleTap(MotionEvent e) {
				// Zoom in when fully zoomed out, otherwise fit on screen
				float[] matrixValues = new float[9];
				mImageMatrix.getValues(matrixValues);
				// Exact equality holds after clamping, which writes mMinScale itself into the
				// matrix.
				if (matrixValues[Matrix.MSCALE_X] == mMinScale) {
					// Multiplying by 1/mMinScale makes the absolute scale 1.0; with mMinScale 0.5
					// the factor is 2.
					mImageMatrix.postScale(1f / mMinScale, 1f / mMinScale, e.getX() , e.getY());
				} else {
					// Center the image
					float dx = 0.5f * (getWidth() - mScaledImageBitmapWidth);
					float dy = 0.5f * (getHeight() - mScaledImageBitmapHeight);
					// Otherwise the matrix is rebuilt to the centred fit used at first draw.
					mImageMatrix = new Matrix();
					mImageMatrix.postScale(mMinScale, mMinScale);
					mImageMatrix.postTranslate(dx, dy);
				}
				applyImageMatrixLimits();
				mActivity.setDrawingMatrix(mImageMatrix);
				invalidate();
				return true;
			}
		};

		private void startLongClickTimer() {
			endLongClickTimer();
			longClickTimer = new Timer("Long click");
			// A new timer is created for each press, since a cancelled Timer cannot schedule
			// again.
			longClickTimer.schedule(new LongClickTimerTask(), 1000);
		}

		private void endLongClickTimer() {
			if (longClickTimer != null) {
				longClickTimer.cancel();
				longClickTimer = null;
			}
		}

		private void startLongClickPathTimer() {
			endLongClickPathTimer();
			longClickPathTimer = new Timer("Long click path move");
			// First tick after 250 ms, then every 250 ms.
			longClickPathTimer.scheduleAtFixedRate(new LongClickPathTimerTask(),
					250, 250);
		}

		private void endLongClickPathTimer() {
			if (longClickPathTimer != null) {
				longClickPathTimer.cancel();
				longClickPathTimer = null;
			}
		}

		/**
		 * Runs on the timer thread; the check and the edit itself are posted to the UI thread.
		 */
		private class LongClickTimerTask extends TimerTask {

			@Override
			public void run() {
				// If no movement is detected in the mean time, long click select.
				endLongClickTimer();
				endLongClickPathTimer();
				post(new Runnable() {

					public void run() {
						// Re-checked on the UI thread: a move or release in the meantime has
						// changed mMode, and then nothing happens.
						if (mMode == MODE_MOVE_OR_EDIT_MEASURE && mMeasureId>0) {
							mMode = MODE_NONE;
							mPointerId.clear();
							mPointerLocation.clear();
							editMeasure();
						}
					}

				});

			}
		}

		/**
		 * Runs on the timer thread; it only swaps the paint's effect and posts a redraw.
		 */
		private class LongClickPathTimerTask extends TimerTask {
			private int phase = 0;

			@Override
			public void run() {
				// The phase goes -1, -2 and so on, scaled by the screen factor, so the arrows
				// march along the outline.
				applySelectedPaintPath(getMovePathEffect(--phase));
				postInvalidate();
			}
		}

		/**
		 * Writes measure rows off the UI thread.
		 */
		private class UpdateMeasureTask extends AsyncTask<ContentValues, Void, Void> {

			@Override
			protected Void doInBackground(ContentValues... valuesList) {
				for (int i = 0; i < valuesList.length; i++) {
					ContentValues values = valuesList[i];
					// Entries without "_id" are skipped.
					if (values.containsKey("_id")) {
						Measures.updateMeasure(getContext(),
								values.getAsLong("_id"), values);
					}
				}
				return null;
			}
		}

		private PathDashPathEffect getMovePathEffect(int phase) {

			float scale = MeasureFactory.getScaleFactor(this.getContext());
			// MORPH bends the arrow along the path, one every 12 scaled px, shifted by the phase.
			mSelectedMovePathEffect = new PathDashPathEffect(mSelectedMovePath,
					12 * scale, phase * scale, PathDashPathEffect.Style.MORPH);
			return mSelectedMovePathEffect;
		}

		private void applySelectedPaintPath(PathDashPathEffect pathEffect) {
			mSelectedPaint.setPathEffect(pathEffect);
		}

		/**
		 * Clears the previous highlight, then highlights the first measure in key order whose
		 * outline is under the finger.
		 */
		private void highlightTouchedMeasure(MotionEvent event) {
			long lastEraseMeasureId = -1;
			long eraseMeasureId = -1;
			
			float[] matrixValues = new float[9];
			mImageMatrix.getValues(matrixValues);
			// Scale relative to the fit scale, passed to the hit test.
			float drawingScale = matrixValues[Matrix.MSCALE_X] / mMinScale;
			
			// Reset the highlighted measure.
			mMode = MODE_NONE;
			// The previous id is kept so that an unchanged highlight does not trigger a redraw.
			if (inEraseMode()) {
				lastEraseMeasureId = mEraseMeasureId;
				mEraseMeasureId = -1;
			} else if (inSelectMode()) {
				lastEraseMeasureId = mMeasureId;
				mMeasureId = -1;
			}

			Long[] keys = mMeasures.keySet().toArray(new Long[0]);
			for (Long key : keys) {
				Measure measure = mMeasures.get(key);
				if (measure.isShapeTouched(getContext(), event.getX(), event
						.getY(), mViewPort, getMeasureCoordinatesRotation(),
						MeasureFactory.getMeasurePaint(getContext()),
						drawingScale)) {
					if (inEraseMode()) {
						mMode = MODE_DELETE_MEASURE;
						mEraseMeasureId = key;
						eraseMeasureId = mEraseMeasureId;
						applySelectedPaintPath(mSelectedDeletePathEffect);
					} else if (inSelectMode()) {
						// Select mode sets MODE_EDIT_TEXT, so releasing on the highlighted measure
						// opens it for editing.
						mMode = MODE_EDIT_TEXT;
						mMeasureId = key;
						eraseMeasureId = mMeasureId;
						applySelectedPaintPath(mSelectedEditPathEffect);
					}

					break;
				}

			}
			// Redraws only when the highlighted id changed, which spares redraws while a finger
			// slides over one measure.
			if (eraseMeasureId != lastEraseMeasureId) {
				invalidate();
			}
		}

		public void addRestorePoint(RestorePoint restorePoint) {
			mUndoPoints.add(restorePoint);
			// A new action clears redo, since the redo history no longer follows from the current
			// state.
			mRedoPoints.clear();
			if (mActivity != null) {
				mActivity.updateHistoryControls(undoActionPossible(),
						redoActionPossible());
			}

			// Update history measures
			mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);

		}

		public boolean undoActionPossible() {
			return mUndoPoints.size() > 0;
		}

		public boolean redoActionPossible() {
			return mRedoPoints.size() > 0;
		}

		/**
		 * Pops the newest restore point, applies it with restore(true) and brings the in-memory
		 * map in line, then moves the point to the redo list.
		 */
		public boolean undoAction() {
			if (!undoActionPossible())
				return false;
			RestorePoint restorePoint = mUndoPoints.get(mUndoPoints.size() - 1);

			// restore is called before the map is synced from the point's measures.
			restorePoint.restore(true);

			// Old measures are used when present; a point without them falls back to the new ones.
			if (restorePoint instanceof RestoreMeasurePoint) {

				Collection<Measure> restoreMeasures = ((RestoreMeasurePoint) restorePoint)
						.getOldMeasures();

				if (restoreMeasures == null) {
					restoreMeasures = ((RestoreMeasurePoint) restorePoint)
							.getNewMeasures();
				}
				for (Iterator<Measure> restoreIt = restoreMeasures.iterator(); restoreIt
						.hasNext();) {

					Measure restoreMeasure = restoreIt.next();
					switch (((RestoreMeasurePoint) restorePoint).getActionType()) {
					// Undoing a creation (type 1) removes the measure and clears the selection;
					// any other type puts the old measure back.
					case 1:
						// Undo creation
						mMeasures.remove(restoreMeasure.id);
						// Unselect
						mMeasureId=-1;
						break;
					default:
						mMeasures.put(restoreMeasure.id, restoreMeasure);
						
						// When exactly one measure comes back, it is selected.
						if(restoreMeasures.size()==1) {
							// Select measure
							mMeasureId=restoreMeasure.id;
						}
						
						break;
					}
				}
			}

			// The point moves to redo, and the snapshot is refreshed so the next edit's
			// before-state matches the map.
			mRedoPoints.add(restorePoint);
			mUndoPoints.remove(restorePoint);
			if (mActivity != null) {
				mActivity.updateHistoryControls(undoActionPossible(),
						redoActionPossible());
			}

			// Update history measures
			mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);

			invalidate();

			return true;
		}

		/**
		 * Mirrors undoAction: pops the newest redo point, applies restore(false), syncs the map
		 * from its new measures (old ones as fallback) and moves it back to undo.
		 */
		public boolean redoAction() {
			if (!redoActionPossible())
				return false;
			RestorePoint restorePoint = mRedoPoints.get(mRedoPoints.size() - 1);
			restorePoint.restore(false);

			if (restorePoint instanceof RestoreMeasurePoint) {

				Collection<Measure> restoreMeasures = ((RestoreMeasurePoint) restorePoint)
						.getNewMeasures();

				if (restoreMeasures == null) {
					restoreMeasures = ((RestoreMeasurePoint) restorePoint)
							.getOldMeasures();
				}

				for (Iterator<Measure> restoreIt = restoreMeasures.iterator(); restoreIt
						.hasNext();) {

					Measure restoreMeasure = restoreIt.next();
					switch (((RestoreMeasurePoint) restorePoint).getActionType()) {
					// Redoing a deletion (type 2) removes the measure again; any other type puts
					// the new measure back.
					case 2:
						// Redo deletion
						mMeasures.remove(restoreMeasure.id);
						// Unselect
						mMeasureId=-1;
						break;
					default:
						mMeasures.put(restoreMeasure.id, restoreMeasure);
						
						if(restoreMeasures.size()==1) {
							// Select measure
							mMeasureId=restoreMeasure.id;
						}
						
						break;
					}

				}
			}
			mUndoPoints.add(restorePoint);
			mRedoPoints.remove(restorePoint);
			if (mActivity != null) {
				mActivity.updateHistoryControls(undoActionPossible(),
						redoActionPossible());
			}

			// Update history measures
			mHistoryMeasures = RestoreMeasurePoint.copyMeasures(mMeasures);
			
			invalidate();
			
			return true;
		}

		/**
		 * Returns the live list held by the view.
		 */
		public ArrayList<RestorePoint> getUndoPoints() {
			return mUndoPoints;
		}

		protected void setUndoPoints(ArrayList<RestorePoint> mUndoPoints) {
			this.mUndoPoints = mUndoPoints;
		}

		public ArrayList<RestorePoint> getRedoPoints() {
			return mRedoPoints;
		}

		protected void setRedoPoints(ArrayList<RestorePoint> mRedoPoints) {
			this.mRedoPoints = mRedoPoints;
		}

		/**
		 * Replaces both lists and refreshes the buttons; mHistoryMeasures is left as it is.
		 */
		public void setUndoRedoPoints(ArrayList<RestorePoint> undoPoint,
				ArrayList<RestorePoint> redoPoints) {
			setUndoPoints(undoPoint);
			setRedoPoints(redoPoints);
			
			if (mActivity != null) {
				mActivity.updateHistoryControls(undoActionPossible(),
						redoActionPossible());
			}

		}

		@Override
		public void onTaskExecuted(AsyncTask task, Object result) {
			// Only non-null CreateZoomBitmapTask results are taken.
			if (task instanceof CreateZoomBitmapTask && result != null) {
				mZoomImageBitmap = (Bitmap) result;
				mZoomMeasureId = ((CreateZoomBitmapTask) task).getMeasureId();
				mZoomBitmapTask = null;
				// The image area is the bitmap less a radius margin on each side, the same layout
				// onDraw builds for its own cache.
				mZoomViewPort = new RectF(mZoomRadius, mZoomRadius, mZoomImageBitmap
						.getWidth()
						- mZoomRadius, mZoomImageBitmap.getHeight()
						- mZoomRadius);
			}
		}

		/**
		 * Progress and maximum updates are ignored.
		 */
		public void onProgessUpdate(int progress) {
		}

		public void onMaximumUpdate(int max) {
		}

}
