/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
	String getFormattedValue(float value, AxisBase axis);

	int getDecimalDigits();
}
