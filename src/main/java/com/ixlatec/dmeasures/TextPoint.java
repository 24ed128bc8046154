/*
 * Holds a label, its anchor point, the angle of the shape it belongs to, the text's own angle, and
 * its measured bounds. Width and height can be overridden, and -1 means the value falls back to
 * the bounds. The shorter constructors chain down to the full one, reusing the shape angle as the
 * text angle and passing -1 for any size left out.
 */
package com.ixlatec.dmeasures;

import android.graphics.Rect;

public class TextPoint {
	public String text;
	public float x;
	public float y;
	public float shapeAngle;
	public float textAngle;
	public Rect bounds;
	private int textWidth = -1;
	private int textHeight = -1;
    public TextPoint(String text, float x, float y, Rect bounds, float angle, float textAngle, int textWidth, int textHeight) {
    	this.text = text;
    	this.x = x;
    	this.y = y;
    	this.bounds = bounds;
    	this.shapeAngle = angle;
    	this.textAngle = textAngle;
    	this.textWidth = textWidth;
    	this.textHeight = textHeight;
    }
    public TextPoint(String text, float x, float y, Rect bounds, float angle) {
    	this(text, x, y, bounds, angle, angle);
    }
    public TextPoint(String text, float x, float y, Rect bounds, float angle, float textAngle) {
    	this(text, x, y, bounds, angle, textAngle, -1);
    }
    public TextPoint(String text, float x, float y, Rect bounds, float angle, float textAngle, int textWidth) {
    	this(text, x, y, bounds, angle, textAngle, textWidth, -1);
    }
    public int getTextWidth() {
    	// Example: with `textWidth` at -1 and bounds 40 wide the result is 40; after
    	// `setTextWidth(25)` it is 25.
    	return this.textWidth>=0 ? this.textWidth : bounds.width();
    }
    public void setTextWidth(int textWidth) {
    	this.textWidth = textWidth;
    }
    public int getTextHeight() {
    	return this.textHeight>=0 ? this.textHeight : bounds.height();
    }
    public void setTextHeight(int textHeight) {
    	this.textHeight = textHeight;
    }
}
