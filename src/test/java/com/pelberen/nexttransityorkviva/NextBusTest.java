/*
 * Tests the Next Bus tab the way a user drives it: typing searches, tapping rows and day buttons,
 * picking a departure time, pulling the list, pressing back, and following the routes popup, the
 * Routes tab, the map and the nearby-stops screen. The expected stop names, codes, headsigns and
 * times come from the stop and timetable data the app loads on its first run. Tests that need a
 * device position call locate() before start(), so the last known position is already in place
 * when the app starts. The tab's list is a PullToRefreshListView whose inner ListView has a header
 * at position 0. Because of that, a tap on the row at index i of rows() uses list position i + 1.
 */
package com.pelberen.nexttransityorkviva;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

public class NextBusTest extends AppTestBase {

	/**
	 * Text colours of the selected day button and of the other two, as assertHighlighted reads
	 * them with getCurrentTextColor.
	 */
	private static final int BLUE = 0xFF2CA7CE;
	private static final int GREY = 0xFF808080;
	/**
	 * Matches the start of a bus row: formatTime's clock, then two spaces, a dash and two spaces,
	 * as in "7:05 AM  -  ", with the headsign after it.
	 */
	private static final String TIME = "\\d{1,2}:\\d\\d [AP]M  -  ";
	/**
	 * Root view of tab 0, set by start(); it must be fetched again after the activity is
	 * recreated.
	 */
	private View nb;

	private void start() {
		startApp();
		nb = tab(0);
	}

	// job 4
	@Test
	public void stopCodeShowsNextBusesOfTodaysDayTypeElseItsMessage() {
		start();
		search(nb, "1001");
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Maps today to a day index: Sunday gives 2, Saturday 1, any other day 0. The same index
		// picks the expected gap from {15, 20, 30}, so on a Saturday every gap between buses of
		// one headsign must be 20 minutes.
		int day = today == Calendar.SUNDAY ? 2 : today == Calendar.SATURDAY ? 1 : 0;
		List<String> buses = rows(list());
		assertTrue(buses.get(0), buses.get(0).matches(TIME + ".+"));
		assertEquals(singleton(new int[] {15, 20, 30}[day]), headways(buses));
		assertHighlighted(day);
		assertFalse(shown(nb, R.id.message_title));

		// A stop that exists but has nothing left to run still shows the day selector, so another
		// day can be chosen.
		search(nb, "1012");
		assertMessage("No upcoming buses");
		assertTrue(shown(nb, R.id.day_selector_bar));
		search(nb, "99999");
		assertMessage("No stops found");
		// An empty term is treated like an unknown stop code.
		search(nb, "");
		assertMessage("No stops found");
	}

	// job 5
	@Test
	public void nameFragmentListsMatchingStopsAndATappedStopShowsItsBuses() {
		start();
		search(nb, "Keele");
		// The order expected here is the order in which the search returns the matches.
		assertEquals(asList("Keele St / Murray Ross Pkwy", "Keele St / Finch Ave",
				"Keele St / Steeles Ave", "Highway 7 / Keele St"), rows(list()));
		// List position 2 is the second stop, "Keele St / Finch Ave", because the header takes
		// position 0; its code is 1003.
		tap(list(), 2);
		assertEquals("1003", text(nb, R.id.next_bus_input));
		for (String bus : rows(list())) {
			assertTrue(bus, bus.matches(TIME + "11 Keele (North - Steeles|South - Finch)"));
		}
	}

	// job 6, and day type to service_id: weekday 1 every 15 min, Saturday 2 every 20, Sunday 3 every 30
	@Test
	public void eachDayButtonShowsThatDaysBusesAndIsHighlighted() {
		start();
		search(nb, "1001");
		int[] buttons = {R.id.weekday_button, R.id.saturday_button, R.id.sunday_button};
		for (int day = 0; day < 3; day++) {
			click(nb, buttons[day]);
			// Each day's timetable has a single gap for every headsign: 15, 20 and 30 minutes.
			assertEquals(singleton(new int[] {15, 20, 30}[day]), headways(rows(list())));
			assertHighlighted(day);
		}
	}

	// job 7: each of two picks in a row shows its buses; the picker reopens at the chosen time
	@Test
	public void departureTimeFromThePickerShowsTheBusesFromThatTime() {
		start();
		search(nb, "1001");
		click(nb, R.id.weekday_button);
		pickTime(12, 4);
		// Picking 12:04 makes the first bus one due at 12:04 itself, so a bus at the picked minute
		// is kept.
		assertEquals(asList("12:04 PM  -  3 Campus Loop - Commons", "12:07 PM  -  11 Keele North - Steeles"),
				rows(list()).subList(0, 2));
		pickTime(16, 10);
		assertEquals(asList("4:19 PM  -  3 Campus Loop - Commons", "4:22 PM  -  11 Keele North - Steeles"),
				rows(list()).subList(0, 2));

		// The picker reopens at the last time chosen, here 16:10, which it reports in 24-hour
		// form.
		click(nb, R.id.select_depart_time_button);
		ShadowTimePickerDialog reopened = shadowOf((TimePickerDialog) latestDialog());
		assertEquals(16, reopened.getHourOfDay());
		assertEquals(10, reopened.getMinute());
	}

	private void pickTime(int hour, int minute) {
		click(nb, R.id.select_depart_time_button);
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		// updateTime sets the picker's fields, and the positive button delivers them to the tab as
		// if the user pressed OK.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	// job 8
	@Test
	public void favouriteStopIsAddedListedOpenedAndDeletedByLongPress() {
		start();
		assertMessage("No favourites yet");
		search(nb, "1001");
		click(nb, R.id.add_fav_button);
		assertEquals("Stop #1001 added to favourites", ShadowToast.getTextOfLatestToast());
		// An empty box shows the favourites instead of search results.
		clearBox(nb);
		assertEquals(asList("York University Commons"), rows(list()));
		assertFalse(shown(nb, R.id.message_title));

		// Position 1 is the first favourite, just below the header.
		tap(list(), 1);
		assertEquals("1001", text(nb, R.id.next_bus_input));
		assertTrue(rows(list()).get(0).matches(TIME + ".+"));
		clearBox(nb);
		// turned sideways: the activity is made anew, and the long press acts on the list shown
		controller.recreate();
		app = controller.get();
		settle();
		nb = tab(0);
		deleteFavourite(1);
		assertEquals(new ArrayList<String>(), rows(list()));
	}

	// job 9
	@Test
	public void routesPopupListsTheStopsRoutesThenOneRoutesTimesForTheDay() {
		start();
		search(nb, "1001");
		// Saturday is chosen first so the popup's route times are Saturday's, which the "(Sat)" in
		// the title shows.
		click(nb, R.id.saturday_button);
		click(nb, R.id.show_routes_button);
		Dialog popup = latestDialog();
		View content = popup.getWindow().getDecorView();
		ListView routes = (ListView) popup.findViewById(R.id.next_bus_list);
		assertEquals("Routes at Stop #1001", text(content, R.id.title));
		List<String> names = rows(routes);
		// Compared as sets because the popup's route order is not asserted.
		assertEquals(new HashSet<String>(asList("11 Keele North - Steeles", "11 Keele South - Finch",
				"3 Campus Loop - St. John's", "3 Campus Loop - Commons")), new HashSet<String>(names));

		tap(routes, names.indexOf("11 Keele North - Steeles"));
		assertEquals("11 Keele North - Steeles at Stop #1001 (Sat)", text(content, R.id.title));
		List<String> times = rows(routes);
		// 61 Saturday buses 20 minutes apart span 60 × 20 = 1200 minutes, so 5:37 AM runs to 1:37
		// AM the next morning; formatTime turns the timetable's hour 25 into 1 AM.
		assertEquals(61, times.size());
		assertEquals("5:37 AM  -  11 Keele North - Steeles", times.get(0));
		assertEquals("1:37 AM  -  11 Keele North - Steeles", times.get(60));
	}

	// job 10
	@Test
	public void tappedBusTimeOpensTheRoutesTabOnThatRoutesStops() {
		start();
		search(nb, "1001");
		List<String> buses = rows(list());
		int row = 0;
		// Finds the first row of that headsign; the tap below adds one for the header.
		while (!buses.get(row).endsWith("11 Keele North - Steeles")) {
			row++;
		}
		tap(list(), row + 1);
		assertEquals(1, app.getSupportActionBar().getSelectedNavigationIndex());
		View routes = tab(1);
		assertEquals("11 Keele North - Steeles", text(routes, R.id.next_bus_input));
		// The Routes tab lists the route's stops in the order the tab shows them, which is not
		// alphabetical.
		assertEquals(asList("Keele St / Finch Ave", "Keele St / Murray Ross Pkwy", "York University Commons",
				"Keele St / Steeles Ave"), rows((ListView) routes.findViewById(R.id.next_bus_list)));
	}

	// job 11
	@Test
	public void pullRepeatsTheSearchAndClearIconAndBackReturn() {
		start();
		search(nb, "1001");
		Dialog before = latestDialog();
		pull();
		// A pull opens a new progress dialog, which shows that the search really runs again rather
		// than leaving the old results.
		assertNotSame(before, latestDialog());
		assertEquals("Searching, please wait…", shadowOf((ProgressDialog) latestDialog()).getMessage());
		assertEquals("1001", text(nb, R.id.next_bus_input));
		assertTrue(rows(list()).get(0).matches(TIME + ".+"));

		search(nb, "Keele");
		// Back steps through earlier searches: first back to stop 1001's buses, then to the empty
		// box with the favourites.
		back();
		assertEquals("1001", text(nb, R.id.next_bus_input));
		assertTrue(rows(list()).get(0).matches(TIME + ".+"));
		back();
		assertEquals("", text(nb, R.id.next_bus_input));
		assertMessage("No favourites yet");
		assertTrue(shown(nb, R.id.bottom_fav_bar));

		search(nb, "1002");
		// The clear icon returns to the same empty state that back reaches.
		clearBox(nb);
		assertEquals("", text(nb, R.id.next_bus_input));
		assertMessage("No favourites yet");
		assertTrue(shown(nb, R.id.bottom_fav_bar));
	}

	// job 12
	@Test
	public void showOnMapMarksTheStopAndTheDevicePosition() {
		// The device is set north of stop 1001, at the same longitude.
		locate(43.7960, -79.5040);
		start();
		search(nb, "1001");
		click(nb, R.id.show_on_map_button);
		Map map = started(Map.class, app);
		settle();
		assertEquals("Stop #1001", text(map.getWindow().getDecorView(), R.id.map_title));
		List<Marker> markers = map(map).getMarkers();
		// One marker for the stop, then one for the device, in that order.
		assertEquals(2, markers.size());
		assertEquals("York University Commons", markers.get(0).getTitle());
		assertEquals("1001", markers.get(0).getSnippet());
		assertEquals("lat/lng: (43.774,-79.504)", markers.get(0).getPosition().toString());
		assertEquals("lat/lng: (43.796,-79.504)", markers.get(1).getPosition().toString());
	}

	// job 13
	@Test
	public void nearbyStopsListsStopsNearestFirstAndReturnsTheTappedOne() {
		locate(43.7740, -79.5040);
		start();
		click(nb, R.id.nearby_button);
		NearbyStops nearby = startedForResult(NearbyStops.class);
		ListView stops = (ListView) nearby.findViewById(R.id.next_bus_list);
		// The device stands exactly on stop 1001's position, so its distance is 0 m and its
		// bearing 0°.
		assertEquals(asList("York University Commons", "Stop #1001 - 0m away at 0°"), row(stops, 0));
		assertEquals("Pioneer Village Station", row(stops, 1).get(0));
		// a fresh fix, whose nearest stop is another, is searched while the list is tapped
		shadowOf(locationManager()).simulateLocation(position(43.7740, -79.5100));
		// Idling delivers the fix and queues its search, and runAll then runs it. Its result waits
		// on the main looper, so the tap below still hits the list as shown, where row 1 is
		// Pioneer Village Station.
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		// Closes the progress dialog that the fix's search opened.
		latestDialog().cancel();
		tap(stops, 1);
		returnFrom(nearby);
		assertEquals("1008", text(nb, R.id.next_bus_input));
		assertTrue(rows(list()).get(0).matches(TIME + ".+"));

		click(nb, R.id.nearby_button);
		nearby = startedForResult(NearbyStops.class);
		// The screen's map button ends NearbyStops with a result; the app then opens the map for a
		// result with request code 5.
		click(nearby.getWindow().getDecorView(), R.id.map_button);
		returnFrom(nearby);
		Map map = startedForResult(Map.class);
		assertEquals(5, request.requestCode);
		assertEquals("Nearby Stops", text(map.getWindow().getDecorView(), R.id.map_title));
	}

	// location switched off: nearby stops waits for a fix, the map opens on York University's stops
	@Test
	public void withLocationOffNearbyStopsAndTheMapStillOpen() {
		// Switches off every provider, so no last known position or fix can arrive.
		for (String provider : locationManager().getAllProviders()) {
			shadowOf(locationManager()).setProviderEnabled(provider, false);
		}
		start();
		click(nb, R.id.nearby_button);
		startedForResult(NearbyStops.class);
		// Without a fix the nearby screen keeps waiting, showing this message.
		assertEquals("Finding your location...", shadowOf((ProgressDialog) latestDialog()).getMessage());
		click(nb, R.id.map_button);
		Set<String> stops = new HashSet<String>();
		for (Marker marker : map(startedForResult(Map.class)).getMarkers()) {
			stops.add(marker.getSnippet());
		}
		assertTrue(stops.toString(), stops.contains("1001"));
	}

	// job 14
	@Test
	public void mapButtonMarksNearbyStopsAndATappedInfoWindowShowsItsBuses() {
		locate(43.7960, -79.5040);
		start();
		click(nb, R.id.map_button);
		Map map = startedForResult(Map.class);
		Set<String> stops = new HashSet<String>();
		Marker pioneer = null;
		for (Marker marker : map(map).getMarkers()) {
			// The only marker without a snippet is the device's position; every other marker
			// carries a stop code.
			if (marker.getSnippet() == null) {
				assertEquals("lat/lng: (43.796,-79.504)", marker.getPosition().toString());
			} else if (stops.add(marker.getSnippet()) && marker.getSnippet().equals("1008")) {
				pioneer = marker;
			}
		}
		assertEquals(new HashSet<String>(asList("1001", "1004", "1005", "1008", "1009", "1010", "1012")), stops);
		// Tapping the info window ends the map with that stop as its result, and the tab then
		// searches for it.
		map(map).clickInfoWindow(pioneer);
		returnFrom(map);
		assertEquals("1008", text(nb, R.id.next_bus_input));
		assertTrue(rows(list()).get(0).matches(TIME + ".+"));
	}

	// getNextBus: arrivals up to a minute ago still count, time order, at most 20
	@Test
	public void nextBusesKeepTheLastMinuteComeInTimeOrderAndStopAtTwenty() throws Exception {
		start();
		// Waits out the last 10 seconds of the day's 86400, so the day cannot change between
		// reading the time and the search.
		while (secondsNow() > 86390) {
			Thread.sleep(1000);
		}
		int now = secondsNow();
		List<String> expected = new ArrayList<String>();
		// The arrival from 30 s ago is within the last minute, so it must be listed first.
		expected.add(Utils.formatTime((now - 30) / 3600, (now - 30) % 3600 / 60) + "  -  11 Keele North - Steeles");
		// 25 buses 2 to 50 minutes ahead, inserted latest first, so the list has to sort them
		// itself.
		for (int k = 25; k >= 1; k--) {
			addArrival(now + k * 120, 5);
		}
		// 90 s ago is more than a minute old, so this one must be left out.
		addArrival(now - 90, 2);
		addArrival(now - 30, 1);
		// Of the 25 future buses only the first 19 fit, because with the recent one they make the
		// limit of 20.
		for (int k = 1; k <= 19; k++) {
			int at = now + k * 120;
			expected.add(Utils.formatTime(at / 3600, at % 3600 / 60) + "  -  77 Highway 7 East - Richmond Hill");
		}
		// Stop 1012 has no upcoming buses of its own (see the first test), so only the inserted
		// ones appear.
		search(nb, "1012");
		assertEquals(expected, rows(list()));
	}

	// PullToRefreshListView's hidden header row is position 0: taps and the context menu subtract it
	@Test
	public void listPositionsSkipTheHeaderRowForTapsAndTheContextMenu() {
		start();
		for (String stop : asList("1003", "1001")) {
			search(nb, stop);
			click(nb, R.id.add_fav_button);
		}
		clearBox(nb);
		// Favourites are listed in the order they were added, 1003 first.
		assertEquals(asList("Keele St / Finch Ave", "York University Commons"), rows(list()));
		// Position 2 is the second favourite because of the header row; the deletion below at
		// position 1 removes the first favourite, "Keele St / Finch Ave".
		tap(list(), 2);
		assertEquals("1001", text(nb, R.id.next_bus_input));
		clearBox(nb);
		deleteFavourite(1);
		assertEquals(asList("York University Commons"), rows(list()));
	}

	// nearby stops from a location fix: nearest first, bearing 0° due north, 90° due east, 344° north-north-west;
	// the fix comes while the search from a last known position far from every stop still runs, on a
	// device set to Arabic (Egypt), whose numbers are written in Arabic-Indic digits
	@Test
	public void nearbyStopsComeByDistanceWithTheirBearing() {
		// Arabic (Egypt) writes numbers in Arabic-Indic digits, but \d and Integer.parseInt below
		// only accept ASCII digits, so the rows must still use them.
		Locale.setDefault(new Locale("ar", "EG"));
		locate(43.0, -80.0);
		start();
		click(nb, R.id.nearby_button);
		request = shadowOf(app).getNextStartedActivityForResult();
		// Built without settle(): the search from the far last known position is still queued when
		// the fix arrives, and the list is empty until then.
		NearbyStops nearby = Robolectric.buildActivity(NearbyStops.class, request.intent).setup().get();
		ListView stops = (ListView) nearby.findViewById(R.id.next_bus_list);
		assertEquals(0, stops.getCount());
		shadowOf(locationManager()).simulateLocation(position(43.7740, -79.5100));
		settle();
		assertEquals(12, stops.getCount());
		assertFalse(shown(nearby.getWindow().getDecorView(), R.id.message_title));
		assertTrue(row(stops, 0).get(1).matches("Stop #1008 - 33\\dm away at 0°"));
		// Stop 1001 lies at the fix's latitude and 0.006° further east. That is about 0.006 × cos
		// 43.774° × 111 km ≈ 482 m away, due east, at 90°.
		assertTrue(row(stops, 1).get(1).matches("Stop #1001 - 48\\dm away at 90°"));
		assertTrue(row(stops, 2).get(1).matches("Stop #1012 - 57\\dm away at 344°"));
		int last = 0;
		for (int i = 0; i < 12; i++) {
			String line = row(stops, i).get(1);
			// Takes the metres between " - " and "m"; each value must be no less than the one
			// before.
			int metres = Integer.parseInt(line.replaceAll(".* - (\\d+)m .*", "$1"));
			assertTrue(line, metres >= last);
			last = metres;
		}
	}

	private ListView list() {
		// The inner ListView, whose position 0 is the pull-to-refresh header.
		return ((PullToRefreshListView) nb.findViewById(R.id.next_bus_list)).getRefreshableView();
	}

	private void assertMessage(String message) {
		assertEquals(message, text(nb, R.id.message_title));
		assertTrue(shown(nb, R.id.message_title));
	}

	private void assertHighlighted(int day) {
		int[] buttons = {R.id.weekday_button, R.id.saturday_button, R.id.sunday_button};
		for (int i = 0; i < 3; i++) {
			assertEquals(i == day ? BLUE : GREY, ((TextView) nb.findViewById(buttons[i])).getCurrentTextColor());
		}
	}

	/** Minutes between successive buses of each headsign. */
	private static Set<Integer> headways(List<String> buses) {
		java.util.Map<String, Integer> last = new HashMap<String, Integer>();
		Set<Integer> gaps = new HashSet<Integer>();
		for (String bus : buses) {
			// Splits on colons and spaces at most three times. "12:04 PM  -  3 Campus Loop -
			// Commons" becomes 12, 04, PM and the rest, which serves as the headsign key.
			String[] parts = bus.split("[: ]", 4);
			// 12 % 12 makes both 12 AM and 12 PM start from 0, so 12:04 PM gives 0 + 4 + 720 =
			// 724.
			int minutes = Integer.parseInt(parts[0]) % 12 * 60 + Integer.parseInt(parts[1])
					+ (parts[2].equals("PM") ? 720 : 0);
			Integer before = last.put(parts[3], minutes);
			if (before != null) {
				// Adding 1440 before taking the remainder handles midnight: 11:50 PM (1430) to
				// 12:05 AM (5) gives a gap of 15.
				gaps.add((minutes - before + 1440) % 1440);
			}
		}
		return gaps;
	}

	private static int secondsNow() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
	}

	/** A bus of this headsign at stop 1012 on every service day. */
	private void addArrival(int arrival, int headsign) {
		for (int service = 1; service <= 3; service++) {
			// Inserts one row per service day (1 to 3), so the bus is found whatever today's day
			// type is. The values go in the table's column order: stop, headsign, service and
			// arrival in seconds of the day.
			DatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
					"INSERT INTO stop_times VALUES (1012, ?, ?, ?)", new Object[] {headsign, service, arrival});
		}
	}

	/** Long-press on the favourite's row, then Delete in its context menu. */
	private void deleteFavourite(int position) {
		ListView menu = contextMenu(list(), position);
		assertEquals(asList("Delete stop"), rows(menu));
		// Position 1 because the menu's list has a header row at 0, which rows() leaves out.
		tap(menu, 1);
	}

	/** A finger pulling the list down from its top. */
	private void pull() {
		PullToRefreshListView ptr = (PullToRefreshListView) nb.findViewById(R.id.next_bus_list);
		// Lets the list finish its pending layout before the finger comes down.
		idle(100);
		touch(ptr, MotionEvent.ACTION_DOWN, 100, 10);
		// Moves down in 40-pixel steps to 600, well past the point where a release starts a
		// refresh.
		for (int y = 40; y <= 600; y += 40) {
			touch(ptr, MotionEvent.ACTION_MOVE, 100, y);
		}
		touch(ptr, MotionEvent.ACTION_UP, 100, 600);
		// Gives the release animation time to end so the refresh begins before settle() runs the
		// search.
		idle(1000);
		settle();
	}

	private void back() {
		// The activity only acts on back once the key comes up, so both events are sent.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private static LocationManager locationManager() {
		return (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's last known position. */
	private static void locate(double latitude, double longitude) {
		// The last known location is only returned while its provider is enabled.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, position(latitude, longitude));
	}

	/** A GPS position. */
	private static Location position(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
