package com.pelberen.nexttransityorkviva;

import android.content.Context;

/**
 * Popup with York Region Transit / VIVA's service alerts.
 */
public class TransitAlerts extends WebPopup {

	public static final String URL = "https://www.yrt.ca/en/service-updates/service-changes.aspx";

	public TransitAlerts(Context context) {
		super(context, R.string.transit_alerts, URL);
	}

}
