/*
 * Mutable holder for one chart point's two float coordinates, read and written only through its
 * getters and setters.
 */
package com.fw.gps.sostracker.bean;

/**
 * One chart point: x is the reading's index, y its value (temperature or blood oxygen).
 */
public class TemperaturePoint {
	private float x;
	private float y;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
