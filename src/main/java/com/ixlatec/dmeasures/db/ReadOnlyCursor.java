/*
 * Serves rows held in memory as an Android cursor: each row is a map from column name to value,
 * added through add, while AbstractCursor supplies movement and position. The typed getters look
 * up the value under the name at the column index and convert its text form.
 */
package com.ixlatec.dmeasures.db;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.Map;

public class ReadOnlyCursor extends AbstractCursor {

	protected ArrayList<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();
	protected String[] mColumnNames;
	
	public ReadOnlyCursor(String[] columnNames) {
		mColumnNames = columnNames;
	}
	
	public void add(Map<String,Object> data) {
		mData.add(data);
	}
	
	public String[] getColumnNames() {
		return mColumnNames;
	}

	public int getCount() {
		return mData.size();
	}
	
	/**
	 * Returns 0 when the index is past the column names or when any step throws, for example on a
	 * missing or null value, on no current row, or on text that does not parse.
	 */
	public double getDouble(int column) {
		double returnValue = 0;
		if (column < getColumnCount()) {
			try {
				returnValue = Double.parseDouble(mData.get(getPosition()).get(
						mColumnNames[column]).toString());
			} catch (Exception exception) {

			}
		}
		return returnValue;
	}

	public float getFloat(int column) {
		float returnValue = 0;
		if (column < getColumnCount()) {
			try {
				returnValue = Float.parseFloat(mData.get(getPosition()).get(
						mColumnNames[column]).toString());
			} catch (Exception exception) {

			}
		}
		return returnValue;
	}

	/**
	 * For example, a stored 3.7 becomes the text "3.7", which parseInt rejects, so getInt returns
	 * 0 where getDouble returns 3.7.
	 */
	public int getInt(int column) {
		int returnValue = 0;
		if (column < getColumnCount()) {
			try {
				returnValue = Integer.parseInt(mData.get(getPosition()).get(
						mColumnNames[column]).toString());
			} catch (Exception exception) {

			}
		}
		return returnValue;
	}

	public long getLong(int column) {
		long returnValue = 0;
		if (column < getColumnCount()) {
			try {
				returnValue = Long.parseLong(mData.get(getPosition()).get(
						mColumnNames[column]).toString());
			} catch (Exception exception) {

			}
		}
		return returnValue;
	}

	public short getShort(int column) {
		short returnValue = 0;
		if (column < getColumnCount()) {
			try {
				returnValue = Short.parseShort(mData.get(getPosition()).get(
						mColumnNames[column]).toString());
			} catch (Exception exception) {

			}
		}
		return returnValue;
	}

	/**
	 * The numeric getters check the index and catch errors, but here neither applies, so a column
	 * or position out of range throws.
	 */
	public String getString(int column) {
		Object columnValue = mData.get(getPosition()).get(mColumnNames[column]);
		if (null != columnValue) {
			return columnValue.toString();
		} else {
			return null;
		}
	}

	public boolean isNull(int column) {
		Object columnValue = mData.get(getPosition()).get(mColumnNames[column]);
		return (null == columnValue);
	}
	
}
