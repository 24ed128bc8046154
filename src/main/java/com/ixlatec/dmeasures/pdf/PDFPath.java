/*
 * A Path that records each shape twice. One copy goes into an inner Android Path, which answers
 * bounds, emptiness and last-point queries. The other goes as PDF operators into PdfTemplate
 * sub-templates nested in a main template. Shape calls write into the open sub-template, which is
 * created on demand. Paint calls close it into the main template, then apply the operator to the
 * main template and to every sub-template made so far. Calls that cannot be mirrored throw
 * UnsupportedOperationException.
 */
package com.ixlatec.dmeasures.pdf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.lowagie.text.pdf.PdfTemplate;

import harmony.java.awt.Color;
import harmony.java.awt.geom.AffineTransform;

import java.util.ArrayList;

public class PDFPath extends Path {
	/**
	 * Receives each finished sub-template, placed at the origin.
	 */
	PdfTemplate mTemplate;
	ArrayList<PdfTemplate> mSubTemplates = new ArrayList<PdfTemplate>();
	Path mPath;
	PdfTemplate mSubTemplate = null;
	/**
	 * The point of the latest moveTo. Infinity means no moveTo is pending, so getLastPoint asks
	 * the inner path instead.
	 */
	float mMoveX = Float.POSITIVE_INFINITY;
	float mMoveY = Float.POSITIVE_INFINITY;
	
	public PdfTemplate getTemplate() {
		return mTemplate;
	}

	public Path getPath() {
		return mPath;
	}

	/**
	 * Created on first use at the main template's size and recorded, so successive shape calls
	 * share it until endSubTemplate runs.
	 */
	public PdfTemplate getSubTemplate() {
		if (mSubTemplate == null) {
			mSubTemplate = mTemplate.createTemplate(mTemplate.getWidth(), mTemplate.getHeight());			
			mSubTemplates.add(mSubTemplate);
		}
		return mSubTemplate;
	}
	
	public ArrayList<PdfTemplate> getSubTemplates() {
		return mSubTemplates;
	}

	/**
	 * Nests the open sub-template into the main template at (0, 0) and clears it, so the next
	 * shape starts a new one; does nothing if none is open.
	 */
	private void endSubTemplate() {
		if (mSubTemplate != null) {
			mTemplate.addTemplate(mSubTemplate, 0,0);
			mSubTemplate = null;
		}
	}

	public PDFPath(PdfTemplate pTemplate) {
		mTemplate=pTemplate;
		mPath =new Path();
	}

	@Override
	public void addArc(RectF oval, float startAngle, float sweepAngle) {
		beforeEditShape();
		mPath.addArc(oval, startAngle, sweepAngle);
		getSubTemplate().arc(oval.left, oval.top, oval.right, oval.bottom, startAngle, sweepAngle);
		afterEditShape();
	}

	@Override
	public void addCircle(float x, float y, float radius, Direction dir) {
		beforeEditShape();
		mPath.addCircle(x, y, radius, dir);
		getSubTemplate().circle(x, y, radius);
		afterEditShape();
	}

	@Override
	public void addOval(RectF oval, Direction dir) {
		beforeEditShape();
		mPath.addOval(oval, dir);
		getSubTemplate().ellipse(oval.left, oval.top, oval.right, oval.bottom);
		afterEditShape();
	}

	/**
	 * Path-to-path copies cannot be mirrored into the templates.
	 */
	@Override
	public void addPath(Path src, float dx, float dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addPath(Path src, Matrix matrix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addPath(Path src) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addRect(float left, float top, float right, float bottom,
			Direction dir) {
		beforeEditShape();
		mPath.addRect(left, top, right, bottom, dir);
		getSubTemplate().rectangle(left, top, right-left, bottom-top);
		afterEditShape();
	}

	@Override
	public void addRect(RectF rect, Direction dir) {
		beforeEditShape();
		mPath.addRect(rect, dir);
		getSubTemplate().rectangle(rectFToRectangle(rect));
		afterEditShape();
	}

	@Override
	public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
		beforeEditShape();
		mPath.addRoundRect(rect, rx, ry, dir);
		// A PDF rounded rectangle takes one radius, so the two are averaged: rx 4 and ry 8 give 6.
		getSubTemplate().roundRectangle(rect.left, rect.top, rect.width(), rect.height(), (rx + ry) / 2);
		afterEditShape();
	}

	@Override
	public void addRoundRect(RectF rect, float[] radii, Direction dir) {
		throw new UnsupportedOperationException();
	}

	/**
	 * forceMoveTo is ignored; every arc goes through addArc.
	 */
	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle,
			boolean forceMoveTo) {
		arcTo(oval, startAngle, sweepAngle);
	}

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle) {
		addArc(oval, startAngle, sweepAngle);
	}

	/**
	 * Does not call afterEditShape, so a pending moveTo point survives a close.
	 */
	@Override
	public void close() {
		mPath.close();
		getSubTemplate().closePath();
	}

	@Override
	public void computeBounds(RectF bounds, boolean exact) {
		mPath.computeBounds(bounds, exact);
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public FillType getFillType() {
		return mPath.getFillType();
	}

	@Override
	public void incReserve(int extraPtCount) {
		mPath.incReserve(extraPtCount);
	}

	@Override
	public boolean isEmpty() {
		return mPath.isEmpty();
	}

	@Override
	public boolean isInverseFillType() {
		return mPath.isInverseFillType();
	}

	@Override
	public boolean isRect(RectF rect) {
		return mPath.isRect(rect);
	}

	@Override
	public void offset(float dx, float dy, Path dst) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void offset(float dx, float dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		beforeEditShape();
		mPath.quadTo(x1, y1, x2, y2);
		getSubTemplate().curveTo(x1, y1, x2, y2);
		afterEditShape();
	}

	@Override
	public void rCubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Relative calls resolve against getLastPoint, so rLineTo(5, 0) after moveTo(10, 20) draws to
	 * (15, 20).
	 */
	@Override
	public void rLineTo(float dx, float dy) {
		float[] pos = getLastPoint();
		lineTo(pos[0] + dx, pos[1] + dy);
	}

	@Override
	public void rMoveTo(float dx, float dy) {
		float[] pos = getLastPoint();
		moveTo(pos[0] + dx, pos[1] + dy);
	}

	@Override
	public void rQuadTo(float dx1, float dy1, float dx2, float dy2) {
		float[] pos = getLastPoint();
		quadTo(pos[0] + dx1, pos[1] + dy1, pos[0] + dx2, pos[1] + dy2);
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rewind() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(Path src) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFillType(FillType ft) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastPoint(float dx, float dy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void toggleInverseFillType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void transform(Matrix matrix, Path dst) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void transform(Matrix matrix) {
		beforeEditShape();
	    float[] values = new float[9];
	    matrix.getValues(values);
	    AffineTransform at = new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y], 
	    		values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], 
	    		values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
		// The transform goes in front of the shapes already written into each sub-template, so it
		// turns them as mPath.transform turns the path. The open sub-template is then closed, and
		// shapes added afterwards start in a fresh sub-template.
		for (PdfTemplate template : mSubTemplates) {
			byte[] shapes = template.getInternalBuffer().toByteArray();
			template.getInternalBuffer().reset();
			template.transform(at);
			template.getInternalBuffer().append(shapes);
		}
		mPath.transform(matrix);
		endSubTemplate();
		afterEditShape();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void lineTo(float x, float y) {
		beforeEditShape();
		mPath.lineTo(x, y);
		getSubTemplate().lineTo(x, y);
		afterEditShape();
	}

	/**
	 * Skips afterEditShape, so this point stays pending for getLastPoint until the next shape
	 * edit.
	 */
	@Override
	public void moveTo(float x, float y) {
		beforeEditShape();
		mMoveX = x;
		mMoveY = y;
		mPath.moveTo(x, y);
		getSubTemplate().moveTo(x, y);
	}

	private com.lowagie.text.Rectangle rectFToRectangle(RectF rectF) {
		return new com.lowagie.text.Rectangle(rectF.left, rectF.top, rectF.right, rectF.bottom);
	}

	protected void beforeEditShape() {
	}
	/**
	 * Each shape edit except moveTo ends here, so later relative calls measure from the path's
	 * end.
	 */
	protected void afterEditShape() {
		mMoveX = Float.POSITIVE_INFINITY;
		mMoveY = Float.POSITIVE_INFINITY;
	}
	
	/**
	 * With no pending moveTo, walks each contour and keeps the end point of the last one. With a
	 * pending moveTo, or an empty path, returns the stored move values, which are infinity if
	 * nothing was moved to.
	 */
	public float[] getLastPoint() {
		float[] pos = new float[2];
		if ((mMoveX == Float.POSITIVE_INFINITY || mMoveY == Float.POSITIVE_INFINITY) && !mPath.isEmpty()) {
			PathMeasure pm = new PathMeasure(mPath, false);
			do {
				pm.getPosTan(pm.getLength(), pos, null);
			} while (pm.nextContour());
		} else {
			pos[0] = mMoveX;
			pos[1] = mMoveY;
		}
		return pos;
	}

	/**
	 * The colour goes to the main template and to every recorded sub-template, including ones
	 * already nested, after the open one is closed.
	 */
	public void setColorFill(Color color) {
		mTemplate.setColorFill(color);
		endSubTemplate();
		for (PdfTemplate template : mSubTemplates) {
			template.setColorFill(color);
		}
	}

	public void setColorStroke(Color color) {
		mTemplate.setColorStroke(color);
		endSubTemplate();
		for (PdfTemplate template : mSubTemplates) {
			template.setColorStroke(color);
		}
	}

	/**
	 * fill, stroke and fillStroke follow the same order: main template, close the open
	 * sub-template, then every recorded sub-template.
	 */
	public void fill() {
		mTemplate.fill();
		endSubTemplate();
		for (PdfTemplate template : mSubTemplates) {
			template.fill();
		}
	}

	public void stroke() {
		mTemplate.stroke();
		endSubTemplate();
		for (PdfTemplate template : mSubTemplates) {
			template.stroke();
		}
	}

	public void fillStroke() {
		mTemplate.fillStroke();
		endSubTemplate();
		for (PdfTemplate template : mSubTemplates) {
			template.fillStroke();
		}
	}
}
