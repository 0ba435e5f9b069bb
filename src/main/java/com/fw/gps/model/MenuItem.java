/*
 * Holds one grid cell's icon resource, title resource and click handler. getTitleRes just returns
 * title.
 */
package com.fw.gps.model;

import android.view.View;

/**
 * One cell of the Home grid. A title of 0 marks an empty padding cell.
 */
public class MenuItem {
	public int icon;
	public int title;
	public View.OnClickListener clickListener;

	public int getTitleRes() {
		return title;
	}
}
