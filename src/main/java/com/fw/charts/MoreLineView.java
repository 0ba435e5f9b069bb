/*
 * Draws a multi-series line chart. Each setter replaces the labels or the series and asks for a
 * redraw. onDraw takes the point count from the longest of the labels and series, and scales
 * values against a maximum rounded up to a multiple of 50. It then draws a five-line grid with
 * values, the thinned bottom labels, and each series as dots joined by lines. All series share one
 * x spacing, so point i of every series sits above label i.
 */
package com.fw.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart of several series sharing one x axis (one bottom label per point): DataSheet's
 * diastolic, systolic and pulse readings, in that order.
 */
public class MoreLineView extends View {
	private static final int[] COLORS = { Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x43, 0xA0, 0x47) };

	private ArrayList<String> bottomTextList = new ArrayList<String>();
	private ArrayList<ArrayList<Integer>> dataList = new ArrayList<ArrayList<Integer>>();
	private int showPopup;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float density;

	public MoreLineView(Context context) {
		this(context, null);
	}

	public MoreLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	/** 0 hides the values; any other mode writes each point's value above it. */
	public void setShowPopup(int mode) {
		showPopup = mode;
		invalidate();
	}

	public void setBottomTextList(ArrayList<String> list) {
		bottomTextList = list == null ? new ArrayList<String>() : list;
		invalidate();
	}

	public void setDataList(ArrayList<ArrayList<Integer>> list) {
		dataList = list == null ? new ArrayList<ArrayList<Integer>>() : list;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The count covers the longest list, so every point gets a slot. When labels and series
		// are all empty, nothing is drawn.
		int count = bottomTextList.size();
		for (ArrayList<Integer> series : dataList) {
			count = Math.max(count, series.size());
		}
		if (count == 0) {
			return;
		}
		float textSize = 11 * density;
		float left = 30 * density, right = getWidth() - 20 * density;
		float top = 2 * textSize + 10 * density, bottom = getHeight() - 2 * textSize;
		// Starting at 1 keeps max positive, so the y scaling never divides by zero, even when
		// every value is zero or negative.
		int max = 1;
		for (ArrayList<Integer> series : dataList) {
			for (Integer value : series) {
				max = Math.max(max, value);
			}
		}
		// Rounds up to the next multiple of 50 above max: 120 becomes 150, and 150 becomes 200, so
		// a value on a multiple still gets headroom. The smallest result is 50.
		max = (max / 50 + 1) * 50;
		// With a single point, step is 0 and everything sits on the left edge.
		float step = count > 1 ? (right - left) / (count - 1) : 0;
		paint.setTextSize(textSize);

		// horizontal grid with its values, every quarter of the range
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= 4; i++) {
			float y = bottom - (bottom - top) * i / 4;
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.GRAY);
			// Integer division: with max 150 the grid values read 0, 37, 75, 112 and 150.
			canvas.drawText(String.valueOf(max * i / 4), left - 4 * density, y + textSize / 3, paint);
		}

		// bottom labels, thinned so they do not overlap
		paint.setTextAlign(Paint.Align.CENTER);
		float labelWidth = 10 * density;
		for (String text : bottomTextList) {
			labelWidth = Math.max(labelWidth, paint.measureText(text) + 6 * density);
		}
		// Skips labels so they fit. Labels 40 px wide with a 15 px step give every = 3, drawing
		// labels 0, 3, 6 and so on. Step is 0 only when count is at most 1, so at most one label
		// exists then.
		int every = step > 0 ? (int) Math.ceil(labelWidth / step) : 1;
		for (int i = 0; i < bottomTextList.size(); i += every) {
			canvas.drawText(bottomTextList.get(i), left + step * i, bottom + textSize * 1.5f, paint);
		}

		for (int s = 0; s < dataList.size(); s++) {
			ArrayList<Integer> series = dataList.get(s);
			// Colours cycle by series index, so a fourth series reuses the first colour.
			paint.setColor(COLORS[s % COLORS.length]);
			paint.setStrokeWidth(2 * density);
			for (int i = 0; i < series.size(); i++) {
				// y is proportional to value / max: 75 out of 150 sits halfway between bottom and
				// top.
				float x = left + step * i, y = bottom - (bottom - top) * series.get(i) / max;
				if (i > 0) {
					// Each segment joins back to the previous point, recomputing its position
					// rather than caching it.
					canvas.drawLine(left + step * (i - 1), bottom - (bottom - top) * series.get(i - 1) / max, x, y, paint);
				}
				canvas.drawCircle(x, y, 3 * density, paint);
				if (showPopup != 0) {
					canvas.drawText(String.valueOf(series.get(i)), x, y - 5 * density, paint);
				}
			}
		}
	}
}
