/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
