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
	private int iconIndex;
	public OnMarkerClickListener markerClickListener;

    protected int getIconIndex() {
        return iconIndex;
    }

    protected void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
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

	public void setTitle(String mTitle) {
		this.title = mTitle;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String mSnippet) {
		this.snippet = mSnippet;
	}
}
