/*
 * Draws measurement annotations onto an Android Canvas and works out where their labels and hit
 * boxes go. The annotations are arrows, right-angle arrows, angle arcs, rounded text boxes,
 * freehand strokes and plain lines. The public drawMeasure maps a Measure's unit-square
 * coordinates into view space with coordinatesToViewSpace. The protected drawMeasure then picks a
 * shape by type, builds a Path, places labels through getTextCenter or getTextBoxTextPoints, and
 * paints through drawPath and drawText, which can add an offset shadow. A lazily cached scale
 * factor sizes every stroke, arrowhead, gap and font. The caller's Paint is changed while drawing
 * and only some settings are put back; the color is not.
 */
package com.ixlatec.dmeasures.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.TextPoint;
import com.ixlatec.dmeasures.TextPointMultiLine;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.util.Geometry;

import java.text.BreakIterator;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MeasureFactory {

    private static final String TAG = MeasureFactory.class.getSimpleName();

    /**
     * Cached pixels-per-unit value; zero or below means not yet computed, so the next
     * getScaleFactor call rebuilds it from display density and the thickness preference.
     */
    private static float sScaleFactor = 0.0f;
    /**
     * Shared Paint built lazily by getMeasurePaint; setScaleFactor keeps its stroke width (3
     * units) and text size (18 units) in step with the scale factor, or drops it when the factor
     * is reset.
     */
    private static Paint sMeasurePaint;
    /**
     * Lazily created whole-number format used for angle labels, shared by every caller of
     * getAngleFormat.
     */
    private static DecimalFormat sAngleFormat = null;
    @SuppressWarnings("unused")
    private static Paint sDebugPaint = null;
    /**
     * Separates "not read yet" from a stored false, so the prof_annotations preference is read at
     * most once unless useProfessionalAnnotations(boolean) sets the value directly.
     */
    private static boolean sUseProfAnnotationsInitialized = false;
    private static boolean sUseProfAnnotations = false;

    /**
     * Returns a new Measure whose three anchor points and any freehand points are first rotated
     * inside the unit square, then scaled by the viewport size and shifted by its left/top. Values
     * are read from the input and written to the copy. Example: rotation 90 turns (0.2, 0.7) into
     * (1 - 0.7, 0.2) = (0.3, 0.2). A viewport with left 10, top 20, width 100 and height 200 then
     * gives (0.3*100+10, 0.2*200+20) = (40, 60).
     */
    public static Measure coordinatesToViewSpace(Measure measure, RectF viewPort, int rotation) {

        Measure updatedMeasure = new Measure(measure);

        // Java's % keeps the sign, so 450 becomes 90 and -450 becomes -90; each quarter turn is
        // matched by both its positive and negative form. Any value that is not a multiple of 90
        // falls to the default branch and is not rotated.
        switch (rotation % 360) {
            case 90:
            case -270:
                updatedMeasure.x1 = 1.0f - measure.y1;
                updatedMeasure.y1 = measure.x1;
                updatedMeasure.x2 = 1.0f - measure.y2;
                updatedMeasure.y2 = measure.x2;
                updatedMeasure.x3 = 1.0f - measure.y3;
                updatedMeasure.y3 = measure.x3;

                // The loop bound comes from the copy but values are read from the original by the
                // same index, so both point lists must have the same size and order. getPoints
                // receives a null Context here.
                if (updatedMeasure.hasPoints()) {
                    for (int p = 0; p < updatedMeasure.getPoints(null).size(); p++) {
                        Point point = measure.getPoints(null).get(p);
                        Point updatedPoint = updatedMeasure.getPoints(null).get(p);
                        updatedPoint.x = 1.0f - point.y;
                        updatedPoint.y = point.x;
                    }
                }
                break;
            case 180:
            case -180:
                updatedMeasure.x1 = 1.0f - measure.x1;
                updatedMeasure.y1 = 1.0f - measure.y1;
                updatedMeasure.x2 = 1.0f - measure.x2;
                updatedMeasure.y2 = 1.0f - measure.y2;
                updatedMeasure.x3 = 1.0f - measure.x3;
                updatedMeasure.y3 = 1.0f - measure.y3;

                if (updatedMeasure.hasPoints()) {
                    for (int p = 0; p < updatedMeasure.getPoints(null).size(); p++) {
                        Point point = measure.getPoints(null).get(p);
                        Point updatedPoint = updatedMeasure.getPoints(null).get(p);
                        updatedPoint.x = 1.0f - point.x;
                        updatedPoint.y = 1.0f - point.y;
                    }
                }
                break;
            case 270:
            case -90:
                updatedMeasure.x1 = measure.y1;
                updatedMeasure.y1 = 1.0f - measure.x1;
                updatedMeasure.x2 = measure.y2;
                updatedMeasure.y2 = 1.0f - measure.x2;
                updatedMeasure.x3 = measure.y3;
                updatedMeasure.y3 = 1.0f - measure.x3;

                if (updatedMeasure.hasPoints()) {
                    for (int p = 0; p < updatedMeasure.getPoints(null).size(); p++) {
                        Point point = measure.getPoints(null).get(p);
                        Point updatedPoint = updatedMeasure.getPoints(null).get(p);
                        updatedPoint.x = point.y;
                        updatedPoint.y = 1.0f - point.x;
                    }
                }
                break;
            // Covers 0 (and 360, since 360 % 360 is 0) and every non-quarter rotation: anchors are
            // copied unchanged and freehand points keep whatever the copy constructor gave them.
            default:
                updatedMeasure.x1 = measure.x1;
                updatedMeasure.y1 = measure.y1;
                updatedMeasure.x2 = measure.x2;
                updatedMeasure.y2 = measure.y2;
                updatedMeasure.x3 = measure.x3;
                updatedMeasure.y3 = measure.y3;
                break;
        }

        // then translate to viewport
        updatedMeasure.x1 = updatedMeasure.x1 * viewPort.width() + viewPort.left;
        // The viewport step runs after the rotation switch, so the rotated unit values are what
        // get scaled; x uses width and left, y uses height and top.
        updatedMeasure.x2 = updatedMeasure.x2 * viewPort.width() + viewPort.left;
        updatedMeasure.x3 = updatedMeasure.x3 * viewPort.width() + viewPort.left;
        updatedMeasure.y1 = updatedMeasure.y1 * viewPort.height() + viewPort.top;
        updatedMeasure.y2 = updatedMeasure.y2 * viewPort.height() + viewPort.top;
        updatedMeasure.y3 = updatedMeasure.y3 * viewPort.height() + viewPort.top;

        // Freehand points get the same scale-and-offset as the anchors in a separate pass, since
        // the switch above only rotated them.
        if (updatedMeasure.hasPoints()) {
            for (int p = 0; p < updatedMeasure.getPoints(null).size(); p++) {
                Point updatedPoint = updatedMeasure.getPoints(null).get(p);
                updatedPoint.x = updatedPoint.x * viewPort.width() + viewPort.left;
                updatedPoint.y = updatedPoint.y * viewPort.height() + viewPort.top;
            }
        }

        // A rotation can swap a text box's corners. For example, 180 degrees turns
        // (0.1,0.1)-(0.5,0.5) into (0.9,0.9)-(0.5,0.5). Sorting both axes restores x1,y1 as
        // top-left and x2,y2 as bottom-right, which the rounded-rectangle and text layout code
        // relies on.
        if (measure.type == Measure.TYPE_TEXTBOX) {
            if (updatedMeasure.x1 > updatedMeasure.x2) {
                float x = updatedMeasure.x1;
                updatedMeasure.x1 = updatedMeasure.x2;
                updatedMeasure.x2 = x;
            }
            if (updatedMeasure.y1 > updatedMeasure.y2) {
                float y = updatedMeasure.y1;
                updatedMeasure.y1 = updatedMeasure.y2;
                updatedMeasure.y2 = y;
            }
        }

        return updatedMeasure;
    }

    /**
     * Same as the full overload with selection drawing turned off.
     */
    public static void drawMeasure(Context context, Canvas canvas, Paint paint, Measure measure, RectF viewPort,
            int rotation) {
        drawMeasure(context, canvas, paint, measure, viewPort, rotation, false, null);
    }

    /**
     * Public drawing entry point taking unit-square coordinates. The transformed copy is passed on
     * only when it has freehand points, because createFreeHandPath reads its coordinates from the
     * Measure itself. Otherwise the original supplies type, subtype, colors and text, and the
     * view-space anchors go in as separate arguments.
     */
    public static void drawMeasure(Context context, Canvas canvas, Paint paint, Measure measure, RectF viewPort,
            int rotation, boolean drawSelection, Paint selectionPaint) {

        // transform vector coordinates of measure to view space
        Measure viewSpaceMeasure = coordinatesToViewSpace(measure, viewPort, rotation);

        // then draw
        drawMeasure(context, canvas,
                viewSpaceMeasure.hasPoints() ? viewSpaceMeasure : measure,
                paint, viewSpaceMeasure.x1, viewSpaceMeasure.y1,
                viewSpaceMeasure.x2, viewSpaceMeasure.y2, viewSpaceMeasure.x3, viewSpaceMeasure.y3,
                viewPort, rotation,
                drawSelection, selectionPaint);
    }

    /**
     * All coordinates are in view space
     */
    protected static void drawMeasure(Context context, Canvas canvas, Measure measure, Paint paint, float x1, float y1,
            float x2, float y2, float x3, float y3, RectF viewPort, int rotation, boolean drawSelection,
            Paint selectionPaint) {

        // Stays null only for the plain-line default branch, which is why that case never gets a
        // selection rectangle at the end.
        Path path = null;
        // Set when the endpoints are swapped below; the straight arrow builder uses it to keep a
        // single-ended head on the measure's original second point.
        boolean reverse = false;

        // Preferences are read on every draw, so changes to dimension_shadow and the text options
        // take effect on the next frame without any reset.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dropShadow = prefs.getBoolean("dimension_shadow", true);

        // Swaps the endpoints so labels read left to right. Non-arrow types always swap when x1 >
        // x2. Arrows swap only when text_auto_orientation is on (default true) and the subtype is
        // neither right-angle variant. A plain end arrow additionally needs arrow_uni_dir_text.
        // The same rule is repeated in getTextCenter so both agree on the line direction.
        if (x1 > x2) {
            if ((measure.type != Measure.TYPE_ARROW || (prefs.getBoolean("arrow_uni_dir_text", false) || measure.subtype != Measure.SUBTYPE_ARROW_END)
                    && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)
                    && (measure.type != Measure.TYPE_ARROW || prefs.getBoolean("text_auto_orientation", true))) {
                float x = x1;
                x1 = x2;
                x2 = x;
                float y = y1;
                y1 = y2;
                y2 = y;
                reverse = true;
            }
        }

        // Stored colors have no leading '#', so one is prepended; a value parseColor cannot read
        // makes it throw IllegalArgumentException.
        paint.setColor(Color.parseColor("#" + measure.color));

        switch (measure.type) {
            case Measure.TYPE_ARROW:
                // Shaft length in view pixels, used both for the straight builder and for the
                // text-fit test.
                float length = (float) Geometry.length(x1, y1, x2, y2);
                TextPoint centerPoint = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
                Rect rect = centerPoint.bounds;

                // A gap for the label is cut into the shaft only when this subtype shows a label
                // and the label fits. It fits when its width is under length minus 36 scale units.
                // Example: scale 2 and length 200 give a 128 px limit, so 100 px text gets a gap
                // while 140 px text gets a solid shaft (textWidth 0).
                if ((prefs.getBoolean("arrow_uni_dir_text", false)
                        || !(measure.subtype == Measure.SUBTYPE_ARROW_END
                        || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                        || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))
                        && !(centerPoint.getTextWidth() >= getMaxTextWidthOfArrow(context, length))) {

                    // Right-angle subtypes use the L-shaped builder, which takes the corner (x3,
                    // y3) and the text point. Other subtypes use the straight builder, which draws
                    // horizontally from (x1, y1) and turns the result by the negated angle it is
                    // given.
                    if (measure.type == Measure.TYPE_ARROW && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                            || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        path = createArrowPath(context, measure.subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3,
                                centerPoint, reverse);
                    } else {
                        path = createArrowPath(context, measure.subtype, length, -centerPoint.shapeAngle, x1, y1,
                                centerPoint.getTextWidth(), reverse);
                    }
                } else {
                    // Same split as above but with no text gap: the L-shaped builder gets no text
                    // point and the straight builder gets textWidth 0.
                    if (measure.type == Measure.TYPE_ARROW && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                            || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        path = createArrowPath(context, measure.subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3,
                                reverse);
                    } else {
                        path = createArrowPath(context, measure.subtype, length, -centerPoint.shapeAngle, x1, y1, 0.0f,
                                reverse);
                    }
                }
                drawPath(context, canvas, path, paint, dropShadow);

                // Plain end arrows are drawn without a label unless arrow_uni_dir_text is set; all
                // other subtypes always get their label here.
                if (prefs.getBoolean("arrow_uni_dir_text", false)
                        || !(measure.subtype == Measure.SUBTYPE_ARROW_END
                        || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                        || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                    float angle;
                    // Right-angle arrows keep their label level (angle 0); straight arrows turn
                    // the label to the line's text angle.
                    if ((measure.type != Measure.TYPE_ARROW || (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                            && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))) {
                        angle = centerPoint.textAngle % 360.0f;
                    } else {
                        angle = 0.0f;
                    }
                    drawText(context, canvas, centerPoint, rect, paint, angle, dropShadow);
                }
                break;

            // An angle is drawn as two legs from the first point through the vertex (x3, y3) to
            // the second, with an arc around the vertex. The arc radius is the smaller of 45 scale
            // units and 0.75 of the shorter leg. Example: scale 2 with legs of 100 and 60 gives
            // min(90, 45) = 45.
            case Measure.TYPE_ANGLE:
                Paint.Style oriStyle = paint.getStyle();
                paint.setStyle(Paint.Style.STROKE);

                path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x3, y3);
                path.lineTo(x2, y2);

                float angle = getMeasureAngle(x1, y1, x2, y2, x3, y3);
                // The first leg's direction is turned into the arc's start angle as (360 - a) %
                // 360, so the arc begins on that leg and sweeps by the signed angle from
                // getMeasureAngle.
                float startAngle = (360.0f - (float) Geometry.angleDegrees(x3, y3, x1, y1)) % 360.0f;

                float radius = Math.min(getScaleFactor(context) * 45.0f,
                        0.75f * (float) Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)));

                RectF rectF = new RectF(x3 - radius, y3 - radius, x3 + radius, y3 + radius);

                // Angles under 30 degrees get one unbroken arc. Wider ones get two arcs with a
                // 20-degree gap in the middle for the label. Example: 90 degrees gives a 35-degree
                // sweep from start, then another 35-degree sweep from start+55, ending at
                // start+90. A negative angle mirrors every offset.
                if (Math.abs(angle) < 30.0f) {
                    path.addArc(rectF, startAngle, angle);
                } else {
                    path.addArc(rectF, startAngle, angle / 2.0f - (angle > 0 ? 10.0f : -10.0f));
                    path.addArc(rectF, startAngle + angle / 2.0f - (angle > 0 ? 10.0f : -10.0f)
                            + (angle > 0 ? 20.0f : -20.0f), angle / 2.0f - (angle > 0 ? 10.0f : -10.0f));
                }
                drawPath(context, canvas, path, paint, dropShadow);

                // The caller's style is restored before the label is drawn, so text is not stroked
                // like the arc.
                paint.setStyle(oriStyle);

                // The label position comes from getTextCenter's angle branch; its bounds are
                // measured again with the restored style before drawing.
                centerPoint = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
                rect = new Rect();
                paint.getTextBounds(centerPoint.text, 0, centerPoint.text.length(), rect);

                drawText(context, canvas, centerPoint, rect, paint, centerPoint.shapeAngle, dropShadow);

                paint.setStyle(oriStyle);
                break;

            case Measure.TYPE_TEXTBOX:

                // Only y is sorted here, because x was already ordered by the swap at the top of
                // the method.
                if (y1 > y2) {
                    float y = y1;
                    y1 = y2;
                    y2 = y;
                }

                // Box fill is drawn at alpha 192 only when the paint is fully opaque, and put back
                // to 255 afterwards; a caller's own translucent alpha is used as it is.
                boolean adjustAlpha = paint.getAlpha() == 255;

                float radiuspx = 10.0f * getScaleFactor(context);
                if (adjustAlpha) {
                    paint.setAlpha(192);
                }
                path = new Path();
                path.addRoundRect(new RectF(x1, y1, x2, y2), radiuspx, radiuspx, Path.Direction.CW);

                drawPath(context, canvas, path, paint, dropShadow);

                if (adjustAlpha) {
                    paint.setAlpha(255);
                }

                // Text uses the measure's separate text color. The paint keeps this color after
                // the method returns.
                paint.setColor(Color.parseColor("#" + measure.textColor));
                float oriTextSize = paint.getTextSize();

                // Font size by subtype: 14, 22 or 18 scale units. getTextBox repeats the same
                // table so hit boxes match what is drawn. The original size is restored after the
                // lines are drawn.
                switch (measure.subtype) {
                    case Measure.SUBTYPE_TEXT_SMALL:
                        paint.setTextSize(14.0f * getScaleFactor(context));
                        break;
                    case Measure.SUBTYPE_TEXT_LARGE:
                        paint.setTextSize(22.0f * getScaleFactor(context));
                        break;
                    default:
                        paint.setTextSize(18.0f * getScaleFactor(context));
                        break;
                }
                // One TextPoint per wrapped line. An x offset of half the bounds' center centers
                // each line horizontally, and adding the absolute center y moves the baseline so
                // the glyphs center on y. Example: bounds 0..80 wide and -20..0 tall draw at
                // (x-40, y+10). For vertical boxes the points were laid out with axes swapped, so
                // x holds a view y and y a view x; the canvas is turned about (y, x) and the line
                // drawn there.
                ArrayList<TextPoint> textPoints = getTextBoxTextPoints(context, measure, paint, x1, y1, x2, y2, x3, y3);
                for (int p = 0; p < textPoints.size(); p++) {
                    centerPoint = textPoints.get(p);
                    if (centerPoint.shapeAngle == 0.0f) {
                        canvas.drawText(centerPoint.text,
                                centerPoint.x - Math.abs(centerPoint.bounds.exactCenterX()),
                                centerPoint.y + Math.abs(centerPoint.bounds.exactCenterY()), paint);
                    } else {
                        canvas.save();
                        canvas.rotate(centerPoint.shapeAngle, centerPoint.y, centerPoint.x);
                        canvas.drawText(centerPoint.text,
                                centerPoint.y - Math.abs(centerPoint.bounds.exactCenterX()),
                                centerPoint.x + Math.abs(centerPoint.bounds.exactCenterY()), paint);
                        canvas.restore();
                    }
                }
                paint.setTextSize(oriTextSize);
                break;

            case Measure.TYPE_FREEHAND:

                // Builds the stroke from the measure's stored points, which drawMeasure passes in
                // view space.
                path = createFreeHandPath(context, measure);
                if (path != null) {
                    Paint.Style oriPaintStyle = paint.getStyle();
                    float oriPaintStrokeWidth = paint.getStrokeWidth();
                    paint.setStyle(Paint.Style.STROKE);

                    // Stroke width by subtype: 6 or 9 scale units, and 3 by default. The dotted
                    // subtype stamps a circle of radius 3 units every 12 units along the path and
                    // uses width 6. Style, width and path effect are reset afterwards; the path
                    // effect is set to null even if the caller had one.
                    switch (measure.subtype) {
                        case Measure.SUBTYPE_FREEHAND_MEDIUM:
                            paint.setStrokeWidth(6.0f * getScaleFactor(context));
                            break;
                        case Measure.SUBTYPE_FREEHAND_THICK:
                            paint.setStrokeWidth(9.0f * getScaleFactor(context));
                            break;
                        case Measure.SUBTYPE_FREEHAND_DOTTED:
                            Path editPath = new Path();
                            editPath.moveTo(0.0f, 0.0f);
                            editPath.addCircle(0.0f, 0.0f, 3.0f * getScaleFactor(context), Path.Direction.CW);
                            editPath.close();
                            paint.setPathEffect(new PathDashPathEffect(editPath, 12.0f * getScaleFactor(context), 0.0f,
                                    PathDashPathEffect.Style.TRANSLATE));
                            paint.setStrokeWidth(6.0f * getScaleFactor(context));
                            break;
                        default:
                            paint.setStrokeWidth(3.0f * getScaleFactor(context));
                            break;
                    }
                    drawPath(context, canvas, path, paint, dropShadow);

                    paint.setStyle(oriPaintStyle);
                    paint.setStrokeWidth(oriPaintStrokeWidth);
                    paint.setPathEffect(null);
                }

                break;

            default:
                // Any other type is a straight segment between the two anchors, drawn with no
                // shadow and no path.
                canvas.drawLine(x1, y1, x2, y2, paint);
                break;
        }

        // The selection outline is the axis-aligned bounds of the drawn path, so a rotated arrow
        // gets a box that encloses its whole rotated outline.
        if (drawSelection && selectionPaint != null && path != null) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            canvas.drawRect(bounds, selectionPaint);
        }
    }

    /**
     * Straight-arrow overload without mirroring; it builds into a fresh Path.
     */
    protected static Path createArrowPath(Context context, int subtype, float length, float angle, float x, float y,
            float textWidth) {
        return createArrowPath(new Path(), context, subtype, length, angle, x, y, textWidth, false);
    }

    protected static Path createArrowPath(Context context, int subtype, float length, float angle, float x, float y,
            float textWidth, boolean reverse) {
        return createArrowPath(new Path(), context, subtype, length, angle, x, y, textWidth, reverse);
    }

    /**
     * Builds a straight arrow lying flat from (x, y) to (x + length, y), then turns it about (x,
     * y). Here one unit is 3 global scale units and the shaft is one unit thick. lineWidth is each
     * half-shaft: half of what is left after the text gap, minus one more unit when there is text.
     * Example: scale 2 (unit 6), length 200 and text 80 give (200-80)/2 - 6 = 54. With no text
     * each half is 100 and the halves meet mid-line.
     */
    protected static Path createArrowPath(Path path, Context context, int subtype, float length, float angle, float x,
            float y, float textWidth, boolean reverse) {

        float arrowWidth = 0.0f;
        float scaleFactor = 3.0f * getScaleFactor(context);

        float lineWidth = (length - textWidth) / 2 - (textWidth > 0 ? scaleFactor : 0);

        if (path == null) {
            path = new Path();
        }
        // constructed at 0 degree horizontal
        path.moveTo(x, y);

        switch (subtype) {
            // Mark subtypes put a flat bar at each end, 1 unit wide and 4 units tall, centered on
            // the endpoint, joined by a 1-unit shaft. The overflow variant shifts the bar outward
            // by up to 2 units with a step, so it reaches past the endpoint. The half-shaft is
            // shortened by the half-bar width so the two outlines do not overlap.
            case Measure.SUBTYPE_ARROW_MARK_OVERFLOW:
            case Measure.SUBTYPE_ARROW_MARK:
                arrowWidth = 0.5f * scaleFactor;
                lineWidth -= arrowWidth;

                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    // starting corner bottom outside vertical
                    path.rMoveTo(-2 * scaleFactor, 0.0f);
                    path.rLineTo(0.0f, arrowWidth);
                    path.rLineTo(1.5f * scaleFactor, 0.0f);
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                } else {
                    // starting corner bottom outside
                    path.rMoveTo(-arrowWidth, 0.0f);
                    path.rLineTo(0.0f, 2.0f * scaleFactor);
                }
                path.rLineTo(1.0f * scaleFactor, 0.0f);
                // end vertical
                path.rLineTo(0.0f, -1.5f * scaleFactor);
                // bottom line
                path.rLineTo(lineWidth, 0.0f);
                // arrow up
                path.rLineTo(0.0f, -1.0f * scaleFactor);
                path.rLineTo(-lineWidth, 0.0f);
                // arrow down
                path.rLineTo(0.0f, -1.5f * scaleFactor);
                // end vertical
                path.rLineTo(-1.0f * scaleFactor, 0.0f);

                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                    path.rLineTo(-1.5f * scaleFactor, 0.0f);
                    path.rLineTo(0.0f, arrowWidth);
                } else {
                    path.rLineTo(0.0f, 2.0f * scaleFactor);
                }

                // Second outline, traced from the far end inward as a mirror of the first, so both
                // halves end lineWidth away from their endpoints.
                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    // outside horizontal end
                    path.moveTo(x + length + 2 * scaleFactor, y);
                    path.rLineTo(0.0f, arrowWidth);
                    path.rLineTo(-1.5f * scaleFactor, 0.0f);
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                } else {
                    path.moveTo(x + length + arrowWidth, y);
                    path.rLineTo(0.0f, 2.0f * scaleFactor);
                }

                // end vertical
                path.rLineTo(-1.0f * scaleFactor, 0.0f);
                // arrow up
                path.rLineTo(0.0f, -1.5f * scaleFactor);
                path.rLineTo(-lineWidth, 0.0f);
                // bottom line
                path.rLineTo(0.0f, -1.0f * scaleFactor);
                path.rLineTo(lineWidth, 0.0f);
                // arrow down
                path.rLineTo(0.0f, -1.5f * scaleFactor);
                path.rLineTo(1.0f * scaleFactor, 0.0f);

                if (subtype == Measure.SUBTYPE_ARROW_MARK_OVERFLOW) {
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                    path.rLineTo(1.5f * scaleFactor, 0.0f);
                    path.rLineTo(0.0f, arrowWidth);
                } else {
                    path.rLineTo(0.0f, 2.0f * scaleFactor);
                }
                break;

            // Split heads are short 45-degree ticks: sideWidth is sin 45 times half a unit (about
            // 0.354 units) and arrowWidth is about 0.707 units. The shaft is shortened by
            // arrowWidth minus half a unit so it meets the tick.
            case Measure.SUBTYPE_ARROW_SPLIT:
                arrowWidth = (float) Math.sqrt(Math.pow(0.5, 2) * 2) * scaleFactor;
                float sideWidth = (float) Math.sin(Math.PI / 4) * 0.5f * scaleFactor;
                lineWidth -= (arrowWidth - 0.5f * scaleFactor);

                // starting corner bottom outside vertical
                path.rMoveTo(-arrowWidth, 0.0f);

                // up left side
                path.lineTo(x - 2.0f * scaleFactor - sideWidth, y + 2.0f * scaleFactor - sideWidth);
                path.rLineTo(2.0f * sideWidth, 2.0f * sideWidth);

                path.lineTo(x + arrowWidth - 0.5f * scaleFactor, y + 0.5f * scaleFactor);
                // end vertical - could vary
                path.rLineTo(lineWidth, 0.0f);
                // arrow up - could vary
                path.rLineTo(0.0f, -1.0f * scaleFactor);
                path.rLineTo(-lineWidth, 0.0f);

                // left side down
                path.lineTo(x - 2.0f * scaleFactor + sideWidth, y - 2.0f * scaleFactor - sideWidth);
                path.rLineTo(-2.0f * sideWidth, 2.0f * sideWidth);
                path.lineTo(x - arrowWidth, y);
                // outside in section - could vary
                path.moveTo(x + length + arrowWidth, y);

                path.lineTo(x + length + 2 * scaleFactor + sideWidth, y + 2.0f * scaleFactor - sideWidth);
                // end vertical
                path.rLineTo(-2.0f * sideWidth, 2.0f * sideWidth);

                path.lineTo(x + length - arrowWidth + 0.5f * scaleFactor, y + 0.5f * scaleFactor);
                // end vertical - could vary
                path.rLineTo(-lineWidth, 0.0f);
                // arrow up - could vary
                path.rLineTo(0.0f, -1.0f * scaleFactor);
                path.rLineTo(lineWidth, 0.0f);

                // left side down
                path.lineTo(x + length + 2 * scaleFactor - sideWidth, y - 2.0f * scaleFactor - sideWidth);
                // end vertical
                path.rLineTo(2.0f * sideWidth, 2.0f * sideWidth);
                path.lineTo(x + length + arrowWidth, y);
                break;

            // Half-open heads are one-sided barbs. arrowWidth is sin 45 units (about 0.707) and
            // sideWidth1 is 2*0.707 + 0.5, about 1.91 units; that is where the shaft starts, so it
            // is taken off the half-shaft.
            case Measure.SUBTYPE_ARROW_HALF_OPEN:
                arrowWidth = (float) Math.sin(Math.PI / 4) * scaleFactor;
                float sideWidth1 = 2.0f * arrowWidth + 0.5f * scaleFactor;
                lineWidth -= sideWidth1;

                // starting corner bottom
                path.rMoveTo(-0.5f * scaleFactor, -0.5f * scaleFactor);

                // arrow right side down
                path.rLineTo(2.5f * scaleFactor, 2.5f * scaleFactor);
                // sloping side right down
                path.rLineTo(arrowWidth, -arrowWidth);
                // end vertical
                path.lineTo(x + sideWidth1, y + 0.5f * scaleFactor);
                // bottom line - could vary
                path.rLineTo(lineWidth, 0.0f);
                // arrow up - could vary
                path.rLineTo(0.0f, -1.0f * scaleFactor);
                // end vertical
                path.lineTo(x - 0.5f * scaleFactor, y - 0.5f * scaleFactor);

                // outside in section - could vary - left bottom corner
                path.moveTo(x + length + 0.5f * scaleFactor, y + 0.5f * scaleFactor);
                // outside in section - could vary
                // arrow left side up
                path.rLineTo(-2.5f * scaleFactor, -2.5f * scaleFactor);
                // up left side
                path.rLineTo(-arrowWidth, arrowWidth);
                path.lineTo(x + length - sideWidth1, y - 0.5f * scaleFactor);
                // end vertical - could vary
                path.rLineTo(-lineWidth, 0.0f);
                // arrow up - could vary
                path.rLineTo(0.0f, 1.0f * scaleFactor);
                path.lineTo(x + length - 0.5f * scaleFactor, y + 0.5f * scaleFactor);
                break;

            default:
                // A single-ended arrow not mirrored gets a flat start with no head and a full
                // half-shaft. The far half is then cut by 5 units, since a 5-unit head will be
                // drawn there.
                if (subtype == Measure.SUBTYPE_ARROW_END && !reverse) {
                    arrowWidth = 0.5f * scaleFactor;
                    // starting corner bottom
                    path.rLineTo(0.0f, arrowWidth);
                    // end vertical
                    path.rLineTo(lineWidth, 0.0f);
                    // arrow up
                    path.rLineTo(0.0f, -1.0f * scaleFactor);
                    path.rLineTo(-lineWidth, 0.0f);
                    // arrow down
                    path.rLineTo(0.0f, arrowWidth);
                    // end vertical
                    lineWidth -= (arrowWidth * 10);
                } else {
                    // Filled triangular head: 5 units long and 4 units across, narrowing to the
                    // 1-unit shaft, so the half-shaft is shortened by the head's length.
                    arrowWidth = 5.0f * scaleFactor;
                    lineWidth -= arrowWidth;

                    // starting corner top
                    path.rLineTo(arrowWidth, 2.0f * scaleFactor);

                    // arrow up
                    // end vertical
                    path.rLineTo(0.0f, -1.5f * scaleFactor);
                    // bottom line
                    path.rLineTo(lineWidth, 0.0f);
                    // arrow up
                    path.rLineTo(0.0f, -1.0f * scaleFactor);
                    path.rLineTo(-lineWidth, 0.0f);
                    // arrow down
                    path.rLineTo(0.0f, -1.5f * scaleFactor);
                    // end vertical
                    path.rLineTo(-arrowWidth, 2.0f * scaleFactor);
                }

                // outside in section - could vary
                // right end bottom corner
                path.moveTo(x + length, y);

                // After the endpoint swap in drawMeasure, a single-ended arrow has its head at the
                // start instead. The far end then drops its head and gets back the 5 units, so the
                // head still lands on the measure's original second point.
                if (subtype == Measure.SUBTYPE_ARROW_END && reverse) {
                    lineWidth += (0.5f * scaleFactor * 10);
                    arrowWidth = 0.5f * scaleFactor;

                    path.rLineTo(0.0f, arrowWidth);
                    path.rLineTo(-lineWidth, 0.0f);
                    path.rLineTo(0.0f, -1.0f * scaleFactor);
                    path.rLineTo(lineWidth, 0.0f);
                    path.rLineTo(0.0f, arrowWidth);
                    // end vertical - could vary
                } else {
                    // up left side
                    path.rLineTo(-5.0f * scaleFactor, -2.0f * scaleFactor);
                    // end vertical
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                    path.rLineTo(-lineWidth, 0.0f);
                    // bottom line - could vary
                    path.rLineTo(0.0f, 1.0f * scaleFactor);
                    path.rLineTo(lineWidth, 0.0f);
                    // arrow up - could vary
                    path.rLineTo(0.0f, 1.5f * scaleFactor);
                    path.rLineTo(5.0f * scaleFactor, -2.0f * scaleFactor);
                }
                break;
        }

        // The whole outline is turned about the start point by the negated angle; angle 0 skips
        // building a Matrix.
        if (angle != 0.0f) {
            Matrix transMatrix = new Matrix();
            transMatrix.postRotate(-angle, x, y);
            path.transform(transMatrix);
        }

        return path;
    }

    /**
     * L-shaped overload with no text gap and no mirroring.
     */
    protected static Path createArrowPath(Context context, int subtype, int rotation, RectF viewPort, float x1,
            float y1, float x2, float y2, float x3, float y3) {
        return createArrowPath(new Path(), context, subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3, null, false);
    }

    /**
     * L-shaped overload with a text point but no mirroring.
     */
    protected static Path createArrowPath(Context context, int subtype, int rotation, RectF viewPort, float x1,
            float y1, float x2, float y2, float x3, float y3, TextPoint textPoint) {
        return createArrowPath(new Path(), context, subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3, textPoint,
                false);
    }

    /**
     * L-shaped overload with mirroring but no text point.
     */
    protected static Path createArrowPath(Context context, int subtype, int rotation, RectF viewPort, float x1,
            float y1, float x2, float y2, float x3, float y3, boolean reverse) {
        return createArrowPath(new Path(), context, subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3, null, reverse);
    }

    protected static Path createArrowPath(Context context, int subtype, int rotation, RectF viewPort, float x1,
            float y1, float x2, float y2, float x3, float y3, TextPoint textPoint, boolean reverse) {
        return createArrowPath(new Path(), context, subtype, rotation, viewPort, x1, y1, x2, y2, x3, y3, textPoint,
                reverse);
    }

    /**
     * Draws a right-angle arrow that runs from (x1, y1) to the corner (x3, y3) and then to a head
     * at (x2, y2). When x3 equals x1 the first leg is vertical and the head points along x;
     * otherwise the first leg is horizontal and the head points along y. As in the straight
     * builder, one unit is 3 scale units.
     */
    protected static Path createArrowPath(Path path, Context context, int subtype, int rotation, RectF viewPort,
            float x1, float y1, float x2, float y2, float x3, float y3, TextPoint textPoint, boolean reverse) {

        float scaleFactor = 3.0f * getScaleFactor(context);

        if (path == null) {
            path = new Path();
        }
        path.moveTo(x1, y1);

        // Leg lengths are kept as absolute values with separate signs, so each relative step can
        // be written once for all four quadrants. A zero delta counts as negative.
        float vx = x2 - x1;
        float vy = y2 - y1;

        float vxSign = vx > 0 ? 1 : -1;
        float vySign = vy > 0 ? 1 : -1;

        vx *= vxSign;
        vy *= vySign;

        if (x1 == x3) {

            // A label whose center x equals one of the endpoints' x sits on a leg. That leg is
            // split around it, leaving a margin of half the text size plus one unit on each side.
            if (textPoint != null && (textPoint.x == x1 || textPoint.x == x2)) {
                // text fits on arrow
                float textMarginX = Math.abs(textPoint.bounds.width() / 2.0f) + 1 * scaleFactor;
                float textMarginY = Math.abs(textPoint.bounds.height() / 2.0f) + 1 * scaleFactor;

                // starting top inside vertical
                path.rLineTo(0.5f * vxSign * scaleFactor, 0.0f);
                // up side left

                path.rLineTo(0.0f, vySign * (vy - textMarginY));
                // end vertical
                path.rLineTo(-vxSign * scaleFactor, 0.0f);

                path.rLineTo(0.0f, -vySign * (vy - textMarginY));
                path.rLineTo(0.5f * vxSign * scaleFactor, 0.0f);

                // arrow left
                path.rMoveTo(vxSign * textMarginX, vySign * (vy - 0.5f * scaleFactor));
                // The second leg runs to 5 units short of the end, where the 5-unit by 4-unit head
                // is drawn. The outline then returns along the leg.
                path.rLineTo(vxSign * (vx - textMarginX - 5f * scaleFactor), 0.0f);

                path.rLineTo(0.0f, -vySign * (1.5f * scaleFactor));
                path.rLineTo(vxSign * 5f * scaleFactor, vySign * 2f * scaleFactor);
                path.rLineTo(-vxSign * 5f * scaleFactor, vySign * 2f * scaleFactor);
                path.rLineTo(0.0f, -vySign * (1.5f * scaleFactor));

                path.rLineTo(-vxSign * (vx - textMarginX - 5f * scaleFactor), 0.0f);
                // down line
                path.rLineTo(0.0f, -vySign * scaleFactor);
            } else {
                // starting top inside vertical
                path.rLineTo(0.5f * vxSign * scaleFactor, 0.0f);
                // up side left
                path.rLineTo(0.0f, vySign * (vy - 0.5f * scaleFactor));
                // line to arrow
                path.rLineTo(vxSign * (vx - 5.5f * scaleFactor), 0.0f);
                // arrow
                path.rLineTo(0.0f, -vySign * (1.5f * scaleFactor));
                path.rLineTo(vxSign * 5f * scaleFactor, vySign * 2f * scaleFactor);
                path.rLineTo(-vxSign * 5f * scaleFactor, vySign * 2f * scaleFactor);
                path.rLineTo(0.0f, -vySign * (1.5f * scaleFactor));
                // line to vertical
                path.rLineTo(-vxSign * (vx - 4.5f * scaleFactor), 0.0f);
                path.rLineTo(0, -vySign * (vy + 0.5f * scaleFactor));
                // end vertical
                path.rLineTo(-vxSign * 0.5f * scaleFactor, 0.0f);
            }

        } else {

            // Same text gap as above, but for a horizontal first leg and a vertical second leg
            // ending in the head.
            if (textPoint != null && (textPoint.x == x1 || textPoint.x == x2)) {
                float textMarginX = Math.abs(textPoint.bounds.width() / 2.0f) + 1 * scaleFactor;
                float textMarginY = Math.abs(textPoint.bounds.height() / 2.0f) + 1 * scaleFactor;

                // starting top inside vertical
                path.rLineTo(0.0f, 0.5f * vySign * scaleFactor);
                // up side left
                path.rLineTo(vxSign * (vx - textMarginX), 0.0f);
                // line to arrow
                path.rLineTo(0.0f, -vySign * scaleFactor);
                // end vertical
                path.rLineTo(-vxSign * (vx - textMarginX), 0.0f);

                path.rLineTo(0, 0.5f * vySign * scaleFactor);

                // arrow
                path.rMoveTo(vxSign * (vx - 0.5f * scaleFactor), vySign * textMarginY);
                path.rLineTo(0.0f, vySign * (vy - textMarginY - 5f * scaleFactor));
                path.rLineTo(-vxSign * (1.5f * scaleFactor), 0.0f);
                path.rLineTo(vxSign * 2f * scaleFactor, vySign * 5f * scaleFactor);
                path.rLineTo(vxSign * 2f * scaleFactor, -vySign * 5f * scaleFactor);
                path.rLineTo(-vxSign * (1.5f * scaleFactor), 0.0f);
                // end vertical
                path.rLineTo(0.0f, -vySign * (vy - textMarginY - 5f * scaleFactor));
                // line to vertical
                path.rLineTo(-vxSign * scaleFactor, 0);
            } else {
                // starting top inside vertical
                path.rLineTo(0.0f, 0.5f * vySign * scaleFactor);
                // up side left
                path.rLineTo(vxSign * (vx - 0.5f * scaleFactor), 0.0f);
                // line to arrow
                path.rLineTo(0.0f, vySign * (vy - 5.5f * scaleFactor));
                // arrow
                path.rLineTo(-vxSign * (1.5f * scaleFactor), 0.0f);
                path.rLineTo(vxSign * 2f * scaleFactor, vySign * 5f * scaleFactor);
                path.rLineTo(vxSign * 2f * scaleFactor, -vySign * 5f * scaleFactor);
                path.rLineTo(-vxSign * (1.5f * scaleFactor), 0.0f);
                // end vertical
                path.rLineTo(0.0f, -vySign * (vy - 4.5f * scaleFactor));
                // line to vertical
                path.rLineTo(-vxSign * (vx + 0.5f * scaleFactor), 0.0f);
                path.rLineTo(0, -vySign * 0.5f * scaleFactor);
            }
        }
        return path;
    }

    /**
     * Builds a stroke through the measure's points into a fresh Path.
     */
    public static Path createFreeHandPath(Context context, Measure measure) {
        return createFreeHandPath(new Path(), context, measure);
    }

    /**
     * Points are joined in order with quadTo. Each control point is the previous point, which is
     * also the segment's start, so each segment is drawn as a straight line between samples.
     */
    public static Path createFreeHandPath(Path path, Context context, Measure measure) {

        if (path == null) {
            path = new Path();
        }

        // Fewer than two points give an empty Path, never null. The point list is fetched through
        // the Context on each access inside the loop.
        if (measure.getPoints(context).size() > 1) {
            Point prevPoint = null;
            for (int p = 0; p < measure.getPoints(context).size(); p++) {
                Point point = measure.getPoints(context).get(p);

                if (p == 0) {
                    path.moveTo(point.x, point.y);
                } else if (prevPoint != null) {
                    path.quadTo(prevPoint.x, prevPoint.y, point.x, point.y);
                }
                prevPoint = point;
            }
            return path;
        }
        return path;
    }

    /**
     * The shadow is a copy of the path moved one scale unit right and down, filled in black at
     * alpha 192 before the shape itself. The paint's color is put back afterwards, so only the
     * shadow pass uses black.
     */
    protected static void drawPath(Context context, Canvas canvas, Path path, Paint paint, boolean dropShadow) {
        if (dropShadow) {
            int color = paint.getColor();
            Path shadowPath = new Path();
            path.offset(getScaleFactor(context), getScaleFactor(context), shadowPath);
            paint.setColor(Color.argb(192, 0, 0, 0));
            canvas.drawPath(shadowPath, paint);
            paint.setColor(color);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the label twice when shadows are on: first a black alpha-192 copy shifted one scale
     * unit, then the real text with the caller's color.
     */
    protected static void drawText(Context context, Canvas canvas, TextPoint centerPoint, Rect singleLineBounds,
            Paint paint, float angle, boolean dropShadow) {
        if (dropShadow) {
            int color = paint.getColor();
            float shadowDxy = getScaleFactor(context);
            paint.setColor(Color.argb(192, 0, 0, 0));
            drawText(context, canvas, centerPoint, singleLineBounds, paint, angle, shadowDxy, shadowDxy);
            paint.setColor(color);
        }
        drawText(context, canvas, centerPoint, singleLineBounds, paint, angle, 0f, 0f);
    }

    /**
     * save/restore brackets the optional shift and the turn about the label center, so the canvas
     * transform is unchanged afterwards. Multi-line labels place each line's baseline at center y
     * plus that line's stored bottom offset, so line spacing comes from TextPointMultiLine. Single
     * lines are centered with the given bounds.
     */
    protected static void drawText(Context context, Canvas canvas, TextPoint centerPoint, Rect singleLineBounds,
            Paint paint, float angle, float dx, float dy) {
        canvas.save();
        if (dx != 0 || dy != 0) {
            canvas.translate(dx, dy);
        }
        canvas.rotate(angle, centerPoint.x, centerPoint.y);

        if (centerPoint instanceof TextPointMultiLine) {
            TextPointMultiLine multiCenterPoint = (TextPointMultiLine) centerPoint;
            for (int l = 0; l < multiCenterPoint.size(); l++) {
                Rect subRect = multiCenterPoint.getLineBounds(l);
                float lineY = centerPoint.y + subRect.bottom;
                canvas.drawText(multiCenterPoint.getLine(l), centerPoint.x - Math.abs(subRect.exactCenterX()), lineY,
                        paint);
            }
        } else {
            canvas.drawText(centerPoint.text,
                    centerPoint.x - Math.abs(singleLineBounds.exactCenterX()),
                    centerPoint.y + Math.abs(singleLineBounds.exactCenterY()), paint);
        }
        canvas.restore();
    }

    /**
     * Arc counterpart of drawPath: the shadow arc uses the same oval moved one scale unit right
     * and down, drawn in black at alpha 192 before the real arc.
     */
    protected static void drawArc(Context context, Canvas canvas, RectF rectF, float startAngle, float halfAngle,
            boolean useCenter,
            Paint paint, boolean dropShadow) {
        if (dropShadow) {
            int color = paint.getColor();
            RectF shadowRect = new RectF(rectF);
            shadowRect.offset(getScaleFactor(context), getScaleFactor(context));
            paint.setColor(Color.argb(192, 0, 0, 0));
            canvas.drawArc(shadowRect, startAngle, halfAngle, useCenter, paint);
            paint.setColor(color);
        }
        canvas.drawArc(rectF, startAngle, halfAngle, useCenter, paint);
    }

    /**
     * Works out where a measure's label goes and at what angle. It starts from (x3, y3), the
     * midpoint or vertex anchor. shapeAngle and textAngle are returned in degrees. For arrows the
     * label is moved beside the line when it would not fit on it.
     */
    public static TextPoint getTextCenter(Context context, Measure measure, Paint paint, float x1, float y1, float x2,
            float y2, float x3, float y3) {

        TextPoint centerPoint = new TextPoint("", x3, y3, null, 0.0f);

        switch (measure.type) {
            case Measure.TYPE_ARROW: {
                Rect rect = new Rect();
                // When professional annotations are on, the Unicode prime and double-prime marks
                // are replaced with an ASCII apostrophe and double quote before measuring.
                String text = measure.getFullText();

                if (useProfessionalAnnotations(context)) {
                    text = text.replaceAll("\u2032", "'").replaceAll("\u2033", "\"");
                }
                String[] lines = text.split("\n");

                // Text with embedded newlines gets a multi-line point whose bounds build up as
                // each line's bounds are added. A single line is measured directly.
                if (lines.length != 1) {
                    centerPoint = new TextPointMultiLine(text, x3, y3, rect, 0, paint.getFontMetricsInt());
                    for (int l = 0; l < lines.length; l++) {
                        Rect subRect = new Rect();
                        paint.getTextBounds(lines[l], 0, lines[l].length(), subRect);
                        ((TextPointMultiLine) centerPoint).addLine(lines[l], subRect);
                    }
                    rect = centerPoint.bounds;
                } else {
                    paint.getTextBounds(text, 0, text.length(), rect);
                    centerPoint = new TextPoint(text, x3, y3, rect, 0.0f);
                }

                float lineAngle, angle, textAngle;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // With text_horizontal the label stays level (textAngle 0), so its footprint along
                // the tilted line is measured instead. originalAngle is the line's tilt folded
                // into 0..pi/2 and diagonalAngle is the tilt of the text box's diagonal. If the
                // line is shallower than the diagonal it leaves through the box's sides, so
                // footprint = width / cos(tilt). Example: a 100x20 box has a diagonal near 11.3
                // degrees; a 10-degree line gives width round(101.5) = 102 and height round(115.2)
                // = 115.
                if (prefs.getBoolean("text_horizontal", false)) {
                    double originalAngle = Math.abs(Geometry.angle(x1, y1, x2, y2)) % Math.PI;
                    if (originalAngle > Math.PI / 2) {
                        originalAngle = Math.PI - originalAngle;
                    }
                    double diagonalAngle = Math.abs(Geometry.angle(rect.left, rect.bottom, rect.right, rect.top)) % Math.PI;
                    if (diagonalAngle > Math.PI / 2) {
                        diagonalAngle = (float) (Math.PI - diagonalAngle);
                    }

                    int textWidth;
                    int textHeight;

                    if (originalAngle <= diagonalAngle) {
                        textWidth = Math.round(rect.width() / (float) Math.cos(originalAngle));
                        textHeight = Math.round(rect.height() / (float) Math.sin(originalAngle));
                    } else {
                        textWidth = Math.round(rect.height() / (float) Math.sin(originalAngle));
                        textHeight = Math.round(rect.height() / (float) Math.cos(originalAngle));
                    }

                    centerPoint.setTextWidth(textWidth);
                    centerPoint.setTextHeight(textHeight);

                    lineAngle = angle = (float) Geometry.angle(x1, y1, x2, y2);
                    textAngle = 0f;

                    // A level label too wide for the shaft is moved 6 scale units off the line,
                    // then a further half text size along the tilt, so its nearest corner clears
                    // the line.
                    if (textWidth >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {

                        float diffY = 6f * getScaleFactor(context);
                        float dy = diffY * (float) Math.cos(angle + Math.PI);
                        float dx = diffY * (float) Math.sin(angle + Math.PI);

                        centerPoint.x = (dx >= 0 ? 1 : -1) * (float) Math.sin(originalAngle)
                                * Math.abs(rect.width() / 2.0f) + (x3 + dx);
                        centerPoint.y = (dy >= 0 ? 1 : -1) * (float) Math.cos(originalAngle)
                                * Math.abs(rect.height() / 2.0f) + (y3 + dy);
                    }

                } else {
                    // Uses the same rule as the endpoint swap in drawMeasure, so the angle is
                    // measured from the point that drawMeasure treats as the start.
                    if (x1 > x2 && (prefs.getBoolean("arrow_uni_dir_text", false)
                            || measure.subtype != Measure.SUBTYPE_ARROW_END)
                            && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                            && measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2
                            && prefs.getBoolean("text_auto_orientation", true)) {
                        lineAngle = angle = (float) Geometry.angle(x2, y2, x1, y1);
                    } else {
                        lineAngle = angle = (float) Geometry.angle(x1, y1, x2, y2);
                    }
                    textAngle = angle;

                    // With arrow_uni_dir_text, right-angle arrows keep the label at the corner
                    // when it fits inside the legs' span minus 18 scale units. Otherwise the label
                    // is pushed 9 units plus half its size off the corner. Each offset changes
                    // sign when the nearer endpoint on that axis lies before the corner.
                    if (prefs.getBoolean("arrow_uni_dir_text", false)
                            && (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE
                            || measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)) {
                        if (rect.width() > Math.abs(x1 - x2) - 18 * getScaleFactor(context)
                                || rect.height() > Math.abs(y1 - y2) - 18 * getScaleFactor(context)) {
                            float dx = 9 * getScaleFactor(context) + Math.abs(rect.exactCenterX());
                            float dy = 9 * getScaleFactor(context) + Math.abs((rect.top - rect.bottom) / 2.0f);

                            if (Math.min(x1, x2) < x3) {
                                dx *= -1;
                            }
                            if (Math.min(y1, y2) < y3) {
                                dy *= -1;
                            }
                            centerPoint.x = x3 + dx;
                            centerPoint.y = y3 + dy;
                        }

                    } else if (!(centerPoint instanceof TextPointMultiLine)
                            && rect.width() >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)) {
                        // text does not fit on the arrow, move it beside the line
                        float diffY = 6f * getScaleFactor(context) + Math.abs(rect.exactCenterY());
                        // The offset is diffY (6 scale units plus half the text height) across the
                        // line, from the sine and cosine of the angle turned by pi.
                        float dy = diffY * (float) Math.cos(angle + Math.PI);
                        float dx = diffY * (float) Math.sin(angle + Math.PI);
                        centerPoint.x = (x3 + dx);
                        centerPoint.y = (y3 + dy);
                    }
                }
                // Both angles are returned negated and in degrees, the form drawText's canvas
                // rotation and the straight arrow builder (after negating again) use.
                centerPoint.shapeAngle = (float) Math.toDegrees(-lineAngle);
                centerPoint.textAngle = (float) Math.toDegrees(-textAngle);
                break;

            }

            case Measure.TYPE_ANGLE:
                float inputAngle = getMeasureAngle(x1, y1, x2, y2, x3, y3);

                Rect rect = new Rect();
                String text = measure.getFullText();
                // An empty label or a lone "?" shows the measured angle as a whole number of
                // degrees; for example 47.6 prints as 48.
                if (text.length() == 0 || text.equals("?")) {
                    text = getAngleFormat().format(Math.abs(inputAngle)) + "";
                }
                paint.getTextBounds(text, 0, text.length(), rect);
                centerPoint = new TextPoint(text, x3, y3, rect, 0.0f);

                // Same start angle and radius as the arc drawn in drawMeasure, so the label lines
                // up with the gap in the arc.
                float startAngle = (360.0f - (float) Geometry.angleDegrees(x3, y3, x1, y1)) % 360.0f;

                float radius = Math.min(getScaleFactor(context) * 45.0f,
                        0.75f * (float) Math.min(Geometry.length(x1, y1, x3, y3),
                                Geometry.length(x2, y2, x3, y3)));

                // Under 30 degrees the arc has no gap, so the label goes beside one leg. It sits
                // one radius along that leg and diffY across it. dy is subtracted from y3, and the
                // final angle is the negated leg direction in degrees.
                if (Math.abs(inputAngle) < 30.0f) {
                    float diffY = 6f * getScaleFactor(context) + Math.abs(rect.exactCenterY());

                    float aline1 = (float) Geometry.angle(x3, y3, x1, y1);
                    float aline2 = (float) Geometry.angle(x3, y3, x2, y2);

                    // If the legs' mean direction points more than 90 degrees from the x axis, the
                    // smaller leg angle is used; otherwise the larger one.
                    if (Math.abs(aline1 + (aline2 - aline1) / 2f) > (Math.PI / 2)) {
                        inputAngle = Math.min(aline1, aline2);
                    } else {
                        inputAngle = Math.max(aline1, aline2);
                    }

                    // offset perpendicular to the line, flipped for lines pointing left
                    float perpendicular = (float) (Math.PI / 2);
                    perpendicular *= !(inputAngle > perpendicular) && !(inputAngle < -1.0f * perpendicular) ? 1.0f
                            : -1.0f;

                    float dx = (float) Math.cos(inputAngle + perpendicular) * diffY
                            + (float) Math.cos(inputAngle) * radius;
                    float dy = (float) Math.sin(inputAngle + perpendicular) * diffY
                            + (float) Math.sin(inputAngle) * radius;

                    centerPoint.x = x3 + dx;
                    centerPoint.y = y3 - dy;
                    inputAngle = -1.0f * (float) Math.toDegrees(inputAngle);
                } else {
                    // Wide angles put the label on the arc, in the gap along the bisector.
                    // Example: start 0 and angle 90 give 45 degrees, so the center is (x3 + r cos
                    // 45, y3 + r sin 45).
                    inputAngle = startAngle + inputAngle / 2;
                    centerPoint.x = x3 + (float) Math.cos(Math.toRadians(inputAngle)) * radius;
                    centerPoint.y = y3 + (float) Math.sin(Math.toRadians(inputAngle)) * radius;
                }
                // Folds the text angle into -90..90 so labels are never upside down: 150 becomes
                // -30 and -120 becomes 60.
                inputAngle %= 180f;
                if (inputAngle < -90f) {
                    inputAngle += 180f;
                } else if (inputAngle > 90f) {
                    inputAngle -= 180f;
                }
                centerPoint.shapeAngle = inputAngle;
                centerPoint.textAngle = inputAngle;
                break;

            // Text boxes and other types keep the label at (x3, y3), turned 0 or -90 by the box's
            // proportions.
            default:
                rect = new Rect();
                text = measure.getFullText();
                paint.getTextBounds(text, 0, text.length(), rect);
                centerPoint = new TextPoint(text, x3, y3, rect, 0.0f);
                centerPoint.shapeAngle = centerPoint.textAngle = getTextBoxRotation(x1, y1, x2, y2);
                break;
        }
        return centerPoint;

    }

    /**
     * Label box with no extra margin.
     */
    public static RectF2D getTextBox(Context context, Measure measure, Paint paint, float x1, float y1, float x2,
            float y2, float x3, float y3) {
        return getTextBox(context, measure, paint, x1, y1, x2, y2, x3, y3, 0.0f, 0.0f);
    }

    /**
     * Returns the label's outline as four corner points for hit testing and selection. The
     * extremes start at 999999 for minima and 0 for maxima, so a text box with no lines gives that
     * span before margins.
     */
    public static RectF2D getTextBox(Context context, Measure measure, Paint paint, float x1, float y1, float x2,
            float y2, float x3, float y3,
            float marginX, float marginY) {

        float minX = 999999.0f;
        float minY = 999999.0f;
        float maxX = 0.0f;
        float maxY = 0.0f;
        RectF2D rect;
        TextPoint textPoint;
        float x, y;

        // Text boxes temporarily apply the same font-size table as drawMeasure and take the
        // axis-aligned extremes of every wrapped line. For vertical boxes the points' axes are
        // read swapped, matching how they are drawn. The caller's text size is restored
        // afterwards.
        if (measure.type == Measure.TYPE_TEXTBOX) {
            float oriTextSize = paint.getTextSize();
            switch (measure.subtype) {
                case Measure.SUBTYPE_TEXT_SMALL:
                    paint.setTextSize(14.0f * getScaleFactor(context));
                    break;
                case Measure.SUBTYPE_TEXT_LARGE:
                    paint.setTextSize(22.0f * getScaleFactor(context));
                    break;
                default:
                    paint.setTextSize(18.0f * getScaleFactor(context));
                    break;
            }
            ArrayList<TextPoint> textPoints = getTextBoxTextPoints(context, measure, paint, x1, y1, x2, y2, x3, y3);
            for (int p = 0; p < textPoints.size(); p++) {
                textPoint = textPoints.get(p);

                if (textPoint.shapeAngle == 0.0f) {
                    x = textPoint.x - Math.abs(textPoint.bounds.exactCenterX());
                    y = Math.abs(textPoint.y - textPoint.bounds.exactCenterY());
                } else {
                    x = textPoint.y - Math.abs(textPoint.bounds.exactCenterX());
                    y = Math.abs(textPoint.x - textPoint.bounds.exactCenterY());
                }
                if (x < minX) {
                    minX = x;
                }
                if (y < minY) {
                    minY = y;
                }

                if (textPoint.shapeAngle == 0.0f) {
                    x = textPoint.x + Math.abs(textPoint.bounds.exactCenterX());
                    y = Math.abs(textPoint.y + textPoint.bounds.exactCenterY());
                } else {
                    x = textPoint.y + Math.abs(textPoint.bounds.exactCenterX());
                    y = Math.abs(textPoint.x + textPoint.bounds.exactCenterY());
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }

            // Margins push each side outward, so the box grows by twice the margin on each axis.
            minX -= marginX;
            minY -= marginY;
            maxX += marginX;
            maxY += marginY;

            // Corners are passed as top-left, top-right, bottom-left, bottom-right of the
            // axis-aligned extremes.
            rect = new RectF2D(new PointF(minX, minY),
                    new PointF(maxX, minY),
                    new PointF(minX, maxY),
                    new PointF(maxX, maxY));

            paint.setTextSize(oriTextSize);
        } else {
            // Other types get a rectangle of the label's size, turned about its center by the
            // label's shape angle converted back to radians with its sign flipped.
            textPoint = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
            rect = MeasureFactory.getBoundingBoxFromCenter(
                    textPoint.x, textPoint.y,
                    textPoint.bounds.width(), textPoint.bounds.height(),
                    (float) Math.toRadians(-textPoint.shapeAngle),
                    marginX, marginY);
        }
        return rect;
    }

    /**
     * Get a 2D rectangular bounding box from a central coordinate and
     * box dimensions
     * 
     * @param x
     *            X coordinate of center
     * @param y
     *            Y coordinate of center
     * @param angle
     *            Angle of box in radians
     * @return RectF2D bounding box
     */
    public static RectF2D getBoundingBoxFromCenter(float x, float y, float boxWidth, float boxHeight, float angle,
            float marginX, float marginY) {

        // Finds the four corners from the half-diagonal. hypo is the distance from center to
        // corner, and fanAngle is the angle between that diagonal and the box's width axis.
        // Corners lie at the center plus or minus hypo along -angle plus or minus fanAngle, so
        // p1/p3 and p2/p4 are opposite pairs. Example: a box 80x60 with no margin and angle 0
        // gives hypo 50 and fanAngle 36.87 degrees, so p1 = (x+40, y+30), p2 = (x+40, y-30), p3 =
        // (x-40, y-30), p4 = (x-40, y+30).
        RectF2D boundingBox = new RectF2D();

        float xLen = boxWidth / 2.0f + marginX;
        float yLen = boxHeight / 2.0f + marginY;

        float hypo = (float) Math.sqrt(Math.pow(xLen, 2.0) + Math.pow(yLen, 2.0));
        float fanAngle = (float) Math.acos(xLen / hypo);

        float dx = hypo * (float) Math.cos(-angle + fanAngle);
        float dy = hypo * (float) Math.sin(-angle + fanAngle);
        boundingBox.p1 = new PointF(x + dx, y + dy);
        boundingBox.p3 = new PointF(x - dx, y - dy);

        dx = hypo * (float) Math.cos(-angle - fanAngle);
        dy = hypo * (float) Math.sin(-angle - fanAngle);
        boundingBox.p2 = new PointF(x + dx, y + dy);
        boundingBox.p4 = new PointF(x - dx, y - dy);

        boundingBox.center = new PointF(x, y);

        return boundingBox;
    }

    /**
     * Get a 2D rectangular bounding box around the line between two points,
     * one scale unit thick
     */
    public static RectF2D getBoundingBox(Context context, float x1, float y1, float x2, float y2, float marginX,
            float marginY) {
        // The center is the segment's midpoint and the width is its length. The thickness is one
        // plain scale unit plus twice marginY, so hits near a thin line depend mostly on the
        // margin.
        float centerX = Math.min(x1, x2) + Math.abs(x2 - x1) / 2;
        float centerY = Math.min(y1, y2) + Math.abs(y2 - y1) / 2;
        float width = (float) Geometry.length(x1, y1, x2, y2);
        float height = getScaleFactor(context);
        float angle = (float) Geometry.angle(x1, y1, x2, y2);

        return getBoundingBoxFromCenter(centerX, centerY, width, height, angle, marginX, marginY);
    }

    /**
     * Text may take up the line length minus 36 scale units, 18 at each end for the heads.
     * Example: scale 2 and length 150 allow 78 px; a zero or negative result means no text fits.
     */
    protected static float getMaxTextWidthOfArrow(Context context, float totalWidth) {
        float scaleFactor = getScaleFactor(context);
        return totalWidth - (36.0f * scaleFactor);
    }

    protected static float getMaxTextWidthOfArrow(Context context, float x1, float y1, float x2, float y2) {
        return getMaxTextWidthOfArrow(context, (float) Geometry.length(x1, y1, x2, y2));
    }

    /**
     * Signed angle at vertex (x3, y3) from the first leg to the second, in degrees, folded into
     * -180..180. For example 270 becomes -90 and -200 becomes 160. The sign gives the sweep
     * direction drawMeasure uses for the arc.
     */
    public static float getMeasureAngle(float x1, float y1, float x2, float y2, float x3, float y3) {
        float inputAngle = (float) Geometry.angleDegrees(x3, y3, x1, y1, x2, y2) % 360;
        if (inputAngle > 180.0f) {
            inputAngle -= 360.0f;
        } else if (inputAngle < -180.0f) {
            inputAngle += 360.0f;
        }
        inputAngle %= 360f;
        return inputAngle;
    }

    /**
     * Breaks a text box's text into lines that fit inside the box, with 5 scale units of padding
     * on every side. Vertical boxes (rotation -90) run the same layout with x and y swapped. Lines
     * that do not fit are dropped and the last one shown gets an ellipsis. Each entry carries its
     * own center and bounds.
     */
    public static ArrayList<TextPoint> getTextBoxTextPoints(Context context, Measure measure, Paint paint, float x1,
            float y1,
            float x2, float y2, float x3, float y3) {
        ArrayList<TextPoint> textPoints = new ArrayList<TextPoint>();
        float oriTextSize = paint.getTextSize();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float padding = 5.0f;

        float textRotation = getTextBoxRotation(x1, y1, x2, y2);

        float startX, startY;
        float textWidthMax;
        TextPoint textPoint;
        Rect rect;

        // Available line width is the box extent along the reading direction minus both paddings.
        // Example: a 200 px wide box at scale 2 leaves 180 px.
        if (textRotation == 0.0f) {
            startX = x1;
            startY = y1;
            textWidthMax = x2 - x1 - 2 * padding * getScaleFactor(context);
            textPoint = getTextCenter(context, measure, paint, x1, y1, x2, y2, x3, y3);
            rect = new Rect();
            paint.getTextBounds(textPoint.text, 0, textPoint.text.length(), rect);
        } else {
            startX = x1;
            startY = y1;

            textWidthMax = y2 - y1 - 2 * padding * getScaleFactor(context);
            textPoint = getTextCenter(context, measure, paint, y1, x1, y2, x2, y3, x3);
            rect = new Rect();
            paint.getTextBounds(textPoint.text, 0, textPoint.text.length(), rect);
        }

        if (!(rect.width() > textWidthMax
                || textPoint.text.contains(String.valueOf(new char[]{}))
                || textPoint.text.contains(String.valueOf(new char[]{}))
                || textPoint.text.contains(String.valueOf(new char[]{}))
                || textPoint.text.contains(String.valueOf(new char[]{}))
                || textPoint.text.contains(String.valueOf(new char[]{}))
        )) {
            textPoint.shapeAngle = textRotation;
            textPoints.add(textPoint);
        } else {
            // Line height is ascent, made positive by negation, plus descent and leading. Leading
            // is added once to the available height because the last line needs none. Example: an
            // 80 px inner height, line height 24 and leading 2 give floor(82 / 24) = 3 lines.
            float textHeight = -fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading;
            int textLinesMax = (int) Math.floor(
                    ((textRotation == 0 ? y2 - y1 : x2 - x1) - 2 * padding * getScaleFactor(context)
                            + fontMetrics.leading)
                            / textHeight);

            ArrayList<String> lines = new ArrayList<String>();
            String oldText = "";

            // Wraps by word segments. Pieces build up while the measured width fits. When a piece
            // overflows, the pending text becomes a line and the piece starts the next one. A
            // single piece too wide on its own becomes its own line and is trimmed later. A hard
            // line break ends the current line, even an empty one.
            BreakIterator wordIterator = BreakIterator.getWordInstance();
            wordIterator.setText(textPoint.text);
            int start = wordIterator.first();
            int end = wordIterator.next();
            while (BreakIterator.DONE != end) {
                // The break test looks only at the first character of each segment, which is where
                // a line break appears as its own segment.
                int breakChar = textPoint.text.charAt(start);
                // CR, LF, line separator, paragraph separator and next line end the current line
                if (breakChar != 13 && breakChar != 10 && breakChar != 8232 && breakChar != 8233
                        && breakChar != 133) {
                    String newText = oldText + textPoint.text.substring(start, end);
                    paint.getTextBounds(newText, 0, newText.length(), rect);
                    if (rect.width() > textWidthMax) {
                        if (oldText.length() == 0) {
                            lines.add(newText);
                        } else {
                            lines.add(oldText);
                            oldText = textPoint.text.substring(start, end);
                        }
                    } else {
                        oldText = newText;
                    }
                } else {
                    lines.add(oldText);
                    oldText = "";
                }

                start = end;
                end = wordIterator.next();
            }
            // Text still pending after the last segment becomes the final line.
            if (oldText.length() > 0) {
                lines.add(oldText);
            }

            // Keeps as many lines as fit; if some are dropped, the last kept line is marked with
            // an ellipsis below.
            int textLines;
            if (lines.size() <= textLinesMax) {
                textLines = lines.size();
            } else {
                textLines = textLinesMax;
            }
            startX += getScaleFactor(context) * padding;
            startY += getScaleFactor(context) * padding;

            // Centers the block of lines in the box: (inner height + leading - lines * line
            // height) / 2 below the padded top. Example: 80 px inner height, leading 2 and two 24
            // px lines give (82 - 48) / 2 = 17.
            float startPrimary;
            if (textRotation == 0.0f) {
                startPrimary = startY + ((y2 - y1 - 2 * padding * getScaleFactor(context) +
                        fontMetrics.leading - 1 * textHeight * textLines) / 2);
            } else {
                startPrimary = startX + ((x2 - x1 - 2 * padding * getScaleFactor(context) +
                        fontMetrics.leading - 1 * textHeight * textLines) / 2);
            }

            // Each line is measured through getTextCenter on a copy of the measure holding just
            // that line. Its center sits half a line height below the running top.
            for (int l = 0; l < textLines; l++) {
                Measure measure2 = new Measure(measure);
                measure2.text = lines.get(l);

                boolean shortened = false;
                if (textRotation == 0) {
                    textPoint = getTextCenter(context, measure2, paint, x1, startPrimary, x2, startPrimary + textHeight,
                            x3,
                            startPrimary + textHeight / 2);
                } else {
                    textPoint = getTextCenter(context, measure2, paint, y1, startPrimary, y2, startPrimary + textHeight,
                            y3,
                            startPrimary + textHeight / 2);
                }
                // A line still wider than the box loses one character at a time from its end until
                // it fits, and is flagged as shortened.
                if (textPoint.bounds.width() > textWidthMax) {
                    shortened = true;
                    do {
                        measure2.text = measure2.text.substring(0, measure2.text.length() - 1);
                        if (textRotation == 0) {
                            textPoint = getTextCenter(context, measure2, paint, x1, startPrimary,
                                    x2, startPrimary + textHeight, x3, startPrimary + textHeight / 2);
                        } else {
                            textPoint = getTextCenter(context, measure2, paint, y1, startPrimary,
                                    y2, startPrimary + textHeight, y3, startPrimary + textHeight / 2);
                        }
                    } while (textPoint.bounds.width() > textWidthMax);
                }

                // The last visible line gets "..." when it was cut or when lines were dropped,
                // provided it has at least 3 characters. A cut line has its last 3 characters
                // replaced. Otherwise " ..." is appended and each loop pass removes 4 characters
                // before adding "...". For example "abc" goes to "abc ..." and then "abc...", then
                // "ab..." if still too wide.
                if (l == textLines - 1 && measure2.text.length() >= 3 && (shortened || textLines < lines.size())) {
                    if (shortened) {
                        measure2.text = measure2.text.substring(0, measure2.text.length() - 3) + "...";
                        if (textRotation == 0) {
                            textPoint = getTextCenter(context, measure2, paint, x1, startPrimary,
                                    x2, startPrimary + textHeight, x3, startPrimary + textHeight / 2);
                        } else {
                            textPoint = getTextCenter(context, measure2, paint, y1, startPrimary,
                                    y2, startPrimary + textHeight, y3, startPrimary + textHeight / 2);
                        }
                    } else {
                        measure2.text = measure2.text + " ...";
                        do {
                            measure2.text = measure2.text.substring(0, measure2.text.length() - 4) + "...";
                            if (textRotation == 0) {
                                textPoint = getTextCenter(context, measure2, paint, x1, startPrimary,
                                        x2, startPrimary + textHeight, x3, startPrimary + textHeight / 2);
                            } else {
                                textPoint = getTextCenter(context, measure2, paint, y1, startPrimary,
                                        y2, startPrimary + textHeight, y3, startPrimary + textHeight / 2);
                            }
                        } while (textPoint.bounds.width() > textWidthMax);
                    }
                }

                // Both reading directions move the next line down by one line height along the
                // primary axis.
                if ((textRotation == 0.0f)) {
                    startPrimary += textHeight;
                } else {
                    startPrimary += textHeight;
                }
                // Every entry is tagged with the box rotation, which drawMeasure and getTextBox
                // use to choose level or swapped-axis handling.
                textPoint.shapeAngle = textRotation;
                textPoints.add(textPoint);
            }
        }
        paint.setTextSize(oriTextSize);
        return textPoints;
    }

    /**
     * A box wider than tall reads horizontally (0); anything else, including a square, reads
     * vertically (-90).
     */
    protected static int getTextBoxRotation(float x1, float y1, float x2, float y2) {
        return Math.abs(x2 - x1) > Math.abs(y2 - y1) ? 0 : -90;
    }

    /**
     * Built on first use and shared after that; the pattern "##0" prints whole numbers only.
     */
    public static DecimalFormat getAngleFormat() {
        if (sAngleFormat == null) {
            sAngleFormat = new DecimalFormat("##0");
        }
        return sAngleFormat;
    }

    /**
     * The thickness preference is a numeric string. "1" gives 0.75, "3" gives 1.25 and "4" gives
     * 1.5; "2" (the default) and any other number give 1. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public static float getDimensionThicknessFactor(Context context) {
        float factor = 1.0f;
        String thickNess = PreferenceManager.getDefaultSharedPreferences(context).getString("dimension_thickness", "2");
        switch (Integer.parseInt(thickNess)) {
            case 1:
                factor = 0.75f;
                break;
            case 3:
                factor = 1.25f;
                break;
            case 4:
                factor = 1.50f;
                break;
        }
        return factor;
    }

    /**
     * Computed once and cached as density times thickness factor; for example density 2 with
     * thickness "3" gives 2.5. A later thickness change is not picked up until setScaleFactor is
     * called with zero or a new value.
     */
    public static float getScaleFactor(Context context) {
        if (sScaleFactor <= 0.0f) {
            setScaleFactor(context.getResources().getDisplayMetrics().density * getDimensionThicknessFactor(context));
        }
        return sScaleFactor;
    }

    /**
     * A positive value resizes the shared paint right away. Zero or below clears the cache and
     * drops the paint, so both are rebuilt from current settings on next use.
     */
    public static void setScaleFactor(float scaleFactor) {
        sScaleFactor = scaleFactor;
        if (sMeasurePaint != null) {
            if (scaleFactor <= 0.0f) {
                sMeasurePaint = null;
            } else {
                sMeasurePaint.setStrokeWidth(3.0f * sScaleFactor);
                sMeasurePaint.setTextSize(18.0f * sScaleFactor);
            }
        }
    }

    /**
     * Lazily built shared Paint: anti-aliased, filled, red, round joins, sans-serif, stroke 3
     * units and text 18 units. drawMeasure changes this same object's color when it is passed in.
     */
    public static Paint getMeasurePaint(Context context) {
        if (sMeasurePaint == null) {
            sMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sMeasurePaint.setStyle(Paint.Style.FILL);
            sMeasurePaint.setColor(Color.RED);
            sMeasurePaint.setStrokeWidth(3 * getScaleFactor(context));
            sMeasurePaint.setStrokeJoin(Paint.Join.ROUND);
            sMeasurePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            sMeasurePaint.setTextSize(18.0f * getScaleFactor(context));
        }
        return sMeasurePaint;
    }

    /**
     * Overrides the preference and marks the flag as read, so later Context-based calls return
     * this value.
     */
    public static void useProfessionalAnnotations(boolean useProfAnnotations) {
        sUseProfAnnotations = useProfAnnotations;
        sUseProfAnnotationsInitialized = true;
    }

    /**
     * Reads prof_annotations (default false) on first use. Called with a null Context before that,
     * it returns false and leaves the flag unread.
     */
    public static boolean useProfessionalAnnotations(Context context) {
        if (!sUseProfAnnotationsInitialized && context != null) {
            useProfessionalAnnotations(
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prof_annotations", false));
        }
        return sUseProfAnnotations;
    }

}
