/*
 * Plays back a device's history track on a map. The stored reply is parsed into DeviceInfo records
 * once the map fragment reports it has loaded, the route is drawn as a polyline, and a seek bar
 * indexes the records, with each progress change moving a single marker to that record. Playback
 * is a background thread that posts messages to playHandler at a rate set by the speed bar. On the
 * UI thread the handler moves the seek bar forward one step and unchecks the play box at the end.
 * The recenterPending flag makes the next point shown zoom in and select the marker.
 */
package com.fw.gps.sostracker.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.fw.gps.model.DeviceInfo;
import com.fw.gps.sostracker.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.MarkerStyles;
import com.fw.map.GeoPoint;
import com.fw.map.MapControl;
import com.fw.map.MapFragment2;
import com.fw.map.MapStatus;
import com.fw.map.Marker2;
import com.fw.map.Overlay;
import com.fw.map.Polyline2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements Marker2.OnMarkerClickListener {

	private MapFragment2 mapFragment=null;
	/**
	 * One polyline and one marker are created lazily and then reused for every update.
	 */
	Polyline2 routeLine;
	Marker2 pointMarker;
	
	private SeekBar playSeekBar;
	private SeekBar speedSeekBar;
	private CheckBox playCheckBox;
	private Button backButton;
	private List<DeviceInfo> records;
	/**
	 * When true, the next showPoint call zooms to 16 and selects the marker. showPoint then clears
	 * it.
	 */
	boolean recenterPending=false;
	
	private Thread playThread=null;
	// advances the playback position by one step per message while playing
	private Handler playHandler = new Handler(){  
	     @Override  
	     public void handleMessage(Message msg) {  
	        try {
				if (playCheckBox.isChecked()) {
					// Moving the bar triggers onProgressChanged and so showPoint. Unchecking at
					// the end fires the play box listener, which stops the thread.
					if (playSeekBar.getProgress() < playSeekBar.getMax()) {
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					} else {
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	     }  
	};  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		records = new LinkedList<DeviceInfo>();
		setContentView(R.layout.devicehistoryview);
		
		backButton = (Button) findViewById(R.id.mylocation_button_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DeviceHistoryView.this.finish();
			}
		});

		this.mapFragment = MapFragment2.newInstance();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapFragment);
		transaction.commit();
		
		// History is loaded only after the map reports it is ready. historyResult is then cleared so
		// the reply is consumed once; a later report without a reply leaves the route as it is.
		this.mapFragment.setOnFMapLoadedListener(new MapControl.LoadedListener() {
			@Override
			public void onMapLoaded() {
				if (AppConfig.getInstance(DeviceHistoryView.this).historyResult == null) {
					return;
				}
				loadHistory(AppConfig.getInstance(
						DeviceHistoryView.this).historyResult);
				AppConfig.getInstance(
						DeviceHistoryView.this).historyResult=null;
			}
		});

		this.playCheckBox=(CheckBox)findViewById(R.id.checkBox_play);
		playCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// If the bar is already at its end, playback restarts from the first record. The
				// bar is locked while playing so the user cannot drag against the thread.
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() >= playSeekBar.getMax()) {
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
					play();
				} else {
					playSeekBar.setEnabled(true);
					stop();
				}
				
			}});
		this.playSeekBar=(SeekBar)findViewById(R.id.seekBar_play);
		this.speedSeekBar=(SeekBar)findViewById(R.id.seekBar_Speed);
		
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				showPoint(progress);
				
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}});
		
		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// Zoom moves by one level. Each button disables itself at the fragment's limit and
				// turns the opposite button back on.
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()+1);
				if(mapFragment.getMapStatus().getZoom()>=mapFragment.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}});
		
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				mapFragment.setZoom(mapFragment.getMapStatus().getZoom()-1);
				if(mapFragment.getMapStatus().getZoom()<=mapFragment.getMinZoomLevel()){
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}});
		
		CheckBox satelliteCheckBox=(CheckBox)findViewById(R.id.checkBox_maptype);
		satelliteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapFragment.getMapStatus();
				
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					// Map type 2 is used when the box is checked and 1 when it is not. The current
					// type is passed as the first argument.
					mapFragment.changeMapType(mapFragment.getMapType(), 2);
				}else{
					mapFragment.changeMapType(mapFragment.getMapType(), 1);
				}
				 		
			}
		});
	}
	private void play(){
		
		playThread=new Thread(new Runnable(){

			public void run() {
				try{
					// keeps stepping until the thread is interrupted; a higher speed value gives a shorter delay
					while(true){
						// Delay in milliseconds is 20 × 2^(5 × (100 − speed)/100). For speed 100
						// this gives 20, for 50 about 113, and for 0 it gives 640.
						long newDelay=(long)(20*Math.pow(2, ((double)(100-speedSeekBar.getProgress())/100)*5));
						playHandler.sendEmptyMessage(0);
						Thread.sleep(newDelay);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}});
		playThread.start();
		
	}
	private void stop(){
		if(playThread!=null){
			// Interrupting the sleep throws InterruptedException inside run, and that ends the
			// loop.
			playThread.interrupt();
		}
		playThread=null;
	}
	private void loadHistory(String historyJson){
		try{
			JSONObject json=new JSONObject (historyJson);
			// Records are cleared before the state is checked, so a reply with a non-zero state
			// leaves the list empty and closes the screen below.
			this.records.clear();
			int state=json.getInt("state");
			if(state==0){
				JSONArray array = json.getJSONArray("devices");
				int size = array.length();
				for (int i = 0; i < size; ++i) {
					JSONObject object = array.getJSONObject(i);
					
					DeviceInfo device = new DeviceInfo();
					// Every record takes its id and name from the selected device, because the
					// reply items carry only position fields.
					device.deviceId = AppConfig.getInstance(DeviceHistoryView.this).getSelectedDevice() ;
					device.name = AppConfig.getInstance(DeviceHistoryView.this).getSelectedDeviceName();
					device.positionTime = object.getString("pt");
					device.lng = Double.parseDouble(object.getString("lng"));
					device.lat = Double.parseDouble(object.getString("lat"));
					device.course = object.getString("c");
					device.speed = Double.parseDouble(object.getString("s"));
					device.isStop = object.getInt("stop") == 1;
					device.gpsType = object.getInt("g");
					device.stopDuration = object.getString("stm");
					// Status 2 marks a stop and 1 marks movement. MarkerStyles uses the status
					// together with the course to pick the icon.
					if (device.isStop) {
						device.status = 2;
					} else {
						device.status = 1;
					}
					this.records.add(device);
				}
			}
			
			if (this.records.size()==0) {
				Toast.makeText(DeviceHistoryView.this, R.string.no_result, Toast.LENGTH_LONG)
						.show();
				this.finish();
			} else {
				drawRoute();
				checkRouteReady();
				this.recenterPending = true;
				// A bar already at 0 of the same maximum reports no change to either call below, so
				// the first point is shown here.
				if (playSeekBar.getProgress() == 0 && playSeekBar.getMax() == records.size() - 1) {
					showPoint(0);
				}
				playSeekBar.setProgress(0);
				playSeekBar.setMax(records.size() - 1);
			} 
			
		}catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be read is reported and closes the screen, as an empty one does.
			Toast.makeText(DeviceHistoryView.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			this.finish();
		}
		
	}
	public void drawRoute() {
		
		// A line needs at least two records, and the deduplicated list needs at least two points.
		if (this.records.size()<2) {
			return ;
		}
		if(routeLine==null){
			routeLine = new Polyline2();
			routeLine.setColor(Color.rgb(42, 158, 0));
			routeLine.setWidth(10);
			
		}
		List<GeoPoint> points=new ArrayList<GeoPoint>();
		
		for(int i=0;i<records.size();i++){
			GeoPoint point = MapFragment2.createGeoPoint(records.get(i).lat, records.get(i).lng);
			// A point is skipped only when it equals the last point kept. For example, A, A, B
			// becomes A, B, while A, B, A keeps all three.
			if(points.size()>0){
				if(points.get(points.size()-1).getWgsLat()==point.getWgsLat() 
						&& points.get(points.size()-1).getWgsLon()==point.getWgsLon()){
					continue;
				}
			}
			points.add(point);
		}
		
		if(points.size()<2){
			return ;
		}
        
		routeLine.setPoints(points);
		mapFragment.addPolyline(routeLine);
	}
	private void checkRouteReady(){
		if (this.records.size()<2) {
			return ;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking the box stops playback through its listener, and the thread is also
		// interrupted directly before the map pauses.
		playCheckBox.setChecked(false);
		if(playThread!=null){
			playThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}
	private void showPoint(int progress){
		// Any progress outside 0 to size−1 is ignored, and so is an empty record list.
		if(this.records.size()>0 && progress>=0 && progress<records.size()){
			GeoPoint point = MapFragment2.createGeoPoint(records.get(progress).lat, records.get(progress).lng);
			if(pointMarker==null){
				pointMarker=new Marker2();
				pointMarker.setOverlayId("marker");
				// The title is set only when the marker is first created, so it keeps the index
				// that was shown first.
				pointMarker.setTitle(String.valueOf(progress));
				pointMarker.setType(Overlay.TYPE_MARKER);
				pointMarker.setOnMarkerClickListener(this);
			}
			pointMarker.setPosition(point);
			// The course string must parse as an int. Otherwise NumberFormatException is thrown
			// here, because nothing in this method catches it.
			pointMarker.setDrawable(MarkerStyles.getMarkerIcon(Integer.parseInt(records.get(progress).course), records.get(progress).status));
			
			String snippet = "";
			// Codes 5, 4, 1, 2 and 0 choose a position-source label. Any other code leaves the
			// label empty, so the snippet starts with just the name.
			switch (records.get(progress).gpsType) {
			case 5:
				// Glonass
				snippet = getResources().getString(R.string.Glonass);
				break;
			case 4:
				// beidou
				snippet = getResources().getString(R.string.Beidou);
				break;
			case 1:
				// Devices with country CN or TW use the GPS2 string, and all others use GPS.
				if (getResources().getConfiguration().locale.getCountry()
						.equals("CN")
						|| getResources().getConfiguration().locale
								.getCountry().equals("TW")) {
					snippet = getResources().getString(R.string.GPS2);
				} else {
					snippet = getResources().getString(R.string.GPS);
				}
				break;
			case 2:
				// wifi
				snippet = getResources().getString(R.string.WiFi);
				break;
			case 0:
				// lbs
				snippet = getResources().getString(R.string.LBS);
				break;
			default:
				break;
			}
			
			snippet = records.get(progress).name + " " + snippet + "\n"
					+ records.get(progress).positionTime;
			if (records.get(progress).isStop) {
				// stopDuration is in minutes. 1565 gives 1 day, 2 hours, 5 minutes, and 1470 gives 1
				// day, 0 hours, 30 minutes. Hours are hidden only when both days and hours are
				// zero; minutes are always shown.
				int days = Integer.parseInt(records.get(progress).stopDuration) / 1440;
				int hours = (Integer.parseInt(records.get(progress).stopDuration) - (days
						* 24 * 60)) / 60;
				int minutes = Integer.parseInt(records.get(progress).stopDuration)
						- (days * 24 * 60) - (hours * 60);
				snippet += "\n"
						+ getResources().getString(R.string.parkingTime)
						+ ":"
						+ (days > 0 ? days
								+ getResources().getString(R.string.day) : "")
						+ ((hours <= 0 && days <= 0) ? "" : hours + getResources().getString(R.string.hour))
						+ minutes
						+ getResources().getString(R.string.minute);
			} else {
				snippet += "\n"
						+ getResources().getString(R.string.speed)
						+ ":"
						+ records.get(progress).speed
						+ "Km/h  "
						+ getResources().getString(R.string.course)
						+ ":"
						+ getResources().getString(
								MarkerStyles.getCourseStringId(Integer
										.parseInt(records.get(progress).course)));
			}
			pointMarker.setSnippet(snippet);
			// A fresh status sets only the center, so later steps pan without changing zoom. Zoom
			// 16 is applied only while recenterPending is true.
			MapStatus status=new MapStatus();
			status.setCenter(point);
			
			if(this.recenterPending){
				status.setZoom(16.0f);
			}
			mapFragment.setMapStatus(status);
			mapFragment.addMarker(pointMarker);
			if(this.recenterPending){
				mapFragment.selectMarker(pointMarker);
			}
			this.recenterPending = false;
		}
	}

	@Override
	public void onMarkerClick(Marker2 marker) {
		// A marker with overlay id "marker" is only selected. Any other marker must have a numeric
		// title, which is used as the record index to jump to, with zoom and selection.
		if(marker.getOverlayId().equals("marker")){
			mapFragment.selectMarker(marker);
		}else{
			this.recenterPending = true;
			playSeekBar.setProgress(Integer.parseInt(marker.getTitle()));
		}
	}

}
