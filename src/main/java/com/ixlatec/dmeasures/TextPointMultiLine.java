/*
 * Stacks text lines vertically under a single label anchor. `addLine` places each new line's rect
 * below the lines so far, or above them when `topToBottom` is false, and grows `bounds` to their
 * union. Each line is remembered in order, and its rect is kept by text for later lookup.
 */
package com.ixlatec.dmeasures;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextPointMultiLine extends TextPoint {

    protected List<String> lines = new ArrayList<String>();
    protected Map<String,Rect> lineBounds = new HashMap<String,Rect>();
    protected int lineSpacing = 0;
    protected boolean topToBottom = true;
    protected Paint.FontMetricsInt fontMetrics;

    public TextPointMultiLine(String text, float x, float y, Rect bounds, float angle, Paint.FontMetricsInt fontMetrics, boolean topToBottom) {
        super(text, x, y, bounds, angle);
        this.fontMetrics = fontMetrics;
        // Uses the font's leading, or half the absolute ascent when leading is 0; for example,
        // ascent -28 with leading 0 gives a spacing of 14.
        this.lineSpacing = fontMetrics.leading == 0 ? (int)Math.abs(fontMetrics.ascent * .5f) : fontMetrics.leading;
        this.topToBottom = topToBottom;
    }

    public TextPointMultiLine(String text, float x, float y, Rect bounds, float angle, Paint.FontMetricsInt fontMetrics) {
        this(text, x, y, bounds, angle, fontMetrics, true);
    }

    public void addLine(String text, Rect subBounds) {
        // An empty `bounds` means no line has been added yet. The first rect is shifted by half
        // the spacing, and `bounds` takes a copy so later unions do not change the stored
        // first-line rect.
        if (bounds.isEmpty())  {
            if (topToBottom)
                subBounds.offset(0, Math.round(lineSpacing * 0.5f) * -1);
            else
                subBounds.offset(0, Math.round(lineSpacing * 0.5f));
            bounds = new Rect(subBounds);
        } else {
            // The caller's rect is moved in place, with left reset to 0. Example: `bounds.bottom`
            // 20 and spacing 14 put the new line's top at 34.
            if (topToBottom)
                subBounds.offsetTo(0, bounds.bottom + lineSpacing);
            else
                subBounds.offsetTo(0, bounds.top - lineSpacing - subBounds.height());
            bounds.union(subBounds);
        }
        lines.add(text);
        // Rects are keyed by line text, so a repeated text replaces the earlier rect, and both
        // indexes then return the later one.
        lineBounds.put(text, subBounds);
    }

    public int size() {
        return lines.size();
    }

    public String getLine(int index) {
        // Indexes at or past the end return null, while a negative index reaches the list and
        // throws.
        return index>=lines.size() ? null : lines.get(index);
    }

    public Rect getLineBounds(int index) {
        return index>=lines.size() ? null : lineBounds.get(getLine(index));
    }

}
