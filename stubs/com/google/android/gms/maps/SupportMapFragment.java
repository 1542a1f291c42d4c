/*
 * Stand-in for Google Maps (play-services-maps), which cannot run here: it keeps what the app
 * gives it and draws no map. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// a blank area where the map would be drawn
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
		return view;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
