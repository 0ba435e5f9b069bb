/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. A panorama that only keeps the position it is
 * set to and reports it as its location.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Keeps the exact position it is given and reports it at once; the real panorama moves to the
 * nearest panorama asynchronously.
 */
public class StreetViewPanorama {
	private StreetViewPanoramaLocation location;

	StreetViewPanorama() {
	}

	public void setPosition(LatLng position) {
		location = new StreetViewPanoramaLocation(position);
	}

	/** Null until a position is set. */
	public StreetViewPanoramaLocation getLocation() {
		return location;
	}
}
