/*
 * Wraps a Google Maps MapFragment behind the MapControl interface: it inserts the fragment once
 * the activity exists, and when the map arrives asynchronously it registers itself as the map's
 * listener and replays settings requested earlier. Caller overlays (Marker2, Polyline2) are kept
 * by overlay id and linked to the Google objects drawn for them, so adding an id again updates or
 * replaces the drawn item. A second map from Google marker back to Marker2 routes click events.
 * Camera state is mirrored in a MapStatus that setMapStatus writes and onCameraChange refreshes,
 * with the camera listener detached during programmatic moves. A compass marker follows location
 * fixes when enabled, and reverse geocoding runs on a background thread and reports through a
 * handler.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Map view backed by Google Maps: markers, polylines, compass marker, map status and events.
 */
public class GoogleMapView extends BaseMapView implements MapControl, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMyLocationChangeListener {
	/**
	 * Read by onPause and onResume to decide whether to drop or restore the sensor listener, and
	 * by onMyLocationChange to decide whether to draw the compass marker.
	 */
	private boolean compassEnabled;
	private SensorManager sensorManager;
	/**
	 * Created on the first location fix after the compass is enabled, and cleared when the compass
	 * is disabled or the map is cleared.
	 */
	private Marker compassMarker;
	/**
	 * Stays null until onMapReady runs. Methods that check for null skip their work or store it
	 * for replay until then.
	 */
	private GoogleMap map;
	/**
	 * Kept so that onMapReady and onResume can reapply it. onPause turns the map layer off without
	 * changing this flag.
	 */
	private boolean myLocationEnabled;
	private MapControl.LoadedListener loadedListener;
	private MapControl.MapStatusListener statusListener;
	private MapControl.MyLocationListener myLocationListener;
	private MapControl.OnPopClickListener popClickListener;
	private MapControl.GeocodeListener geocodeListener;

	/**
	 * Stored even while the map is null, so that onMapReady can replay the last requested camera
	 * state.
	 */
	private MapStatus mapStatus;
	private Timer mapStatusTimer;

	/**
	 * Keyed by overlay id, with Marker2 or Polyline2 values. The getObject of each value holds the
	 * Google Marker or Polyline drawn for it.
	 */
	private ConcurrentMap<String, Overlay> overlays;
	/**
	 * Entries are added only when a new Google marker is created and are dropped only by
	 * removeAll. The click callbacks use this map to find the caller's Marker2.
	 */
	private ConcurrentMap<Marker, Marker2> markerItems;
	/**
	 * The Google marker whose info window selectMarker last opened. onInfoWindowClick sets it back
	 * to null.
	 */
	private Marker selectedMarker;
	private Context context;

	public GoogleMapView() {
		context = Application.getContext();
		// Initialises the Maps library before any BitmapDescriptorFactory or CameraUpdateFactory
		// call in this class.
		MapsInitializer.initialize(context);
		overlays = new ConcurrentHashMap<String, Overlay>();
		markerItems = new ConcurrentHashMap<Marker, Marker2>();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public static GoogleMapView create() {
		return new GoogleMapView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain the ggMapView container, which onActivityCreated fills with the
		// map fragment.
		return inflater.inflate(R.layout.fmapview_google, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MapFragment fragment = new MapFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.ggMapView, fragment);
		transaction.commit();
		// The map is delivered asynchronously, so every call made before this callback sees a null
		// map.
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				// The adapter inflates its view through getActivity, which is available by the
				// time this runs.
				map.setInfoWindowAdapter(new PopInfoAdapter());
				map.setOnMyLocationChangeListener(GoogleMapView.this);
				map.setOnCameraChangeListener(GoogleMapView.this);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.setOnMarkerClickListener(GoogleMapView.this);
				map.setOnInfoWindowClickListener(GoogleMapView.this);
				map.setOnMapLoadedCallback(GoogleMapView.this);
				// Reapplies a location-layer setting that was requested before the map existed.
				setMyLocationEnabled(myLocationEnabled);
				if (mapStatus != null) {
					// Replays a camera state that setMapStatus stored while the map was null. This
					// also starts the usual cycle that detaches and re-attaches the camera
					// listener.
					setMapStatus(mapStatus);
				}
			}
		});
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
		if (map != null) {
			map.setMyLocationEnabled(myLocationEnabled);
		}
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
		// Uses the orientation sensor at game rate. onPause and onResume repeat this registration
		// and its removal while the flag stays true.
		if (compassEnabled) {
			sensorManager
					.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		} else {
			// Disabling removes the compass marker at once, instead of waiting for the next
			// location fix.
			if (compassMarker != null) {
				compassMarker.remove();
				compassMarker = null;
			}
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	public void setOnFMapStatusChangedListener(MapControl.MapStatusListener listener) {
		statusListener = listener;
	}

	@Override
	public void setOnFMapLoadedListener(MapControl.LoadedListener listener) {
		loadedListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(MyLocationListener listener) {
		myLocationListener = listener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener listener) {
		popClickListener = listener;
	}

	@Override
	public void setOnGeocodeListener(GeocodeListener listener) {
		this.geocodeListener = listener;
	}

	@Override
	public void setMapStatus(MapStatus status) {
		if (AppConfig.getInstance(context).statusFlag)
			Log.i("MapView", "GGMapView.setMapStatus:" + status.toString());
		// Stored before the null check, so a call made before the map is ready is replayed from
		// onMapReady.
		mapStatus = status;
		if (map == null)
			return;
		// Without this, the programmatic move below would reach onCameraChange, which would
		// overwrite mapStatus and notify statusListener.
		map.setOnCameraChangeListener(null);// disable the OnCameraChangeListener
		// The cases are tried in order: both corners, then centre with zoom, then centre alone,
		// then zoom alone. For example, a status with centre set, zoom 15 and no corners takes the
		// second case.
		if (status.getNorthEast() != null && status.getSouthWest() != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(status.getNorthEast().getGcjLat(), status.getNorthEast().getGcjLon()));
			builder.include(new LatLng(status.getSouthWest().getGcjLat(), status.getSouthWest().getGcjLon()));
			// A padding of 0 fits the two corners right to the edges of the view.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
		} else if (status.getCenter() != null && status.getZoom() > 0) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(status.getCenter().getGcjLat(), status.getCenter().getGcjLon()), status.getZoom()));
		} else if (status.getCenter() != null) {
			map.moveCamera(CameraUpdateFactory
					.newLatLng(new LatLng(status.getCenter().getGcjLat(), status.getCenter().getGcjLon())));
		} else if (status.getZoom() > 0) {
			// With zoom only, for example 12, the map keeps its current centre and changes just
			// the zoom.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, status.getZoom()));
		}
		// re-enable the camera listener shortly after the camera has been moved
		if (mapStatusTimer != null)
			mapStatusTimer.cancel();
		// Each call replaces the pending timer, so only the most recent move schedules the
		// re-attach, 100 ms later. The TimerTask runs on a timer thread, so it posts to
		// cameraHandler instead of touching the map there.
		// The task cancels its own timer, not the field, which a later call may already have
		// replaced.
		final Timer timer = new Timer();
		mapStatusTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				cameraHandler.sendEmptyMessage(0);
				timer.cancel();
			}
		}, 100);
	}

	@Override
	public void changeMapType(int mapType, int tileType) {
		// Tile type 2 selects hybrid, and every other value selects normal.
		if (tileType == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setZoom(float zoom) {
		// Clamps to the map's range. For example, a request of 25 with a maximum of 21 becomes 21.
		if (zoom > map.getMaxZoomLevel()) {
			zoom = map.getMaxZoomLevel();
		} else if (zoom < map.getMinZoomLevel()) {
			zoom = map.getMinZoomLevel();
		}
		// An unchanged zoom skips the move. A changed zoom moves the camera with the listener
		// still attached, so onCameraChange also fires.
		if (zoom != map.getCameraPosition().zoom) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom));
			mapStatus.setZoom(zoom);// reset the zoom
		}
	}

	@Override
	public MapStatus getMapStatus() {
		// Fills in the status from the live map when there is none yet, when a field is missing,
		// or when both corner latitudes are exactly 0. Otherwise it returns the stored status
		// unchanged. It returns null if the map and the status are both null.
		if (map != null && (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNorthEast() == null
				|| mapStatus.getSouthWest() == null || (mapStatus.getNorthEast().getWgsLat() == 0 && mapStatus
				.getSouthWest().getWgsLat() == 0))) {
			if (mapStatus == null)
				mapStatus = new MapStatus();
			GeoPoint northEast = new GeoPoint(2, map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, map
					.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
			GeoPoint southWest = new GeoPoint(2, map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, map
					.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
			GeoPoint center = new GeoPoint(2, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
			mapStatus.setZoom(map.getCameraPosition().zoom);
			mapStatus.setCenter(center);
			mapStatus.setNorthEast(northEast);
			mapStatus.setSouthWest(southWest);
		}
		return mapStatus;
	}

	@Override
	public float getMaxZoomLevel() {
		// The map must already be ready, because there is no null check here.
		return map.getMaxZoomLevel();
	}

	@Override
	public float getMinZoomLevel() {
		return map.getMinZoomLevel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the map layer is turned off here. myLocationEnabled keeps its value so that
		// onResume restores it.
		if (map != null)
			map.setMyLocationEnabled(false);
		if (compassEnabled)
			sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map != null)
			map.setMyLocationEnabled(myLocationEnabled);
		if (compassEnabled)
			sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onMyLocationChange(Location myLocationInGcj02) {
		// A fix whose latitude and longitude both lie within 1e-8 degrees of zero is dropped
		// entirely, so neither the compass marker nor the listener sees it.
		if (myLocationInGcj02 == null
				|| (myLocationInGcj02.getLongitude() == 0 && myLocationInGcj02.getLatitude() == 0)
				|| (myLocationInGcj02.getLongitude() < 0.00000001 && myLocationInGcj02.getLatitude() < 0.00000001
						&& myLocationInGcj02.getLongitude() > -0.00000001 && myLocationInGcj02.getLatitude() > -0.00000001))
			return;// ignore locations at (or next to) 0,0
		if (compassEnabled) {
			if (compassMarker == null) {
				MarkerOptions options = new MarkerOptions();
				options.position(new LatLng(myLocationInGcj02.getLatitude(), myLocationInGcj02.getLongitude()));
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_compass));
				options.anchor(0.5f, 0.5f);
				// The rotation is the negative of the camera bearing: a bearing of 30 gives -30.
				// onCameraChange keeps this in step as the camera turns.
				options.rotation(-map.getCameraPosition().bearing);
				compassMarker = map.addMarker(options);
			} else {
				compassMarker.setPosition(new LatLng(myLocationInGcj02.getLatitude(), myLocationInGcj02.getLongitude()));
				compassMarker.setRotation(-map.getCameraPosition().bearing);
			}
		}
		if (myLocationListener != null) {
			// Listeners get the raw fix coordinates wrapped in a GeoPoint.
			myLocationListener.onMyLocationChanged(new GeoPoint(2, myLocationInGcj02.getLatitude(), myLocationInGcj02
					.getLongitude()));
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Every camera change, both user and programmatic once re-attached, overwrites all four
		// mapStatus fields and notifies statusListener. Before any setMapStatus there is no
		// status yet, so one is made.
		if (mapStatus == null)
			mapStatus = new MapStatus();
		// Keeps the compass marker's rotation matched to the new bearing, as in
		// onMyLocationChange.
		if (compassMarker != null)
			compassMarker.setRotation(-position.bearing);
		// The corners come from the projection's visible region, while the centre comes from the
		// camera target passed in.
		GeoPoint northEast = new GeoPoint(2, map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, map
				.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		GeoPoint southWest = new GeoPoint(2, map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, map
				.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		GeoPoint center = new GeoPoint(2, position.target.latitude, position.target.longitude);
		mapStatus.setZoom(position.zoom);
		mapStatus.setCenter(center);
		mapStatus.setNorthEast(northEast);
		mapStatus.setSouthWest(southWest);
		if (AppConfig.getInstance(context).statusFlag)
			Log.i("MapView", "GGMapView.OnFMapStatusChanged:" + mapStatus.toString());
		if (statusListener != null)
			statusListener.onMapStatusChanged(mapStatus);
	}

	@Override
	public void addMarker(Marker2 marker) {
		// While the map is null the marker is neither drawn nor stored, unlike addPolyline.
		if (map != null) {
			// The id must belong to a marker, because a Polyline2 stored under the same id would
			// fail this cast.
			Marker2 oldMarker = (Marker2) overlays.get(marker.getOverlayId());
			// A new Google marker is made when the id is unknown or has no drawn object yet.
			// Otherwise the existing one is updated in place.
			if (oldMarker == null || oldMarker.getObject() == null) {
				MarkerOptions options = new MarkerOptions();
				options.position(new LatLng(marker.getPosition().getGcjLat(), marker.getPosition().getGcjLon()));
				if (marker.getType() == Overlay.TYPE_MARKER) {
					// Centres the icon on the position and puts the info window at the icon's top
					// centre.
					options.icon(BitmapDescriptorFactory.fromResource(marker.getDrawable())).anchor(0.5f, 0.5f)
							.infoWindowAnchor(0.5f, 0.0f);// 居中
				} else if (marker.getType() == Overlay.TYPE_MARKER_BOTTOM) {
					// Puts the bottom centre of the icon on the position.
					options.icon(BitmapDescriptorFactory.fromResource(marker.getDrawable())).anchor(0.5f, 1.0f)
							.infoWindowAnchor(0.5f, 0.0f);// 图标底部为基准
				} else if (marker.getType() == Overlay.TYPE_MARKER_VIEW) {
					// 使用View
					View content = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker,
							null);
					TextView titleView = (TextView) content.findViewById(R.id.textView_map_item);
					ImageView iconImageView = (ImageView) content.findViewById(R.id.imageView_map_item);
					Drawable drawable = context.getResources().getDrawable(marker.getDrawable());
					iconImageView.setImageDrawable(drawable);
					titleView.setText(marker.getTitle());
					// The inflated view is kept in the user data so that a later update can swap
					// its image and redraw it.
					marker.setUserData(content);
					Bitmap bitmap = viewToBitmap(content);
					// The horizontal anchor is half the drawable width divided by the bitmap
					// width. For example, a 40 px drawable in a 200 px bitmap gives 20/200 = 0.1.
					options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(
							(float) ((float) drawable.getIntrinsicWidth() / 2.0 / (float) bitmap.getWidth()), 0.5f).infoWindowAnchor(
							(float) ((float) drawable.getIntrinsicWidth() / 2.0 / (float) bitmap.getWidth()), 0.0f);// drawable居中
				}
				// The snippet becomes the Google title, which PopInfoAdapter needs before it shows
				// a window.
				if (marker.getSnippet() != null && marker.getSnippet().length() > 0)
					options.title(marker.getSnippet());
				Marker googleMarker = map.addMarker(options);
				markerItems.put(googleMarker, marker);
				marker.setObject(googleMarker);
			} else {
				// The update path reuses the drawn marker, so markerItems is not changed here.
				Marker googleMarker = (Marker) oldMarker.getObject();
				if (marker.getType() == Overlay.TYPE_MARKER || marker.getType() == Overlay.TYPE_MARKER_BOTTOM) {
					// The icon is rebuilt only when the drawable resource differs from the one
					// recorded in shownDrawable, which is set at the end of this method.
					if (marker.getDrawable() != oldMarker.getShownDrawable()) {
						googleMarker.setIcon(BitmapDescriptorFactory.fromResource(marker.getDrawable()));
					}
				} else if (marker.getType() == Overlay.TYPE_MARKER_VIEW) {
					if (marker.getDrawable() != oldMarker.getShownDrawable()) {
						View content = (View) oldMarker.getUserData();
						ImageView imageView = (ImageView) content.findViewById(R.id.imageView_map_item);
						imageView.setImageResource(marker.getDrawable());
						googleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(viewToBitmap(content)));
					}
					// Carries the inflated view over to the new Marker2 instance, so that the next
					// update can still find it.
					marker.setUserData(oldMarker.getUserData());
				}
				// An empty snippet leaves the previous title in place.
				if (marker.getSnippet() != null && marker.getSnippet().length() > 0)
					googleMarker.setTitle(marker.getSnippet());
				googleMarker.setPosition(new LatLng(marker.getPosition().getGcjLat(), marker.getPosition().getGcjLon()));
				marker.setObject(googleMarker);
			}
			// Records the drawable that is now shown, for the comparison made on the next update.
			marker.setShownDrawable(marker.getDrawable());
			// The new instance replaces the old one under the same id.
			overlays.put(marker.getOverlayId(), marker);
			// selectMarker looks up the id, now finding this instance, and reopens the info window
			// so a changed title shows.
			if (selectedMarker == marker.getObject())// For refresh
				selectMarker(marker);
		}
	}

	@Override
	public void addPolyline(Polyline2 polyline) {
		if (map != null) {
			Polyline2 oldPolyline = (Polyline2) overlays.get(polyline.getOverlayId());
			if (oldPolyline != null && oldPolyline.getObject() != null) {
				((Polyline) oldPolyline.getObject()).remove();
			}
			PolylineOptions options = new PolylineOptions();
			// Points are added in list order, using their Gcj coordinates.
			for (int i = 0; i < polyline.getPoints().size(); ++i) {
				options.add(new LatLng(polyline.getPoints().get(i).getGcjLat(),
						polyline.getPoints().get(i).getGcjLon()));
			}
			options.color(polyline.getColor());
			options.width(polyline.getWidth());
			polyline.setObject(map.addPolyline(options));
		}
		// The overlay is stored even while the map is null, but with no drawn object. A later call
		// then finds nothing to remove and draws the line fresh.
		overlays.put(polyline.getOverlayId(), polyline);
	}

	@Override
	public void removeAll() {
		if (map != null)
			map.clear();
		// clear() took the compass marker too, so the next fix makes a new one
		compassMarker = null;
		// With the entries gone, the next addMarker for any id creates a fresh Google marker.
		overlays.clear();
		markerItems.clear();
	}

	/* It is for Google Map Marker */
	public static Bitmap viewToBitmap(View view) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void zoomToSpan(List<GeoPoint> geoPoints) {
		// Fewer than two points leave the camera alone. Otherwise the bounds are fitted with 100
		// px of padding.
		if (map == null || geoPoints.size() < 2)
			return;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (int i = 0; i < geoPoints.size(); i++) {
			builder.include(new LatLng(geoPoints.get(i).getGcjLat(), geoPoints.get(i).getGcjLon()));
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
	}

	@Override
	public void selectMarker(Marker2 marker) {
		// Selection is looked up by overlay id. An id that is unknown or not yet drawn is ignored.
		Overlay oldMarker = overlays.get(marker.getOverlayId());
		if (oldMarker == null || oldMarker.getObject() == null)
			return;
		if (oldMarker.getObject().getClass() != Marker.class)
			return;// deal with markers only
		Marker googleMarker = (Marker) oldMarker.getObject();
		// Hides the previous info window, so that only one is open at a time.
		if (selectedMarker != null && selectedMarker != googleMarker)
			selectedMarker.hideInfoWindow();
		selectedMarker = googleMarker;
		selectedMarker.showInfoWindow();
	}

	@Override
	public void clearSelectedMarker() {
		// selectedMarker is kept here, so a later addMarker for the same marker reopens its
		// window.
		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
	}

	// ---------------------
	// ---- Listeners ----
	// ---------------------
	@Override
	public void onMapLoaded() {
		if (loadedListener != null)
			loadedListener.onMapLoaded();
	}

	@Override
	public boolean onMarkerClick(Marker googleMarker) {
		// Markers with no entry, such as the compass marker, get no per-marker callback.
		Marker2 marker = markerItems.get(googleMarker);
		if (marker != null && marker.markerClickListener != null)
			marker.markerClickListener.onMarkerClick(marker);
		return false;// don't disable the default action
	}

	@Override
	public void onInfoWindowClick(Marker googleMarker) {
		// Clears the selection, so that a later addMarker refresh does not reopen the window. The
		// listener may receive null for a marker with no entry.
		googleMarker.hideInfoWindow();
		if (selectedMarker != null)
			selectedMarker.hideInfoWindow();
		selectedMarker = null;
		if (popClickListener != null)
			popClickListener.onPopClick(markerItems.get(googleMarker));
	}

	@Override
	public void moveToPoint(final GeoPoint point) {
		// Despite the name, the camera is not moved. The point is reverse geocoded on a new
		// thread, with up to five results requested, and only the first address line of the first
		// result is posted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(context);
				try {
					@SuppressWarnings("deprecation")
					List<Address> addressList = geocoder.getFromLocation(point.getGcjLat(), point.getGcjLon(), 5);
					if (addressList != null && addressList.size() > 0) {
						Message msg = new Message();
						msg.obj = addressList.get(0).getAddressLine(0);
						geocodeHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					// On an I/O failure, or when there are no results, no callback is made.
					e.printStackTrace();
				}
			}
		}).start();
	}

	// --------------------------
	// ---- Private Helpers  ----
	// --------------------------
	private SensorEventListener sensorListener = new SensorEventListener() {
		private Double lastHeading = 0.0;
		private int heading = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only the first value of the event is read.
			double x = event.values[SensorManager.DATA_X];
			// For example, a reading of 90.4 after 90.0 differs by 0.4 and leaves heading as it
			// was. lastHeading is still updated to 90.4.
			if (Math.abs(x - lastHeading) > 1) {
				heading = (int) x;// only take changes larger than one degree
			}
			lastHeading = x;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Runs on the looper of the thread that built this view. This is where the camera listener is
	 * re-attached after setMapStatus.
	 */
	private Handler cameraHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			map.setOnCameraChangeListener(GoogleMapView.this);// enable the OnCameraChangeListener
		}
	};

	private Handler geocodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception thrown by the geocode listener is caught and printed, so it does not
			// escape the handler.
			try {
				super.handleMessage(msg);
				if (geocodeListener != null)
					geocodeListener.onGeocode((String) msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A single inflated view is reused for every marker's info window, with only its title text
	 * rebound.
	 */
	class PopInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View popView;

		PopInfoAdapter() {
			popView = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_pop_view, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Returning null here and from getInfoWindow leaves a marker to the map's default info
			// window.
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Markers with no title, such as those added without a snippet, do not get the custom
			// window.
			if (marker.getTitle() == null || marker.getTitle().length() <= 0)
				return null;
			bindTitle(marker, popView);
			return popView;
		}

		private void bindTitle(Marker marker, View view) {
			TextView titleView = (TextView) view.findViewById(R.id.textcache);
			titleView.setText(marker.getTitle());
		}
	}

}
