/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the Maps API class, this stub offers no getters like getPosition; settings stay
 * package-private.
 */
public final class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	float infoWindowAnchorU = 0.5f;
	float infoWindowAnchorV = 0.0f;
	float rotation;
	String title;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		infoWindowAnchorU = u;
		infoWindowAnchorV = v;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
