/*
 * Static helpers that measure distances and angles and test whether a point lies in a circle, in a
 * rotated rectangle or below a line.
 */
package com.ixlatec.dmeasures.util;

import android.graphics.PointF;

import com.ixlatec.dmeasures.graphics.RectF2D;

/**
 * Plane geometry on view coordinates (x to the right, y downwards). Angles follow the
 * mathematical sense with y pointing up: a line drawn to the right and up on the screen has a
 * positive angle, which is what MeasureFactory turns back with Math.toDegrees(-angle) for canvas
 * rotations.
 */
public class Geometry {

	/**
	 * Distance between the two points.
	 */
	public static double length(float x1, float y1, float x2, float y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Angle in radians, in (-PI, PI], of the line from (x1, y1) to (x2, y2); counterclockwise on
	 * the screen is positive.
	 */
	public static double angle(float x1, float y1, float x2, float y2) {
		// y1 - y2 flips the screen's downward y: from (0,0) to (1,-1), right and up on the screen,
		// gives atan2(1, 1) = PI/4.
		return Math.atan2(y1 - y2, x2 - x1);
	}

	/**
	 * Angle of the line from (x1, y1) to (x2, y2) in degrees, in [0, 360).
	 */
	public static double angleDegrees(float x1, float y1, float x2, float y2) {
		double degrees = Math.toDegrees(angle(x1, y1, x2, y2));
		return degrees < 0 ? degrees + 360.0 : degrees;
	}

	/**
	 * Signed angle in degrees at the vertex (vx, vy) from the ray through (x1, y1) to the ray
	 * through (x2, y2), in (-360, 360). Positive is clockwise on the screen, the sense of
	 * Canvas/Path arcs, so an arc started at the first ray and swept by this angle ends on the
	 * second ray.
	 */
	public static double angleDegrees(float vx, float vy, float x1, float y1, float x2, float y2) {
		// Example: with the vertex at (0,0), the first ray to (1,0) is at 0 degrees and the second
		// to (0,-1) at 90, so the result is 0 - 90 = -90, counterclockwise on the screen.
		return angleDegrees(vx, vy, x1, y1) - angleDegrees(vx, vy, x2, y2);
	}

	/**
	 * True when (x, y) lies in the circle of centre (cx, cy), its edge included.
	 */
	public static boolean insideCircle(float x, float y, float cx, float cy, float radius) {
		return length(x, y, cx, cy) <= radius;
	}

	/**
	 * True when the point lies in the (possibly rotated) rectangle, its edge included. p1..p4
	 * must go round the edge, as RectF2D keeps them.
	 */
	public static boolean insideRect(PointF point, RectF2D rect) {
		float abx = rect.p2.x - rect.p1.x;
		float aby = rect.p2.y - rect.p1.y;
		float adx = rect.p4.x - rect.p1.x;
		float ady = rect.p4.y - rect.p1.y;
		float apx = point.x - rect.p1.x;
		float apy = point.y - rect.p1.y;
		// The projections of AP on the edges AB and AD must lie between 0 and each edge's squared
		// length; for corners (0,0), (2,0), (2,1), (0,1) and the point (1,0.5) they are 2 of 4 and
		// 0.5 of 1, so the point is inside.
		float ab = apx * abx + apy * aby;
		float ad = apx * adx + apy * ady;
		return ab >= 0 && ab <= abx * abx + aby * aby && ad >= 0 && ad <= adx * adx + ady * ady;
	}

	/**
	 * True when (px, py) lies below the line through (x1, y1) and (x2, y2) on the screen (a larger
	 * y than the line at px). A point on the line counts only with orOnLine. A vertical line has no
	 * below side.
	 */
	public static boolean isPointBelowLine(float x1, float y1, float x2, float y2, float px, float py, boolean orOnLine) {
		if (x1 == x2) {
			return orOnLine && px == x1;
		}
		// The line's y at px: for the line (0,0)-(4,2) and px = 2 it is 1, so py = 3 is below.
		float lineY = y1 + (y2 - y1) * (px - x1) / (x2 - x1);
		return py > lineY || (orOnLine && py == lineY);
	}
}
