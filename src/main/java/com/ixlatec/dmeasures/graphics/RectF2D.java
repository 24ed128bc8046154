/*
 * Holds a rectangle as four corner points and a centre, so it can lie at any angle;
 * Geometry.insideRect reads it.
 */
package com.ixlatec.dmeasures.graphics;

import android.graphics.PointF;

/**
 * A rectangle that may be rotated, held by its four corners p1..p4 in order round the edge, and
 * its centre.
 */
public class RectF2D {

	public PointF p1;
	public PointF p2;
	public PointF p3;
	public PointF p4;
	public PointF center;

	public RectF2D() {
		this.p1 = new PointF();
		this.p2 = new PointF();
		this.p3 = new PointF();
		this.p4 = new PointF();
		this.center = new PointF();
	}

	/**
	 * Takes the corners row by row (top-left, top-right, bottom-left, bottom-right, or the same
	 * with the middle two swapped) and keeps them round the edge.
	 */
	public RectF2D(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
		// The given points themselves are kept, not copies; center is computed once here and does
		// not follow later changes to the corners.
		this.p1 = topLeft;
		this.p2 = topRight;
		this.p3 = bottomRight;
		this.p4 = bottomLeft;
		this.center = new PointF((topLeft.x + topRight.x + bottomLeft.x + bottomRight.x) / 4f,
				(topLeft.y + topRight.y + bottomLeft.y + bottomRight.y) / 4f);
	}
}
