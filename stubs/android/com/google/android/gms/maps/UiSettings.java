// Plain stand-in for Google Play services maps, which can't be had here.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
