/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. An axis keeps its range (NaN: taken from the
 * data), granularity, label count and label formatter.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
	float axisMinimum = Float.NaN;
	float axisMaximum = Float.NaN;
	float granularity = 1f;
	int labelCount = 6;
	boolean forceLabels;
	IAxisValueFormatter valueFormatter;

	public void setAxisMinimum(float min) {
		axisMinimum = min;
	}

	public void setAxisMaximum(float max) {
		axisMaximum = max;
	}

	/** NaN where none was set. */
	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}

	public void setGranularity(float granularity) {
		this.granularity = granularity;
	}

	/**
	 * Any count is stored as given, where MPAndroidChart clamps it to between 2 and 25.
	 */
	public void setLabelCount(int count, boolean force) {
		labelCount = count;
		forceLabels = force;
	}

	public void setValueFormatter(IAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}
}
