/*
 * A marker overlay carrying an icon value, title, snippet and position. shownDrawable is a second
 * icon value, reachable only from this package and subclasses and kept apart from drawable. The
 * type is never set here, so it stays 0 unless setType is called.
 */
package com.fw.map;

/**
 * 自定义地图标志Marker类
 *
 */
public class Marker2 extends Overlay {
	
	public interface OnMarkerClickListener {
		public void onMarkerClick(Marker2 marker);
	}

	private int drawable;
	private String title;
	private String snippet;
	private GeoPoint position;
	private int shownDrawable;
	/**
	 * Public, and also set by setOnMarkerClickListener; null until a listener is given.
	 */
	public OnMarkerClickListener markerClickListener;

    protected int getShownDrawable() {
        return shownDrawable;
    }

    protected void setShownDrawable(int shownDrawable) {
        this.shownDrawable = shownDrawable;
    }

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
