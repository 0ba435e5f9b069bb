/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. The data sets of a line chart and how their
 * values are labelled.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Arrays;
import java.util.List;

public class LineData {
	final List<LineDataSet> dataSets;
	boolean drawValues = true;
	float valueTextSize = 9f;
	IValueFormatter valueFormatter;

	public LineData(LineDataSet... dataSets) {
		this.dataSets = Arrays.asList(dataSets);
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * Kept on LineData only, where MPAndroidChart passes the setting on to every data set.
	 */
	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setValueFormatter(IValueFormatter formatter) {
		valueFormatter = formatter;
	}
}
