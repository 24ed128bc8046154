package com.ixlatec.dmeasures.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.ixlatec.dmeasures.TextPoint;
import com.ixlatec.dmeasures.TextPointMultiLine;
import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Point;
import com.ixlatec.dmeasures.graphics.MeasureFactory;
import com.ixlatec.dmeasures.util.Geometry;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfTemplate;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Factory of Paths and text points to be used on on Shapes representing measures.
 * Paths and text points coordinates are those that appear on the image rotated on view space.
 * The factory can also convert between image rotated view space and full coordinate space.
 * This version is specialised to draw on iText PDF documents.
 *
 */
public class PDFMeasureFactory extends MeasureFactory
{
	/**
	 * Converts measure coordinates on a zoomed, possibly cropped coordinate space, to the view space.
	 *
	 * @param viewPort the intersection rectangle between image and screen, expressed on view data
	 * @param rotationDegrees the counterclockwise to apply to the view data to get view space
	 * @return an updated copy of measure
	 */
	public static Measure coordinatesToViewSpace(Measure measure, RectF viewPort, int rotationDegrees)
	{
		Measure updated = MeasureFactory.coordinatesToViewSpace(measure, viewPort, rotationDegrees);

		// on PDF we have to invert Y axis, because it has origin at the bottom-left corner
		updated.y1 = viewPort.bottom - (updated.y1 - viewPort.top);
		updated.y2 = viewPort.bottom - (updated.y2 - viewPort.top);
		updated.y3 = viewPort.bottom - (updated.y3 - viewPort.top);

		// convert points also
		if(updated.hasPoints())
		{
			for(int p = 0; p < updated.getPoints(null).size(); p++)
			{
				Point updatedPoint = updated.getPoints(null).get(p);

				updatedPoint.y = viewPort.bottom - (updatedPoint.y - viewPort.top);
			}

			return updated;
		}
		else
			return updated;
	}

	/**
	 * Draws a measure drawing to a PDF content byte context. The measure coordinates are drawn on view space.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param font text font
	 * @param textSize text font size
	 * @param measure the measure to draw
	 * @param viewPort the intersection rectangle between image and screen, expressed on view data
	 * @param rotationDegrees the counterclockwise to apply to the view data to get view data
	 */
	public static void drawMeasure(Context context, PdfContentByte cb, BaseFont font, float textSize, Measure measure, RectF viewPort, int rotationDegrees)
	{
		Measure updated = coordinatesToViewSpace(measure, viewPort, rotationDegrees);

		drawMeasure(context, cb, font, textSize, updated.hasPoints() ? updated : measure, updated.x1, updated.y1, updated.x2, updated.y2, updated.x3, updated.y3, viewPort, rotationDegrees);
	}

	/**
	 * Draws a measure drawing to a PDF content byte context. The measure coordinates are drawn on view space.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param font text font
	 * @param textSize text font size
	 * @param measure the measure to draw
	 * @param x1 measure x1 (on selection rectangle coordinates when no points are present)
	 * @param y1 measure y1 (on selection rectangle coordinates when no points are present)
	 * @param x2 measure x2 (on selection rectangle coordinates when no points are present)
	 * @param y2 measure y2 (on selection rectangle coordinates when no points are present)
	 * @param x3 measure x3 (on selection rectangle coordinates when no points are present)
	 * @param y3 measure y3 (on selection rectangle coordinates when no points are present)
	 * @param viewPort the intersection rectangle between image and screen, expressed on view data
	 * @param rotationDegrees the counterclockwise to apply to the view data to get view data
	 */
	private static void drawMeasure(Context context, PdfContentByte cb, BaseFont font, float textSize, Measure measure, float x1, float y1, float x2, float y2, float x3, float y3, RectF viewPort, int rotationDegrees)
	{
		final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean dropShadow = shared.getBoolean("dimension_shadow", true);

		boolean isReverseText = false;

		if((x1 > x2) && ((measure.type != Measure.TYPE_ARROW) || ((shared.getBoolean("arrow_uni_dir_text", false) || (measure.subtype != Measure.SUBTYPE_ARROW_END)) && (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) && (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))))
			if((measure.type != Measure.TYPE_ARROW) || shared.getBoolean("text_auto_orientation", true))
			{
				float temp = x1;

				x1 = x2;
				x2 = temp;

				temp = y1;
				y1 = y2;
				y2 = temp;

				isReverseText = true;
			}

		final int measureArgbColor = Color.parseColor("#" + measure.color);
		final harmony.java.awt.Color measureColor = new harmony.java.awt.Color(Color.red(measureArgbColor), Color.green(measureArgbColor), Color.blue(measureArgbColor), Color.alpha(measureArgbColor));

		final int textArgbColor = Color.parseColor("#" + measure.textColor);
		final harmony.java.awt.Color textColor = new harmony.java.awt.Color(Color.red(textArgbColor), Color.green(textArgbColor), Color.blue(textArgbColor), Color.alpha(textArgbColor));

		// default colors/style
		cb.setColorFill(measureColor);
		cb.setColorStroke(measureColor);
		cb.setLineWidth(3f * getScaleFactor(context));
		cb.setLineDash(0f);
		cb.setLineCap(PdfContentByte.LINE_CAP_BUTT);
		cb.setFontAndSize(font, textSize);

		switch(measure.type)
		{
		case Measure.TYPE_ARROW:
			PDFPath drawPath;
			final float shaftLength = (float)Geometry.length(x1, y1, x2, y2);

			final TextPoint shapeCenter = getTextCenter(context, measure, font, textSize, x1, y1, x2, y2, x3, y3);
			Rect shapeCenterBounds = shapeCenter.bounds;

			PdfTemplate shapeTemplate = cb.createTemplate(cb.getPdfDocument().getPageSize().getWidth(), cb.getPdfDocument().getPageSize().getHeight());
			drawPath = new PDFPath(shapeTemplate);

			// draw a shape selectively
			if((!shared.getBoolean("arrow_uni_dir_text", false) && ((measure.subtype == Measure.SUBTYPE_ARROW_END) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))) || (shapeCenter.getTextWidth() >= getMaxTextWidthOfArrow(context, shaftLength)))
				if((measure.type == Measure.TYPE_ARROW) && ((measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)))
					drawPath = (PDFPath)createArrowPath(drawPath,
							context,
							measure.subtype,
							rotationDegrees,
							viewPort,
							x1, y1, x2, y2, x3, y3,
							null,
							isReverseText);
				else
					drawPath = (PDFPath)createArrowPath(drawPath,
							context,
							measure.subtype,
							shaftLength,
							-shapeCenter.shapeAngle,
							x1,
							y1,
							0f,
							isReverseText);
			else if((measure.type == Measure.TYPE_ARROW) && ((measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)))
				drawPath = (PDFPath)createArrowPath(drawPath,
						context,
						measure.subtype,
						rotationDegrees,
						viewPort,
						x1, y1, x2, y2, x3, y3,
						shapeCenter,
						isReverseText);
			else
				drawPath = (PDFPath)createArrowPath(drawPath,
						context,
						measure.subtype,
						shaftLength,
						-shapeCenter.shapeAngle,
						x1,
						y1,
						shapeCenter.getTextWidth(),
						isReverseText);

			drawPath.close();
			drawPath(context, cb, shapeTemplate, drawPath, measureColor, dropShadow);

			if(shared.getBoolean("arrow_uni_dir_text", false) || ((measure.type != Measure.TYPE_ARROW) || ((measure.subtype != Measure.SUBTYPE_ARROW_END) && (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) && (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))))
				drawText(context, cb, shapeCenter, shapeCenterBounds, measureColor, ((measure.type == Measure.TYPE_ARROW) && ((measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2))) ? 0f : (shapeCenter.textAngle % 360f), true, dropShadow);
			break;

		case Measure.TYPE_ANGLE:
			PdfTemplate shapeTemplateAngle = cb.createTemplate(cb.getPdfDocument().getPageSize().getWidth(), cb.getPdfDocument().getPageSize().getHeight());
			PDFPath pathAngle = new PDFPath(shapeTemplateAngle);

			pathAngle.moveTo(x1, y1);
			pathAngle.lineTo(x3, y3);
			pathAngle.lineTo(x2, y2);

			final float shapeAngle = getMeasureAngle(x1, y1, x2, y2, x3, y3);

			final float startAngle = (360f - (float)Geometry.angleDegrees(x3, y3, x1, y1)) % 360f;
			final float arcRadius = Math.min(45f * getScaleFactor(context), 0.75f * (float)Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)));

			final RectF arcBox = new RectF(x3 - arcRadius, y3 - arcRadius, x3 + arcRadius, y3 + arcRadius);

			if(Math.abs(shapeAngle) < 30f)
				pathAngle.addArc(arcBox, startAngle, shapeAngle);
			else
			{
				float firstArc = (shapeAngle / 2f) - ((shapeAngle > 0f) ? 10f : -10f);
				pathAngle.addArc(arcBox, startAngle, firstArc);
				pathAngle.addArc(arcBox, (startAngle + firstArc) + ((shapeAngle > 0f) ? 20f : -20f), firstArc);
			}

			drawPath(context, cb, shapeTemplateAngle, pathAngle, null, measureColor, dropShadow);

			// draw textual measure
			final TextPoint shapeAngleCenter = getTextCenter(context, measure, font, textSize, x1, y1, x2, y2, x3, y3);
			Rect shapeAngleCenterBounds = new Rect();
			getTextBounds(font, textSize, shapeAngleCenter.text, shapeAngleCenterBounds);

			drawText(context, cb, shapeAngleCenter, shapeAngleCenterBounds, measureColor, shapeAngleCenter.textAngle % 360f, false, dropShadow);
			break;

		case Measure.TYPE_TEXTBOX:
			if(y1 > y2)
			{
				final float temp = y1;
				y1 = y2;
				y2 = temp;
			}

			final float cornerDiameter = 10f * getScaleFactor(context);
			float opacity = ((float)measureColor.getAlpha()) / 255f;
			if(opacity == 1f)
				opacity = 0.75f;

			cb.saveState();
			final PdfGState gsRectangle = new PdfGState();
			gsRectangle.setFillOpacity(opacity);
			cb.setGState(gsRectangle);

			// rectangle
			PdfTemplate rectTemplate = cb.createTemplate(cb.getPdfDocument().getPageSize().getWidth(), cb.getPdfDocument().getPageSize().getHeight());
			PDFPath rectangle = new PDFPath(rectTemplate);
			rectangle.addRoundRect(new RectF(x1, y1, x2, y2), cornerDiameter, cornerDiameter, Path.Direction.CW);

			drawPath(context, cb, rectTemplate, rectangle, measureColor, dropShadow);
			cb.restoreState();

			// draw text
			cb.setColorFill(textColor);

			switch(measure.subtype)
			{
			case Measure.SUBTYPE_TEXT_SMALL:
				cb.setFontAndSize(font, textSize * 14f / 18f);
				break;
	
			case Measure.SUBTYPE_TEXT_LARGE:
				cb.setFontAndSize(font, textSize * 22f / 18f);
				break;

			default:
				cb.setFontAndSize(font, textSize);
				break;
			}

			ArrayList<TextPoint> textPoints = getTextBoxTextPoints(context, measure, font, textSize, x1, y1, x2, y2, x3, y3);

			cb.saveState();
			cb.beginText();

			for(int p = 0; p < textPoints.size(); p++)
			{
				TextPoint textCenter = textPoints.get(p);

				cb.showTextAligned(PdfContentByte.ALIGN_CENTER, textCenter.text, textCenter.x, textCenter.y, textCenter.shapeAngle);
			}

			cb.endText();
			cb.restoreState();

			cb.setFontAndSize(font, textSize);
			break;

		case Measure.TYPE_FREEHAND:
			PdfTemplate shapeTemplateTrace = cb.createTemplate(cb.getPdfDocument().getPageSize().getWidth(), cb.getPdfDocument().getPageSize().getHeight());
			PDFPath path = new PDFPath(shapeTemplateTrace);

			PDFPath drawTrace = (PDFPath)createFreeHandPath(path, context, measure);

			if(drawTrace != null)
			{
				switch(measure.subtype)
				{
				case Measure.SUBTYPE_FREEHAND_MEDIUM:
					cb.setLineWidth(6f * getScaleFactor(context));
					break;

				case Measure.SUBTYPE_FREEHAND_THICK:
					cb.setLineWidth(9f * getScaleFactor(context));
					break;

				case Measure.SUBTYPE_FREEHAND_DOTTED:
					cb.setLineDash(0.1f, 12f * getScaleFactor(context), 0f);
					cb.setLineCap(PdfContentByte.LINE_CAP_ROUND);
					cb.setLineWidth(6f * getScaleFactor(context));
					break;

				default:
					cb.setLineWidth(3f * getScaleFactor(context));
					break;
				}

				drawPath(context, cb, shapeTemplateTrace, drawTrace, null, measureColor, dropShadow);
			}
			break;

		default:
			cb.moveTo(x1, y1);
			cb.lineTo(x2, y2);
			cb.stroke();
			break;
		}
	}

	/**
	 * Retrieves text center point for a measure shape. The measure coordinates are expected in the rotated view space.
	 * Coordinates are those of the PDF document, where Y axis positive direction is upwards.
	 *
	 * @param measure the measure to draw
	 * @param x1 measure x1 a bit outside the left-most point
	 * @param y1 measure y1 a bit outside the top-most point
	 * @param x2 measure x2 a bit outside the right-most point
	 * @param y2 measure y2 a bit outside the bottom-most point
	 * @param x3 measure x3 maximum excursion point for measures that have something to do with angles
	 * @param y3 measure y3 maximum excursion point for measures that have something to do with angles
	 */
	public static TextPoint getTextCenter(Context context, Measure measure, BaseFont font, float textSize, float x1, float y1, float x2, float y2, float x3, float y3)
	{
		TextPoint shapeCenter = new TextPoint("", x3, y3, null, 0f);

		switch(measure.type)
		{
		case Measure.TYPE_ARROW:
			Rect shapeCenterBounds = new Rect();
			String centerText = measure.getFullText();

			if(useProfessionalAnnotations(context))
				centerText = centerText.replaceAll("\u2032", "'").replaceAll("\u2033", "\"");

			final String[] lines = centerText.split("\n");
			if(lines.length != 1)
			{
				shapeCenter = new TextPointMultiLine(centerText, x3, y3, shapeCenterBounds, 0f, getFontMetricsInt(font, textSize, centerText), false);

				for(int l = 0; l < lines.length; l++)
				{
					Rect multiLineBounds = new Rect();
					getTextBounds(font, textSize, lines[l], multiLineBounds);

					((TextPointMultiLine)shapeCenter).addLine(lines[l], multiLineBounds);
				}

				shapeCenterBounds = shapeCenter.bounds;
			}
			else
			{
				getTextBounds(font, textSize, centerText, shapeCenterBounds);
				shapeCenter = new TextPoint(centerText, x3, y3, shapeCenterBounds, 0f);
			}

			final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			float angle, textAngle;

			if(shared.getBoolean("text_horizontal", false))
			{
				// draw text always horizontally

				final double propAngle = Math.abs(Geometry.angle(x1, y1, x2, y2)) % Math.PI;
				final double measureTextAngle = (propAngle > (Math.PI / 2d)) ? Math.PI - propAngle : propAngle;

				final double propAngle2 = Math.abs(Geometry.angle(shapeCenterBounds.left, shapeCenterBounds.bottom, shapeCenterBounds.right, shapeCenterBounds.top)) % Math.PI;
				final double textDiagonalAngle = (propAngle2 > (Math.PI / 2d)) ? (float)(Math.PI - propAngle2) : propAngle2;

				final float tw = (float)shapeCenterBounds.width();
				final float th = (float)shapeCenterBounds.height();

				int finalWidth, finalHeight;

				if(measureTextAngle <= textDiagonalAngle)
				{
					finalWidth = Math.round(tw / (float)Math.cos(measureTextAngle));
					finalHeight = Math.round(th / (float)Math.sin(measureTextAngle));
				}
				else
				{
					finalWidth = Math.round(th / (float)Math.sin(measureTextAngle));
					finalHeight = Math.round(th / (float)Math.cos(measureTextAngle));
				}

				shapeCenter.setTextWidth(finalWidth);
				shapeCenter.setTextHeight(finalHeight);

				angle = (float)Geometry.angle(x1, y1, x2, y2);
				textAngle = 0f;

				if(finalWidth >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2))
				{
					final float displace = (6f * getScaleFactor(context));
					final float displaceY = displace * (float)Math.cos(Math.PI + angle);
					final float displaceX = displace * (float)Math.sin(Math.PI + angle);

					shapeCenter.x = x3 + displaceX + (((displaceX >= 0f) ? 1f : -1f) * (float)Math.sin(measureTextAngle) * Math.abs(shapeCenterBounds.width() / 2f));
					shapeCenter.y = y3 + displaceY + (((displaceY >= 0f) ? 1f : -1f) * (float)Math.cos(measureTextAngle) * Math.abs(shapeCenterBounds.height() / 2f));
				}
			}
			else
			{
				// draw text along the measure direction
				if((x1 > x2) && (shared.getBoolean("arrow_uni_dir_text", false) || (measure.subtype != Measure.SUBTYPE_ARROW_END)) &&
						(measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) && (measure.subtype != Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2) &&
						shared.getBoolean("text_auto_orientation", true))
					angle = (float)Geometry.angle(x2, y2, x1, y1);
				else
					angle = (float)Geometry.angle(x1, y1, x2, y2);

				textAngle = angle;

				if(shared.getBoolean("arrow_uni_dir_text", false) && ((measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE) || (measure.subtype == Measure.SUBTYPE_ARROW_END_RIGHT_ANGLE2)))
				{
					if((shapeCenterBounds.width() > Math.abs(x1 - x2) - 18f * getScaleFactor(context)) ||
							(shapeCenterBounds.height() > Math.abs(y1 - y2) - 18f * getScaleFactor(context)))
					{
						float offsetX = 9f * getScaleFactor(context) + Math.abs(shapeCenterBounds.exactCenterX());
						float offsetY = 9f * getScaleFactor(context) + Math.abs((shapeCenterBounds.top - shapeCenterBounds.bottom) / 2f);

						if(Math.min(x1, x2) < x3)
							offsetX *= -1f;
						if(Math.min(y1, y2) < y3)
							offsetY *= -1f;

						shapeCenter.x = x3 + offsetX;
						shapeCenter.y = y3 + offsetY;
					}
				}
				else if(!(shapeCenter instanceof TextPointMultiLine) && (shapeCenterBounds.width() >= getMaxTextWidthOfArrow(context, x1, y1, x2, y2)))
				{
					// displace text over the arrowhead
					final float displace = (6f * getScaleFactor(context)) + Math.abs(shapeCenterBounds.exactCenterY());
					final float displaceX = displace * (float)Math.cos((Math.PI / 2d) - angle);
					final float displaceY = displace * (float)Math.sin((Math.PI / 2d) - angle);

					shapeCenter.x = x3 + displaceX;
					shapeCenter.y = y3 + displaceY;
				}
			}

			shapeCenter.shapeAngle = (float)Math.toDegrees(-angle);
			shapeCenter.textAngle = (float)Math.toDegrees(-textAngle);
			break;

		case Measure.TYPE_ANGLE:
			final float measureAngle = getMeasureAngle(x1, y1, x2, y2, x3, y3);

			Rect angleBounds = new Rect();
			String angleMeasure = measure.getFullText();
			if((angleMeasure.length() == 0) || angleMeasure.equals("?"))
				angleMeasure = getAngleFormat().format(Math.abs(measureAngle)) + "";

			getTextBounds(font, textSize, angleMeasure, angleBounds);
			shapeCenter = new TextPoint(angleMeasure, x3, y3, angleBounds, 0f);

			final float startAngleText = (360f - (float)Geometry.angleDegrees(x3, y3, x1, y1)) % 360f;
			final float arcRadiusText = Math.min(45f * getScaleFactor(context), 0.75f * (float)Math.min(Geometry.length(x1, y1, x3, y3), Geometry.length(x2, y2, x3, y3)));

			if(Math.abs(measureAngle) < 30)
			{
				// small angles: place the text beside one of the two measure lines
				final float textDisplace = 6f * getScaleFactor(context);

				final float angle1Text = -1f * (float)Geometry.angle(x3, y3, x1, y1);
				final float angle2Text = -1f * (float)Geometry.angle(x3, y3, x2, y2);
				float controlAngleText = angle1Text + ((angle2Text - angle1Text) / 2f);
				if(Math.abs(controlAngleText) < (Math.PI / 2d))
					controlAngleText = Math.max(angle1Text, angle2Text);
				else
					controlAngleText = Math.min(angle1Text, angle2Text);

				final int controlLine = (controlAngleText == angle1Text) ? 1 : 2;

				float placingAngle;
				if(Math.abs(controlAngleText) < (Math.PI / 2d))
				{
					placingAngle = controlAngleText + (float)Math.PI / 2f;
					if(((angle1Text > (Math.PI / 2d)) && (angle2Text <= (Math.PI / 2d))) || ((angle1Text <= (Math.PI / 2d)) && (angle2Text > (Math.PI / 2d))))
						placingAngle -= (float)Math.PI;
				}
				else
				{
					placingAngle = controlAngleText - (float)Math.PI / 2f;
					if(((angle1Text < (-Math.PI / 2d)) && (angle2Text >= (-Math.PI / 2d))) || ((angle1Text >= (-Math.PI / 2d)) && (angle2Text < (-Math.PI / 2d))))
						placingAngle += (float)Math.PI;
				}

				final float displaceX = (float)Math.cos(controlAngleText) * arcRadiusText + (float)Math.cos(placingAngle) * textDisplace;
				final float displaceY = (float)Math.sin(controlAngleText) * arcRadiusText + (float)Math.sin(placingAngle) * textDisplace;

				shapeCenter.x = x3 + displaceX;
				shapeCenter.y = y3 + displaceY;

				if(Geometry.isPointBelowLine((controlLine == 1) ? x1 : x2, (controlLine == 1) ? y1 : y2, x3, y3, shapeCenter.x, shapeCenter.y, false))
				{
					shapeCenter.x += (float)angleBounds.height() * (float)Math.cos(placingAngle);
					shapeCenter.y += (float)angleBounds.height() * (float)Math.sin(placingAngle);
				}
	
				float measureAngleDegrees = (float)Math.toDegrees(controlAngleText);
				measureAngleDegrees %= 180f;
				if(measureAngleDegrees < -90f)
					measureAngleDegrees += 180f;
				else if(measureAngleDegrees > 90f)
					measureAngleDegrees -= 180f;

				shapeCenter.shapeAngle = measureAngleDegrees;
				shapeCenter.textAngle = measureAngleDegrees;
			}
			else
			{
				float measureAngleDegrees = startAngleText + (measureAngle / 2f);

				shapeCenter.x = (float)Math.cos(Math.toRadians(measureAngleDegrees)) * arcRadiusText + x3;
				shapeCenter.y = (float)Math.sin(Math.toRadians(measureAngleDegrees)) * arcRadiusText + y3;

				measureAngleDegrees %= 180f;
				if(measureAngleDegrees < -90f)
					measureAngleDegrees += 180f;
				else if(measureAngleDegrees > 90f)
					measureAngleDegrees -= 180f;

				// use angleBounds.exactCenterY() to correct position to angle text center drawing point
				shapeCenter.x -= Math.abs(angleBounds.exactCenterY()) * (float)Math.cos(Math.toRadians(90f + measureAngleDegrees));
				shapeCenter.y -= Math.abs(angleBounds.exactCenterY()) * (float)Math.sin(Math.toRadians(90f + measureAngleDegrees));

				shapeCenter.shapeAngle = measureAngleDegrees;
				shapeCenter.textAngle = measureAngleDegrees;
			}
			break;

		default:
			Rect shapeDefaultBounds = new Rect();
			String shapeDefaultText = measure.getFullText();

			getTextBounds(font, textSize, shapeDefaultText, shapeDefaultBounds);
			shapeCenter = new TextPoint(shapeDefaultText, x3, y3, shapeDefaultBounds, 0f);

			shapeCenter.shapeAngle = getTextBoxRotation(x1, y1, x2, y2);
			shapeCenter.textAngle = shapeCenter.shapeAngle;
			break;
		}

		return shapeCenter;
	}

	/**
	 * Retrieves text bounding rectangle.
	 *
	 * @param baseFont font used to draw text
	 * @param textSize text size
	 * @param text the text to measure
	 * @param bounds the rectangle that contains the output bounds data, relative to the text form input point
	 */
	public static void getTextBounds(BaseFont baseFont, float textSize, String text, Rect bounds)
	{
		final int width = (int)Math.round(Math.ceil(baseFont.getWidthPoint(text, textSize)));
		final int height = (int)Math.round(Math.ceil(getTextHeight(baseFont, textSize, text)));

		bounds.set(0, 0, width, height);
	}

	/**
	 * Retrieves text vertical extension 
	 *
	 * @param baseFont font used to draw text
	 * @param textSize text size
	 * @param text the text to measure
	 * @return text vertical extension
	 */
	public static float getTextHeight(BaseFont baseFont, float textSize, String text)
	{
		float ascent = baseFont.getAscentPoint(text, textSize);
		float descent = baseFont.getDescentPoint(text, textSize);

		return ascent - descent;
	}
	/**
	 * Retrieves Paint metrics in integer units.
	 */
	public static Paint.FontMetricsInt getFontMetricsInt(BaseFont font, float fontHeight, String text)
	{
		Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();

		metrics.ascent = Float.valueOf(font.getAscentPoint(text, fontHeight)).intValue();
		metrics.descent = Float.valueOf(font.getDescentPoint(text, fontHeight)).intValue();
		metrics.leading = Float.valueOf(Math.abs(metrics.ascent - metrics.descent) / 2f).intValue();

		return metrics;
	}

	/**
	 * Retrieves Paint metrics in floating point units.
	 */
	public static Paint.FontMetrics getFontMetrics(BaseFont font, float fontHeight, String text)
	{
		Paint.FontMetrics metrics = new Paint.FontMetrics();

		metrics.ascent = font.getAscentPoint(text, fontHeight);
		metrics.descent = font.getDescentPoint(text, fontHeight);
		metrics.leading = Math.abs(metrics.ascent - metrics.descent) / 2f;

		return metrics;
	}

	/**
	 * Retrieves rectangle annotation text centers, considering the best estate allocated for text.
	 *
	 * @param context the application context
	 * @param measure the measure, usually of rectangle type
	 * @param baseFont the text font
	 * @param textSize the text size
	 * @param px1 first corner x1, not necessarily the top left corner
	 * @param py1 first corner y1, not necessarily the top left corner
	 * @param px2 opposite corner x2, not necessarily the bottom right corner
	 * @param py2 opposite corner y2, not necessarily the bottom right corner
	 * @param px3 maximum excursion point x3 for measures that have something to do with angles
	 * @param py3 maximum excursion point y3 for measures that have something to do with angles
	 * @return a list of text rendering points that will be used to draw text in rectangle
	 */
	public static ArrayList<TextPoint> getTextBoxTextPoints(Context context, Measure measure, BaseFont baseFont, float textSize, float px1, float py1, float px2, float py2, float px3, float py3)
	{
		ArrayList<TextPoint> texts = new ArrayList<TextPoint>();

		// default
		final Paint.FontMetrics tm = getFontMetrics(baseFont, textSize, measure.text);
		final float padding = 5f;

		// normalise coords
		float x1, y1, x2, y2, x3, y3;

		// allow to draw horizontally regardless of rectangle rotation
		final float originalTextRotation = getTextBoxRotation(px1, py1, px2, py2);

		// do rotation to screen space
		if(originalTextRotation == 0f)
		{
			// no rotation is needed
			x1 = px1;
			y1 = py1;
			x2 = px2;
			y2 = py2;
			x3 = px3;
			y3 = py3;
		}
		else
		{
			// on PDF, y axis is inverted; on following calculations, inversion is applied both on initial values and rotation result
			x1 = px3 - (py3 - py1);
			y1 = py3 - (px3 - px1);
			x2 = px3 - (py3 - py2);
			y2 = py3 - (px3 - px2);
			x3 = px3;
			y3 = py3;
		}

		final float availableTextWidth = x2 - x1 - (2f * padding * getScaleFactor(context));

		// calculate text drawing point
		TextPoint c = getTextCenter(context, measure, baseFont, textSize, x1, y1, x2, y2, x3, y3);

		// check if it's single or multi-line text
		Rect b = new Rect();
		getTextBounds(baseFont, textSize, c.text, b);

		if((b.width() > availableTextWidth) || (c.text.contains(new String(new char[]{})) || (c.text.contains(new String(new char[]{}))) ||
				(c.text.contains(new String(new char[]{}))) || (c.text.contains(new String(new char[]{}))) ||
				(c.text.contains(new String(new char[]{})))))
		{
			// raw test on measure text by completing existing text point
			final float lineHeight = (tm.ascent - tm.descent + tm.leading);
			final int maximumLines = (int)Math.floor(((y2 - y1 - (2f * padding * getScaleFactor(context))) + tm.leading) / lineHeight);
			final ArrayList<String> lines = new ArrayList<String>();

			// copy measure text into array
			int breakChar;
			String oldText = "";
			BreakIterator lineBreaker = BreakIterator.getWordInstance();
			lineBreaker.setText(c.text);

			int i = lineBreaker.first();
			while(BreakIterator.DONE != i)
			{
				int nextBreak = lineBreaker.next();

				if(BreakIterator.DONE != nextBreak)
				{
					breakChar = c.text.charAt(i);

					// does text contain line breaker char?
					if((breakChar == 13) || (breakChar == 10) || (breakChar == 8232) || (breakChar == 8233) || (breakChar == 133))
					{
						lines.add(oldText);
						oldText = "";
					}
					else
					{
						String newText = oldText + c.text.substring(i, nextBreak);

						getTextBounds(baseFont, textSize, newText, b);
						if(b.width() > availableTextWidth)
						{
							if(oldText.length() == 0)
								lines.add(newText);
							else
							{
								lines.add(oldText);
								oldText = c.text.substring(i, nextBreak);
							}
						}
						else
							oldText = newText;
					}
				}

				i = nextBreak;
			}

			if(oldText.length() > 0)
				lines.add(oldText);

			int effectiveLines = 0;

			if(lines.size() <= maximumLines)
				effectiveLines = lines.size();
			else
				effectiveLines = maximumLines;

			float currentY = y2 - getScaleFactor(context) * padding;

			// center vertically all text lines
			currentY -= (((y2 - y1 - (2f * padding * getScaleFactor(context))) - (effectiveLines * lineHeight)) / 2f);
			currentY -= tm.descent;

			for(i = 0; i < effectiveLines; i++)
			{
				// create a new measureLine object with just this line of text, adding three dots if text is cut
				Measure measureLine = new Measure(measure);
				measureLine.text = lines.get(i);

				boolean isSingleLineTooBig = false;

				c = getTextCenter(context, measureLine, baseFont, textSize, x1, currentY - lineHeight, x2, currentY, x3, currentY - (lineHeight / 2f));

				if(c.bounds.width() > availableTextWidth)
				{
					isSingleLineTooBig = true;

					// change text
					do
					{
						measureLine.text = measureLine.text.substring(0, measureLine.text.length() - 1);

						c = getTextCenter(context, measureLine, baseFont, textSize, x1, currentY - lineHeight, x2, currentY, x3, currentY - (lineHeight / 2f));
					}
					while(c.bounds.width() > availableTextWidth);
				}

				if((i == (effectiveLines - 1)) && (measureLine.text.length() >= 3) && (isSingleLineTooBig || (effectiveLines < lines.size())))
				{
					if(isSingleLineTooBig)
					{
						// only if text on the line is too wide
						measureLine.text = measureLine.text.substring(0, measureLine.text.length() - 3) + "...";

						c = getTextCenter(context, measureLine, baseFont, textSize, x1, currentY - lineHeight, x2, currentY, x3, currentY - (lineHeight / 2f));
					}
					else
					{
						// symbolic space for three dots
						measureLine.text = measureLine.text + " ...";

						do
						{
							// drop one more character before the three dots
							measureLine.text = measureLine.text.substring(0, measureLine.text.length() - 4) + "...";

							c = getTextCenter(context, measureLine, baseFont, textSize, x1, currentY - lineHeight, x2, currentY, x3, currentY - (lineHeight / 2f));
						}
						while(c.bounds.width() > availableTextWidth);
					}
				}

				// correct y according center on cap height
				c.y -= c.bounds.exactCenterY();

				// take previous correction into account when rotating coordinates
				if(originalTextRotation != 0f)
				{
					c.x = px3 + (c.y - py3);
					c.y = py3;
				}

				currentY -= lineHeight;

				c.shapeAngle = originalTextRotation;
				texts.add(c);
			}
		}
		else
		{
			// correct y according center on cap height
			c.y -= c.bounds.exactCenterY();

			// take previous correction into account when rotating coordinates
			if(originalTextRotation != 0f)
			{
				c.x = px3 + (c.y - py3);
				c.y = py3;
			}

			c.shapeAngle = originalTextRotation;
			texts.add(c);
		}

		return texts;
	}

	/**
	 * Draws path, with eventual shadow to distinguish between multiple annotations.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param shapeCB PdfContentByte object that contains the drawing instructions and objects
	 * @param pathShape the path to fill
	 * @param fillColor path fill color or null if no need for fill
	 * @param dropShadow true if a drop shadow should be drawn to imply depth of drawing
	 */
	protected static void drawPath(Context context, PdfContentByte cb, PdfTemplate shapeCB, PDFPath pathShape, harmony.java.awt.Color fillColor, boolean dropShadow)
	{
		drawPath(context, cb, shapeCB, pathShape, fillColor, null, dropShadow);
	}

	/**
	 * Draws path, with eventual shadow to distinguish between multiple annotations.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param shapeCB PdfContentByte object that contains the drawing instructions and objects
	 * @param pathShape the path to fill and/or stroke
	 * @param fillColor path fill color or null if no need for fill
	 * @param lineColor path line color or null if no need for stroke
	 * @param dropShadow true if a drop shadow should be drawn to imply depth of drawing
	 */
	protected static void drawPath(Context context, PdfContentByte cb, PdfTemplate shapeCB, PDFPath pathShape, harmony.java.awt.Color fillColor, harmony.java.awt.Color lineColor, boolean dropShadow)
	{
		final boolean useFillColor = (fillColor != null);
		final boolean useLineColor = (lineColor != null);

		if(dropShadow)
		{
			cb.saveState();

			float opacity = 0.75f;
			final PdfGState gsPath = new PdfGState();
			gsPath.setFillOpacity(opacity);
			cb.setGState(gsPath);

			if(useFillColor)
				cb.setColorFill(new harmony.java.awt.Color(0, 0, 0, 0xc0));
			if(useLineColor)
				cb.setColorStroke(new harmony.java.awt.Color(0, 0, 0, 0xc0));

			if(useFillColor)
				pathShape.fill();
			if(useLineColor)
				pathShape.stroke();

			// the shadow copy is offset right and down by one scaled unit
			cb.addTemplate(shapeCB, 1f * getScaleFactor(context), -1f * getScaleFactor(context));

			cb.restoreState();
		}

		if(useFillColor)
			cb.setColorFill(fillColor);
		if(useLineColor)
			cb.setColorStroke(lineColor);

		if(useFillColor)
			pathShape.fill();
		if(useLineColor)
			pathShape.stroke();

		cb.addTemplate(shapeCB, 0f, 0f);
	}

	/**
	 * Draws text, with eventual shadow to distinguish between multiple annotations.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param shapeCenter TextPoint object that contains text and drawing point
	 * @param shapeTextCenterBounds text bounding rectangle
	 * @param textColor color of text
	 * @param angle the rotation of the text
	 * @param xyAngleCorrection true if drawing point should be corrected by the bounding rectangle height
	 * @param dropShadow true if a drop shadow should be drawn to imply depth of drawing
	 */
	protected static void drawText(Context context, PdfContentByte cb, TextPoint shapeCenter, Rect shapeTextCenterBounds, harmony.java.awt.Color textColor, float angle, boolean xyAngleCorrection, boolean dropShadow)
	{
		float dxy;

		if(dropShadow)
		{
			dxy = getScaleFactor(context);
			cb.saveState();

			float opacity = 0.75f;
			final PdfGState gsText = new PdfGState();
			gsText.setFillOpacity(opacity);
			cb.setGState(gsText);
			cb.setColorFill(new harmony.java.awt.Color(0, 0, 0, 0xc0));
			drawText(context, cb, shapeCenter, shapeTextCenterBounds, angle, dxy, -dxy, xyAngleCorrection);

			cb.restoreState();
			cb.setColorFill(textColor);
		}

		drawText(context, cb, shapeCenter, shapeTextCenterBounds, angle, 0f, 0f, xyAngleCorrection);
	}

	/**
	 * Draws text at a displacement from its center point.
	 *
	 * @param context application context
	 * @param cb PdfContentByte object that will contain the drawing instructions and objects
	 * @param shapeCenter TextPoint object that contains text and drawing point
	 * @param shapeTextCenterBounds text bounding rectangle
	 * @param angle the rotation of the text
	 * @param dx horizontal displacement to apply to drawing point
	 * @param dy vertical displacement to apply to drawing point
	 * @param xyAngleCorrection true if drawing point should be corrected by the bounding rectangle height
	 */
	protected static void drawText(Context context, PdfContentByte cb, TextPoint shapeCenter, Rect shapeTextCenterBounds, float angle, float dx, float dy, boolean xyAngleCorrection)
	{
		final double angleRad = Math.toRadians(angle - 90f);

		cb.saveState();
		cb.beginText();

		if(shapeCenter instanceof TextPointMultiLine)
		{
			final TextPointMultiLine multiShapeCenter = (TextPointMultiLine)shapeCenter;

			for(int l = 0; l < multiShapeCenter.size(); l++)
			{
				Rect multiLineBounds = multiShapeCenter.getLineBounds(l);

				// each line is moved from the center along the text normal by its bounds top offset
				float cx = shapeCenter.x - Double.valueOf(Math.cos(angleRad) * (float)multiLineBounds.top).floatValue();
				float cy = shapeCenter.y - Double.valueOf(Math.sin(angleRad) * (float)multiLineBounds.top).floatValue();

				cb.showTextAligned(PdfContentByte.ALIGN_CENTER, multiShapeCenter.getLine(l), cx + dx, cy + dy, angle);
			}
		}
		else
			cb.showTextAligned(PdfContentByte.ALIGN_CENTER,
					shapeCenter.text,
					shapeCenter.x + dx + (xyAngleCorrection ? Double.valueOf(Math.cos(angleRad) * shapeTextCenterBounds.exactCenterY()).floatValue() : 0f),
					shapeCenter.y + dy + (xyAngleCorrection ? Double.valueOf(Math.sin(angleRad) * shapeTextCenterBounds.exactCenterY()).floatValue() : 0f),
					angle);

		cb.endText();
		cb.restoreState();
	}
}
