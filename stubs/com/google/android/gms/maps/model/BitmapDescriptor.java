/*
 * Stand-in for Google Maps (play-services-maps), which cannot run here: it keeps what the app
 * gives it and draws no map. See README.md.
 */
package com.google.android.gms.maps.model;

/** A marker icon: a hue, a drawable resource or a bitmap. */
public final class BitmapDescriptor {

	final Object source;

	BitmapDescriptor(Object source) {
		this.source = source;
	}
}
