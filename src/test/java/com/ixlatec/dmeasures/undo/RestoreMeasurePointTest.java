/*
 * Checks that RestoreMeasurePoint writes a measure's earlier stored state back on undo and its
 * later state on redo. insert() stores a freehand measure through Measures and keeps the returned
 * id, and stored() reads x1 y1 and each point back as text. The test snapshots the measure with
 * copyMeasures, moves and saves it, records the step, and then moves the live measure once more
 * without saving.
 */
package com.ixlatec.dmeasures.undo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;
import com.ixlatec.dmeasures.db.Points;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RestoreMeasurePointTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void closeDatabase() {
		DatabaseEntities.closeDatabase();
	}

	private Measure insert(int type) {
		Measure measure = new Measure();
		measure.id_drawing = 1;
		measure.type = type;
		measure.x1 = 0.1f;
		measure.y1 = 0.1f;
		measure.x2 = 0.2f;
		measure.y2 = 0.2f;
		measure.id = Measures.insertMeasure(context, measure.toContentValues());
		return measure;
	}

	/** "x1 y1" of the stored measure, then "x y" of each stored point; "" when the row is gone. */
	private String stored(long id) {
		StringBuilder sb = new StringBuilder();
		Cursor c = Measures.getMeasureCursor(context, id);
		if (c.getCount() > 0) {
			// Columns 2 and 3 are read as x1 and y1 here, and as x and y in the points cursor
			// below.
			sb.append(c.getFloat(2)).append(' ').append(c.getFloat(3));
		}
		c.close();
		c = Points.getPointsCursor(context, id);
		while (c.moveToNext()) {
			sb.append(", ").append(c.getFloat(2)).append(' ').append(c.getFloat(3));
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void undoAndRedoOfMoveRestoreCoordinatesAndPoints() {
		Measure measure = insert(Measure.TYPE_FREEHAND);
		measure.addPoint(0.1f, 0.1f);
		measure.addPoint(0.2f, 0.2f);
		measure.savePoints(context, false);
		HashMap<Long, Measure> measures = new HashMap<Long, Measure>();
		measures.put(measure.id, measure);
		// The snapshot is taken before the move, so it holds x1 0.1 and points at 0.1 and 0.2;
		// this is the state undo must write back.
		HashMap<Long, Measure> history = RestoreMeasurePoint.copyMeasures(measures);

		// the editor moves the live measure, stores it and records the step
		measure.x1 = 0.5f;
		// The offset is added to each point: 0.1 + 0.5 gives 0.6 and 0.2 + 0.5 gives 0.7, the
		// values redo expects.
		measure.updatePointsLocation(0.5f, 0.5f);
		Measures.updateMeasure(context, measure.id, measure.toContentValues());
		measure.savePoints(context, false);
		RestoreMeasurePoint point = new RestoreMeasurePoint(history.get(measure.id), measure, 18, context);
		// and goes on changing it
		measure.updatePointsLocation(-0.3f, -0.3f);

		// Undo must bring back both the original x1 and the original points, even though the live
		// measure has moved on since.
		point.restore(true);
		assertEquals("0.1 0.1, 0.1 0.1, 0.2 0.2", stored(measure.id));
		point.restore(false);
		// Redo shows 0.6 and 0.7, not the 0.3 and 0.4 that the later -0.3 shift would give, so the
		// step holds the state it was recorded with and not the live measure's.
		assertEquals("0.5 0.1, 0.6 0.6, 0.7 0.7", stored(measure.id));
	}
}
