/*
 * Plain mutable record of one reported device position, with no logic. Whoever parses a reply
 * fills the public fields directly. String fields stay null until they are set, so readers must
 * allow for that.
 */
package com.fw.gps.model;

/**
 * One position of a device, as the map screens read it from the tracking and history replies.
 */
public class DeviceInfo {
	public int deviceId;
	public String name;
	public String positionTime;
	public double lat;
	public double lng;
	/** Degrees, as the server sends it. */
	public String course;
	public double speed;
	public boolean isStop;
	/** Minutes stopped. */
	public String stopDuration;
	/** Fix type: 0 LBS, 1 GPS, 2 WiFi, 4 Beidou, 5 Glonass. */
	public int gpsType;
	/** 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears. */
	public int status;
	public String statusDescription;
	public String bodyTemperature;
}
