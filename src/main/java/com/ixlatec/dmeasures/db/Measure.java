/*
 * Holds one measurement annotation on a drawing: an arrow, angle, text box or freehand stroke,
 * with up to three anchor points stored as fractions of the view, plus label text, unit and
 * colors. Instances are read from a database Cursor, a Parcel or another Measure. They go back to
 * storage through toContentValues, savePoints and the version migration. Freehand strokes keep a
 * lazily loaded point list that getPoints, addPoint and savePoints share. Touch and visibility
 * tests first map the measure to view space through MeasureFactory, then apply Geometry tests. The
 * refresh methods recompute the third anchor from the first two.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.PointerLocation;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.graphics.RectF2D;
import com.ixlatec.dmeasures.util.Geometry;

import java.util.ArrayList;

public class Measure implements Parcelable {

	/**
	 * Base hit radius in pixels; every touch test multiplies it by MeasureFactory.getScaleFactor
	 * before use.
	 */
	public static final float sTouchRadius = 15f;

	public static final int TYPE_ARROW = 0;
	public static final int TYPE_ANGLE = 1;
	public static final int TYPE_TEXTBOX = 2;
	public static final int TYPE_FREEHAND = 3;

	public static final int SUBTYPE_NONE = 0;

	// SUBTYPES FOR TYPE_ARROW
	public static final int SUBTYPE_ARROW_START_END = 1; // both ends have
															// arrowheads
	public static final int SUBTYPE_ARROW_END = 2; // only the end point has
													// arrowhead
	public static final int SUBTYPE_ARROW_MARK_OVERFLOW = 3; // ends have
																// marks, arrow
																// can overflow
	public static final int SUBTYPE_ARROW_MARK = 4; // ends have marks and
													// length is equal to the
													// two points
	public static final int SUBTYPE_ARROW_SPLIT = 5; // split line with
														// arrowhead on end
														// point
	public static final int SUBTYPE_ARROW_HALF_OPEN = 6; // half open, only end
															// point has
															// arrowhead
	public static final int SUBTYPE_ARROW_END_RIGHT_ANGLE = 7; // half open, only
																// end point has
																// arrowhead
																// with 90
																// degrees lines
	public static final int SUBTYPE_ARROW_END_RIGHT_ANGLE2 = 8; // like
																// SUBTYPE_ARROW_END_RIGHT_ANGLE,
																// corner on the
																// other side

	// SUBTYPES FOR TYPE_TEXTBOX
	public static final int SUBTYPE_TEXT_SMALL = 10;
	public static final int SUBTYPE_TEXT_MEDIUM = 11;
	public static final int SUBTYPE_TEXT_LARGE = 12;

	// SUBTYPES FOR TYPE_FREEHAND
	public static final int SUBTYPE_FREEHAND_THIN = 20;
	public static final int SUBTYPE_FREEHAND_MEDIUM = 21;
	public static final int SUBTYPE_FREEHAND_THICK = 22;
	public static final int SUBTYPE_FREEHAND_DOTTED = 23;

	public static final String COLOR_GREEN = "00ff00"; // green
	public static final String COLOR_RED = "ff0000"; // red
	public static final String COLOR_BLUE = "0000ff"; // blue
	public static final String COLOR_YELLOW = "ffff00"; // yellow
	public static final String COLOR_ORANGE = "ff8000"; // orange
	public static final String COLOR_MAGENTA = "ff00ff"; // magenta
	public static final String COLOR_CYAN = "00ffff"; // cyan
	public static final String COLOR_WHITE = "ffffff"; // white
	public static final String COLOR_BLACK = "000000"; // black
	public static final String COLOR_TRANSPARENT = "00000000"; // transparent

	/**
	 * Rebuilds measures through the Parcel constructor, so that constructor and writeToParcel must
	 * read and write fields in the same order.
	 */
	public static final Parcelable.Creator<Measure> CREATOR = new Parcelable.Creator<Measure>() {
		public Measure createFromParcel(Parcel in) {
			return new Measure(in);
		}

		public Measure[] newArray(int size) {
			return new Measure[size];
		}
	};
	/**
	 * Cached freehand closeness threshold in normalized units; a value of 0 or below means it is
	 * not computed, so getPointTolerance recalculates it.
	 */
	private static float POINT_TOLERANCE = 0;

	public long id;
	public long id_drawing;

	/**
	 * Anchor coordinates are fractions of the view: touch tests scale them by width and height,
	 * and updatePointsLocation keeps freehand points within 0 to 1.
	 */
	public float x1;
	public float y1;
	public float x2;
	public float y2;
	public float x3;
	public float y3;

	public int type;
	public int subtype;

	public String text;
	public String comment;
	public String dimension;
	public String color;
	public String textColor;

	/**
	 * Null means not yet loaded; getPoints fills it on first use and then keeps returning the same
	 * list.
	 */
	private ArrayList<Point> points = null;

	public Measure() {
		this.id = -1;
		this.id_drawing = -1;
		// A value of -1 marks an anchor as unset, and refresh(int, int, int) relies on x3 and y3
		// both being negative to detect that an angle label still needs placing.
		this.x1 = -1;
		this.y1 = -1;
		this.x2 = -1;
		this.y2 = -1;
		this.x3 = -1;
		this.y3 = -1;

		this.type = -1;
		this.subtype = -1;

		this.text = "";
		this.comment = "";
		this.dimension = "";
		this.color = COLOR_RED;
		this.textColor = COLOR_WHITE;
	}

	/**
	 * Points are not parcelled, so a measure rebuilt here has a null list and getPoints reloads it
	 * from the database by id.
	 */
	public Measure(Parcel src) {
		this.id = src.readLong();
		this.id_drawing = src.readLong();
		this.x1 = src.readFloat();
		this.y1 = src.readFloat();
		this.x2 = src.readFloat();
		this.y2 = src.readFloat();
		this.x3 = src.readFloat();
		this.y3 = src.readFloat();

		this.type = src.readInt();
		this.subtype = src.readInt();

		this.text = src.readString();
		this.comment = src.readString();
		this.dimension = src.readString();
		this.color = src.readString();
		this.textColor = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.id_drawing);
		dest.writeFloat(this.x1);
		dest.writeFloat(this.y1);
		dest.writeFloat(this.x2);
		dest.writeFloat(this.y2);
		dest.writeFloat(this.x3);
		dest.writeFloat(this.y3);

		dest.writeInt(this.type);
		dest.writeInt(this.subtype);

		dest.writeString(this.text);
		dest.writeString(this.comment);
		dest.writeString(this.dimension);
		dest.writeString(this.color);
		dest.writeString(this.textColor);
	}

	public Measure(Cursor c) {
		this(c, false, null);
	}

	public Measure(Cursor c, boolean loadPoints, Context context) {
		this();
		// A cursor that is closed or not on a row leaves every field at the defaults set by
		// this(), so the result has id -1.
		if (c.isClosed() || c.isAfterLast() || c.isBeforeFirst())
			return;
		this.id = c.getLong(MeasureColumns.ID_MEASURE_INDEX);
		this.id_drawing = c.getLong(MeasureColumns.ID_DRAWING_INDEX);
		this.x1 = c.getFloat(MeasureColumns.MEASURE_X1_INDEX);
		this.y1 = c.getFloat(MeasureColumns.MEASURE_Y1_INDEX);
		this.x2 = c.getFloat(MeasureColumns.MEASURE_X2_INDEX);
		this.y2 = c.getFloat(MeasureColumns.MEASURE_Y2_INDEX);
		this.x3 = c.getFloat(MeasureColumns.MEASURE_X3_INDEX);
		this.y3 = c.getFloat(MeasureColumns.MEASURE_Y3_INDEX);
		this.type = c.getInt(MeasureColumns.MEASURE_TYPE_INDEX);
		this.subtype = c.getInt(MeasureColumns.MEASURE_SUBTYPE_INDEX);

		this.text = c.getString(MeasureColumns.MEASURE_TEXT_INDEX);
		this.comment = c.getString(MeasureColumns.MEASURE_COMMENT_INDEX);
		this.dimension = c.getString(MeasureColumns.MEASURE_DIMENSION_INDEX);
		this.color = c.getString(MeasureColumns.MEASURE_COLOR_INDEX);
		this.textColor = c.getString(MeasureColumns.MEASURE_TEXTCOLOR_INDEX);

		// Loads the freehand points now while the context is at hand; for other types this only
		// caches an empty list.
		if (loadPoints)
			getPoints(context);
	}

	/**
	 * Copy constructor
	 */
	public Measure(Measure m) {
		this();
		if (m == null)
			return;
		// The copy gets id -1, so saving it creates a new row instead of overwriting the source
		// measure.
		this.id = -1;
		this.id_drawing = m.id_drawing;
		this.x1 = m.x1;
		this.y1 = m.y1;
		this.x2 = m.x2;
		this.y2 = m.y2;
		this.x3 = m.x3;
		this.y3 = m.y3;

		this.type = m.type;
		this.subtype = m.subtype;

		this.text = m.text;
		this.comment = m.comment;
		this.dimension = m.dimension;
		this.color = m.color;
		this.textColor = m.textColor;

		this.points = new ArrayList<Point>();

		if (m.hasPoints() == false)
			return;

		// Each Point is copied, so editing the copy's stroke leaves the source untouched; passing
		// null is harmless because hasPoints just confirmed the list is already loaded and no
		// database read happens.
		for (int i = 0; i < m.getPoints(null).size(); i++)
			this.points.add(new Point(m.getPoints(null).get(i)));
	}

	@Override
	public String toString() {
		return "ID = " + this.id + "\nID Drawing = " + this.id_drawing + "\nX1 = " + this.x1 + "\nY1 = " + this.y1
				+ "\nX2 = " + this.x2 + "\nY2 = " + this.y2 + "\nX3 = " + this.x3 + "\nY3 = " + this.y3 + "\nType = "
				+ this.type + "\nSubtype = " + this.subtype + "\nText = " + this.text + "\nComment = " + this.comment
				+ "\nDimension = " + this.dimension + "\nColor = " + this.color + "\nText color = " + textColor;
	}

	/**
	 * The id is left out, so the same values serve both for inserting a new row and for updating
	 * an existing one.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("drawingId", this.id_drawing);
		cv.put("x1", this.x1);
		cv.put("x2", this.x2);
		cv.put("x3", this.x3);
		cv.put("y1", this.y1);
		cv.put("y2", this.y2);
		cv.put("y3", this.y3);

		cv.put("type", this.type);
		cv.put("subtype", this.subtype);

		cv.put("measureText", this.text);
		cv.put("dimension", this.dimension);
		cv.put("color", this.color);
		cv.put("textcolor", this.textColor);
		cv.put("measureComment", this.comment);

		return cv;
	}

	/**
	 * Index 1 to 3 selects an anchor; any other index returns -1, the same value that marks an
	 * unset coordinate.
	 */
	public float getX(int index) {
		switch (index) {
		case 1:
			return this.x1;
		case 2:
			return this.x2;
		case 3:
			return this.x3;
		}
		return -1;
	}

	public float getY(int index) {
		switch (index) {
		case 1:
			return this.y1;
		case 2:
			return this.y2;
		case 3:
			return this.y3;
		}
		return -1;
	}

	/**
	 * Check if the specific measure has points
	 */
	public boolean hasPoints() {
		return this.points != null && this.points.size() > 0;
	}

	/**
	 * Get points for specific measure
	 */
	public ArrayList<Point> getPoints(Context context) {
		// The load runs only once: after the first call even an empty list is cached, so later
		// database changes to the points are not seen.
		if (this.points != null)
			return this.points;
		this.points = new ArrayList<Point>();
		if (this.type != TYPE_FREEHAND)
			return this.points;
		// Only freehand measures have stored points; rows are appended in cursor order, and a null
		// cursor leaves the list empty.
		Cursor c = Points.getPointsCursor(context, this.id);
		if (c != null && c.moveToFirst()) {
			do {
				this.points.add(new Point(c));
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return this.points;
	}

	/**
	 * Add point to measure
	 */
	public void addPoint(Point point) {
		addPoint(point, false, null);
	}

	/**
	 * Add point to measure
	 */
	public void addPoint(Point point, boolean ignoreLastIfClose, Context context) {
		if (this.points == null)
			this.points = new ArrayList<Point>();

		// Without a context or an earlier point there is nothing to compare against, so the point
		// is added unconditionally.
		if (ignoreLastIfClose == false || context == null || this.points.size() == 0)
			this.points.add(point);
		else {
			Point p = this.points.get(this.points.size() - 1);

			// A point is dropped only when it is closer than the tolerance on both axes. Example
			// with tolerance 0.008 and last point (0.5, 0.5): (0.505, 0.503) is dropped, while
			// (0.51, 0.5) is kept because dx 0.01 is at least 0.008.
			if (Math.abs(p.x - point.x) >= getPointTolerance(context)
					|| Math.abs((p.y - point.y)) >= getPointTolerance(context)) {
				this.points.add(point);
			}
		}
	}

	/**
	 * Add point to measure
	 */
	public void addPoint(float x, float y) {
		addPoint(x, y, false, null);
	}

	/**
	 * Add point to measure
	 */
	public void addPoint(float x, float y, boolean ignoreLastIfClose, Context context) {
		if (this.points == null)
			this.points = new ArrayList<Point>();
		Point p = new Point();
		p.id_measure = this.id;
		p.x = x;
		p.y = y;
		// The sequence is the list size before adding, giving 0, 1, 2 and so on; a point dropped
		// as too close lets the next one reuse its number.
		p.sequence = this.points.size();
		addPoint(p, ignoreLastIfClose, context);
	}

	/**
	 * Moves every freehand point by (dx, dy) as a single step and requires the point list to be
	 * non-null.
	 */
	public void updatePointsLocation(float dx, float dy) {
		Point p;
		for (int i = 0; i < this.points.size(); i++) {
			p = this.points.get(i);
			p.x += dx;
			p.y += dy;
			if (p.x < 0 || p.x > 1.0f || p.y < 0 || p.y > 1.0f) {
				// When any point would leave the 0 to 1 range, the shift is undone on that point
				// and on every earlier one, so either the whole stroke moves or none of it does.
				for (int j = i; j >= 0; j--) {
					p = this.points.get(j);
					p.x -= dx;
					p.y -= dy;
				}
				break;
			}
		}
	}

	/**
	 * Save measure points to database
	 */
	public void savePoints(Context context, boolean removeCloseIfNotLast) {
		// Existing rows for this id are deleted first, so the stored set always mirrors the
		// in-memory list; this.id must already be the saved measure's id.
		Points.deletePoints(context, this.id);

		Point p;
		Point lastPoint = null;

		// Check to not add points with distance from the last one less than the
		// tolerance
		for (int i = 0; i < this.points.size(); i++) {
			p = this.points.get(i);

			// The final point is always kept so the stroke ends where drawn. The decrement after
			// remove keeps i on the element that slid into the removed slot.
			if (removeCloseIfNotLast && lastPoint != null && i != this.points.size() - 1
					&& (Math.abs(lastPoint.x - p.x) < getPointTolerance(context))
					&& (Math.abs(lastPoint.y - p.y) < getPointTolerance(context))) {
				this.points.remove(i);
				i--;
				continue;
			}

			ContentValues cv = new ContentValues();
			cv.put("x", p.x);
			cv.put("y", p.y);
			cv.put("measureId", this.id);
			// The stored sequence comes from each point and is not renumbered, so points removed
			// here leave gaps in the numbering.
			cv.put("seq", Long.valueOf(p.sequence));

			p.id_measure = this.id;
			p.id = Points.insertPoint(context, cv);

			lastPoint = p;
		}
	}

	public void refresh() {
		// Right-angle arrows keep the third point at the corner: (x1, y2) for
		// SUBTYPE_ARROW_END_RIGHT_ANGLE and (x2, y1) for the second variant.
		if (this.type == TYPE_ARROW && (this.subtype == SUBTYPE_ARROW_END_RIGHT_ANGLE || this.subtype == SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
			if (this.subtype == SUBTYPE_ARROW_END_RIGHT_ANGLE) {
				this.x3 = this.x1;
				this.y3 = this.y2;
			} else {
				this.x3 = this.x2;
				this.y3 = this.y1;
			}
		} else if (this.type != TYPE_ANGLE) {
			this.x3 = Math.min(this.x1, this.x2) + Math.abs(this.x2 - this.x1) / 2;
			this.y3 = Math.min(this.y1, this.y2) + Math.abs(this.y2 - this.y1) / 2;
		}
	}

	public void refresh(int width, int height, int orientation) {
		refresh();

		// Only proceeds for an angle whose x3 and y3 are both still negative and whose endpoints
		// are set, so an already placed angle label is never moved.
		if (this.x3 >= 0 || this.y3 >= 0 || this.x1 < 0 || this.y1 < 0 || this.x2 < 0 || this.y2 < 0 || this.type != TYPE_ANGLE)
			return;

		// The portrait test swaps width and height for orientations of 90 and 270, and the chosen
		// side sets the label offset to 20 percent of width in portrait or height otherwise.
		boolean portrait = ((orientation % 180) == 0) ? (width <= height) : (height <= width);

		this.x3 = Math.min(this.x1, this.x2) + Math.abs(this.x2 - this.x1) / 2;
		this.y3 = Math.min(this.y1, this.y2) + Math.abs(this.y2 - this.y1) / 2;
		Measure m = MeasureFactory.coordinatesToViewSpace(this, new RectF(0, 0, width, height), orientation);
		
		double angle = Geometry.angle(m.x1, m.y1, m.x2, m.y2);
		// Brings the angle into the range 0 to 2 pi so the half-turn tests below work on one
		// range.
		if(angle < 0)
			angle+= Math.PI*2;
		
		// Calculate the angle displacement perpendicular to the arrow angle
		double perpAngleDisplacement = (angle%(Math.PI*2)) + (Math.PI/2) * (((angle%(Math.PI*2)) <= Math.PI) ? 1 : -1)
				* (((angle%(Math.PI*2))%Math.PI > (Math.PI/3) && ((angle%(Math.PI*2))%Math.PI < (Math.PI*2)/3)) ?
					((m.x3 >= width * 0.5f) ? 1 : -1) : 
					((m.y3 >= height * 0.5f) ? 1 : -1));
		
		// Update angle label location
		m.x3 = (float)(m.x3 + (portrait ? width : height) * 0.2f * Math.cos(perpAngleDisplacement));
		m.y3 = (float)(m.y3 - (portrait ? width : height) * 0.2f * Math.sin(perpAngleDisplacement));
		// The new label position is in view space, so it is written back through PointerLocation
		// as anchor 3 rather than stored directly.
		PointerLocation p = new PointerLocation(m.x3, m.y3, PointerLocation.INDEX_3);
		p.updateMeasure(this, width, height, 0, 0, orientation);
	}

	public boolean refreshOnChangeSubType(int previousSubType) {
		// Returns true when switching to or from a right-angle subtype, because those place the
		// third point at a corner instead of the midpoint.
		if (this.type == TYPE_ARROW && (this.subtype == SUBTYPE_ARROW_END_RIGHT_ANGLE || this.subtype == SUBTYPE_ARROW_END_RIGHT_ANGLE2 || previousSubType == SUBTYPE_ARROW_END_RIGHT_ANGLE
				|| previousSubType == SUBTYPE_ARROW_END_RIGHT_ANGLE2))
			return true;
		return false;
	}

	public String getFullText() {
		String result = "";

		// With no text, the label falls back to the comment, or to "?" when both are empty.
		if (this.text == null || this.text.length() == 0) {
			if (this.comment == null || this.comment.length() == 0)
				result = "?";
			else
				result = this.comment;
		} else {
			if (this.dimension == null || this.dimension.length() <= 0)
				result += this.text;
			else {
				// A hyphenated unit pairs one unit with each side of a hyphenated value. Text
				// "10-20" with dimension "cm-mm" yields "10cm-20mm". Text "-5" with "a-b" skips
				// the empty left side and the joining hyphen, yielding "5b".
				if (this.dimension.contains("-")) {
					int index = this.text.indexOf("-");
					if (index >= 0) {
						String[] dims = this.dimension.split("-");
						if (index > 0) {
							result += this.text.substring(0, index);
							result += dims[0];
						}
						if (index > 0 && index < this.text.length() - 1)
							result += "-";
						if (index < this.text.length() - 1) {
							result += this.text.substring(index + 1);
							result += dims[1];
						}
					} else {
						result += this.text;
						result += this.dimension;
					}
				} else {
					result += this.text;
					result += this.dimension;
				}
			}
			if (this.comment != null && this.comment.length() > 0)
				result += "\n" + this.comment;
		}

		return result;
	}

	public int getTouchedPointIndex(Context context, float x, float y, float width, float height) {
		// Points are tested in a fixed order and the first hit wins, so when handles overlap the
		// start point beats the end point.
		float radius = MeasureFactory.getScaleFactor(context) * sTouchRadius;

		// Freehand strokes have no draggable handles, so 0 means no handle was touched.
		if (this.type == TYPE_FREEHAND) // No point
			return 0;

		if (Geometry.insideCircle(x, y, this.x1 * width, this.y1 * height, radius)) // Starting point
			return 1;
		if (Geometry.insideCircle(x, y, this.x2 * width, this.y2 * height, radius)) // Ending point
			return 2;
		if (this.type == TYPE_ANGLE && Geometry.insideCircle(x, y, this.x3 * width, this.y3 * height, radius)) // Center point
			return 3;
		if (this.type == TYPE_TEXTBOX) {
			// Text boxes also expose their other two corners as handles 4 and 5, built from mixed
			// x and y coordinates.
			if (Geometry.insideCircle(x, y, this.x1 * width, this.y2 * height, radius)) // Bottom-left point
				return 4;
			if (Geometry.insideCircle(x, y, this.x2 * width, this.y1 * height, radius)) // Top-right point
				return 5;
		}
		return 0;
	}

	public boolean isTextTouched(Context context, float x, float y, RectF viewPort, int orientation, Paint paint, float scaleFactor) {
		return isTextTouched(context, x, y, viewPort, orientation, paint, scaleFactor, MeasureFactory.getScaleFactor(context) * sTouchRadius);
	}

	public boolean isTextTouched(Context context, float x, float y, RectF viewPort, int orientation, Paint paint, float scaleFactor, float touchRadius) {
		// The text box is inflated by the scaled radius on both axes so touches slightly outside
		// the label still count.
		Measure m = MeasureFactory.coordinatesToViewSpace(this, viewPort, orientation);

		RectF2D box = MeasureFactory.getTextBox(context, this, paint, m.x1, m.y1, m.x2, m.y2, m.x3, m.y3, touchRadius * scaleFactor, touchRadius * scaleFactor);
		return Geometry.insideRect(new PointF(x, y), box);
	}

	public boolean hasText() {
		return this.type != Measure.TYPE_FREEHAND;
	}

	public boolean isShapeTouched(Context context, float x, float y, RectF viewPort, int orientation, Paint paint, float scaleFactor) {
		return isShapeTouched(context, x, y, viewPort, orientation, paint, scaleFactor, MeasureFactory.getScaleFactor(context) * sTouchRadius);
	}

	public boolean isShapeTouched(Context context, float x, float y, RectF viewPort, int orientation, Paint paint, float scaleFactor, float touchRadius) {
		Measure m = MeasureFactory.coordinatesToViewSpace(this, viewPort, orientation);

		boolean result = false;

		switch (type) {
		case TYPE_ARROW:
		case TYPE_ANGLE:
			// Straight arrows use a box centered on the midpoint, as long as the segment and
			// rotated to its angle. Right-angle arrows and angles are tested as two legs from the
			// third point to each endpoint.
			if (type == TYPE_ARROW && (subtype != SUBTYPE_ARROW_END_RIGHT_ANGLE && subtype != SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
				result = Geometry.insideRect(
						new PointF(x, y),
						MeasureFactory.getBoundingBoxFromCenter(m.x3, m.y3, (float) Geometry.length(m.x1, m.y1, m.x2, m.y2), MeasureFactory.getScaleFactor(context),
								(float) Geometry.angle(m.x1, m.y1, m.x2, m.y2),
								touchRadius * scaleFactor, touchRadius * scaleFactor));
			} else {
				result = Geometry.insideRect(new PointF(x, y),
						MeasureFactory.getBoundingBox(context, m.x3, m.y3, m.x1, m.y1, touchRadius * scaleFactor, touchRadius * scaleFactor));
				if (result == false) {
					result = Geometry.insideRect(new PointF(x, y),
							MeasureFactory.getBoundingBox(context, m.x3, m.y3, m.x2, m.y2, touchRadius * scaleFactor, touchRadius * scaleFactor));
				}
			}
			break;
		case TYPE_TEXTBOX:
			// Text boxes use the plain rectangle spanned by the two corners, without the touch
			// margin.
			result = Geometry.insideRect(new PointF(x, y),
					new RectF2D(new PointF(m.x1, m.y1), new PointF(m.x1, m.y2), new PointF(m.x2, m.y1), new PointF(m.x2, m.y2)));
			break;
		case TYPE_FREEHAND:
			// A freehand stroke counts as touched when any single point lies within the scaled
			// radius of the touch.
			if (m.hasPoints() == false)
				break;
			Point p;
			for (int i = 0; i < m.getPoints(context).size(); i++) {
				p = m.getPoints(context).get(i);
				if (Geometry.insideCircle(x, y, p.x, p.y, touchRadius * scaleFactor)) {
					result = true;
					break;
				}
			}
			break;
		}

		return result;
	}

	public boolean isVisible(Context context, RectF viewPortLimits, boolean all) {
		boolean visible = true;

		float width = viewPortLimits.width();
		float height = viewPortLimits.height();

		switch (this.type) {
		// A freehand measure with no points counts as visible because visible starts as true.
		case Measure.TYPE_FREEHAND:
			if (hasPoints() == false)
				break;
			Point p;
			for (int i = 0; i < getPoints(context).size(); i++) {
				p = getPoints(context).get(i);

				// When all points must be visible, a single hidden point keeps the result false
				if (all == false)
					visible = true;
				if ((visible == false) || p.x < 0 || p.y < 0 || p.x > width || p.y > height) {
					visible = false;
				} else
					visible = true;

				if (all == false && visible == true)
					break;
			}
			break;
		default:
			// With all set, every coordinate must lie within the viewport size; otherwise a single
			// in-range coordinate on either axis is enough.
			if (all) {
				if ((this.x1 < 0) || (this.x2 < 0) || (this.x3 < 0) || (this.y1 < 0) || (this.y2 < 0) || (this.y3 < 0) || (this.x1 > width) || (this.x2 > width)
						|| (this.x3 > width) || (this.y1 > height) || (this.y2 > height) || (this.y3 > height)) {
					visible = false;
				} else
					visible = true;
			} else {
				if (((this.x1 >= 0) && (this.x1 <= width)) || ((this.x2 >= 0) && (this.x2 <= width)) || ((this.x3 >= 0) && (this.x3 <= width))
						|| ((this.y1 >= 0) && (this.y1 <= height)) || ((this.y2 >= 0) && (this.y2 <= height)) || ((this.y3 >= 0) && (this.y3 <= height))) {
					visible = true;
				} else
					visible = false;
			}
			break;
		}

		return visible;
	}

	/**
	 * Mark the point tolerance to be calculated again
	 */
	public static void resetPointTolerance() {
		POINT_TOLERANCE = 0;
	}

	/**
	 * Calculate the point tolerance
	 */
	public static float getPointTolerance(Context context) {
		// Recomputed only while the cache is 0 or below. Example: quality 10 on a 1080x1920 screen
		// gives a diagonal of about 2203 and a tolerance of 0.03 / (2203 / 577) ≈ 0.0079. A
		// quality of 16 or more yields a value of 0 or below, which is never cached and lets every
		// point pass the closeness checks.
		if (POINT_TOLERANCE <= 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int hpixels = context.getResources().getDisplayMetrics().heightPixels;
			int wpixels = context.getResources().getDisplayMetrics().widthPixels;
			float diag = (float) Math.sqrt(Math.pow(hpixels, 2) + Math.pow(wpixels, 2));
			POINT_TOLERANCE = (16 - prefs.getInt("freehand_quality", 10)) * 0.005f / (diag / 577.0f);
		}
		return POINT_TOLERANCE;
	}

	/**
	 * Update a drawing's measure to the database version
	 */
	public void updateMeasureToDbVersion(SQLiteDatabase db, Drawing drawing, Measure measure, int dbVersion) {
		boolean changed = false;
		// Rows from databases older than version 25 are rotated by the drawing's orientation. The
		// remainder keeps its sign, so -270 is handled like 90.
		if (dbVersion < 25) {
			int orientation = drawing.orientation % 360;
			switch (orientation) {
			// A quarter turn maps (x, y) to (y, 1 - x); for example (0.2, 0.7) becomes (0.7, 0.8).
			case 90:
			case -270:
				float temp1 = measure.x1;
				float temp2 = measure.x2;
				float temp3 = measure.x3;
				measure.x1 = measure.y1;
				measure.x2 = measure.y2;
				measure.x3 = measure.y3;
				measure.y1 = 1.0f - temp1;
				measure.y2 = 1.0f - temp2;
				measure.y3 = 1.0f - temp3;
				changed = true;
				break;
			case 180:
			case -180:
				measure.x1 = 1.0f - measure.x1;
				measure.x2 = 1.0f - measure.x2;
				measure.x3 = 1.0f - measure.x3;
				measure.y1 = 1.0f - measure.y1;
				measure.y2 = 1.0f - measure.y2;
				measure.y3 = 1.0f - measure.y3;
				changed = true;
				break;
			// Three quarters of a turn maps (x, y) to (1 - y, x), the inverse of the 90-degree
			// case.
			case 270:
			case -90:
				temp1 = measure.x1;
				temp2 = measure.x2;
				temp3 = measure.x3;
				measure.x1 = 1.0f - measure.y1;
				measure.x2 = 1.0f - measure.y2;
				measure.x3 = 1.0f - measure.y3;
				measure.y1 = temp1;
				measure.y2 = temp2;
				measure.y3 = temp3;
				changed = true;
				break;
			}
		}
		// Other orientations need no rotation, so no row is written; the update works on the
		// measure passed in and matches its row by id.
		if (changed) {
			ContentValues cv = new ContentValues();
			cv.put("x1", measure.x1);
			cv.put("x2", measure.x2);
			cv.put("x3", measure.x3);
			cv.put("y1", measure.y1);
			cv.put("y2", measure.y2);
			cv.put("y3", measure.y3);

			cv.put("type", measure.type);
			cv.put("subtype", measure.subtype);

			cv.put("measureText", measure.text);
			cv.put("dimension", measure.dimension);
			cv.put("color", measure.color);
			cv.put("textcolor", measure.textColor);
			cv.put("measureComment", measure.comment);

			db.update("measueres", cv, "_id" + "=" + measure.id, null);
		}
	}

}
