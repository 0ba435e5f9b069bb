/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
	public Legend() {
	}
}
