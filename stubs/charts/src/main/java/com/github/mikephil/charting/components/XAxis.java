/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	public enum XAxisPosition {
		/**
		 * MPAndroidChart also has TOP, its default position, and BOTH_SIDED, TOP_INSIDE and
		 * BOTTOM_INSIDE.
		 */
		BOTTOM
	}

	private XAxisPosition position;
	private boolean avoidFirstLastClipping;
	private float labelRotationAngle;

	public XAxis() {
	}

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public void setAvoidFirstLastClipping(boolean enabled) {
		avoidFirstLastClipping = enabled;
	}

	public void setLabelRotationAngle(float angle) {
		labelRotationAngle = angle;
	}
}
