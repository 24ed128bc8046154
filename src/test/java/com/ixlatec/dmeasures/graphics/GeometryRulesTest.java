/*
 * Tests the geometry conventions the drawing code depends on: angle signs on a canvas whose y axis
 * points down, and hit tests on measures whose coordinates are fractions of a 1000 by 1000 view
 * port. Every measure comes from one helper that sets type, subtype and two corners, then calls
 * refresh.
 */
package com.ixlatec.dmeasures.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.util.Geometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final RectF viewPort = new RectF(0, 0, 1000, 1000);
	private final Paint paint = MeasureFactory.getMeasurePaint(context);

	/**
	 * Text boxes get the medium text subtype and every other type gets the start-and-end arrow
	 * subtype; refresh runs last, so it sees the final corners.
	 */
	private static Measure measure(int type, float x1, float y1, float x2, float y2) {
		Measure measure = new Measure();
		measure.type = type;
		measure.subtype = type == Measure.TYPE_TEXTBOX ? Measure.SUBTYPE_TEXT_MEDIUM : Measure.SUBTYPE_ARROW_START_END;
		measure.x1 = x1;
		measure.y1 = y1;
		measure.x2 = x2;
		measure.y2 = y2;
		measure.refresh();
		return measure;
	}

	@Test
	public void anglesFollowCanvasConventions() {
		// up and to the right on the screen is a positive angle
		assertEquals(45, Math.toDegrees(Geometry.angle(0, 0, 10, -10)), 1e-4);
		// Down and to the right comes out as 315, not -45.
		assertEquals(315, Geometry.angleDegrees(0, 0, 10, 10), 1e-4);
		// from a ray to the right to one straight down is a quarter turn clockwise, Path.addArc's sense
		assertEquals(90, MeasureFactory.getMeasureAngle(10, 0, 0, 10, 0, 0), 1e-4);
		// Swapping the two rays flips the sign, so the result is a signed turn rather than a bare
		// size.
		assertEquals(-90, MeasureFactory.getMeasureAngle(0, 10, 10, 0, 0, 0), 1e-4);
	}

	@Test
	public void hitTestsFollowTheShapes() {
		// a diagonal arrow is hit along its own diagonal only
		Measure arrow = measure(Measure.TYPE_ARROW, 0.1f, 0.1f, 0.9f, 0.9f);
		// Scaled to the view port, the arrow runs from (100,100) to (900,900); (805,795) is 5
		// pixels off that line on each axis, while (800,200) is far from it, and with no text the
		// label is hit only near the midpoint (500,500).
		assertTrue(arrow.isShapeTouched(context, 805, 795, viewPort, 0, paint, 1f, 10f));
		assertFalse(arrow.isShapeTouched(context, 800, 200, viewPort, 0, paint, 1f, 10f));
		assertTrue(arrow.isTextTouched(context, 500, 500, viewPort, 0, paint, 1f, 10f));
		assertFalse(arrow.isTextTouched(context, 600, 400, viewPort, 0, paint, 1f, 10f));
		// a slanted label is hit along its own slant, where its text runs
		arrow.text = "1234567890";
		// With a ten-character label, the hit area stretches along the 45-degree slant, so points
		// 40 pixels either side of the midpoint on the diagonal count as hits.
		assertTrue(arrow.isTextTouched(context, 540, 540, viewPort, 0, paint, 1f, 10f));
		assertTrue(arrow.isTextTouched(context, 460, 460, viewPort, 0, paint, 1f, 10f));
		// turned a quarter, the same arrow lies on the other diagonal
		assertTrue(arrow.isShapeTouched(context, 200, 800, viewPort, 90, paint, 1f, 10f));
		// a text box is hit inside its rectangle
		Measure box = measure(Measure.TYPE_TEXTBOX, 0.2f, 0.2f, 0.6f, 0.4f);
		// The box spans x 200 to 600 and y 200 to 400, so (590,390) is just inside its corner and
		// (610,300) is just past its right edge.
		assertTrue(box.isShapeTouched(context, 590, 390, viewPort, 0, paint, 1f, 10f));
		assertFalse(box.isShapeTouched(context, 610, 300, viewPort, 0, paint, 1f, 10f));
		// handles: end point, then nothing away from them
		assertEquals(2, arrow.getTouchedPointIndex(context, 905, 900, 1000, 1000));
		assertEquals(0, arrow.getTouchedPointIndex(context, 500, 500, 1000, 1000));
	}
}
