/*
 * Measures distance on a sphere of mean Earth radius, with no ellipsoid correction.
 */
package com.fw.map.utils;

public class GeoUtils {
	private static final double EARTH_RADIUS = 6371000.0; // mean radius in metres

	/** Great-circle (haversine) distance in metres between two WGS-84 points given in degrees. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Math.min keeps sqrt(h) at most 1, so rounding near antipodal points cannot push asin
		// outside its domain and return NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
