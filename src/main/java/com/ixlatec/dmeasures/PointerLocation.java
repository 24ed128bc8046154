/*
 * Holds one touch point and the slot index that ties it to a Measure's coordinate fields. Given
 * the image's on-screen origin, size and rotation, it turns the screen point into
 * rotation-corrected fractions clamped to 0..1, or into unclamped pixel offsets. updateMeasure
 * writes the fractions into the measure's fields for the slot and then calls refresh.
 * copyWithMatrix gives a transformed copy that keeps the same index.
 */
package com.ixlatec.dmeasures;

import android.graphics.Matrix;

import com.ixlatec.dmeasures.db.Measure;

public class PointerLocation {
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;

	public float x;
	public float y;
	public int index;

	public PointerLocation(float x, float y, int index) {
		super();
		this.x = x;
		this.y = y;
		this.index = index;
	}

	/**
	 * Returns the empty string for any index other than 1, 2 or 3; the same holds for getColumnY.
	 */
	public String getColumnX() {
		String columnX = "";
		switch (index) {
		case INDEX_1:
			columnX = "x1";
			break;
		case INDEX_2:
			columnX = "x2";
			break;
		case INDEX_3:
			columnX = "x3";
			break;
		default:
			break;
		}

		return columnX;
	}

	public String getColumnY() {
		String columnY = "";
		switch (index) {
		case INDEX_1:
			columnY = "y1";
			break;
		case INDEX_2:
			columnY = "y2";
			break;
		case INDEX_3:
			columnY = "y3";
			break;
		default:
			break;
		}

		return columnY;
	}

	public void updateMeasure(Measure measure, int imageWidth, int imageHeight, float imageX, float imageY, int rotation) {
		// A null measure or a freehand measure is left untouched and is not refreshed.
		if ((measure != null) && (measure.type != Measure.TYPE_FREEHAND)) {
			float transX = getRelativeX(imageWidth, imageHeight, imageX, imageY, rotation);
			float transY = getRelativeY(imageWidth, imageHeight, imageX, imageY, rotation);

			// Indexes 4 and 5 set crossed fields: index 4 sets x1 with y2, and index 5 sets y1
			// with x2.
			switch (index) {
			case INDEX_1:
				measure.x1 = transX;
				measure.y1 = transY;
				break;
			case INDEX_2:
				measure.x2 = transX;
				measure.y2 = transY;
				break;
			case INDEX_3:
				measure.x3 = transX;
				measure.y3 = transY;
				break;
			case 4:
				measure.x1 = transX;
				measure.y2 = transY;
				break;
			case 5:
				measure.y1 = transY;
				measure.x2 = transX;
				break;
			default:
				break;
			}

			// Runs after every coordinate write, including an unmatched index that changed
			// nothing.
			measure.refresh(imageWidth, imageHeight, rotation);
		}
	}

	/**
	 * The offset is clamped to the image before dividing. For example, at rotation 0 with width
	 * 200, x 150 and imageX 50, the result is 100 / 200 = 0.5, and any x past the right edge gives
	 * 1.0. Java's % keeps the sign, so -90 needs its own case. Angles that are not a multiple of
	 * 90 fall to the default. A zero size gives NaN.
	 */
	public float getRelativeX(int imageWidth, int imageHeight, float imageX, float imageY, int rotation) {
		float relX = 0;
		switch (rotation % 360) {
		case 90:
		case -270:
			relX = Math.max(0, Math.min(imageHeight, y - imageY)) / imageHeight;
			break;
		case 180:
		case -180:
			relX = (1.0f - Math.max(0, Math.min(imageWidth, x - imageX)) / imageWidth);
			break;
		case 270:
		case -90:
			relX = 1.0f - Math.max(0, Math.min(imageHeight, y - imageY)) / imageHeight;
			break;
		default:
			relX = Math.max(0, Math.min(imageWidth, x - imageX)) / imageWidth;
			break;
		}

		return relX;
	}

	/**
	 * The offset is not clamped, so a point outside the image gives a negative value or one larger
	 * than the image size.
	 */
	public float getAbsoluteX(int imageWidth, int imageHeight, float imageX, float imageY, int rotation) {
		float absX = 0;
		switch (rotation % 360) {
		case 90:
		case -270:
			absX = y - imageY;
			break;
		case 180:
		case -180:
			absX = (imageWidth - (x - imageX));
			break;
		case 270:
		case -90:
			absX = imageHeight - (y - imageY);
			break;
		default:
			absX = x - imageX;
			break;
		}

		return absX;
	}

	/**
	 * At rotation 90, y comes from the horizontal offset, reversed: with width 200 and x - imageX
	 * = 50, the result is 1 - 50 / 200 = 0.75.
	 */
	public float getRelativeY(int imageWidth, int imageHeight, float imageX, float imageY, int rotation) {
		float relY = 0;
		switch (rotation % 360) {
		case 90:
		case -270:
			relY = 1.0f - Math.max(0, Math.min(imageWidth, x - imageX)) / imageWidth;
			break;
		case 180:
		case -180:
			relY = 1.0f - Math.max(0, Math.min(imageHeight, y - imageY)) / imageHeight;
			break;
		case 270:
		case -90:
			relY = Math.max(0, Math.min(imageWidth, x - imageX)) / imageWidth;
			break;
		default:
			relY = Math.max(0, Math.min(imageHeight, y - imageY)) / imageHeight;
			break;
		}

		return relY;
	}

	public float getAbsoluteY(int imageWidth, int imageHeight, float imageX, float imageY, int rotation) {
		float absY = 0;
		switch (rotation % 360) {
		case 90:
		case -270:
			absY = (imageWidth - (x - imageX));
			break;
		case 180:
		case -180:
			absY = (imageHeight - (y - imageY));
			break;
		case 270:
		case -90:
			absY = (x - imageX);
			break;
		default:
			absY = (y - imageY);
			break;
		}

		return absY;
	}

	public PointerLocation copyWithMatrix(Matrix m) {
		float pts[] = new float[]{x, y};
		// mapPoints overwrites the array in place with the transformed x and y.
		m.mapPoints(pts);
		return new PointerLocation(pts[0], pts[1], index);
	}
}
