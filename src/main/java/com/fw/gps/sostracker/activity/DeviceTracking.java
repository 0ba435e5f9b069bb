/*
 * Shows one tracked device and the phone's own position on a map, with a marker, a line between
 * the two, a distance label and an address. A thread started in onResume posts a tick to
 * refreshHandler every second; when refreshCountdown reaches zero, requestTracking polls the
 * server, onResult (id 0) parses the reply into trackingInfo, and locationHandler chooses
 * displayLocation, builds the marker text and moves the camera according to locateMode. Phone
 * fixes from the map fragment update myLocation and rerun the same choice. Command sends return a
 * command id, which is then polled through GetResponse under a 50-second timer and a progress
 * dialog. Every web request reports back through onResult, which branches on the request id given
 * when the request was built.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.DisplayUtils;
import com.fw.gps.util.MarkerStyles;
import com.fw.gps.util.WebServiceRequest;
import com.fw.map.GeoPoint;
import com.fw.map.MapControl;
import com.fw.map.MapFragment2;
import com.fw.map.MapStatus;
import com.fw.map.Marker2;
import com.fw.map.Overlay;
import com.fw.map.Polyline2;
import com.fw.map.utils.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements View.OnClickListener, WebServiceRequest.ResultListener, Marker2.OnMarkerClickListener {
	/**
	 * Created in onCreate; every map call in this class goes through it.
	 */
	private MapFragment2 mapFragment = null;
	/**
	 * Set from the selected device in each onResume and sent with every GetTracking request.
	 */
	private int deviceId = 0;
	//gps type 0=lbs 1=gps 2=wifi 4=beidou 5=glonass
	private int gpsType;
	private Button locationButton;
	private TextView addressText, timeoutText;
	private boolean isResumed;
	/**
	 * Seconds between polls. refreshCountdown drops by one on each refreshHandler message, so
	 * setting it to 1 makes the next message poll at once.
	 */
	private int refreshInterval = 15;
	private int refreshCountdown = 15;
	private PopupWindow setPopup;
	private DeviceInfo trackingInfo;
	/**
	 * myLocation comes only from the map fragment's location listener, after near-zero fixes are
	 * rejected; deviceLocation comes from the last reply; displayLocation is the point that the
	 * marker, route and camera use.
	 */
	private GeoPoint myLocation, deviceLocation, displayLocation;
	/**
	 * Set by onCreate and by manual refreshes. The next locationHandler pass selects the marker
	 * and recenters the camera, then clears the flag.
	 */
	boolean needsRecenter = false;
	Marker2 deviceMarker;
	Polyline2 routeLine;
	/**
	 * Makes the first accepted phone fix in locate mode 0 zoom to fit both points; it is cleared
	 * after any fix handled while resumed.
	 */
	boolean initialCenter = false;
	private Thread refreshThread = null;
	//locate mode 0=fit both 1=self 2=device
	private int locateMode = 0;
	/**
	 * Metres between device and phone. It starts at 1000, so before anything is measured, types 0
	 * and 2 already pass their 500 m and 200 m thresholds and the device's own fix is shown.
	 */
	double distance = 1000.0;
	private String command;
	/**
	 * Counts the GetResponse polls made for the current command; it starts at 1 for the first
	 * poll.
	 */
	private int retryCount;
	/**
	 * Id returned by the server for a sent command, used as CommandID when polling for its
	 * response.
	 */
	private int commandId;
	/**
	 * Filled in onCreate, either from the cached device list or from AppConfig. It decides whether
	 * the refresh button opens the settings popup and which commands are sent.
	 */
	private int deviceModel;
	private ProgressDialog progressDialog;
	Timer timeoutTimer;
	/**
	 * Last known upload interval in seconds, from GetDeviceSetInfo or from a confirmed interval
	 * command; it preselects the dialog's spinner.
	 */
	private int uploadInterval = 30;
	/**
	 * Interval picked in the dialog. The value 30 marks no valid pick and is never copied into
	 * uploadInterval.
	 */
	private int selectedInterval = 30;
	Spinner intervalSpinner;
	LinearLayout dialogLayout;
	AlertDialog.Builder dialogBuilder;

	/**
	 * Handles the one-second ticks from refreshThread, and the extra messages posted on resume and
	 * on manual refresh.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// Worked example: with refreshInterval 15, the countdown shows 15, 14 … 1, and on
				// the tick that reaches 0 a request goes out and the countdown is set back to 15.
				refreshCountdown -= 1;
				if (refreshCountdown <= 0) {
					requestTracking();
                    refreshCountdown = refreshInterval;
				}
				// Replaces the "#n" placeholder in the resource string with the seconds left.
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(refreshCountdown)));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private boolean firstRequest = true;
	private boolean firstAddressRequest = true;

	/**
	 * msg.what is passed on as the step: 0 sends one command type, any other value sends the
	 * other.
	 */
	private Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand(msg.what);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Rebuilds the whole device display from the last parsed trackingInfo. Any exception, for
	 * example a course that is not an integer, ends the pass and is only printed.
	 */
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				deviceLocation = MapFragment2.createGeoPoint(trackingInfo.lat, trackingInfo.lng);
                // Must run before the choice below, because the choice reads the distance it
                // computes.
                updateDistance();
                // The map shows the device's own fix only when it is precise enough for the gap to
                // matter: always for type 1, and for types 0 and 2 only beyond 500 m and 200 m.
                // Otherwise the phone's location stands in, so types 4 and 5 always fall to the
                // phone's location, or to the device's own fix while the phone has none.
                if ((gpsType == 0 && distance > 500.0) || gpsType == 1 || (gpsType == 2 && distance > 200.0)) {
                    displayLocation = deviceLocation;
                } else {
                    displayLocation = myLocation != null ? myLocation : deviceLocation;
                }
                fetchAddress(displayLocation);
                // The marker is created once and reused, so only its position, icon and snippet
                // change on later passes.
                if (deviceMarker == null) {
	                deviceMarker = new Marker2();
	                deviceMarker.setOverlayId("marker_" + deviceId);
	                deviceMarker.setType(Overlay.TYPE_MARKER);
	                deviceMarker.setOnMarkerClickListener(DeviceTracking.this);
                }
                deviceMarker.setPosition(displayLocation);
                // The icon depends on the course, parsed as an int, and on the status code.
                deviceMarker.setDrawable(MarkerStyles.getMarkerIcon(Integer.parseInt(trackingInfo.course), trackingInfo.status));
                String status = "";
                // Status codes 0 to 4 map to resource strings. Any other code leaves the status
                // text empty.
                switch (trackingInfo.status) {
                    case 0:
                        status = getResources().getString(R.string.notenabled);
                        break;
                    case 1:
                        status = getResources().getString(R.string.movement);
                        break;
                    case 2:
                        status = getResources().getString(R.string.stationary);
                        break;
                    case 3:
                        status = getResources().getString(R.string.offline);
                        break;
                    case 4:
	                    status = getResources().getString(R.string.arrears);
	                    break;
                }
                if (trackingInfo.statusDescription != null && trackingInfo.statusDescription.length() > 0) {
                	status += "\n" + trackingInfo.statusDescription;
                }
            	String gpsTypeString = "";
                switch (trackingInfo.gpsType) {
	                case 0:
	                	gpsTypeString = getResources().getString(R.string.LBS);
	                	break;
	                case 1:
						// Chinese and Taiwanese locales get a separate GPS label string.
						if (getResources().getConfiguration().locale.getCountry().equals("CN") || getResources().getConfiguration().locale.getCountry().equals("TW")) {
							gpsTypeString = getResources().getString(R.string.GPS2);
						} else {
		                	gpsTypeString = getResources().getString(R.string.GPS);
						}
	                	break;
	                case 2:
	                	gpsTypeString = getResources().getString(R.string.WiFi);
	                	break;
					case 4:
						gpsTypeString = getResources().getString(R.string.Beidou);
						break;
					case 5:
						gpsTypeString = getResources().getString(R.string.Glonass);
						break;
                }
                // Snippet layout: name, fix type and status on the first line, position time on
                // the next, then speed in km/h and the course as a compass string.
                String content = trackingInfo.name + " " + gpsTypeString + " " + status + "\n" + trackingInfo.positionTime + "\n" + getResources().getString(R.string.speed) + ":" + trackingInfo.speed + "Km/h  " +
                		getResources().getString(R.string.course) + ":" + getResources().getString(MarkerStyles.getCourseStringId(Integer.parseInt(trackingInfo.course)));
                if (trackingInfo.bodyTemperature != null && trackingInfo.bodyTemperature.length() > 0) {
                	content += "\n" + getResources().getString(R.string.body_temperature) + ":" + trackingInfo.bodyTemperature;
                }
				if (trackingInfo.isStop && trackingInfo.stopDuration != null && trackingInfo.stopDuration.length() > 0) {
					// stopDuration is read as minutes. Worked example: 1565 gives day 1, hour
					// (1565 - 1440) / 60 = 2, minute 125 - 120 = 5. The day part is left out when
					// zero, and the hour part is left out only when both day and hour are zero.
					int day = Integer.parseInt(trackingInfo.stopDuration) / (60 * 24);
					int hour = (Integer.parseInt(trackingInfo.stopDuration) - day * (24 * 60)) / 60;
					int minute = Integer.parseInt(trackingInfo.stopDuration)- day * (24 * 60) - hour * 60;
                	content += "\n" + getResources().getString(R.string.parkingTime) + ":" +
							(day > 0 ? (day + getResources().getString(R.string.day)) : "") +
							((hour > 0 || day > 0) ? (hour + getResources().getString(R.string.hour)) : "") +
							minute + getResources().getString(R.string.minute);
				}
                deviceMarker.setSnippet(content);
                mapFragment.addMarker(deviceMarker);
                // The marker is selected only on a recentering pass, so routine polls do not keep
                // selecting it.
                if (needsRecenter) {
                	mapFragment.selectMarker(deviceMarker);
                }

                // Mode 2 follows the shown point on every pass and zooms to 16 only when
                // recentering. Mode 0 fits both points only when recentering. Mode 1 leaves the
                // camera to the phone-fix listener.
                if (locateMode == 2) {
            		MapStatus centerStatus = new MapStatus();
            		centerStatus.setCenter(displayLocation);
            		if (needsRecenter) {
            			centerStatus.setZoom(16);
            		}
					mapFragment.setMapStatus(centerStatus);
                } else if (locateMode == 0) {
                	if (needsRecenter) {
    					zoomToFit();
                	}
                }
                needsRecenter = false;

                // draw route
                drawRoute();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The dialog cannot be cancelled by the user, so it closes only through
	 * dismissProgressHandler: on a result, on timeout or on an error state.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(DeviceTracking.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A second dismissal finds the field null and does nothing. Clearing the field is also what
	 * tells the timeout task that the wait has already ended.
	 */
	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * msg.what 1 means the device answered; any other value means polling gave up. Either way the
	 * timeout timer is stopped.
	 */
	private Handler commandResultHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				dismissProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DeviceTracking.this, R.string.commandsendsuccess, 3000).show();
					// A confirmed interval becomes the new uploadInterval, so the next dialog
					// opens on it.
					if (selectedInterval != 30) {
						uploadInterval = selectedInterval;
					}
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				} else {
					Toast.makeText(DeviceTracking.this, R.string.commandsendtimeout, 3000).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Polls GetResponse for commandId under request id 2, so the reply arrives in onResult's
	 * polling branch. Unlike the other requests, this one uses executeInBackground.
	 */
	private Handler pollResponseHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceRequest request = new WebServiceRequest(DeviceTracking.this, 2, false, "GetResponse");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("CommandID", commandId);
				parameters.put("TimeZones", AppConfig.getInstance(DeviceTracking.this).getTimeZone());
				request.addResultListener(DeviceTracking.this);
				request.executeInBackground(parameters);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * needsRecenter and initialCenter are set first so that the first tracking reply and the first
	 * phone fix both position the camera.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		needsRecenter = true;
		initialCenter = true;

		setContentView(R.layout.devicetracking);
		findViewById(R.id.button_back).setOnClickListener(this);
		Button refreshButton = (Button) findViewById(R.id.button_refresh);
		refreshButton.setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);

        // For login type 0 the model is looked up in the cached device list by the selected id. If
        // there is no match, deviceModel stays 0.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
        	for (int i = 0; i < Application.getDeviceList().length(); i++) {
        		try {
					JSONObject device = Application.getDeviceList().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        } else {
        	deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
        }
		// The same model set is tested again in onClick to decide whether the popup opens, so the
		// two lists must be changed together.
		if (deviceModel == 216 || deviceModel == 217 || deviceModel == 215 || deviceModel == 227 || 
				deviceModel == 212 || deviceModel == 204 || deviceModel == 213 || deviceModel == 154 || deviceModel == 177
				 || deviceModel == 218 
				 || deviceModel == 219 || deviceModel == 220 || deviceModel == 221 || deviceModel == 222 || deviceModel == 223 || deviceModel == 224 
				 || deviceModel == 152 || deviceModel == 225 || deviceModel == 226) {
			refreshButton.setBackgroundResource(R.drawable.set);
		}

		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText(AppConfig.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		timeoutText = (TextView) findViewById(R.id.textView_timeout);

		mapFragment = MapFragment2.newInstance();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.mapView, mapFragment);
		fragmentTransaction.commit();
		mapFragment.setMyLocationEnabled(true);
		// In modes 1 and 2 the camera snaps back to the followed point whenever the centre drifts
		// more than 1e-05 degrees in latitude or longitude, which is about a metre. In mode 0 the
		// user can pan freely.
		mapFragment.setOnFMapStatusChangedListener(new MapControl.MapStatusListener() {
			@Override
			public void onMapStatusChanged(MapStatus mapStatus) {
				GeoPoint center = null;
				if (locateMode == 1) {
					center = myLocation;
				} else if (locateMode == 2) {
					center = displayLocation;
				}
					if (center != null && (Math.abs(center.getWgsLat() - mapStatus.getCenter().getWgsLat()) > 1e-05 || Math.abs(center.getWgsLon() - mapStatus.getCenter().getWgsLon()) > 1e-05)) {
						MapStatus status = new MapStatus();
						status.setCenter(center);
						mapFragment.setMapStatus(status);
					}
			}
		});
		mapFragment.setOnFMyLocationListener(new MapControl.MyLocationListener() {
			@Override
			public void onMyLocationChanged(GeoPoint location) {
				// Fixes within 1e-8 degrees of 0,0 are treated as no fix and ignored.
				if (location == null || (location.getWgsLat() == 0 && location.getWgsLon() == 0) || (location.getWgsLat() < 0.00000001 && location.getWgsLon() < 0.00000001 && location.getWgsLat() > -0.00000001 && location.getWgsLon() > -0.00000001)) {
					return;
				}
				myLocation = location;
				// While paused, the fix is stored but nothing is redrawn.
				if (isResumed) {
            		if (locateMode == 0 && initialCenter) {
    					zoomToFit();
            		} else if (locateMode == 1) {
        				MapStatus status = new MapStatus();
        				status.setCenter(myLocation);
        				mapFragment.setMapStatus(status);
            		} 
					initialCenter = false;
                    drawRoute();
                    updateDistance();
                    // Same precision rule as in locationHandler. If the device fix should be shown
                    // and is already shown, only the route is redrawn; otherwise displayLocation
                    // is switched and locationHandler runs again.
                    if ((gpsType == 0 && distance > 500.0) || gpsType == 1 || (gpsType == 2 && distance > 200.0)) {
                    	if (displayLocation != deviceLocation) {
                            displayLocation = deviceLocation;
                            locationHandler.sendEmptyMessage(0);
                    	} else {
                    		drawRoute();
                    	}
                    } else {
                    	displayLocation = myLocation;
                        locationHandler.sendEmptyMessage(0);
                    }
				}
			}
		});
		mapFragment.setOnGeocodeListener(new MapControl.GeocodeListener() {
			@Override
			public void onGeocode(String address) {
				// An empty address hides the address line instead of showing only the name.
				if (address.length() > 0) {
					addressText.setVisibility(View.VISIBLE);
					addressText.setText(AppConfig.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + address);
				} else {
					addressText.setVisibility(View.GONE);
				}
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each press changes the zoom by one level and disables the button at the
				// fragment's limit, while enabling the opposite button.
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
				if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
				if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapFragment.getMapStatus();			
				// Checked selects map type 2 and unchecked selects type 1, passing the current
				// type as the first argument.
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mapFragment.changeMapType(mapFragment.getMapType(), 2);
				} else {
					mapFragment.changeMapType(mapFragment.getMapType(), 1);
				}
			}
		});
		locationButton = (Button) findViewById(R.id.button_location);
		// Each press cycles the locate mode 0 → 1 → 2 → 0: phone at zoom 16, then device at zoom
		// 16, then fit both. The button icon changes to match.
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locateMode == 0) {
					if (myLocation != null) {
						MapStatus status = new MapStatus();
						status.setZoom(16);
						status.setCenter(myLocation);
						mapFragment.setMapStatus(status);
					}
					locateMode = 1;
					locationButton.setBackgroundResource(R.drawable.location_person);
				} else if (locateMode == 1) {
					if (displayLocation != null) {
						MapStatus status = new MapStatus();
						status.setZoom(16);
						status.setCenter(displayLocation);
						mapFragment.setMapStatus(status);
					}
					locateMode = 2;
					locationButton.setBackgroundResource(R.drawable.location_car);
				} else if (locateMode == 2) {
					locateMode = 0;
					locationButton.setBackgroundResource(R.drawable.location_normal);
					zoomToFit();
				}
			}
		});
		// get device set info
		getDeviceSetInfo(true);
	}

    /**
     * Requests the device's settings under id 121; onResult reads uploadTime from the reply to
     * preselect the interval dialog.
     */
    private void getDeviceSetInfo(boolean enableLoading) {
    	WebServiceRequest request = new WebServiceRequest(this, 121, enableLoading, "GetDeviceSetInfo");
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("DeviceID", AppConfig.getInstance(DeviceTracking.this).getSelectedDevice());
        request.addResultListener(this);
        request.executeOnUi(parameters);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_navi:
			try {
				// Nothing happens until a tracking reply has set deviceLocation.
				if (deviceLocation == null) {
					return;
				}
				Uri uri = null;
				// Any locale that does not contain both "zh" and "hk" gets WGS coordinates. zh_HK
				// gets GCJ coordinates only when the map is Google.
				if (!Locale.getDefault().toString().toLowerCase().contains("zh") || 
						!Locale.getDefault().toString().toLowerCase().contains("hk")) { // not zh_HK
					uri = Uri.parse("geo:" + deviceLocation.getWgsLat() + "," + deviceLocation.getWgsLon());
				} else { // zh_HK
					if (MapFragment2.getMapTypeName().toLowerCase().equals("google")) { // google
						uri = Uri.parse("geo:" + deviceLocation.getGcjLat() + "," + deviceLocation.getGcjLon());
					} else {
						uri = Uri.parse("geo:" + deviceLocation.getWgsLat() + "," + deviceLocation.getWgsLon());
					}
				}
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_panoview:
			// The panorama screen opens only when the map type is 2.
			if (mapFragment.getMapType() == 2) {
				startActivity(new Intent(this, PanoViewG.class));
			}
			break;
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			if (deviceModel == 216 || deviceModel == 217 || deviceModel == 215 || deviceModel == 227 ||
					deviceModel == 212 || deviceModel == 204 || deviceModel == 213 || deviceModel == 154 || deviceModel == 177
					 || deviceModel == 218 
					 || deviceModel == 219 || deviceModel == 220 || deviceModel == 221 || deviceModel == 222 || deviceModel == 152 || deviceModel == 225 || deviceModel == 226
					 || deviceModel == 223 || deviceModel == 224) {
				// A second tap on the button closes the open popup instead of opening another one.
				if (setPopup == null) {
					final View popView = LayoutInflater.from(this).inflate(R.layout.pop_device_tracking_set, null, false);
					setPopup = new PopupWindow(popView, DisplayUtils.dpToPx(this, 100), DisplayUtils.dpToPx(this, 94), true);
					setPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_set));
					setPopup.setFocusable(false);
					popView.findViewById(R.id.tv_single_refresh).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setPopup.dismiss();
							sendSingleRefresh();
							setPopup = null;
						}
					});
					popView.findViewById(R.id.tv_traninterval).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setPopup.dismiss();
							// Listed models get the UPLOAD interval command; all other models get
							// D1.
							if (deviceModel == 150 || deviceModel == 152 || deviceModel == 156 || deviceModel == 159 || 
									deviceModel == 177 || deviceModel == 201 || deviceModel == 202 || deviceModel == 203 || 
									deviceModel == 204 || deviceModel == 216 || deviceModel == 206 || deviceModel == 207 || 
									deviceModel == 154 || deviceModel == 211 || deviceModel == 212 || deviceModel == 213 || 
									deviceModel == 214 || deviceModel == 215 || deviceModel == 217 || deviceModel == 218 || 
									deviceModel == 219 || deviceModel == 220 || deviceModel == 221 || deviceModel == 227 || 
									deviceModel == 222 || deviceModel == 223 || deviceModel == 224 || deviceModel == 225 || 
									deviceModel == 226) {
								showIntervalDialog("UPLOAD");
							} else {
								showIntervalDialog("D1");
							}
							setPopup = null;
						}
					});
					setPopup.showAsDropDown(view, -5, 0);
				} else {
					setPopup.dismiss();
					setPopup = null;
				}
				return;
			}
			// For other models the button refreshes at once: the countdown set to 1 makes the next
			// tick poll, and step 0 is sent as a command.
			firstRequest = true;
			needsRecenter = true;
			firstAddressRequest = true;
			refreshCountdown = 1;
			refreshHandler.sendEmptyMessage(0);
			commandHandler.sendEmptyMessage(0);
			break;
		}
	}

	/**
	 * Offers four fixed intervals, sends the chosen one as commandType with request id 1, and so
	 * starts the command-id polling flow in onResult.
	 */
	private void showIntervalDialog(final String commandType) {
		dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		String intervalItems[]={
    			getResources().getString(R.string.gps_interval_1),
    			getResources().getString(R.string.gps_interval_2),
    			getResources().getString(R.string.gps_interval_3),
                getResources().getString(R.string.gps_interval_4)};
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalItems);
		intervalSpinner = new Spinner(this);
		intervalSpinner.setAdapter(intervalAdapter);
		// Preselects the spinner only when uploadInterval is one of the four offered values; any
		// other value leaves the spinner's default selection.
		switch (uploadInterval) {
		case 60:
			intervalSpinner.setSelection(0);
			break;
		case 600:
			intervalSpinner.setSelection(1);
			break;
		case 3600:
			intervalSpinner.setSelection(2);
			break;
		case 43200:
			intervalSpinner.setSelection(3);
			break;
		}
		dialogLayout.addView(intervalSpinner);
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.traninterval)).setView(dialogLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions 0 to 3 map to 60, 600, 3600 and 43200 seconds. Any other position,
				// such as no selection, gives 30.
				selectedInterval = intervalSpinner.getSelectedItemPosition();
				switch (selectedInterval) {
		        case 0:
		        	selectedInterval = 60;
		            break;        
		        case 1:
		        	selectedInterval = 600;
		            break;  
		        case 2:
		        	selectedInterval = 3600;
		            break;
		        case 3:
		        	selectedInterval = 43200;
		            break;
		        default:
		        	selectedInterval = 30;
				    break;
				}
                sendCommandByApp(commandType, String.valueOf(selectedInterval), 1);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * Worked example: the first message takes the countdown from 1 to 0, sends the request and
	 * resets it to 15. The second message takes it to 14, so the label shows the time to the next
	 * poll.
	 */
	private void sendSingleRefresh() {
		firstRequest = true;
		needsRecenter = true;
		firstAddressRequest = true;
		refreshCountdown = 1;
		refreshHandler.sendEmptyMessage(0);
		refreshHandler.sendEmptyMessage(0);
		// The listed models are sent step 0; all others are sent step 1.
		if (deviceModel == 150 || deviceModel == 203 || deviceModel == 204 || deviceModel == 216 || deviceModel == 219 || deviceModel == 220) {
			commandHandler.sendEmptyMessage(0);
		} else {
			commandHandler.sendEmptyMessage(1);
		}
	}

    /**
     * update distance between device and phone
     */
	private void updateDistance() {
        // Hides the label when either point is unknown or a phone coordinate is exactly 0 or -1.
        if (deviceLocation == null || myLocation == null || myLocation.getWgsLat() == 0 || myLocation.getWgsLon() == 0 || myLocation.getWgsLat() == -1 || myLocation.getWgsLon() == -1) {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
		distance = GeoUtils.getDistance(deviceLocation.getWgsLat(), deviceLocation.getWgsLon(), myLocation.getWgsLat(), myLocation.getWgsLon());
		// Distances over 3E06 metres (3000 km) are hidden.
		if (distance > 3E06) {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
            return;
        }
        if (distance < 1000.0) {
        	// Within 1 km, a precise device fix shows whole metres. Otherwise the label reads
        	// nearby and the locate mode resets to 0.
        	if ((gpsType == 0 && distance > 500.0) || gpsType == 1 || (gpsType == 2 && distance > 200.0)) {
            	((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int) distance + "m");
        	} else {
        		locateMode = 0;
        		locationButton.setBackgroundResource(R.drawable.location_normal);
	            ((TextView) findViewById(R.id.textView_distance)).setText(R.string.nearby);
        	}
        } else {
        	((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int) (distance / 1000) + "km");
        }
	}

    /**
     * Draws a straight two-point line from the shown device point to the phone; it does nothing
     * until both are known. The same Polyline2 is reused with new points.
     */
    public void drawRoute() {
        if (displayLocation != null && myLocation != null) {
            if (routeLine == null) {
        		routeLine = new Polyline2();
	        	routeLine.setColor(Color.rgb(0, 255, 51));
	        	routeLine.setWidth(5);
            }
			List<GeoPoint> points = new ArrayList<GeoPoint>();
			points.add(displayLocation);
			points.add(myLocation);
			routeLine.setPoints(points);
			mapFragment.addPolyline(routeLine);
        }
    }

	/**
	 * Fits both points when both are known; otherwise it centres at zoom 16 on whichever one
	 * exists, preferring the device.
	 */
	private void zoomToFit() {
		if (myLocation != null && displayLocation != null) {
			List<GeoPoint> points = new LinkedList<GeoPoint>();
			points.add(displayLocation);
			points.add(myLocation);
			mapFragment.zoomToSpan(points);
		} else if (displayLocation != null) {
    	    MapStatus status = new MapStatus();
    	    status.setZoom(16);
			status.setCenter(displayLocation);
			mapFragment.setMapStatus(status);
        } else if (myLocation != null) {
    	    MapStatus status = new MapStatus();
    	    status.setZoom(16);
			status.setCenter(myLocation);
			mapFragment.setMapStatus(status);
        }
    }

	/**
	 * Request id 0 routes the reply to the tracking parser. The loading flag is true only for the
	 * first request after open or refresh, because firstRequest is cleared here.
	 */
	private void requestTracking() {
		WebServiceRequest request = new WebServiceRequest(this, 0, firstRequest, "GetTracking");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("Model", 0);
		parameters.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		parameters.put("MapType", MapFragment2.getMapTypeName());
		parameters.put("Language", Locale.getDefault().toString());
		request.addResultListener(this);
		request.executeOnUi(parameters);
		firstRequest = false;
	}

	private void fetchAddress(GeoPoint location) {
		if (firstAddressRequest) {
			addressText.setText(AppConfig.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		}
		// Only zh_CN locales ask the server for an address, under id 200, which lands in
		// onResult's final branch. Other locales only pass the point to mapFragment.moveToPoint.
		if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
			WebServiceRequest request = new WebServiceRequest(this, 200, false, "GetAddressByLatlng");
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Lat", String.valueOf(location.getLat()));
			parameters.put("Lng", String.valueOf(location.getLon()));
			parameters.put("MapType", MapFragment2.getMapTypeName());
			parameters.put("Language", Locale.getDefault().toString());
			request.addResultListener(this);
			request.executeOnUi(parameters);
	        firstAddressRequest = false;
		} else {
			mapFragment.moveToPoint(location);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Interrupting the thread ends its loop through InterruptedException, so a later onResume
		// can start a fresh thread without doubling the ticks.
		isResumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		isResumed = true;
		// The countdown is set to 1 and a message is posted at once, so each resume polls straight
		// away; the new thread's first tick then shows 14.
		deviceId = AppConfig.getInstance(this).getSelectedDevice();
		refreshCountdown = 1;
		refreshHandler.sendEmptyMessage(0);
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						refreshHandler.sendEmptyMessage(0);
	                    Thread.sleep(1 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		mapFragment.onResume();
		super.onResume();
	}

	/**
	 * Request id 101 routes the reply to a branch that only shows toasts for the error codes -1 to
	 * -4.
	 */
	private void sendCommand(int step) {
		WebServiceRequest request = new WebServiceRequest(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SN", "");
		parameters.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		if (step == 0) {
			parameters.put("CommandType", "CR");
		}
		else {
			parameters.put("CommandType", "CR2");
		}
		parameters.put("Model", String.valueOf(deviceModel));
		parameters.put("Paramter", "");
		request.addResultListener(this);
		request.executeOnUi(parameters);
	}

	/**
	 * Uses the caller's requestId; the interval dialog passes 1, which starts progress, timeout
	 * and polling when the reply is a command id.
	 */
	private void sendCommandByApp(String commandType, String param, int requestId) {
		command = commandType;
		WebServiceRequest request = new WebServiceRequest(this, requestId, true, "SendCommandByAPP");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SN", "");
		parameters.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		parameters.put("CommandType", commandType);
		parameters.put("Model", 0);
		parameters.put("Paramter", param);
		request.addResultListener(this);
		request.executeOnUi(parameters);
	}

	@Override
	public void onResult(String method, int id, String result) {
		// Id 0 is a tracking reply. For state 0 a new DeviceInfo replaces the previous one.
		if (id == 0) {
			try {
                JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					trackingInfo = new DeviceInfo();
					trackingInfo.deviceId = AppConfig.getInstance(this).getSelectedDevice();
					trackingInfo.name = AppConfig.getInstance(this).getSelectedDeviceName();
					trackingInfo.positionTime = jsonObject.getString("positionTime");
					trackingInfo.lng = Double.parseDouble(jsonObject.getString("lng"));
					trackingInfo.lat = Double.parseDouble(jsonObject.getString("lat"));
					trackingInfo.course = jsonObject.getString("course");
					trackingInfo.speed = Double.parseDouble(jsonObject.getString("speed"));
					trackingInfo.isStop = jsonObject.getInt("isStop") == 1;
					try {
						if (jsonObject.has("stm")) {
							trackingInfo.stopDuration = jsonObject.getString("stm");
						}
					} catch (Exception e) {}
					try {
						if (jsonObject.has("temp")) {
							trackingInfo.bodyTemperature = jsonObject.getString("temp");
						}
					} catch (Exception e) {}
					trackingInfo.gpsType = jsonObject.getInt("isGPS");
					gpsType = trackingInfo.gpsType;
					trackingInfo.statusDescription = "";
					// A status such as "1-text" gives code 1 and the description "text"; a status
					// without a dash is read as an integer.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] items = jsonObject.getString("status").split("-");
						trackingInfo.status = Integer.parseInt(items[0]);
						if (items.length > 1) {
							trackingInfo.statusDescription = items[1];
						}
					} else {
						trackingInfo.status = jsonObject.getInt("status");
					}
				}
				// Posted whatever the state, so a reply with a non-zero state redraws from the
				// previous trackingInfo.
				locationHandler.sendEmptyMessage(0);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 121) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getInt("state") == 0) {
					if (jsonObject.has("uploadTime") && jsonObject.getString("uploadTime").length() > 0) {
						try {
							uploadInterval = Integer.parseInt(jsonObject.getString("uploadTime"));
						} catch (Exception e) {}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			}
			else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			}
			else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			}
			else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}
			else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			}
			else {
				showProgressHandler.sendEmptyMessage(0);
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				// Any earlier timer is cancelled first, so only one 50-second timeout runs at a
				// time.
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The task runs on the Timer's own thread, and Toast needs a Looper on its
						// calling thread, so the toast is shown from the main thread. The dialog
						// itself is closed by posting to dismissProgressHandler.
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									Toast.makeText(DeviceTracking.this, R.string.commandsendtimeout, 3000).show();
									dismissProgressHandler.sendEmptyMessage(0);
								}
							}
						});
						timeoutTimer = null;
					}
				}, 50000L);
				// Counts the poll about to be posted as the first of at most three.
				retryCount = 1;
				commandId = Integer.parseInt(result);
				pollResponseHandler.sendEmptyMessage(0);
			}
		} else if (id == 2) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					if (jsonObject.getInt("isResponse") == 0) {
						if (retryCount < 3) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount++;
							pollResponseHandler.sendEmptyMessage(0);
						} else {
							commandResultHandler.sendEmptyMessage(0);
						}
					} else {    // successful
						commandResultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 101) {
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			}
			else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			}
			else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			}
			else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}
		}
		else {
			if (result.length() > 0) {
				addressText.setVisibility(View.VISIBLE);
				addressText.setText(AppConfig.getInstance(DeviceTracking.this).getSelectedDeviceName() + ":" + result);
			} else {
				addressText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clicking the marker selects it.
	 */
	@Override
	public void onMarkerClick(Marker2 marker) {
		mapFragment.selectMarker(marker);
	}

}
