/*
 * Stand-in for Google Maps (play-services-maps), which cannot run here: it keeps what the app
 * gives it and draws no map. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
