/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. It draws nothing: it keeps the markers,
 * polylines, map type and camera it is given, and answers the camera, zoom range and visible
 * region from that state (Web Mercator, 256 px tiles, over the size of the MapFragment's view).
 * Camera moves reach the camera-change listener; onMapLoaded is called back once the callback is
 * set. There are no touches or location fixes, so the other listeners are only kept.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final int TILE = 256;
	/** Width and height used while the view is not laid out. */
	private static final int UNLAID_SIZE = 256;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationChangeListener myLocationChangeListener;

	GoogleMap(MapFragment fragment) {
		this.fragment = fragment;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** The map counts as loaded at once: the callback runs next on the main thread. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Nothing is checked here, where the Maps API throws a SecurityException without a
		// location permission.
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target;
		double zoom;
		if (update.bounds != null) {
			// Centre the bounds and take the largest zoom at which they fit in the view less the
			// padding on each side.
			LatLngBounds bounds = update.bounds;
			double north = mercator(bounds.northeast.latitude);
			double south = mercator(bounds.southwest.latitude);
			target = new LatLng(latitude((north + south) / 2),
					(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
			double lngZoom = log2(Math.max(1, width() - 2 * update.padding) * 360.0
					/ (TILE * (bounds.northeast.longitude - bounds.southwest.longitude)));
			double latZoom = log2(Math.max(1, height() - 2 * update.padding) * 2 * Math.PI / (TILE * (north - south)));
			zoom = Math.min(lngZoom, latZoom);
		} else {
			target = update.target;
			zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		camera = new CameraPosition(target, (float) zoom, camera.tilt, camera.bearing);
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public Projection getProjection() {
		double scale = TILE * Math.pow(2, camera.zoom);
		double halfLng = width() / 2.0 * 360 / scale;
		double centre = mercator(camera.target.latitude);
		double halfMercator = height() / 2.0 * 2 * Math.PI / scale;
		LatLng southwest = new LatLng(latitude(centre - halfMercator), camera.target.longitude - halfLng);
		LatLng northeast = new LatLng(latitude(centre + halfMercator), camera.target.longitude + halfLng);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	private int width() {
		View view = fragment.getView();
		// Falls back to 256 px before layout, where the Maps API throws from moveCamera with
		// bounds until the map has been laid out.
		return view != null && view.getWidth() > 0 ? view.getWidth() : UNLAID_SIZE;
	}

	private int height() {
		View view = fragment.getView();
		return view != null && view.getHeight() > 0 ? view.getHeight() : UNLAID_SIZE;
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double latitude(double mercator) {
		return Math.toDegrees(2 * Math.atan(Math.exp(mercator)) - Math.PI / 2);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
