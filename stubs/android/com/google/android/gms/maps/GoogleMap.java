// Plain stand-in for Google Play services maps, which can't be had here: keeps the markers and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private boolean myLocationEnabled;

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	/**
	 * Lets tests read the markers; the real GoogleMap has no such method.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	public CameraUpdate getCamera() {
		return camera;
	}
}
