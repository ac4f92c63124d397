// Plain stand-in for Google Play services maps, which can't be had here: a marker icon, never drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
