// Plain stand-in for Google Play services maps, which can't be had here.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

	/**
	 * The resource id is ignored.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
