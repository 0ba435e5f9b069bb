/*
 * Holds a map view state: center, zoom, and the north-east and south-west bounds. A null center
 * and a zoom of -1 mean unset, which MapFragment2.setMapStatus reads as keeping the current value.
 * The bounds setters are protected, limiting them to this package and subclasses.
 */
package com.fw.map;

public class MapStatus {
	
	private GeoPoint northEast;
	
	private GeoPoint southWest;
	
	private GeoPoint center;
	
	private float zoom;
	
	public MapStatus() {
		center = null;
		zoom = -1;
	}
	
	public GeoPoint getNorthEast() {
		return northEast;
	}
	
	protected void setNorthEast(GeoPoint northEast) {
		this.northEast = northEast;
	}
	
	public GeoPoint getSouthWest() {
		return southWest;
	}
	
	protected void setSouthWest(GeoPoint southWest) {
		this.southWest = southWest;
	}
	
	public GeoPoint getCenter() {
		return center;
	}
	
	public void setCenter(GeoPoint center) {
		this.center = center;
	}
	
	public float getZoom() {
		return zoom;
	}
	
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
	
	@Override
	public String toString() {
		return "Zoom=" + zoom + ",Center=(" + (center==null?"null":center.toString()) + 
			"),NorthEast=(" + (northEast==null?"null":northEast.toString()) + 
			"),SouthWest=(" + (southWest==null?"null":southWest.toString()) + ")";
	}
}
