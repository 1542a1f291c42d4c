/*
 * Drives the Routes tab (tab 1) through its search box, favourites, context menu and route map,
 * and checks the rows, the message line and where a tapped stop leads. Each test starts the app
 * with openRoutes(). message() returns null when the message view is hidden, so assertNull means
 * no message is shown. A stop tapped in a list or on the map must land on tab 0, searching that
 * stop, which assertNextBus() checks against the first listed bus.
 */
package com.pelberen.nexttransityorkviva;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoutesTest extends AppTestBase {

	private void openRoutes() {
		startApp();
		selectTab(1);
	}

	private ListView list() {
		return (ListView) tab(1).findViewById(R.id.next_bus_list);
	}

	private String message() {
		return shown(tab(1), R.id.message_title) ? text(tab(1), R.id.message_title) : null;
	}

	/** Long-press on the route's row, then Delete in its context menu. */
	private void deleteFavourite(int row) {
		ListView menu = contextMenu(list(), row);
		assertEquals(asList("Delete route"), rows(menu));
		tap(menu, 1);
	}

	/** Next Bus is shown, searching the stop, and its first bus is on the route. */
	private void assertNextBus(String stop, String route) {
		assertEquals(0, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(stop, text(tab(0), R.id.next_bus_input));
		ListView buses = ((PullToRefreshListView) tab(0).findViewById(R.id.next_bus_list)).getRefreshableView();
		assertTrue(rows(buses).get(0).contains(route));
	}

	@Test
	public void routeNumberListsItsRoutesWhoseStopsOpenNextBus() {
		openRoutes();
		search(tab(1), "20");
		// A number matches route numbers exactly, so "20" lists both directions of route 20 and
		// nothing else.
		assertEquals(asList("20 Jane North - Highway 7", "20 Jane South - Finch"), rows(list()));

		tap(list(), 0);
		assertEquals("20 Jane North - Highway 7", text(tab(1), R.id.next_bus_input));
		assertEquals(asList("Jane St / Finch Ave", "Jane St / Shoreham Dr", "Pioneer Village Station",
				"Steeles Ave / Jane St", "Highway 7 / Jane St"), rows(list()));
		// The bottom bar appears once a route's stops are listed.
		assertTrue(shown(tab(1), R.id.bottom_nav_bar));

		tap(list(), 0);
		// The first stop, Jane St / Finch Ave, opens as stop code 1007.
		assertNextBus("1007", "20 Jane");
	}

	@Test
	public void favouriteRoutesAreAddedListedOpenedAndDeleted() {
		openRoutes();
		assertEquals("No favourites yet", message());
		search(tab(1), "Richmond");
		click(tab(1), R.id.add_fav_button);
		assertEquals("Route 77 Highway 7 East - Richmond Hill added to favourites", ShadowToast.getTextOfLatestToast());
		search(tab(1), "Keele South");
		click(tab(1), R.id.add_fav_button);

		clearBox(tab(1));
		// With the box cleared the list shows the favourites: Keele South before Highway 7 East
		// here.
		assertEquals(asList("11 Keele South - Finch", "77 Highway 7 East - Richmond Hill"), rows(list()));
		tap(list(), 1);
		assertEquals(asList("Highway 7 / Jane St", "Highway 7 / Keele St", "Richmond Hill Centre"), rows(list()));

		clearBox(tab(1));
		deleteFavourite(0);
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("77 Highway 7 East - Richmond Hill"), rows(list()));
	}

	@Test
	public void routeMapMarksItsStopsAndATappedStopOpensNextBus() {
		openRoutes();
		search(tab(1), "Richmond");
		click(tab(1), R.id.show_on_map_button);
		Map map = startedForResult(Map.class);
		assertEquals(6, request.requestCode);
		assertEquals("Stops Along Route 77 Highway 7 East - Richmond Hill", text(map.getWindow().getDecorView(), R.id.map_title));
		GoogleMap googleMap = map(map);
		List<String> markers = new ArrayList<String>();
		for (Marker marker : googleMap.getMarkers()) {
			// Snippet first, then title: the stop code, then its name.
			markers.add(marker.getSnippet() + " " + marker.getTitle());
		}
		// the stops in route order, then the position marker
		assertEquals(asList("1009 Highway 7 / Jane St", "1010 Highway 7 / Keele St", "1013 Richmond Hill Centre",
				"null null"), markers);

		// Marker 2 is Richmond Hill Centre, stop 1013; clicking its info window and returning from
		// the map must open Next Bus on that stop.
		googleMap.clickInfoWindow(googleMap.getMarkers().get(2));
		returnFrom(map);
		assertNextBus("1013", "77 Highway 7");
	}

	@Test
	public void aNumberMatchesRouteNumbersExactlyAndWordsAnyPartOfANameInRouteOrder() {
		openRoutes();
		// Route 11 exists, yet "1" finds nothing, because numbers do not match as prefixes.
		search(tab(1), "1");
		assertEquals("No routes found", message());
		assertFalse(list().isShown());

		search(tab(1), "Highway 7");
		// Word terms match anywhere in a name, and rows follow route order, so 20 comes before
		// both 77s.
		assertEquals(asList("20 Jane North - Highway 7", "77 Highway 7 East - Richmond Hill", "77 Highway 7 West - Jane"),
				rows(list()));
		assertNull(message());

		search(tab(1), "Nowhere");
		assertEquals("No routes found", message());

		// an empty box after a listing: the message, and no stale row left to tap
		search(tab(1), "3");
		search(tab(1), "");
		assertFalse(list().isShown());
		tap(list(), 0);
		assertEquals("Something went wrong", message());
	}

	@Test
	public void aQuoteInTheTermFindsTheRouteNamedWithIt() {
		openRoutes();
		// The apostrophe must not break the query; the rows are the stops of the route named with
		// it.
		search(tab(1), "John's");
		assertEquals(asList("York University Commons", "Pioneer Village Station", "St. John's Sideroad / O'Connor Gate"),
				rows(list()));
	}

	@Test
	public void routesReachedFromTheAppLoseLeadingZerosButKeepALoneZero() {
		openRoutes();
		selectTab(0);
		// Called while tab 0 is selected, the bridge switches the action bar to Routes and
		// searches the number without its leading zeros.
		app.routesBridge("003");
		settle();
		assertEquals(1, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("3", text(tab(1), R.id.next_bus_input));
		assertEquals(asList("3 Campus Loop - St. John's", "3 Campus Loop - Commons"), rows(list()));

		// All zeros leave one 0 rather than an empty box, and no route has that number.
		app.routesBridge("000");
		settle();
		assertEquals("0", text(tab(1), R.id.next_bus_input));
		assertEquals("No routes found", message());
	}
}
