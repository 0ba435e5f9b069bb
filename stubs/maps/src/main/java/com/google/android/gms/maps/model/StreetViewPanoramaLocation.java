/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here.
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
	/**
	 * No links or panoId here.
	 */
	public final LatLng position;

	public StreetViewPanoramaLocation(LatLng position) {
		this.position = position;
	}
}
