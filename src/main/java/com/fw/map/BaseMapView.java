package com.fw.map;

import android.app.Fragment;

/**
 * Common base of the map fragments (platform Fragment: they are added through Activity.getFragmentManager()).
 */
public abstract class BaseMapView extends Fragment {
}
