/*
 * Draws a filled circle with an outline, centred in the view and sized by the public radius field.
 * onDraw reads radius each time it runs, so a new value shows on the next redraw.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The geofence circle over the map. The owner sizes the view to 2 * radius and centres it.
 */
public class RingView extends View {
	/** In pixels. */
	public double radius;

	private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RingView(Context context) {
		super(context);
		fill.setColor(0x331E88E5);
		stroke.setColor(0xFF1E88E5);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The outline straddles the path. Pulling the radius in by half the stroke width keeps it
		// inside the view's 2 * radius bounds instead of cut off at the edges.
		float r = (float) radius - stroke.getStrokeWidth() / 2;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fill);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, stroke);
	}
}
