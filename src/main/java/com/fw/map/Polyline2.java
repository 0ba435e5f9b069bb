/*
 * A line overlay of GeoPoints with color and width, whose constructor marks its type as
 * TYPE_POLYLINE. The points list is stored as passed, not copied.
 */
package com.fw.map;

import java.util.List;

public class Polyline2 extends Overlay {
	private int color;
	private int width;
	private List<GeoPoint> points;
	
	public Polyline2() {
		super();
		setType(Overlay.TYPE_POLYLINE);
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = points;
	}
}
