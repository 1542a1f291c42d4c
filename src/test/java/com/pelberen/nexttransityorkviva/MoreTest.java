/*
 * Tests the More tab's rows at positions 0 to 3 and what each one opens: the trip planner and
 * transit alerts WebPopups, the Preference screen and About. They also check how the offlineOnly
 * and wifiOnly settings change FragmentNextBus.isConnected. openMore starts the app only on its
 * first call in a test and keeps the tab's list, so later calls reuse the same app. network()
 * replaces Robolectric's default networks with a mobile and a Wi-Fi network whose connected flags
 * the test chooses.
 */
package com.pelberen.nexttransityorkviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class MoreTest extends AppTestBase {

	/**
	 * JUnit makes a new instance for each test, so this is null at the start of each one, and
	 * openMore then starts the app once.
	 */
	private ListView more;

	/** Taps the More tab's row at this position (the app started first); the activity it started. */
	private Intent openMore(int position) {
		if (more == null) {
			startApp();
			selectTab(3);
			more = (ListView) tab(3).findViewById(R.id.next_bus_list);
		}
		// Position and id are both the row number and no row view is passed, so this only works
		// while the list's click listener doesn't read the view.
		more.performItemClick(null, position, position);
		settle();
		// peek leaves the intent queued, so started() can take the same intent afterwards with
		// getNextStartedActivity. The two popup rows start no activity, and for them the result is
		// null and goes unused.
		return shadowOf(app).peekNextStartedActivity();
	}

	private FragmentNextBus nextBus() {
		// The Next Bus tab's fragment, whose isConnected the settings tests query.
		return (FragmentNextBus) fragment(0);
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The device's mobile (type 0) and Wi-Fi (type 1) networks, each up or down. */
	private void network(boolean mobile, boolean wifi) {
		ShadowConnectivityManager networks =
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Drops the shadow's default networks, so only the two set below count.
		networks.clearAllNetworks();
		boolean[] up = { mobile, wifi };
		for (int type = 0; type < 2; type++) {
			// Arguments in order: no detailed state, the type, subtype 0, available, and connected
			// as chosen. For example, network(true, false) gives a connected mobile network and a
			// Wi-Fi network that is available but not connected.
			NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, up[type]);
			// a device names its networks; Robolectric's NetworkInfo leaves the name unset
			ReflectionHelpers.setField(info, "mTypeName", type == 0 ? "MOBILE" : "WIFI");
			networks.setNetworkInfo(type, info);
		}
	}

	@Test
	public void tripPlannerAndTransitAlertsShowTheAgencyPagesUntilBack() {
		String[] pages = { "https://www.yrt.ca/en/schedules-and-maps/trip-planner.aspx",
				"https://www.yrt.ca/en/service-updates/service-changes.aspx" };
		for (int i = 0; i < 2; i++) {
			openMore(i);
			Dialog popup = latestDialog();
			// The popup's title must equal the text of the row that opened it.
			assertEquals(rows(more).get(i), text(popup.getWindow().getDecorView(), R.id.title));
			// The shadow records the URL passed to loadUrl, which must be the popup's URL
			// constant.
			assertEquals(pages[i], shadowOf((WebView) popup.findViewById(R.id.web_view)).getLastLoadedUrl());
			// The back button dismisses the dialog, so it is no longer showing afterwards.
			popup.findViewById(R.id.back_button).performClick();
			assertFalse(popup.isShowing());
		}
	}

	/** Wi-Fi only: a connected mobile network no longer counts. */
	@Test
	public void settingsKeepTheirCheckBoxesWhereIsConnectedReadsThem() {
		// Row 2 starts the settings screen through an explicit component.
		assertEquals(Preference.class.getName(), openMore(2).getComponent().getClassName());
		ListView boxes = started(Preference.class, app).getListView();
		// The check boxes in order: position 0 is offlineOnly and position 1 is wifiOnly.
		assertEquals(Arrays.asList("Offline only", "Wi-Fi only"), rows(boxes));
		network(true, false);
		// Mobile up, Wi-Fi down and no box checked: still counts as connected.
		assertTrue(nextBus().isConnected());
		// Checking a box writes its value to the default preferences straight away, which the next
		// assertion relies on.
		boxes.performItemClick(null, 1, 1);
		assertTrue(settings().getBoolean("wifiOnly", false));
		assertFalse(nextBus().isConnected());
		boxes.performItemClick(null, 0, 0);
		assertTrue(settings().getBoolean("offlineOnly", false));
	}

	/** Wi-Fi only still counts Wi-Fi; offline only answers false with every network up. */
	@Test
	public void isConnectedUnderWifiOnlyAndOfflineOnly() {
		startApp();
		network(true, true);
		// commit() writes synchronously, so isConnected sees the value on the very next line.
		settings().edit().putBoolean("wifiOnly", true).commit();
		assertTrue(nextBus().isConnected());
		settings().edit().putBoolean("offlineOnly", true).commit();
		// offlineOnly gives false even though Wi-Fi is up and wifiOnly is set.
		assertFalse(nextBus().isConnected());
	}

	@Test
	public void aboutClosesWithItsBackButton() {
		// Row 3 starts About.
		assertEquals(About.class.getName(), openMore(3).getComponent().getClassName());
		About about = started(About.class, app);
		about.findViewById(R.id.about_back).performClick();
		assertTrue(about.isFinishing());
	}
}
