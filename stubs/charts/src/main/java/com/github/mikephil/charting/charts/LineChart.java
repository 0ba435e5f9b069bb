/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. A plain view that keeps the data, axes,
 * description, legend and settings it is given. It draws each data set as a straight line over
 * the axes' ranges (or the data's, where an axis has none), or the no-data text while it has no
 * data; there are no labels, animation, touch handling or scrolling.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Description description = new Description();
	private LineData data;
	private String noDataText = "No chart data available.";
	private boolean touchEnabled = true;
	private boolean scaleEnabled = true;
	private boolean dragEnabled = true;
	private boolean pinchZoom;
	private boolean drawGridBackground;
	private boolean drawBorders;
	private float visibleXRangeMinimum;
	private float visibleXRangeMaximum = Float.MAX_VALUE;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	/**
	 * Only stored here; this stub has no touch handling at all. In MPAndroidChart these flags
	 * control how the chart responds to touch, drag and pinch gestures.
	 */
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setDrawBorders(boolean enabled) {
		drawBorders = enabled;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public void setData(LineData data) {
		this.data = data;
	}

	public LineData getData() {
		return data;
	}

	/** Drops the data, so the no-data text shows. */
	public void clear() {
		data = null;
		invalidate();
	}

	/**
	 * Only stored and never used in drawing. In MPAndroidChart this limits how much of the x range
	 * is shown at once.
	 */
	public void setVisibleXRangeMaximum(float maxXRange) {
		visibleXRangeMaximum = maxXRange;
	}

	public void setVisibleXRange(float minXRange, float maxXRange) {
		visibleXRangeMinimum = minXRange;
		visibleXRangeMaximum = maxXRange;
	}

	/** No animation: the chart is drawn again at once. */
	public void animateX(int durationMillis) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null) {
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(12 * getResources().getDisplayMetrics().density);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
		for (LineDataSet set : data.getDataSets()) {
			for (Entry entry : set.getValues()) {
				xMin = Math.min(xMin, entry.getX());
				xMax = Math.max(xMax, entry.getX());
				yMin = Math.min(yMin, entry.getY());
				yMax = Math.max(yMax, entry.getY());
			}
		}
		xMin = Float.isNaN(xAxis.getAxisMinimum()) ? xMin : xAxis.getAxisMinimum();
		xMax = Float.isNaN(xAxis.getAxisMaximum()) ? xMax : xAxis.getAxisMaximum();
		// The y range comes from the left axis only, and the right axis is ignored. In
		// MPAndroidChart each data set is scaled against the axis it depends on, left or right.
		yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? yMin : axisLeft.getAxisMinimum();
		yMax = Float.isNaN(axisLeft.getAxisMaximum()) ? yMax : axisLeft.getAxisMaximum();
		float xSpan = Math.max(xMax - xMin, 1f), ySpan = Math.max(yMax - yMin, 1f);
		paint.setStyle(Paint.Style.STROKE);
		for (LineDataSet set : data.getDataSets()) {
			List<Entry> entries = set.getValues();
			Path line = new Path();
			for (int i = 0; i < entries.size(); i++) {
				float x = (entries.get(i).getX() - xMin) / xSpan * getWidth();
				float y = getHeight() - (entries.get(i).getY() - yMin) / ySpan * getHeight();
				if (i == 0)
					line.moveTo(x, y);
				else
					line.lineTo(x, y);
			}
			paint.setColor(set.getColor());
			paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
			canvas.drawPath(line, paint);
		}
	}
}
