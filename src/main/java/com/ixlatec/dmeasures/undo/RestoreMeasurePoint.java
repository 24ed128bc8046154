/*
 * Records one measure edit as a before and an after snapshot and replays either side into the
 * database. The constructor deep-copies both sides into maps keyed by measure id. The getters hand
 * out fresh copies again, so nothing outside can alter a snapshot. restore writes the chosen side
 * inside one transaction.
 */
package com.ixlatec.dmeasures.undo;

import android.content.ContentValues;
import android.content.Context;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.db.Points;

import java.util.Collection;
import java.util.HashMap;

/**
 * A change of one measure: its state before and after, either of which is null when the measure
 * did not exist then. Action types: 1 create, 2 delete, 11 coordinates, 12 subtype, 13 colour,
 * 14 comment, 15 dimension, 16 text, 17 text colour, 18 freehand points. The measures are copied
 * when the point is made, since the editor goes on changing the ones it hands in.
 */
public class RestoreMeasurePoint extends RestorePoint {

	/**
	 * Null when the measure did not exist before the change; otherwise a single entry keyed by its
	 * id.
	 */
	private final HashMap<Long, Measure> mOldMeasures;
	private final HashMap<Long, Measure> mNewMeasures;
	private final int mActionType;
	private final Context mContext;

	public RestoreMeasurePoint(Measure oldMeasure, Measure newMeasure, int actionType, Context context) {
		mOldMeasures = copyMeasure(oldMeasure);
		mNewMeasures = copyMeasure(newMeasure);
		mActionType = actionType;
		mContext = context;
	}

	private static HashMap<Long, Measure> copyMeasure(Measure measure) {
		if (measure == null) {
			return null;
		}
		HashMap<Long, Measure> measures = new HashMap<Long, Measure>();
		measures.put(measure.id, measure);
		return copyMeasures(measures);
	}

	/**
	 * A deep copy of the measures that, unlike Measure(Measure), keeps the ids of the measures and
	 * of their points.
	 */
	public static HashMap<Long, Measure> copyMeasures(HashMap<Long, Measure> measures) {
		HashMap<Long, Measure> copy = new HashMap<Long, Measure>();
		for (Long key : measures.keySet()) {
			Measure measure = measures.get(key);
			Measure measureCopy = new Measure(measure);
			measureCopy.id = measure.id;
			// Requires the copy to hold the same points in the same order as the original, since
			// points are matched by index.
			for (int i = 0; i < measureCopy.getPoints(null).size(); i++) {
				measureCopy.getPoints(null).get(i).id = measure.getPoints(null).get(i).id;
			}
			copy.put(key, measureCopy);
		}
		return copy;
	}

	/**
	 * Copies of the measures before the change, or null when there were none.
	 */
	public Collection<Measure> getOldMeasures() {
		return mOldMeasures == null ? null : copyMeasures(mOldMeasures).values();
	}

	/**
	 * Copies of the measures after the change, or null when there are none.
	 */
	public Collection<Measure> getNewMeasures() {
		return mNewMeasures == null ? null : copyMeasures(mNewMeasures).values();
	}

	public int getActionType() {
		return mActionType;
	}

	/**
	 * Writes the database back to the measures before (undo) or after (redo) the change: a measure
	 * missing on that side is deleted, one present is updated, or inserted again with its _id and
	 * points when its row is gone.
	 */
	@Override
	public void restore(boolean undo) {
		HashMap<Long, Measure> target = undo ? mOldMeasures : mNewMeasures;
		HashMap<Long, Measure> other = undo ? mNewMeasures : mOldMeasures;

		DatabaseEntities.getDatabaseHelper(mContext).beginTransaction();
		try {
			// A missing side means the measure did not exist then, so undoing a create (old side
			// null) deletes the measure recorded after it.
			if (target == null) {
				for (Measure measure : other.values()) {
					Measures.deleteMeasure(mContext, measure.id);
				}
			} else {
				for (Measure measure : target.values()) {
					ContentValues values = measure.toContentValues();
					// 0 rows changed means the row is gone, as after undoing a delete; it is
					// inserted again under its old _id so that anything holding that id still
					// finds it.
					if (Measures.updateMeasure(mContext, measure.id, values) == 0) {
						values.put("_id", measure.id);
						Measures.insertMeasure(mContext, values);
					}
					if (measure.type == Measure.TYPE_FREEHAND) {
						// Freehand points are replaced wholesale, and the new row ids are written
						// back into the stored snapshot so a later restore carries them.
						Points.deletePoints(mContext, measure.id);
						for (Point point : measure.getPoints(null)) {
							ContentValues pointValues = point.toContentValues();
							pointValues.put("measureId", measure.id);
							point.id = Points.insertPoint(mContext, pointValues);
						}
					}
				}
			}
			DatabaseEntities.getDatabaseHelper(mContext).endTransaction(true);
		} catch (RuntimeException e) {
			DatabaseEntities.getDatabaseHelper(mContext).endTransaction(false);
			throw e;
		}
	}
}
