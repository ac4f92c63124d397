// Plain stand-in for Google Play services maps, which can't be had here: the target and zoom of a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the real class, target and zoom are public here.
 */
public class CameraUpdate {

	public final LatLng target;
	public final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
