/*
 * Stand-in for the Google Maps Android API (play-services-maps), used because that library
 * can't be had here. A fragment that shows a plain grey view in place
 * of the panorama and hands out one StreetViewPanorama.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StreetViewPanoramaFragment extends Fragment {
	private final StreetViewPanorama panorama = new StreetViewPanorama();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.GRAY);
		return view;
	}

	/** Calls back on the main thread. */
	public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
		// Posts the callback at once, whether or not the view exists; the real fragment waits
		// until its panorama is ready.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onStreetViewPanoramaReady(panorama);
			}
		});
	}
}
