/*
 * Maps a course in degrees to one of eight compass sectors. That sector then picks either a marker
 * drawable from the status-by-direction table or the string resource for the direction. Both
 * lookups go through sector, so an icon and its label always agree.
 */
package com.fw.gps.util;

import com.fw.gps.sostracker.R;

/**
 * Map marker icons and compass directions for a device's course (degrees, 0 = north, clockwise).
 */
public class MarkerStyles {
	/** Rows by status: 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears. Columns by direction from north. */
	private static final int[][] ICONS = {
			{ R.drawable.marker_notenabled_n, R.drawable.marker_notenabled_ne, R.drawable.marker_notenabled_e, R.drawable.marker_notenabled_se,
					R.drawable.marker_notenabled_s, R.drawable.marker_notenabled_sw, R.drawable.marker_notenabled_w, R.drawable.marker_notenabled_nw },
			{ R.drawable.marker_moving_n, R.drawable.marker_moving_ne, R.drawable.marker_moving_e, R.drawable.marker_moving_se,
					R.drawable.marker_moving_s, R.drawable.marker_moving_sw, R.drawable.marker_moving_w, R.drawable.marker_moving_nw },
			{ R.drawable.marker_stationary_n, R.drawable.marker_stationary_ne, R.drawable.marker_stationary_e, R.drawable.marker_stationary_se,
					R.drawable.marker_stationary_s, R.drawable.marker_stationary_sw, R.drawable.marker_stationary_w, R.drawable.marker_stationary_nw },
			{ R.drawable.marker_offline_n, R.drawable.marker_offline_ne, R.drawable.marker_offline_e, R.drawable.marker_offline_se,
					R.drawable.marker_offline_s, R.drawable.marker_offline_sw, R.drawable.marker_offline_w, R.drawable.marker_offline_nw },
			{ R.drawable.marker_arrears_n, R.drawable.marker_arrears_ne, R.drawable.marker_arrears_e, R.drawable.marker_arrears_se,
					R.drawable.marker_arrears_s, R.drawable.marker_arrears_sw, R.drawable.marker_arrears_w, R.drawable.marker_arrears_nw } };

	private static final int[] DIRECTIONS = { R.string.marker_north, R.string.marker_northeast, R.string.marker_east,
			R.string.marker_southeast, R.string.marker_south, R.string.marker_southwest, R.string.marker_west,
			R.string.marker_northwest };

	/** The nearest of the eight directions: 0 for 338-22 degrees, 1 for 23-67, and so on. */
	private static int sector(int course) {
		// The double modulo brings negative courses and courses of 360 or more into 0-359. Adding
		// 22 before dividing by 45 centres each sector on its direction, and % 8 wraps 338-359
		// back to north. Example: -30 becomes 330, and 352 / 45 gives 7 (northwest); 350 gives 372
		// / 45 = 8, and 8 % 8 = 0 (north).
		return ((course % 360 + 360) % 360 + 22) / 45 % 8;
	}

	public static int getMarkerIcon(int course, int status) {
		// status must be 0-4 or the row lookup throws ArrayIndexOutOfBoundsException; the course
		// needs no range check.
		return ICONS[status][sector(course)];
	}

	public static int getCourseStringId(int course) {
		return DIRECTIONS[sector(course)];
	}
}
