/*
 * Holds one position in WGS84, GCJ-02 and BD-09, along with the raw input pair. The constructor
 * fills the input system and derives WGS84 right away. GCJ-02 and BD-09 are computed on first
 * read, from WGS84 or GCJ-02, through CoordinateUtils, whose calls take longitude first and return
 * {lon, lat}.
 */
package com.fw.map;

import com.fw.map.utils.CoordinateUtils;

/**
 * @ClassName: GeoPoint
 * @Description: 地理经纬度点，含WGS84、GCJ-02、BD-09坐标系
 * 
 */
public class GeoPoint {
	private double sourceLat;
	private double sourceLon;
	private double wgsLat;
	private double wgsLon;
	private double gcjLat;
	private double gcjLon;
	private double bd09Lat;
	private double bd09Lon;

	/**
	 * @param coordType 施加在构造器上的参数坐标类型(1-wgs84, 2-gcj02, 3-bd09)
	 * @param lat 输入纬度
	 * @param lon 输入经度
	 */
	public GeoPoint(int coordType, double lat, double lon) {
		sourceLat = lat;
		sourceLon = lon;
		
		// Type 3 fills all three systems here, type 2 fills GCJ-02 and WGS84, and type 1 fills
		// only WGS84; any other type leaves every field at zero.
		switch (coordType) {
		case 1:
			wgsLat = lat;
			wgsLon = lon;
			break;
		case 2:
			gcjLat = lat;
			gcjLon = lon;
			double[] wgs = CoordinateUtils.gcj02ToWgs84(gcjLon, gcjLat);
			wgsLat = wgs[1];
			wgsLon = wgs[0];
			break;
		case 3:
			bd09Lat = lat;
			bd09Lon = lon;
			double[] gcj = CoordinateUtils.bd09ToGcj02(bd09Lon, bd09Lat);
			gcjLat = gcj[1];
			gcjLon = gcj[0];
			wgs = CoordinateUtils.gcj02ToWgs84(gcjLon, gcjLat);
			wgsLat = wgs[1];
			wgsLon = wgs[0];
			break;
		default:
			break;
		}
	}
	
	public double getWgsLat() {
		return wgsLat;
	}
	
	public double getWgsLon() {
		return wgsLon;
	}
	
	public double getGcjLat() {
		ensureGcj();
		return gcjLat;
	}
	
	public double getGcjLon() {
		ensureGcj();
		return gcjLon;
	}
	
	private void ensureGcj() {
		// A 0,0 GCJ-02 pair is read as not yet computed, so a point at exactly 0,0 is converted
		// again on each call.
		if (gcjLat == 0 && gcjLon == 0) {
			double[] gcj = CoordinateUtils.wgs84ToGcj02(wgsLon, wgsLat);
			gcjLat = gcj[1];
			gcjLon = gcj[0];
		}
	}
	
	public double getBd09Lat() {
		ensureBd09();
		return bd09Lat;
	}
	
	public double getBd09Lon() {
		ensureBd09();
		return bd09Lon;
	}
	
	private void ensureBd09() {
		if (bd09Lat == 0 && bd09Lat == 0) {
			if (gcjLat == 0 && gcjLon == 0) {
				ensureGcj();
			}
			
			double[] bd09 = CoordinateUtils.gcj02ToBd09(gcjLon, gcjLat);
			bd09Lat = bd09[1];
			bd09Lon = bd09[0];
		}
	}
	
	/**
	 * Returns the input as given, in whatever system the constructor was told.
	 */
	public double getLat() {
		return sourceLat;
	}
	
	public double getLon() {
		return sourceLon;
	}
	
	@Override
	public String toString() {
		return "WGS84Lat="+getWgsLat()+",WGS84Lon="+getWgsLon() + 
			",GCJ02Lat="+getGcjLat()+",GCJ02Lon="+getGcjLon() + 
			",BD09Lat="+getBd09Lat()+",BD09Lon="+getBd09Lon();
	}
}
