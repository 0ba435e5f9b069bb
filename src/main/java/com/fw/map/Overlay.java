/*
 * Base for items drawn on the map. Each gets a random UUID id, which MapFragment2 uses as its key,
 * so setting a fixed id makes a later add replace the earlier item. The object field holds what
 * the current map view bound, and it is cleared on map type switches.
 */
package com.fw.map;

import java.util.UUID;

public abstract class Overlay {
	
	public static int TYPE_MARKER = 1;
	
	public static int TYPE_MARKER_BOTTOM = 2;

	public static int TYPE_MARKER_VIEW = 3;
	
	public static int TYPE_POLYLINE = 11;
	
	private String overlayId;
	private Object object;
	private Object userData;
	private int type;
	
	Overlay() {
		overlayId = UUID.randomUUID().toString();
	}
	
	public String getOverlayId() {
		return overlayId;
	}
	
	public void setOverlayId(String overlayId) {
		this.overlayId = overlayId;
	}
	
	protected Object getObject() {
		return object;
	}

	protected void setObject(Object object) {
		this.object = object;
	}
	
	public Object getUserData() {
		return userData;
	}
	
	public void setUserData(Object data) {
		this.userData = data;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
