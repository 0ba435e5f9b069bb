/*
 * Checks the coordinate helpers against fixed numbers. Note the argument order. CoordinateUtils
 * takes and returns longitude before latitude, while GeoPoint takes a type code and then latitude
 * before longitude. Type 2 is GCJ-02 input and type 3 is BD-09 input, as the tests use them.
 * GeoUtils.getDistance gives metres.
 */
package com.fw.map.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fw.map.GeoPoint;

import org.junit.Test;

public class CoordinateUtilsTest {

	@Test
	public void wgs84PointInBeijingGetsThePublishedGcj02Offset() {
		// reference pair: WGS-84 (39.915, 116.404) is GCJ-02 (39.91640428, 116.41024450)
		assertArrayEquals(new double[] { 116.41024450, 39.91640428 }, CoordinateUtils.wgs84ToGcj02(116.404, 39.915), 1e-5);
	}

	@Test
	public void geoPointBuiltFromGcj02GivesBackTheWgs84Point() {
		// Built from the GCJ-02 result of the test above, so the WGS-84 getters must give back
		// 39.915 and 116.404.
		GeoPoint point = new GeoPoint(2, 39.91640428150164, 116.41024449916938);
		assertEquals(39.915, point.getWgsLat(), 1e-6);
		assertEquals(116.404, point.getWgsLon(), 1e-6);
		// BD-09 and back to GCJ-02 stays within a metre
		GeoPoint bd = new GeoPoint(3, point.getBd09Lat(), point.getBd09Lon());
		assertEquals(point.getGcjLat(), bd.getGcjLat(), 1e-5);
		assertEquals(point.getGcjLon(), bd.getGcjLon(), 1e-5);
	}

	@Test
	public void pointOutsideChinaIsNotShifted() {
		// Paris lies outside China, so both directions must return the input exactly, with
		// tolerance 0.
		assertArrayEquals(new double[] { 2.35, 48.85 }, CoordinateUtils.wgs84ToGcj02(2.35, 48.85), 0);
		assertArrayEquals(new double[] { 2.35, 48.85 }, CoordinateUtils.gcj02ToWgs84(2.35, 48.85), 0);
	}

	@Test
	public void distanceIsInMetresAlongMeridianAndParallel() {
		// One degree along the equator is about 111195 m.
		assertEquals(111195, GeoUtils.getDistance(0, 0, 1, 0), 1);
		// one degree of longitude at 60 degrees north is half as long
		assertEquals(55597, GeoUtils.getDistance(60, 0, 60, 1), 1);
	}
}
