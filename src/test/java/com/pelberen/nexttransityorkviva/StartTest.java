/*
 * Starts the app in three install states, fresh, same version and upgraded, and checks the setup
 * dialog, the first-run overlay, the tabs and the alarms set at start. The upgrade test builds an
 * old york.db by hand before launch. It also stores a lower version and saved reminders in the
 * default shared preferences, and blocks the external nexttransit path, so start-up meets them as
 * an older install would leave them.
 */
package com.pelberen.nexttransityorkviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class StartTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	private List<String> rowsOf(int tab) {
		// The favourites tab's list has the platform list id; the other tabs use next_bus_list.
		return rows((ListView) tab(tab).findViewById(tab == 0 ? android.R.id.list : R.id.next_bus_list));
	}

	@Test
	public void firstStartSetsUpTheDatabaseUnderTheOverlayThenShowsFourTabs() {
		launch(null);
		// A dialog shows while the database is set up and is gone once the work has settled.
		assertTrue(latestDialog().isShowing());
		settle();
		assertFalse(latestDialog().isShowing());
		assertEquals(4, app.getSupportActionBar().getTabCount());
		assertEquals("No favourites yet", text(tab(0), R.id.message_title));
		assertTrue(app.findViewById(R.id.first_run_button).isShown());
		app.findViewById(R.id.first_run_button).performClick();
		// The overlay's button removes itself when pressed.
		assertNull(app.findViewById(R.id.first_run_button));

		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		selectTab(3);
		assertEquals(3, pager.getCurrentItem());
		// Paging the ViewPager by hand must move the action bar's selected tab to match.
		pager.setCurrentItem(2);
		settle();
		assertEquals(2, app.getSupportActionBar().getSelectedNavigationIndex());
		// The banner stays gone because the ad stub's loadAd never calls onAdLoaded.
		assertEquals(View.GONE, app.findViewById(R.id.adView).getVisibility());
	}

	/** Same version: no database setup, no overlay, no alarms set again; tabs at once. */
	@Test
	public void laterStartGoesStraightToTheTabsWithTheSavedFavourites() {
		startApp();
		search(tab(0), "1008");
		click(tab(0), R.id.add_fav_button);
		// A reminder is written straight into preferences; a start at the same version must not
		// set alarms for it.
		settings.edit().putString("reminders", "[{\"i\":7,\"s\":1008,\"t\":30000,\"r\":[2]}]").commit();
		// Ends the first activity so the next launch is a new start.
		controller.pause().stop().destroy();

		launch(null);
		assertFalse(latestDialog().isShowing());
		assertNull(app.findViewById(R.id.first_run_button));
		assertEquals(4, app.getSupportActionBar().getTabCount());
		assertEquals("Pioneer Village Station", rowsOf(0).get(0));
		assertTrue(alarms().isEmpty());
	}

	/**
	 * Another version: an older install's database (version 1, a stop named otherwise) is
	 * replaced by the bundled one, its favourites are carried over and the reminders' alarms
	 * are set again under new ids that the saved reminders take too, also where external
	 * storage can't be written.
	 */
	@Test
	public void startAfterAnUpgradeRefreshesTheDatabaseKeepsFavouritesAndResetsAlarms() throws Exception {
		File file = context.getDatabasePath("york.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE stops (_id INTEGER PRIMARY KEY, stop_name TEXT, lat REAL, long REAL)");
		old.execSQL("INSERT INTO stops VALUES (1001, 'Commons (old)', 43.774, -79.504)");
		old.execSQL("CREATE TABLE favsearch (_id INTEGER PRIMARY KEY, stop_name TEXT)");
		old.execSQL("INSERT INTO favsearch VALUES (1011, 'St. John''s Sideroad / O''Connor Gate'),"
				+ " (1008, 'Pioneer Village Station')");
		old.execSQL("CREATE TABLE route_favsearch (_id INTEGER PRIMARY KEY, headsign TEXT)");
		old.execSQL("INSERT INTO route_favsearch VALUES (5, '77 Highway 7 East - Richmond Hill')");
		// Version 1 and the 'Commons (old)' name let the test see whether the bundled database
		// replaced this one.
		old.setVersion(1);
		old.close();
		// A plain file at this path stops anything from being made under it as a directory, so the
		// app meets external storage it can't write to.
		File blocker = new File(Environment.getExternalStorageDirectory(), "nexttransit");
		blocker.getParentFile().mkdirs();
		assertTrue(blocker.createNewFile());
		// One below APP_VERSION makes this start count as an upgrade; reminder 7 has two days and
		// reminder 9 one, three alarms in all.
		settings.edit().putInt("version", NextTransitActivity.APP_VERSION - 1).putString("reminders",
				"[{\"i\":7,\"s\":1001,\"t\":30000,\"r\":[2,4]},{\"i\":9,\"s\":1008,\"t\":60000,\"r\":[7]}]")
				.commit();

		launch(null);
		assertTrue(latestDialog().isShowing());
		assertNull(app.findViewById(R.id.first_run_button));
		settle();
		assertFalse(latestDialog().isShowing());
		assertEquals(Arrays.asList("Pioneer Village Station", "St. John's Sideroad / O'Connor Gate"),
				rowsOf(0).subList(0, 2));
		selectTab(1);
		assertEquals(Arrays.asList("77 Highway 7 East - Richmond Hill"), rowsOf(1));
		search(tab(0), "Commons");
		// 'Commons (old)' no longer comes up, so the stops table is the bundled one.
		assertEquals("York University Commons", rowsOf(0).get(0));

		Set<Integer> alarmIDs = new HashSet<Integer>();
		for (ScheduledAlarm alarm : alarms()) {
			// A missing alarm_id extra falls back to 7, an old id, so the final check would fail
			// rather than pass unnoticed.
			alarmIDs.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_id", 7));
		}
		JSONArray saved = new JSONArray(settings.getString("reminders", ""));
		assertEquals(3, alarms().size());
		// The ids in the alarms are exactly those now stored in the saved reminders' "i" fields.
		assertEquals(alarmIDs, new HashSet<Integer>(Arrays.asList(saved.getJSONObject(0).getInt("i"),
				saved.getJSONObject(1).getInt("i"))));
		assertFalse(alarmIDs.contains(7) || alarmIDs.contains(9));
	}
}
