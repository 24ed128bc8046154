package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * A drawing row, which can be passed between components as a Parcelable.
 */
public class Drawing implements Parcelable {

	/** _id, the primary key id of the drawing in the database */
	public long id;
	/** id of the folder this drawing belongs to in the database */
	public long id_folder;
	/** drawing name */
	public String name;
	/** path of the drawing input image file */
	public String image;
	/** path of the drawing thumbnail file */
	public String thumbnail;
	/** uri to the drawing full size image */
	public String fullImage;
	/**
	 * drawing dbversion, specify the database version used to
	 * persist the drawing
	 */
	public int dbversion;

	public int orientation;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The write order must match the read order in Drawing(Parcel).
		dest.writeLong(id);
		dest.writeLong(id_folder);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(thumbnail);
		dest.writeString(fullImage);
		dest.writeInt(dbversion);
		dest.writeInt(orientation);
	}

	public static final Creator<Drawing> CREATOR = new Creator<Drawing>() {
		@Override
		public Drawing[] newArray(int size) {
			return new Drawing[size];
		}

		@Override
		public Drawing createFromParcel(Parcel source) {
			return new Drawing(source);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param c
	 *            Cursor
	 */
	public Drawing(Cursor c) {
		// Requires a cursor with DrawingColumns.QUERY_COLUMNS in that order, because values are
		// read by position.
		this.id = c.getLong(DrawingColumns.ID_DRAWING_INDEX);
		this.id_folder = c.getLong(DrawingColumns.ID_FOLDER_INDEX);
		this.name = c.getString(DrawingColumns.DRAWING_NAME_INDEX);
		this.image = c.getString(DrawingColumns.DRAWING_IMAGE_INDEX);
		this.thumbnail = c.getString(DrawingColumns.DRAWING_THUMBNAIL_INDEX);
		this.fullImage = c.getString(DrawingColumns.DRAWING_FULLIMAGE_INDEX);
		this.dbversion = c.getInt(DrawingColumns.DRAWING_DBVERSION_INDEX);
		this.orientation = c.getInt(DrawingColumns.DRAWING_ORIENTATION_INDEX);
	}

	public Drawing(Parcel in) {
		this.id = in.readLong();
		this.id_folder = in.readLong();
		this.name = in.readString();
		this.image = in.readString();
		this.thumbnail = in.readString();
		this.fullImage = in.readString();
		this.dbversion = in.readInt();
		this.orientation = in.readInt();
	}

	/**
	 * Constructor: uninitialized drawing
	 */
	public Drawing() {
		this.id = -1;
		this.id_folder = -1;
		this.name = "";
		this.image = null;
		this.thumbnail = null;
		this.fullImage = null;
		// A new drawing gets DatabaseHelper.DATABASE_VERSION, the same value
		// updateDrawingToDbVersion stamps.
		this.dbversion = DatabaseHelper.DATABASE_VERSION;
		this.orientation = 0;
	}

	/**
	 * Get the drawing name, or if the drawing name is not set, returns a
	 * default name <date> <time>
	 * 
	 * @param context
	 *            Context
	 * @return the drawing name
	 */
	public String getNameOrDefault(Context context) {
		return (this.name == null || this.name.length() == 0) ? Drawing.getDefaultName(context) : this.name;
	}

	/**
	 * Gets the drawing default name <date> <time>
	 * 
	 * @param context
	 *            Context
	 * @return the default name
	 */
	public static String getDefaultName(Context context) {
		Date now = new Date(System.currentTimeMillis());
		return DateFormat.getDateFormat(context).format(now) + " " + DateFormat.getTimeFormat(context).format(now);
	}

	/**
	 * Gets the drawing input image as bytes from the file system
	 * 
	 * @return the drawing input image bytes
	 */
	public byte[] getImageBytes() {
		return ImageUtil.readFromFile(this.image);
	}

	/**
	 * Gets the drawing input image as a bitmap from the file system
	 * 
	 * @return the drawing input image bitmap
	 */
	public Bitmap getImageBitmap(Context context) {
		// Requires image to be set, since new File(null) throws NullPointerException.
		return ImageUtil.getBitmap(new File(this.image), context);
	}

	public byte[] getThumbnailBytes() {
		return ImageUtil.readFromFile(this.thumbnail);
	}

	public Bitmap getThumbnailBitmap(Context context) {
		return ImageUtil.getBitmap(new File(this.thumbnail), context);
	}

	/**
	 * Returns an empty array when fullImage is null or is not a valid URI.
	 */
	public byte[] getFullImageBytes() {
		if (this.fullImage != null) {
			try {
				return ImageUtil.readFromFile(new URI(this.fullImage));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return new byte[0];
	}

	/**
	 * Returns null when fullImage is null or is not a valid URI.
	 */
	public Bitmap getFullImageBitmap(Context context) {
		if (this.fullImage != null) {
			try {
				return ImageUtil.getBitmap(new URI(this.fullImage), context);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Update all measures associated to this drawing
	 * 
	 * @param db
	 *            SQLiteDatabase
	 * @param oldVersion
	 *            int
	 */
	public void updateDrawingToDbVersion(SQLiteDatabase db, int oldVersion) {
		Cursor c = null;
		try {
			// Upgrades this drawing's measures one by one in _id order. The cursor is closed
			// before the drawing row is stamped with the new version.
			c = db.query("measueres", MeasureColumns.QUERY_COLUMNS, "drawingId=" + this.id, null, null, null,
					"_id ASC");
			while (c.moveToNext()) {
				Measure measure = new Measure(c);
				measure.updateMeasureToDbVersion(db, this, measure, oldVersion);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Update current dbversion to drawing
		ContentValues args = new ContentValues();
		args.put(DrawingColumns.DBVERSION, DatabaseHelper.DATABASE_VERSION);
		db.update("drawings", args, DrawingColumns._ID + "=" + this.id, null);
	}

	/**
	 * Gets the drawing content values.
	 * 
	 * @return a content values object with the columns for a drawing
	 */
	public ContentValues toContentValues() {
		// Leaves out the id, so the same values serve both insert and update.
		ContentValues cv = new ContentValues(7);
		cv.put(DrawingColumns.ID_FOLDER, this.id_folder);
		cv.put(DrawingColumns.NAME, this.name);
		cv.put(DrawingColumns.IMAGE, this.image);
		cv.put(DrawingColumns.THUMBNAIL, this.thumbnail);
		cv.put(DrawingColumns.FULLIMAGE, this.fullImage);
		cv.put(DrawingColumns.DBVERSION, this.dbversion);
		cv.put(DrawingColumns.ORIENTATION, this.orientation);
		return cv;
	}
}
