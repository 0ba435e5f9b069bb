/*
 * wgs84ToGcj02 adds an offset made of polynomial and sine terms, computed relative to 105 E, 35 N
 * and turned into degrees on the Krasovsky ellipsoid. gcj02ToWgs84 inverts it numerically. The
 * BD-09 pair works in polar form, perturbing radius and angle and adding fixed shifts. Only the
 * WGS-84/GCJ-02 pair checks the bounding box; the BD-09 conversions always apply their shift.
 */
package com.fw.map.utils;

/**
 * Conversions between WGS-84, GCJ-02 and BD-09 coordinates. Every method takes (lon, lat) and
 * returns {lon, lat}. Points outside China are not shifted between WGS-84 and GCJ-02.
 */
public class CoordinateUtils {
	private static final double A = 6378245.0; // Krasovsky semi-major axis
	private static final double EE = 0.00669342162296594323; // Krasovsky eccentricity squared
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static double[] wgs84ToGcj02(double lon, double lat) {
		if (outOfChina(lon, lat)) {
			return new double[] { lon, lat };
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Divides the raw offsets by the length of one degree. For latitude that is the meridian
		// radius A(1-EE)/(1-EE sin²φ)^1.5; for longitude it is the parallel radius A/sqrt(1-EE
		// sin²φ)·cos φ; both are multiplied by π/180.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	/** Inverts wgs84ToGcj02 by fixed-point iteration (well under a centimetre after a few steps). */
	public static double[] gcj02ToWgs84(double lon, double lat) {
		double wgsLon = lon, wgsLat = lat;
		// Each step moves the guess by the residual between the wanted GCJ point and the forward
		// transform of the guess. For a point outside the box the forward call returns its input,
		// so the residual is zero and the point comes back unchanged.
		for (int i = 0; i < 5; i++) {
			double[] gcj = wgs84ToGcj02(wgsLon, wgsLat);
			wgsLon += lon - gcj[0];
			wgsLat += lat - gcj[1];
		}
		return new double[] { wgsLon, wgsLat };
	}

	public static double[] gcj02ToBd09(double lon, double lat) {
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	public static double[] bd09ToGcj02(double lon, double lat) {
		// Reverses gcj02ToBd09: it removes the fixed shift, then subtracts the perturbations.
		// These are evaluated at the shifted point rather than the original one, so a round trip
		// lands close to the start but not exactly on it.
		double x = lon - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta), z * Math.sin(theta) };
	}

	private static boolean outOfChina(double lon, double lat) {
		// A plain longitude-latitude rectangle, so every point inside the box is shifted.
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
