/*
 * Lets the user place or edit a circular geofence: the map center is the fence center, and a seek
 * bar sets the radius in 100-unit steps. onCreate reads an existing fence from the intent, builds
 * the map and its listeners, overlays a centered RingView, and asks the server for the selected
 * device's last position. onResult handles both the save reply (request code 0) and the tracking
 * reply (request code 1). The tracking reply is drawn on the map through updateHandler.
 * updateRadius turns the seek bar value and the current map span into the ring's on-screen size,
 * and runs whenever the zoom or the radius changes.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.model.RingView;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.MarkerStyles;
import com.fw.gps.util.WebServiceRequest;
import com.fw.map.GeoPoint;
import com.fw.map.MapFragment2;
import com.fw.map.MapListeners;
import com.fw.map.MapStatus;
import com.fw.map.Marker2;
import com.fw.map.Overlay;
import com.fw.map.utils.GeoUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements View.OnClickListener, WebServiceRequest.ResultListener {

	private MapFragment2 map = null;
	private TextView radiusText;
	private SeekBar radiusBar;
	private RelativeLayout mapContainer;

	private EditText nameEdit;

	/**
	 * Sent as GeofenceID on save; it stays 0 for a new fence and takes the intent's "id" when
	 * editing.
	 */
	private int geofenceId;

	/**
	 * Center taken from the intent when editing; if either value stays 0, the stored fence is not
	 * used to center the map.
	 */
	private double lat;
	private double lng;

	private DeviceInfo deviceInfo;

	// marker of device in map
	private Marker2 deviceMarker = null;

	// position of device in map
	private GeoPoint devicePoint;

	private GeoPoint myLocation;

	/**
	 * These flags let the first location fix and the first device position each recenter the map
	 * once; onCreate clears both when a stored center is given, so the fence view is kept.
	 */
	boolean firstLocationPending = true;
	boolean firstCenterPending = true;
	/**
	 * Picks what the map stays locked on: 1 follows myLocation, 2 follows devicePoint, 0 follows
	 * nothing.
	 */
	private int centerMode = 0;

	/**
	 * Zoom level used by the last updateRadius, so a status change only resizes the ring when the
	 * zoom really moved.
	 */
	private float zoom;
	private RingView ringView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);

		TextView titleText = (TextView) findViewById(R.id.textView_Title);
		nameEdit = (EditText) findViewById(R.id.editText_name);

		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		findViewById(R.id.button_zoomin).setOnClickListener(this);
		findViewById(R.id.button_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_watchlocat).setOnClickListener(this);
		findViewById(R.id.btn_mlocat).setOnClickListener(this);

		Intent i = getIntent();
		geofenceId = 0;
		if (!i.getBooleanExtra("New", true)) {
			if (i.getStringExtra("lat") != null && i.getStringExtra("lat").length() > 0) {
				lat = Double.parseDouble(i.getStringExtra("lat"));
			}
			if (i.getStringExtra("lng") != null && i.getStringExtra("lng").length() > 0) {
				lng = Double.parseDouble(i.getStringExtra("lng"));
			}
			geofenceId = i.getIntExtra("id", 0);
			nameEdit.setText(i.getStringExtra("name"));
			titleText.setText(getResources().getString(R.string.editelEctronic));
		} else {
			titleText.setText(getResources().getString(R.string.addElectronic));
		}
		radiusText = (TextView) findViewById(R.id.textView_radius);
		radiusBar = (SeekBar) findViewById(R.id.seekBar_Radius);

		// Progress p stands for a radius of (p + 1) * 100, so this inverts it: a radius of "500"
		// gives 500 / 100 - 1 = 4.
		if (i.getStringExtra("radius") != null && i.getStringExtra("radius").length() > 0) {
			radiusBar.setProgress((int) (Double.parseDouble(i.getStringExtra("radius")) / 100 - 1));
		}

		map = MapFragment2.newInstance();
		map.setMyLocationEnabled(true);
		// The ring can only be sized once the map reports its bounds, so the first updateRadius
		// waits for the map to load.
		map.setOnFMapLoadedListener(new MapListeners.LoadedListener() {

			@Override
			public void onMapLoaded() {
				updateRadius();
			}
		});

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.mapView, map);
		ft.commit();

		// A given center opens the map at zoom 12 on the stored fence.
		if (lat != 0 && lng != 0) {
			firstLocationPending = false;
			firstCenterPending = false;
			
			GeoPoint point = MapFragment2.createGeoPoint(lat, lng);

			MapStatus mapStatus = new MapStatus();
			mapStatus.setCenter(point);
			mapStatus.setZoom(12);
			map.setMapStatus(mapStatus);
		}

		map.setOnFMapStatusChangedListener(new MapListeners.MapStatusListener() {

			@Override
			public void onMapStatusChanged(MapStatus status) {
				GeoPoint center = null;
				if (centerMode == 1) {
					// centered on my location
					center = myLocation;
				} else if (centerMode == 2) {
					// centered on device
					center = devicePoint;
				}
				if (center != null) {
					// In a locked mode, a drift of more than 0.00001 degrees in either axis moves
					// the map back onto the tracked point.
					if (Math.abs(center.getWgsLat() - status.getCenter().getWgsLat()) > 0.00001
							|| Math.abs(center.getWgsLon() - status.getCenter().getWgsLon()) > 0.00001) {
						status = new MapStatus();
						status.setCenter(center);
						map.setMapStatus(status);
					}
				}
				if (zoom != status.getZoom()) {
					updateRadius();

				}
			}
		});

		map.setOnFMyLocationListener(new MapListeners.MyLocationListener() {

			@Override
			public void onMyLocationChanged(GeoPoint lastPosition) {
				if (lastPosition == null) {
					return;
				}
				// Fixes at or within 0.00000001 degrees of (0, 0) are taken as no fix and dropped.
				if (lastPosition.getWgsLat() == 0 && lastPosition.getWgsLon() == 0) {
					return;
				}
				if (lastPosition.getWgsLat() < 0.00000001 && lastPosition.getWgsLon() < 0.00000001
						&& lastPosition.getWgsLat() > -0.00000001 && lastPosition.getWgsLon() > -0.00000001) {
					return;
				}

				myLocation = lastPosition;
				// With no lock and no earlier fix, the first real fix frames both points through
				// fitToPoints; in mode 1 each fix recenters the map.
				if (centerMode == 0 && firstLocationPending) {
					// map view not centered yet, change center to show both
					// device and my location
					fitToPoints();
				} else if (centerMode == 1) {
					// centered to my location, change the center to new
					// location
					MapStatus mapStatus = new MapStatus();
					mapStatus.setCenter(myLocation);
					map.setMapStatus(mapStatus);
				}

				firstLocationPending = false;
			}
		});

		ringView = new RingView(this);
		mapContainer = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ringParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ringParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		mapContainer.addView(ringView, ringParams);

		findViewById(R.id.button_increase).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (radiusBar.getProgress() < radiusBar.getMax()) {
					radiusBar.setProgress(radiusBar.getProgress() + 1);
					updateRadius();
				}
			}
		});

		findViewById(R.id.button_reduce).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (radiusBar.getProgress() > 0) {
					radiusBar.setProgress(radiusBar.getProgress() - 1);
					updateRadius();
				}
			}
		});
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The map type is switched between values 2 and 1, depending on the checkbox.
				map.getMapStatus();
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {

					map.changeMapType(map.getMapType(), 2);
				} else {

					map.changeMapType(map.getMapType(), 1);
				}
			}
		});

		// Dragging the bar also resizes the ring, so the +/- buttons and the drag share one path.
		radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateRadius();
			}
		});

		requestTracking();
	}

	@Override
	public void onClick(View v) {
		MapStatus status;
		switch (v.getId()) {
		case R.id.button_back:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.button_save:
			// The name must be non-empty after trimming; otherwise a toast is shown and nothing is
			// sent.
			if (nameEdit.getText().toString().trim() == null || nameEdit.getText().toString().trim().length() == 0) {
				Toast.makeText(this, R.string.name_empty, Toast.LENGTH_LONG).show();
				return;
			}
			// The fence center saved is the current map center in GCJ coordinates, not the device
			// position. Progress 4, for example, saves a radius of 500.
			double lat = map.getMapStatus().getCenter().getGcjLat();
			double lng = map.getMapStatus().getCenter().getGcjLon();
			double radius = 0;
			try {
				radius = (radiusBar.getProgress() + 1) * 100;
				if (radius < 100) {
					Toast.makeText(this, R.string.radius_error_100, Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception ex) {
				Toast.makeText(this, R.string.radius_error, Toast.LENGTH_LONG).show();
				return;
			}

			WebServiceRequest request = new WebServiceRequest(this, 0, true, "SaveGeofence");
			HashMap<String, Object> params = new HashMap<String, Object>();

			// Login type 0 sends the stored user id; any other login type sends -1.
			if (AppConfig.getInstance(this).getLoginType() == 0) {
				params.put("UserID", AppConfig.getInstance(this).getUserId());
			} else {
				params.put("UserID", -1);
			}
			params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
			params.put("GeofenceName", nameEdit.getText().toString().trim());
			params.put("Remark", "");
			params.put("Lat", String.valueOf(lat));
			params.put("Lng", String.valueOf(lng));
			params.put("Radius", String.valueOf(radius));
			params.put("GeofenceID", geofenceId);
			params.put("MapType", MapFragment2.getMapTypeName());
			request.addResultListener(this);
			request.executeOnUi(params);
			break;

		case R.id.btn_mlocat:
			if (myLocation != null) {
				status = new MapStatus();
				status.setZoom(16);
				status.setCenter(myLocation);
				map.setMapStatus(status);
			}
			break;

		case R.id.btn_watchlocat:
			if (devicePoint != null) {
				status = new MapStatus();
				status.setZoom(16);
				status.setCenter(devicePoint);
				map.setMapStatus(status);
			}
			break;
		case R.id.button_zoomin:
			map.setZoom(map.getMapStatus().getZoom() + 1);
			// After each step, the button that reached the zoom limit is disabled and the opposite
			// button is enabled again.
			if (map.getMapStatus().getZoom() >= map.getMaxZoomLevel()) {
				findViewById(R.id.button_zoomin).setEnabled(false);
			}
			findViewById(R.id.button_zoomout).setEnabled(true);
			break;

		case R.id.button_zoomout:
			map.setZoom(map.getMapStatus().getZoom() - 1);
			if (map.getMapStatus().getZoom() <= map.getMinZoomLevel()) {
				findViewById(R.id.button_zoomout).setEnabled(false);
			}
			findViewById(R.id.button_zoomin).setEnabled(true);
			break;
		}
	}

	/**
	 * Frames whichever points are known: both through zoomToSpan, or a single point at zoom 16.
	 * With neither known it does nothing.
	 */
	private void fitToPoints() {
		if (myLocation != null && devicePoint != null) {
			List<GeoPoint> pts = new LinkedList<GeoPoint>();
			pts.add(devicePoint);
			pts.add(myLocation);
			map.zoomToSpan(pts);
		} else if (devicePoint != null) {
			MapStatus mapStatus = new MapStatus();
			mapStatus.setZoom(16);
			mapStatus.setCenter(devicePoint);
			map.setMapStatus(mapStatus);

		} else if (myLocation != null) {
			MapStatus mapStatus = new MapStatus();
			mapStatus.setZoom(16);
			mapStatus.setCenter(myLocation);
			map.setMapStatus(mapStatus);
		}
	}

	/**
	 * The ring radius in pixels is radius / (ground width of the map) * container width. For
	 * example, 500 / 2000 * 1080 gives 270 px, so the ring is 540 px wide with 270 px margins. The
	 * width is measured along the north-east latitude, from the east edge to the west edge.
	 */
	private void updateRadius() {
		zoom = map.getMapStatus().getZoom();
		int radius = (radiusBar.getProgress() + 1) * 100;
		radiusText.setText(getResources().getString(R.string.radius) + " " + radius + " m");
		double rulerLength = GeoUtils.getDistance(map.getMapStatus().getNorthEast().getWgsLat(),
				map.getMapStatus().getNorthEast().getWgsLon(), map.getMapStatus().getNorthEast().getWgsLat(), map.getMapStatus().getSouthWest()
						.getWgsLon());

		double ringRadius = radius / rulerLength * mapContainer.getWidth();

		ringView.radius = ringRadius;
		RelativeLayout.LayoutParams ringParams = (RelativeLayout.LayoutParams) ringView.getLayoutParams();
		// The size and margins are written into the existing layout params so that the ring stays
		// centered in the container.
		ringParams.height = ringParams.width = (int) ringRadius * 2;
		ringParams.setMargins((mapContainer.getWidth() - ringParams.width) / 2, (mapContainer.getHeight() - ringParams.height) / 2,
				(mapContainer.getWidth() - ringParams.width) / 2, (mapContainer.getHeight() - ringParams.height) / 2);
	}

	/**
	 * Request code 1 sends the reply to the tracking branch of onResult.
	 */
	private void requestTracking() {
		WebServiceRequest request = new WebServiceRequest(this, 1, false, "GetTracking");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapTypeName());
		params.put("Language", Locale.getDefault().toString());
		request.addResultListener(this);
		request.executeOnUi(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map is paused before the activity and resumed after it, so it is only active while
		// the activity is in the foreground.
		map.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		map.onResume();
	}

	@Override
	public void onResult(String action, int requestCode, String response) {
		// The save reply is read as an integer; a value above 0 means success, and the activity
		// finishes with RESULT_FIRST_USER.
		if (requestCode == 0) {
			if (Integer.parseInt(response) > 0) {
				Toast.makeText(this, R.string.saveSucess, Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			} else {
				Toast.makeText(this, R.string.savefailed, Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 1) {
			try {
				JSONObject allData = new JSONObject(response);
				// Only state 0 fills deviceInfo; the map update message is sent in every case that
				// parses.
				if (allData.getInt("state") == 0) {
					deviceInfo = new DeviceInfo();
					deviceInfo.deviceId = AppConfig.getInstance(this).getSelectedDevice();
					deviceInfo.name = AppConfig.getInstance(this).getSelectedDeviceName();
					deviceInfo.positionTime = allData.getString("positionTime");
					deviceInfo.lng = Double.parseDouble(allData.getString("lng"));
					deviceInfo.lat = Double.parseDouble(allData.getString("lat"));
					deviceInfo.course = allData.getString("course");
					deviceInfo.speed = Double.parseDouble(allData.getString("speed"));
					deviceInfo.isStop = allData.getInt("isStop") == 1;
					deviceInfo.statusDescription = "";
					// A status like "2-Low" gives status 2 and statusDescription "Low".
					if (allData.getString("status").indexOf("-") >= 0) {
						String[] statusParts = allData.getString("status").split("-");
						deviceInfo.status = Integer.parseInt(statusParts[0]);
						if (statusParts.length > 1) {
							deviceInfo.statusDescription = statusParts[1];
						}
					} else {
						deviceInfo.status = allData.getInt("status");
					}

				}
				updateHandler.sendEmptyMessage(0);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds the device marker once and then reuses it, moving it and resetting its icon from
	 * course and status on each update. The first update also centers or frames the map, depending
	 * on centerMode.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				devicePoint = MapFragment2.createGeoPoint(deviceInfo.lat, deviceInfo.lng);

				if (deviceMarker == null) {
					deviceMarker = new Marker2();
					deviceMarker.setOverlayId("marker");
					deviceMarker.setType(Overlay.TYPE_MARKER);
				}

				deviceMarker.setPosition(devicePoint);
				// The icon is chosen from course, which is parsed as an integer, and from the
				// status code.
				deviceMarker.setDrawable(MarkerStyles.getMarkerIcon(Integer.parseInt(deviceInfo.course), deviceInfo.status));

				map.addMarker(deviceMarker);

				if (centerMode == 2) {
					MapStatus mapStatus = new MapStatus();
					mapStatus.setCenter(devicePoint);
					if (firstCenterPending)
						mapStatus.setZoom(16);

					map.setMapStatus(mapStatus);

				} else if (centerMode == 0 && firstCenterPending) {
					// map view not centered yet, change center to show both
					// device and my location
					fitToPoints();
				}

				firstCenterPending = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press outside the focused EditText the soft keyboard is hidden; the press is then
		// dispatched normally. Other actions go to the window first and fall back to onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

			}
			return super.dispatchTouchEvent(event);
		}
		if (this.getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return this.onTouchEvent(event);
	}

	/** Tells whether the touch lands outside the focused EditText. */
	public boolean isTouchOutsideEditText(View view, MotionEvent event) {
		if (view != null && (view instanceof EditText)) {
			int[] location = { 0, 0 };
			view.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left + view.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
