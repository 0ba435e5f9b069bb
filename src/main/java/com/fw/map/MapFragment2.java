/*
 * A fragment that sits in front of a child map view and keeps the state that must survive a map
 * switch: overlays keyed by overlay id, the selected marker, the last map status and the location
 * flags. Public MapControl calls update that state and forward it to mapControl when one exists.
 * When the child finishes loading, onMapLoaded pushes the status, map type and location setting
 * back into it and redraws every stored overlay. The static helpers share cachedMapType, loaded
 * lazily from the "config" preferences, which decides the coordinate system that incoming latitude
 * and longitude are read in.
 */
package com.fw.map;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fw.gps.sostracker.R;
import com.fw.gps.util.Application;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 地图Fragment类，代理多种地图的控制链接
 */
public class MapFragment2 extends BaseMapView implements MapControl {
	
	private String providersChangedAction;  	//位置提供者修改事件(PROVIDERS_CHANGED)
	private LocationReceiver locationReceiver;	//位置信息广播接收器
	private boolean myLocationEnabled;			//我的位置是否启用
	private boolean myLocationFollow;			//我的位置是否为追踪模式
	private boolean firstLoad = true;			//地图首次是否被加载
	private GoogleMapView googleMapView;

	private SharedPreferences preferences;			//内存保存在磁盘中的数据
	private ConcurrentMap<String, Overlay> overlays;//地图上的所有覆盖物列表
	private Marker2 selectedMarker;					//地图上当前被选中的标志物
	private int mapType;							//地图地图类型
	private int tileType;							//地图图块类型
	private MapStatus mapStatus;					//当前地图状态(缩放、中心以及故地理边界)
	private Context context;    					//应用上下文
		
	private MapControl.MapStatusListener statusListener; 	        //地图状态侦听器
	private MapControl.LoadedListener mapLoadedListener; 	        //地图加载完成侦听器
	private MapControl.MyLocationListener myLocationListener; 	    //当前位置侦听器
	private MapControl.OnPopClickListener popClickListener;			//弹出层点击侦听器
	private MapControl.GeocodeListener geocodeListener;				//反向地理编码完成侦听器

	private MapControl mapControl;

	/**
	 * Starts at zoom 2.8 around a WGS84 point and reads the saved map and tile types, defaulting
	 * to 1 for both.
	 */
	public MapFragment2() {
		this.providersChangedAction = android.location.LocationManager.PROVIDERS_CHANGED_ACTION;
		this.context = Application.getContext();
		this.overlays = new ConcurrentHashMap<String, Overlay>();
		this.preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		
		this.mapStatus = new MapStatus();
		this.mapStatus.setZoom(2.8f);
		this.mapStatus.setCenter(new GeoPoint(1, 27.4545, 104.011));		
		this.mapType = this.preferences.getInt("FMapView.MapType", 1);
		this.tileType = this.preferences.getInt("FMapView.TileType", 1);
	}

	/**
	 * Zero means not yet loaded; saveMapConfig sets it, and the static readers fill it from
	 * preferences on first use.
	 */
	private static int cachedMapType;

	public static MapFragment2 newInstance() {
		return new MapFragment2();
	}

	/**
	 * 保存地图相关配置
	 * @param mapType 地图类型
	 * @param tileType 地图图块类型
	 */
	public static void saveMapConfig(int mapType, int tileType) {
		// Writes both values, then updates the cache so getMapTypeName and createGeoPoint see the
		// new type without rereading preferences. A live fragment keeps its own mapType until
		// changeMapType is called.
		Context context = Application.getContext();
		SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		preferences.edit().putInt("FMapView.MapType", mapType).commit();
		preferences.edit().putInt("FMapView.TileType", tileType).commit();	
		cachedMapType = mapType;
	}
	
	/**
	 * 获取当前地图类型
	 * @return 当前的地图类型 
	 */
	public static String getMapTypeName() {
		if (cachedMapType == 0) {
			Context context = Application.getContext();
			SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			cachedMapType = preferences.getInt("FMapView.MapType", 0);
		}
		
		// Types 2, 3 and 4 share one label. Any unlisted type, including a zero left because
		// nothing was saved, gives an empty string.
		return (cachedMapType==3 ? "Google" : 
			(cachedMapType==1 ? "BaiDu" : 
				(cachedMapType==2 ? "Google" : 
					(cachedMapType==4 ? "Google" : 
						((cachedMapType==5) ? "TDT" : "")))));
	}
	
	/**
	 * 根据不同的地图创建对应的不同的经纬度对象
	 */
	public static GeoPoint createGeoPoint(double lat, double lon) {
		if (cachedMapType == 0) {
			Context context = Application.getContext();
			SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			cachedMapType = preferences.getInt("FMapView.MapType", 0);
		}
		
		GeoPoint geoPoint;
		// The saved map type decides how the input is read: type 1 as BD-09, types 2 to 4 as
		// GCJ-02 and type 5 as WGS84. For example, with type 2, createGeoPoint(30, 120) gives a
		// point whose getGcjLat is 30 and whose WGS84 values are converted. Any other type returns
		// null, so callers must check.
		switch (cachedMapType) {
			case 1:
				geoPoint = new GeoPoint(3, lat, lon);
				break;
			case 2:
			case 3:
			case 4:
				geoPoint = new GeoPoint(2, lat, lon);
				break;
			case 5:
				geoPoint = new GeoPoint(1, lat, lon);
				break;
			default:
				geoPoint = null;
				break;
		}
		
		return geoPoint;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fmapview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The status is applied first, so the child created by changeMapType starts from the saved
		// view.
		super.onActivityCreated(savedInstanceState);

		//恢复地图状态
		setMapStatus(mapStatus);
		//加载对应类型的地图
		changeMapType(mapType, tileType);
	}
	
	@Override
	public void setOnFMapStatusChangedListener(MapStatusListener statusListener) {
		this.statusListener = statusListener;
	}
	
	@Override
	public void setOnFMapLoadedListener(LoadedListener mapLoadedListener) {
		this.mapLoadedListener = mapLoadedListener;
	}

	@Override
	public void setOnFMyLocationListener(MyLocationListener myLocationListener) {
		this.myLocationListener = myLocationListener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener popClickListener) {
		this.popClickListener = popClickListener;
	}

	@Override
	public void setOnGeocodeListener(GeocodeListener geocodeListener) {
		this.geocodeListener = geocodeListener;
	}

	@Override
	public void setMapStatus(MapStatus status) {
		// Missing parts of the given status are filled in from the current one, so the object
		// passed in is modified. A null center takes the current center, and a zoom of zero or
		// less keeps the current zoom. A new zoom clears the stored bounds, since they no longer
		// match.
		if (status.getCenter() == null) {
			status.setCenter(mapStatus.getCenter());
		}
		else {
			mapStatus.setCenter(status.getCenter());
		}
		
		if (status.getZoom() <= 0) {
			status.setZoom(mapStatus.getZoom());
		}
		else {
			mapStatus.setZoom(status.getZoom());
			mapStatus.setNorthEast(null);
			mapStatus.setSouthWest(null);
		}
		
		// Without a child, the values stay in mapStatus and are applied when createMapView or
		// onMapLoaded runs.
		if (mapControl != null) {
			mapControl.setMapStatus(status);
		}
	}

	@Override
	public void changeMapType(int mapType, int tileType) {
		// Needs the fragment attached, since getFragmentManager is used; onActivityCreated is the
		// first caller.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (mapControl != null) {
			// Switching type drops the old child and clears each overlay's bound object, so the
			// new child draws fresh ones from the stored list. Keeping the same type only forwards
			// the tile change.
			if (this.mapType != mapType) {
				transaction.remove((Fragment)mapControl);
				mapControl.removeAll();
				for (Map.Entry<String, Overlay> entry : overlays.entrySet()) {
					entry.getValue().setObject(null);
				}
				createMapView(mapType, transaction);
			}
			else {
				mapControl.changeMapType(mapType, tileType);
			}
		}
		else {
			createMapView(mapType, transaction);
		}
		transaction.commit();
		
		// Stored after the transaction is committed, so the comparison above always sees the
		// previous type.
		this.mapType = mapType;
		this.tileType = tileType;
	}
	

	public int getMapType() {
		return mapType;
	}
	
	private void createMapView(final int type, FragmentTransaction transaction) {
		// Only type 2 builds a child; for any other type, mapControl is left as it was.
		if (type == 2) {
			googleMapView = GoogleMapView.create();
			googleMapView.removeAll();
			
			// Keeps the latest status from the child so it can be applied again after a reload,
			// then forwards it.
			googleMapView.setOnFMapStatusChangedListener(new MapControl.MapStatusListener() {
				@Override
				public void onMapStatusChanged(MapStatus status) {
					mapStatus = status;
					if (statusListener != null) {
						statusListener.onMapStatusChanged(status);
					}
				}

			});
			googleMapView.setOnFMapLoadedListener(new MapControl.LoadedListener() {
				@Override
				public void onMapLoaded() {
					// Runs on every load of the child, not just the first, so state set before
					// loading is pushed in here.
					if (mapStatus != null) {
						googleMapView.setMapStatus(mapStatus);
					}
					googleMapView.changeMapType(type, tileType);

					//恢复我的位置
					if (checkLocationProvider(false)) {
						googleMapView.setMyLocationEnabled(myLocationEnabled);
						googleMapView.setCompassEnabled(myLocationFollow);
					}

					//重绘必要的标记与覆盖物
					applyOverlays();

					//首次加载后触发回调
					if (firstLoad) {
						firstLoad = false;
						if (mapLoadedListener != null) {
							mapLoadedListener.onMapLoaded();
						}
					}
				}
			});
			googleMapView.setOnFMyLocationListener(new MapControl.MyLocationListener() {
				@Override
				public void onMyLocationChanged(GeoPoint position) {
					if (myLocationListener != null) {
						myLocationListener.onMyLocationChanged(position);
					}
				}
			});
			googleMapView.setOnPopClickListener(new MapControl.OnPopClickListener() {
				@Override
				public void onPopClick(Marker2 marker) {
					if (popClickListener != null) {
						popClickListener.onPopClick(marker);
					}
				}
			});
			googleMapView.setOnGeocodeListener(new MapControl.GeocodeListener() {
				@Override
				public void onGeocode(String address) {
					if (geocodeListener != null) {
						geocodeListener.onGeocode(address);
					}
				}
			});

			// The child's toString is used as its fragment tag.
			transaction.add(R.id.fMapView, googleMapView, googleMapView.toString());
			// The status is applied before the child loads and again in onMapLoaded.
			googleMapView.setMapStatus(mapStatus);
			mapControl = googleMapView;
		}		
	}

	/**
	 * Dispatches on the exact class, so subclasses of Marker2 or Polyline2 are not redrawn here.
	 */
	private void applyOverlays() {
		if (mapControl != null) {
			for (Map.Entry<String, Overlay> entry : overlays.entrySet()) {
				if (entry.getValue().getClass() == Marker2.class) {
					mapControl.addMarker((Marker2)entry.getValue());
				}
				else if (entry.getValue().getClass() == Polyline2.class) {
					mapControl.addPolyline((Polyline2)entry.getValue());
				}
			}

			// Selects the remembered marker again after the redraw.
			if (selectedMarker != null) {
				mapControl.selectMarker(selectedMarker);
			}
		}
	}

	@Override
	public void setZoom(float zoom) {
		if (mapControl != null) {
			mapControl.setZoom(zoom);
		}
	}
	
	@Override
	public MapStatus getMapStatus() {
		if (mapControl != null) {
			return mapControl.getMapStatus();
		}
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapControl != null) {
			mapControl.removeAll();
			mapControl.onDestroy();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mapControl != null) {
			mapControl.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mapControl != null) {
			mapControl.onResume();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(providersChangedAction);
		// The receiver is created once and registered again on each resume.
		if (locationReceiver == null) {
			locationReceiver = new LocationReceiver();
		}
		context.registerReceiver(locationReceiver, filter);
	}
	
	@Override
	public float getMaxZoomLevel() {
		// -1 signals that no child map exists yet; getMinZoomLevel does the same.
		if (mapControl != null) {
			return mapControl.getMaxZoomLevel();
		}
		return -1;
	}
	
	@Override
	public float getMinZoomLevel() {
		if (mapControl != null) {
			return mapControl.getMinZoomLevel();
		}
		return -1;
	}
	
	@Override
	public void setMyLocationEnabled(boolean myLocationEnabled) {
		// The flag is stored even when location is off, so the receiver or the next load can apply
		// it once a provider comes on.
		this.myLocationEnabled = myLocationEnabled;
		if (checkLocationProvider(true)) {
			if (mapControl != null) {
				mapControl.setMyLocationEnabled(this.myLocationEnabled);
			}
		}
	}
	
	/**
	 * Returns false only when both the GPS and network providers are off; showToast decides
	 * whether the user is told.
	 */
	private boolean checkLocationProvider(boolean showToast) {
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !netEnabled) {
			if (showToast)
				Toast.makeText(context, R.string.checkGPS_PS, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public void addMarker(Marker2 marker) {
		// Stored first so the overlay survives a child rebuild; an overlay whose id is already
		// present replaces the older entry.
		overlays.put(marker.getOverlayId(), marker);
		if (mapControl != null) {
			mapControl.addMarker(marker);
		}
	}

	@Override
	public void addPolyline(Polyline2 polyline) {
		overlays.put(polyline.getOverlayId(), polyline);
		if (mapControl != null) {
			mapControl.addPolyline(polyline);
		}
	}

	@Override
	public void removeAll() {
		if (mapControl != null) {
			mapControl.removeAll();
		}
		// Clearing the stored list means these overlays are not redrawn by the next load.
		overlays.clear();
	}

	@Override
	public void zoomToSpan(List<GeoPoint> geoPoints) {
		if (mapControl != null) {
			mapControl.zoomToSpan(geoPoints);
		}
	}

	@Override
	public void selectMarker(Marker2 selectedMarker) {	
		if (mapControl != null) {
			mapControl.selectMarker(selectedMarker);
		}
		// Kept even without a child, so applyOverlays can select it later.
		this.selectedMarker = selectedMarker;
	}

	@Override
	public void clearSelectedMarker() {
		if (mapControl != null) {
			mapControl.clearSelectedMarker();
		}
		selectedMarker = null;
	}

	@Override
	public void moveToPoint(GeoPoint geoPoint) {
		if (mapControl != null) {
			mapControl.moveToPoint(geoPoint);
		}
	}
	
	/**
	 * Checks the providers again on each change: the child's location layer follows the stored
	 * flag when a provider is on and is turned off otherwise.
	 */
	class LocationReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches(providersChangedAction)) {
				if (mapControl != null) {
					if (checkLocationProvider(false)) {
						mapControl.setMyLocationEnabled(myLocationEnabled);
					}
					else {
						mapControl.setMyLocationEnabled(false);
					}
				}
			}
		}
	}
}
