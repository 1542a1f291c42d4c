package com.pelberen.nexttransityorkviva;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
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

	private void tap(int row) {
		list().performItemClick(list().getChildAt(row), row, 0);
		settle();
	}

	/** Next Bus is shown, searching the stop, and its first bus is on the route. */
	private void assertNextBus(String stop, String route) {
		assertEquals(0, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(stop, text(tab(0), R.id.next_bus_input));
		ListView buses = ((PullToRefreshListView) tab(0).findViewById(R.id.next_bus_list)).getRefreshableView();
		assertTrue(rows(buses).get(0).contains(route));
	}

	/** A touch on the clear icon at the right end of the box. */
	private void clearBox() {
		TextView box = (TextView) tab(1).findViewById(R.id.next_bus_input);
		float x = box.getWidth() - box.getPaddingRight() - 2;
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		settle();
	}

	/** A finger held on the row until its context menu pops up, then Delete route picked. */
	private void longPressThenDelete(int row) {
		long now = SystemClock.uptimeMillis();
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10,
				list().getChildAt(row).getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		ListView menu = listIn(windows.get(windows.size() - 1));
		int item = menu.getHeaderViewsCount();
		assertEquals("Delete route", menu.getAdapter().getItem(item).toString());
		menu.performItemClick(menu.getChildAt(item), item, 0);
		settle();
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void routeNumberListsItsRoutesWhoseStopsOpenNextBus() {
		openRoutes();
		search(tab(1), "20");
		assertEquals(asList("20 Jane North - Highway 7", "20 Jane South - Finch"), rows(list()));

		tap(0);
		assertEquals("20 Jane North - Highway 7", text(tab(1), R.id.next_bus_input));
		assertEquals(asList("Jane St / Finch Ave", "Jane St / Shoreham Dr", "Pioneer Village Station",
				"Steeles Ave / Jane St", "Highway 7 / Jane St"), rows(list()));
		assertTrue(shown(tab(1), R.id.bottom_nav_bar));

		tap(0);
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

		clearBox();
		assertEquals(asList("11 Keele South - Finch", "77 Highway 7 East - Richmond Hill"), rows(list()));
		tap(1);
		assertEquals(asList("Highway 7 / Jane St", "Highway 7 / Keele St", "Richmond Hill Centre"), rows(list()));

		clearBox();
		longPressThenDelete(0);
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("77 Highway 7 East - Richmond Hill"), rows(list()));
	}

	@Test
	public void routeMapMarksItsStopsAndATappedStopOpensNextBus() {
		openRoutes();
		search(tab(1), "Richmond");
		click(tab(1), R.id.show_on_map_button);
		IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(6, request.requestCode);

		Map map = Robolectric.buildActivity(Map.class, request.intent).setup().get();
		settle();
		assertEquals("Stops Along Route 77 Highway 7 East - Richmond Hill", text(map.getWindow().getDecorView(), R.id.map_title));
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<String> markers = new ArrayList<String>();
		for (Marker marker : googleMap.getMarkers()) {
			markers.add(marker.getSnippet() + " " + marker.getTitle());
		}
		// the stops in route order, then the position marker
		assertEquals(asList("1009 Highway 7 / Jane St", "1010 Highway 7 / Keele St", "1013 Richmond Hill Centre",
				"null null"), markers);

		googleMap.clickInfoWindow(googleMap.getMarkers().get(2));
		assertTrue(map.isFinishing());
		shadowOf(app).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		settle();
		assertNextBus("1013", "77 Highway 7");
	}

	@Test
	public void aNumberMatchesRouteNumbersExactlyAndWordsAnyPartOfANameInRouteOrder() {
		openRoutes();
		search(tab(1), "1");
		assertEquals("No routes found", message());
		assertFalse(list().isShown());

		search(tab(1), "Highway 7");
		assertEquals(asList("20 Jane North - Highway 7", "77 Highway 7 East - Richmond Hill", "77 Highway 7 West - Jane"),
				rows(list()));
		assertNull(message());

		search(tab(1), "Nowhere");
		assertEquals("No routes found", message());
	}

	@Test
	public void aQuoteInTheTermFindsTheRouteNamedWithIt() {
		openRoutes();
		search(tab(1), "John's");
		assertEquals(asList("York University Commons", "Pioneer Village Station", "St. John's Sideroad / O'Connor Gate"),
				rows(list()));
	}

	@Test
	public void routesReachedFromTheAppLoseLeadingZerosButKeepALoneZero() {
		openRoutes();
		selectTab(0);
		app.routesBridge("003");
		settle();
		assertEquals(1, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("3", text(tab(1), R.id.next_bus_input));
		assertEquals(asList("3 Campus Loop - St. John's", "3 Campus Loop - Commons"), rows(list()));

		app.routesBridge("000");
		settle();
		assertEquals("0", text(tab(1), R.id.next_bus_input));
		assertEquals("No routes found", message());
	}
}
