/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. It keeps the settings; there are no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	/**
	 * There are no getters here; the real class has isZoomControlsEnabled and the like.
	 */
	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
