/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. What every chart component keeps: whether it is
 * enabled, and its text size.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
	boolean enabled = true;
	float textSize = 10f;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Stored as given, where MPAndroidChart clamps it to 6–24 and converts dp to pixels.
	 */
	public void setTextSize(float size) {
		textSize = size;
	}
}
