/*
 * Declares everything a map implementation offers: setters for the callback types it inherits from
 * MapListeners, camera and zoom control, adding and clearing markers and polylines, marker
 * selection, geocoding of a moved-to point, and lifecycle calls for the owner to pass on from its
 * own onPause, onResume and onDestroy.
 */
package com.fw.map;

import java.util.List;

/**
 * What MapFragment2 asks of the map view it shows (and offers to its own callers).
 */
public interface MapControl extends MapListeners {

	void setOnFMapStatusChangedListener(MapStatusListener listener);

	void setOnFMapLoadedListener(LoadedListener listener);

	void setOnFMyLocationListener(MyLocationListener listener);

	void setOnPopClickListener(OnPopClickListener listener);

	void setOnGeocodeListener(GeocodeListener listener);

	void setMapStatus(MapStatus status);

	MapStatus getMapStatus();

	void changeMapType(int mapType, int tileType);

	void setZoom(float zoom);

	float getMaxZoomLevel();

	float getMinZoomLevel();

	void setMyLocationEnabled(boolean enabled);

	void addMarker(Marker2 marker);

	void addPolyline(Polyline2 polyline);

	void removeAll();

	void zoomToSpan(List<GeoPoint> geoPoints);

	void selectMarker(Marker2 marker);

	void clearSelectedMarker();

	/** The point's address comes back through the GeocodeListener. */
	void moveToPoint(GeoPoint geoPoint);

	void onPause();

	void onResume();

	void onDestroy();
}
