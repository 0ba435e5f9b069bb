/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. One point of a data set.
 */
package com.github.mikephil.charting.data;

public class Entry {
	final float x;
	final float y;

	public Entry(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
