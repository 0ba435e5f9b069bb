/*
 * Stand-in for MPAndroidChart 3.0.0 (com.github.mikephil.charting), used because that library
 * can't be had here. Only a parameter type of IValueFormatter here.
 */
package com.github.mikephil.charting.utils;

/**
 * Empty in this stub, unlike the library's class, which tracks the chart's drawing area.
 */
public class ViewPortHandler {
}
