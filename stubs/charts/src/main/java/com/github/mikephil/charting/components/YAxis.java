/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	public enum YAxisLabelPosition {
		/**
		 * MPAndroidChart also has INSIDE_CHART.
		 */
		OUTSIDE_CHART
	}

	private YAxisLabelPosition position;

	public YAxis() {
	}

	public void setPosition(YAxisLabelPosition position) {
		this.position = position;
	}
}
