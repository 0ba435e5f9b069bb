/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. A line on the map: it keeps its points, colour
 * and width.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
	private final Collection<Polyline> map;
	private final List<LatLng> points;
	private final int color;
	private final float width;

	/** A line made from options on the map whose lines are held in map. */
	public Polyline(PolylineOptions options, Collection<Polyline> map) {
		this.map = map;
		// Fixed at creation; the real Polyline has setPoints and setColor.
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public void remove() {
		map.remove(this);
	}
}
