/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. Nothing needs initialising: it answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static synchronized int initialize(Context context) {
		return 0;
	}
}
