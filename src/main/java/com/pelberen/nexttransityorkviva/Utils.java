package com.pelberen.nexttransityorkviva;

import android.content.Context;
import android.location.Location;
import android.util.TypedValue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Random;

/**
 * Small helpers shared by the tabs, the dialogs, the map and the database helper.
 */
public class Utils {

	private static final Random RANDOM = new Random();

	/**
	 * True for a term made of digits only that fits in an int, e.g. a stop code or a route
	 * number.
	 */
	public static boolean isInteger(String term) {
		if (term == null || !term.matches("[0-9]+")) {
			return false;
		}
		try {
			Integer.parseInt(term);
			return true;
		} catch (NumberFormatException e) {
			// too many digits for an int
			return false;
		}
	}

	/**
	 * Clock text in the 12-hour form of the time pickers, e.g. 7 and 5 give "7:05 AM". The
	 * timetable's hours run past 23 after midnight, so 25 gives 1 AM.
	 */
	public static String formatTime(int hours, int minutes) {
		int hourOfDay = hours % 24;
		int hour12 = (hourOfDay % 12 == 0) ? 12 : hourOfDay % 12;
		return hour12 + ":" + (minutes < 10 ? "0" : "") + minutes + (hourOfDay < 12 ? " AM" : " PM");
	}

	/**
	 * A random non-negative int, used for reminder ids and request codes.
	 */
	public static int randomInt() {
		return RANDOM.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * The next date after today that falls on the given Calendar weekday (1 = Sunday ... 7 =
	 * Saturday); today's weekday gives the same day next week. The time of day is left as now.
	 */
	public static Calendar nextDayOfWeek(int dayOfWeek) {
		Calendar calendar = Calendar.getInstance();
		int days = (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		calendar.add(Calendar.DATE, days == 0 ? 7 : days);
		return calendar;
	}

	/**
	 * Metres between two points along the earth's surface.
	 */
	public static float distance(LatLng from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	/**
	 * Pixels for the given number of dp on this device's display.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}

}
