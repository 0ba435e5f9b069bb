/*
 * Clips normal ImageView drawing to a circle, so any image shows round. getBitmap gives callers
 * the current bitmap when the drawable is a BitmapDrawable.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to the largest centred circle (avatars).
 */
public class XCRoundImageView extends ImageView {
	private Path clip = new Path();

	public XCRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The bitmap shown now, or null when the image is not a bitmap. */
	public Bitmap getBitmap() {
		Drawable drawable = getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw, so it follows size changes. The radius is half the
		// shorter side, so a 200x100 view shows a circle of radius 50 in its centre.
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip to this view's own drawing, so later drawing on the
		// canvas is not clipped.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
