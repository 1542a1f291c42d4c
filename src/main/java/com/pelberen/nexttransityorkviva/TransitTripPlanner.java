package com.pelberen.nexttransityorkviva;

import android.content.Context;

/**
 * Popup with York Region Transit / VIVA's trip planner.
 */
public class TransitTripPlanner extends WebPopup {

	public static final String URL = "https://www.yrt.ca/en/schedules-and-maps/trip-planner.aspx";

	public TransitTripPlanner(Context context) {
		super(context, R.string.translink_planner, URL);
	}

}
