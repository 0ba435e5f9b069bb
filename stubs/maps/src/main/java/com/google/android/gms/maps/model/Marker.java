/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. A marker on the map: it keeps what its options and
 * later calls gave it, and whether its info window is shown.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final Collection<Marker> map;
	private LatLng position;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final float infoWindowAnchorU;
	private final float infoWindowAnchorV;
	private float rotation;
	private String title;
	private boolean infoWindowShown;

	/** A marker made from options on the map whose markers are held in map. */
	public Marker(MarkerOptions options, Collection<Marker> map) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		infoWindowAnchorU = options.infoWindowAnchorU;
		infoWindowAnchorV = options.infoWindowAnchorV;
		rotation = options.rotation;
		title = options.title;
	}

	public void remove() {
		map.remove(this);
	}

	/**
	 * These setters only store; no getter but getTitle reads anything back, while the real Marker
	 * has getPosition, getRotation and the like.
	 */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}
}
