/*
 * Draws a fixed demonstration arrow running horizontally across the middle of the view. A
 * translucent red circle marks each of the arrow's three points to show where they can be touched.
 * The arrow is defined once in fractions of the view's size. On the first draw, the viewport and a
 * view-space copy of the arrow are computed, along with the circle radius, and later draws reuse
 * them.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.graphics.MeasureFactory;

public class HelpImageView extends View {
	
	private Measure mMeasure = null;
	private Measure mViewMeasure = null;
	private RectF mViewPort = null;
	
	private Paint mTouchPaint = null;
	private float touchRadius = 0f;

	public HelpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initialize(context, attrs);
	}
	
	/**
	 * Coordinates are fractions of the view. The arrow runs from 0.1 to 0.9 of the width at half
	 * height, and its third point sits at the exact centre.
	 */
	protected void initialize(Context context, AttributeSet attrs) {
		this.mMeasure = new Measure();
		this.mMeasure.type = Measure.TYPE_ARROW;
		this.mMeasure.subtype = Measure.SUBTYPE_ARROW_START_END;
		this.mMeasure.color = "00ff00";
		this.mMeasure.text = "";
		this.mMeasure.x1 = 0.1f;
		this.mMeasure.x2 = 0.9f;
		this.mMeasure.x3 = 0.5f;
		this.mMeasure.y1 = 0.5f;
		this.mMeasure.y2 = 0.5f;
		this.mMeasure.y3 = 0.5f;
		
		
		this.mTouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.mTouchPaint.setStyle(Paint.Style.FILL);
		// Red at alpha 0x80, so the circles are half transparent and the arrow stays visible
		// through them.
		this.mTouchPaint.setColor(Color.argb(0x80, 0xff, 0x00, 0x00));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.mViewPort == null) {
			// Built from the view's size at the first draw only, so it relies on the view already
			// being laid out.
			this.mViewPort = new RectF(0, 0, this.getWidth(), this.getHeight());
		}
		if (this.mViewMeasure == null) {
			this.mViewMeasure = MeasureFactory.coordinatesToViewSpace(this.mMeasure, this.mViewPort, 0);
			// The circle radius is the measure's shared touch radius, scaled for the device and
			// enlarged by a further 20 percent.
			this.touchRadius = Measure.sTouchRadius * MeasureFactory.getScaleFactor(getContext()) * 1.2f;
		}
		
		canvas.drawCircle(this.mViewMeasure.x1, this.mViewMeasure.y1, this.touchRadius, this.mTouchPaint);
		canvas.drawCircle(this.mViewMeasure.x2, this.mViewMeasure.y2, this.touchRadius, this.mTouchPaint);
		canvas.drawCircle(this.mViewMeasure.x3, this.mViewMeasure.y3, this.touchRadius, this.mTouchPaint);
					
		// Drawn after the circles so the arrow lies on top. It is passed the fractional measure
		// and the viewport, not the cached view-space copy.
		MeasureFactory.drawMeasure(this.getContext(), canvas, MeasureFactory.getMeasurePaint(this.getContext()), this.mMeasure, this.mViewPort, 0);
	}
}
