/*
 * Groups the single-method callback interfaces as nested members, so MapControl inherits their
 * names by extending this interface.
 */
package com.fw.map;

/**
 * Callbacks a map view hands back to its owner.
 */
public interface MapListeners {

	interface MapStatusListener {
		void onMapStatusChanged(MapStatus status);
	}

	interface LoadedListener {
		void onMapLoaded();
	}

	interface MyLocationListener {
		void onMyLocationChanged(GeoPoint position);
	}

	interface OnPopClickListener {
		void onPopClick(Marker2 marker);
	}

	interface GeocodeListener {
		void onGeocode(String address);
	}
}
