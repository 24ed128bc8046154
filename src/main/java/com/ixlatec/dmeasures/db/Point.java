/*
 * Holds one point of a measure: its row id, the owning measure id, x and y coordinates and a
 * sequence number. It is built from a cursor laid out as PointColumns.QUERY_COLUMNS, read from a
 * Parcel, copied, or turned into ContentValues.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Point implements Parcelable {
	public long id;
	public long id_measure;
	public float x;
	public float y;
	public long sequence;

	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order that Point(Parcel) reads back in the same order;
	 * changing one side alone shifts every later value.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(id_measure);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeLong(sequence);
	}

	public Point(Cursor source) {
		this();
		// The columns are read only when the cursor is open and on a row; otherwise the point
		// keeps the defaults from Point(), such as id -1.
		if (!source.isClosed()
				&& !source.isAfterLast() && !source.isBeforeFirst()) {
			id = source.getLong(PointColumns.ID_POINT_INDEX);
			id_measure = source.getLong(PointColumns.ID_MEASURE_INDEX);
			x = source.getFloat(PointColumns.POINT_X_INDEX);
			y = source.getFloat(PointColumns.POINT_Y_INDEX);
			sequence = source.getLong(PointColumns.SEQUENCE_INDEX);
		}
	}

	public Point(Parcel source) {
		id = source.readLong();
		id_measure = source.readLong();
		x = source.readFloat();
		y = source.readFloat();
		sequence = source.readLong();
	}

	public Point() {
		id = -1;
		id_measure = -1;
		x = -1f;
		y = -1f;
		sequence = 0;
	}

	public Point(Point source) {
		this();
		if (null != source) {
			// The copy gets id -1, so it is not tied to the source's row, while it keeps the
			// measure, position and sequence.
			id = -1;
			id_measure = source.id_measure;
			x = source.x;
			y = source.y;
			sequence = source.sequence;
		}
	}

	@Override
	public String toString() {
		return "ID = " + id + "\nID Measure = " + id_measure + "\nX = " + x + "\nY = " + y + "\nSequence = " + sequence;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(PointColumns.ID_MEASURE, id_measure);
		values.put(PointColumns.X, x);
		values.put(PointColumns.Y, y);
		values.put(PointColumns.SEQUENCE, sequence);
		return values;
	}
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {

		public Point createFromParcel(Parcel source) {
			return new Point(source);
		}

		public Point[] newArray(int size) {
			return new Point[size];
		}
	};

}
