/*
 * Takes a one-time snapshot at construction: it walks the enabled providers in the order
 * LocationManager lists them and keeps the first non-null last known location. If none has one, or
 * a SecurityException is thrown, canGetLocation is false and both coordinates read 0.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known location, if any provider has one. */
public class GPSTracker {
	private Location location;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				location = lm.getLastKnownLocation(provider);
				if (location != null)
					break;
			}
		} catch (SecurityException e) {
			location = null;
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}
}
