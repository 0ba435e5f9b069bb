/*
 * Shows a Street View panorama for the selected device in two steps. onCreate attaches an empty
 * panorama fragment and then asks GetTracking for the device's last fix. onResult converts the
 * returned coordinates and positions the panorama once the fragment hands it over asynchronously.
 * The fragment field is the only state the two steps share.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceRequest;
import com.fw.map.GeoPoint;
import com.fw.map.MapFragment2;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Street View panorama at the selected device's last position from GetTracking, in WGS
 * coordinates as the geo: intent of DeviceTracking uses them.
 */
public class PanoViewG extends Activity implements WebServiceRequest.ResultListener {
	private StreetViewPanoramaFragment panoramaFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panoviewg);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		panoramaFragment = new StreetViewPanoramaFragment();
		// The fragment is attached before the request is sent, so onResult always finds
		// panoramaFragment set.
		getFragmentManager().beginTransaction().replace(R.id.panorama, panoramaFragment).commit();

		WebServiceRequest request = new WebServiceRequest(this, 0, true, "GetTracking");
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
	public void onResult(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Any non-zero state shows the no-result toast and leaves the panorama empty. A
			// malformed reply is only logged.
			if (jsonObject.getInt("state") != 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				return;
			}
			// lat and lng arrive as strings and are parsed to doubles before the point is built.
			GeoPoint point = MapFragment2.createGeoPoint(Double.parseDouble(jsonObject.getString("lat")),
					Double.parseDouble(jsonObject.getString("lng")));
			// The point is built through MapFragment2 and its WGS values are read back, so the
			// panorama is placed at getWgsLat and getWgsLon of that point.
			final LatLng position = new LatLng(point.getWgsLat(), point.getWgsLon());
			// The panorama object is delivered later through this callback. That is why position
			// is final: the callback must be able to capture it.
			panoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
				@Override
				public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
					panorama.setPosition(position);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
