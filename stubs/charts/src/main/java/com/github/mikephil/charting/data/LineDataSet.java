/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. The entries of one line and how it is drawn.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
	public enum Mode {
		LINEAR
	}

	final List<Entry> entries;
	final String label;
	int color = 0xff8ceaff;
	float lineWidth = 1f;
	boolean drawCircles = true;
	Mode mode = Mode.LINEAR;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries != null ? entries : new ArrayList<Entry>();
		this.label = label;
	}

	public List<Entry> getValues() {
		return entries;
	}

	public int getColor() {
		return color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setLineWidth(float width) {
		// Stored as given, where MPAndroidChart clamps it to 0.2–10 and converts dp to pixels.
		lineWidth = width;
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}
}
