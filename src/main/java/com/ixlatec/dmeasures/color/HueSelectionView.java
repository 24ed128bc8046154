package com.ixlatec.dmeasures.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue picker: a gradient bar between two triangular cursors, laid out along the longer side of the
 * view. Position along the bar sets the hue, with saturation and value fixed at 1.
 */
public class HueSelectionView extends View {

	/**
	 * The short side is split into gradientWeight + 2 * cursorWeight equal items: a cursor band,
	 * the gradient bar, then the other cursor band.
	 */
	private static final int gradientWeight = 3;
	private static final int cursorWeight = 1;

	private final int[] mColors;
	private Paint mPaint = null;
	private Paint cursorPaint = null;
	private int mColor;
	
	// Total size available for the gradient rect
	private int mWidth = 0;
	private int mHeight = 0;

	// Size of gradient rect depending on max/min of mWidth,mHeight
	private int mLongSide = 0;
	private int mShortSide = 0;

	// Shift coordinates to use origin for 
	// gradient rect relative to the custom view
	private float mShiftX = 0.0f;
	private float mShiftY = 0.0f;

	private boolean mPortrait = true;

	// Cursor location
	private float mCursorX = -1;
	/**
	 * Both at -1 means no position yet, and onDraw then places the cursor from mColor.
	 */
	private float mCursorY = -1;

	// User is moving finger
	private boolean mTracking = false;

	float cursorHeight;
	private Path cursorUp;
	private Path cursorDown;

	private Path cursorUpScaled = null;
	private Path cursorDownScaled = null;

	private OnColorChangedListener mListener = null;

	public HueSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// read 'selected_color' attribute in xml
		String namespace = "http://schemas.android.com/apk/res/com.ixlatec.dmeasures";
		mColor = attrs.getAttributeIntValue(namespace, "selected_color",
				Color.RED);

		// The first and last stops are equal, so both ends of the bar show the same color. The
		// stop order must follow the reversed hue mapping in setColorByLocation.
		mColors = new int[] { 
				0xFFFF0000, // RED
				0xFFFF00FF, 
				0xFF0000FF, 
				0xFF00FFFF, 
				0xFF00FF00,
				0xFFFFFF00, 
				0xFFFF0000
		};

		// Call init before views are drawn
		initializeView();

	}
	
	// Initialize any members that are slow to create,
	// such as Paint objects.
	private void initializeView() {

		// Init 'paint' for drawing the cursor
		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.WHITE);

		// Initialize paths for drawing cursor (upper/lower) versions
		// for portrait/landscape view
		cursorHeight = new Float(Math.cos(Math.toRadians(30))) * 100;

		// cursorUp is an equilateral triangle with side 100 whose apex points down, at height
		// cos(30°) * 100 ≈ 86.6. cursorDown is the same triangle with its apex at the origin,
		// pointing up.
		cursorUp = new Path();
		cursorUp.moveTo(-50.0f, 0);
		cursorUp.lineTo(50.0f, 0);
		cursorUp.lineTo(0, cursorHeight);
		cursorUp.lineTo(-50.0f, 0);
		cursorUp.close();

		cursorDown = new Path();
		cursorDown.moveTo(0, 0);
		cursorDown.lineTo(50.0f, cursorHeight);
		cursorDown.lineTo(-50.0f, cursorHeight);
		cursorDown.lineTo(0, 0);
		cursorDown.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Remember width and height
		mWidth = getWidth();
		mHeight = getHeight();
		
		// Need gradient in appropriate orientation
		mPortrait = mWidth > mHeight ? true : false;
		mLongSide = mPortrait ? mWidth : mHeight;
		mShortSide = mPortrait ? mHeight : mWidth;

		// Create shader and paint for gradient
		if (mPaint == null) {

			// Built on the first draw after each size change (see onSizeChanged), at the size the
			// view has then.
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			if (mPortrait)
				mPaint.setShader(new LinearGradient(0, 0, mWidth, 0, mColors, null, Shader.TileMode.CLAMP));			
			else
				mPaint.setShader(new LinearGradient(0, 0, 0, mHeight, mColors, null,  Shader.TileMode.CLAMP));
		}
		
		// Example: a 500 x 100 view gives itemSize 20, so each cursor band is 20 tall and the bar
		// is 60.
		final float itemSize = (float) mShortSide
				/ (gradientWeight + 2 * cursorWeight);

		// Draw cursors - upper and lower versions
		// Rely on fact that custom views take all
		// available space within layout

		// Initialize cursor to match current selected color
		if (mCursorX < 0 && mCursorY < 0)
			setLocationByColor(mColor);

		// Translate default paths based on current cursor position
		// and draw them. 
		// Note: Use lazy initialization since initially all dimensions needed
		// for computations are not available.
		if (mPortrait) {
			// Cursor on top (side up version)
			float left = mCursorX;
			float top = 0.0f;

			if (cursorUpScaled == null) {
				Matrix matrix = new Matrix();
				// Fits the 100 x 86.6 triangle into a band one item high and the full width,
				// keeping its aspect and centering it on x = 0. Offsetting by mCursorX then puts
				// the apex at the cursor. The result is cached until the size changes.
				matrix.setRectToRect(new RectF(0.0f - 50.0f, 0.0f, 0.0f + 50.0f,
						cursorHeight), new RectF(-mWidth / 2.0f, top, mWidth / 2.0f,
						top + cursorWeight * itemSize), Matrix.ScaleToFit.CENTER);

				cursorUpScaled = new Path();
				cursorUp.transform(matrix, cursorUpScaled);
			}

			Path finalCursor = new Path();
			cursorUpScaled.offset(left, 0.0f, finalCursor);

			canvas.drawPath(finalCursor, cursorPaint);

			// Gradient bar
			left = mShiftX;
			top = cursorWeight * itemSize;
			float right = mWidth;
			float bottom = top + gradientWeight * itemSize;

			canvas.drawRect(left, top, right, bottom, mPaint);

			// Cursor on bottom (flipped side down version)
			left = mCursorX;
			top = (cursorWeight + gradientWeight) * itemSize;

			if (cursorDownScaled == null) {
				Matrix matrix = new Matrix();
				matrix.setRectToRect(new RectF(0.0f - 50.0f, 0.0f, 0.0f + 50.0f,
						cursorHeight), new RectF(-mWidth / 2.0f, top, mWidth / 2.0f,
						top + cursorWeight * itemSize), Matrix.ScaleToFit.CENTER);

				cursorDownScaled = new Path();
				cursorDown.transform(matrix, cursorDownScaled);
			}

			finalCursor = new Path();
			cursorDownScaled.offset(left, 0.0f, finalCursor);

			canvas.drawPath(finalCursor, cursorPaint);
		}
		else {
			// Cursor in left (upper version rotated 90)
			float left = 0.0f;
			float top = mCursorY;
			
			if (cursorUpScaled == null) {
				// First rotate to upper
				Matrix matrix1 = new Matrix();
				// Turns the triangle so its apex points across the bar before it is scaled into
				// the side band.
				matrix1.setRotate(-90, 0, cursorHeight / 2);

				Path cursorRotated = new Path();
				cursorUp.transform(matrix1, cursorRotated);

				// Then scale
				Matrix matrix2 = new Matrix();
				matrix2.setRectToRect(new RectF(0.0f - 50.0f, 0.0f, 0.0f + 50.0f,
						cursorHeight), new RectF(left, -mHeight / 2.0f, left
						+ cursorWeight * itemSize, mHeight / 2.0f),
						Matrix.ScaleToFit.CENTER);

				cursorUpScaled = new Path();
				cursorRotated.transform(matrix2, cursorUpScaled);
			}

			Path finalCursor = new Path();
			cursorUpScaled.offset(0.0f, top, finalCursor);
			canvas.drawPath(finalCursor, cursorPaint);

			// Gradient bar
			left = cursorWeight * itemSize;
			top = mShiftY;
			float right = left + gradientWeight * itemSize;
			float bottom = mHeight;

			canvas.drawRect(left, top, right, bottom, mPaint);

			// Cursor in right (lower version rotated 90)
			left = (cursorWeight + gradientWeight) * itemSize;
			top = mCursorY;

			if (cursorDownScaled == null) {
				// First rotate
				Matrix matrix1 = new Matrix();
				matrix1.setRotate(-90, 0, cursorHeight / 2);

				Path cursorRotated = new Path();
				cursorDown.transform(matrix1, cursorRotated);

				// Then scale
				Matrix matrix2 = new Matrix();
				matrix2.setRotate(90);
				matrix2.setRectToRect(new RectF(0.0f - 50.0f, 0.0f, 0.0f + 50.0f,
						cursorHeight), new RectF(left, -mHeight / 2.0f, left
						+ cursorWeight * itemSize, mHeight / 2.0f),
						Matrix.ScaleToFit.CENTER);

				cursorDownScaled = new Path();
				cursorRotated.transform(matrix2, cursorDownScaled);
			}

			finalCursor = new Path();
			cursorDownScaled.offset(0.0f, top, finalCursor);
			canvas.drawPath(finalCursor, cursorPaint);

		}
	}

	/**
	 * Drops the gradient, the scaled cursors and the cursor position, so the next draw builds them
	 * for the new size, the cursor placed from the selected color.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPaint = null;
		cursorUpScaled = null;
		cursorDownScaled = null;
		mCursorX = -1;
		mCursorY = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered size whatever the spec mode is, so the view fills what its parent
		// allows.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// The bounds cover the whole view, not only the gradient bar.
		boolean inBounds = x >= mShiftX && x <= (mShiftX + mWidth) && y >= mShiftY
				&& y <= (mShiftY + mHeight);

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// A gesture that starts outside is ignored until the next ACTION_DOWN.
			mTracking = inBounds;
			if (inBounds) {
				mCursorX = x;
				mCursorY = y;
				invalidate();
			}
			break;

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			if (mTracking) {
				if (!inBounds) {
					// Drags past an edge are clamped to the border so the cursor stays on the bar.
					mCursorX = Math.min(Math.max(mShiftX, x), mShiftX + mWidth);
					mCursorY = Math.min(Math.max(mShiftY, y), mShiftY + mHeight);
				} else {
					mCursorX = x;
					mCursorY = y;
				}
				// The color and the listener change only on move and up. A tap-down alone moves
				// the cursor without changing mColor.
				setColorByLocation(mCursorX, mCursorY);
				invalidate();
			}

			// Tracking ends on ACTION_UP.
			mTracking = mTracking && event.getAction() != MotionEvent.ACTION_UP;
			break;
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	/**
	 * This method is used to set the currently
	 * selected color from outside.
	 * 
	 * @param color
	 */
	public void setColor(int color) {

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);

		// Only the hue is kept, because the bar shows only full-saturation, full-value colors.
		hsv[1] = 1.0f; // Max'ed S and V
		hsv[2] = 1.0f;

		mColor = Color.HSVToColor(hsv);

		// Before the first draw mLongSide is 0, so this leaves the cursor at -1 and onDraw places
		// it later.
		setLocationByColor(mColor);
		invalidate();
	}
	
	/**
	 * @return
	 *  Return the current selected color
	 */
	public int getColor() {

		return mColor;
	}
	
	/**
	 * Sets the color from the passed cursor location,
	 * with full saturation and value, and notifies
	 * the listener.
	 * 
	 * @param x
	 * @param y
	 */
	private void setColorByLocation(float x, float y) {

		float[] hsv = new float[3];
		
	    float pos = mPortrait ? x - mShiftX : y - mShiftY;
		// The start of the bar gives t = 1 and hue 359, and the end gives hue 0. The middle gives
		// 179.5.
		float t = 1.0f - pos / mLongSide;

		float max = 359.0f;

		// Wraps any result of 360 or more to 0 so the hue stays in range.
		if ((t = max * t) >= 360.0f)
			t = 0.0f;

		hsv[0] = t; // Hue runs reversed along the gradient (max at the start, 0 at the end)
		hsv[1] = 1.0f; // Max'ed S and V
		hsv[2] = 1.0f;

		// Listeners receive the view id and the new color, with reset always false from here.
		mColor = Color.HSVToColor(hsv);
		
		// Notify if listener configured
		if (mListener != null)
			mListener.colorChanged(getId(), mColor, false);
	}
	
	/**
	 * Compute position given current HSV color
	 * 
	 * @param color
	 */
	private void setLocationByColor(int color) {

		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		
		if (mLongSide > 0) {
			
			// Inverse of setColorByLocation: hue 359 maps to 0 and hue 0 maps to mLongSide. Hue
			// 120 lands 239/359 of the way along.
			float pos = (359.0f - hsv[0]) / 359.0f * mLongSide;

			mCursorX = mPortrait ? mShiftX + pos : 0.0f;
			mCursorY = mPortrait ? 0.0f : mShiftY + pos;
			
		} else {
			
		    mCursorX = -1.0f;
		    mCursorY = -1.0f;		    
		}
	}
	
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		
		mListener = listener;
	}
}
