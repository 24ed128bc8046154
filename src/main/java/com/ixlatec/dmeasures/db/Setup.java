/*
 * Holds the setup row: the expiry date, the expired flag and the features version. It is loaded
 * through the database helper's getSetup and written back with update, and it can pass through a
 * Parcel, where the date travels as text in the helper's SQLite date-time format.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Setup extends DatabaseEntities implements Parcelable {
	public Date expiredate;
	public boolean expired;
	public int featuresVersion;
	
	public static final int TRIAL_EXPIRE_DAYS = 15;
	

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(DatabaseHelper.getSqliteDateTimeFormat().format(
				expiredate));
		dest.writeInt(expired ? 1 : 0);
		dest.writeInt(featuresVersion);
	}

	/**
	 * Reads the columns by position in SetupColumns order: expiry date text, expired flag,
	 * features version. Only a stored 1 counts as expired.
	 */
	public Setup(Cursor source) {
		expiredate = DatabaseHelper.toDateTime(source.getString(0));
		expired = source.getInt(1) == 1;
		featuresVersion = source.getInt(2);
	}

	public Setup(Parcel source) {
		expiredate = DatabaseHelper.toDateTime(source.readString());
		expired = source.readInt() == 1;
		featuresVersion = source.readInt();
	}

	public Setup() {
		expiredate = null;
		expired = false;
		featuresVersion = -1;
	}

	public static final Parcelable.Creator<Setup> CREATOR = new Parcelable.Creator<Setup>() {

		public Setup createFromParcel(Parcel source) {
			return new Setup(source);
		}

		public Setup[] newArray(int size) {
			return new Setup[size];
		}
	};
	
	public static Setup getInstance(Context context) {
		return getDatabaseHelper(context).getSetup();
	}
	
	/**
	 * With a null where clause, the values are applied to every row of the setup table.
	 */
	public static int update(Context context, ContentValues values) {
		DatabaseHelper helper = getDatabaseHelper(context);
		return helper.update("setup", values, null, null);
	}
}
