/*
 * Drives the Reminders tab (tab 2) as a user would, then checks the listed rows, the alarms handed
 * to the alarm manager and the notifications that firing them posts. noon() first moves the
 * default time zone so the clock reads 12:00, which keeps the one-hour-either-side reminders of
 * one test on today's date. add() opens the popup, fill() sets the stop, the time and the days
 * through their own dialogs, and save() presses its back button. triggers(), at() and next() turn
 * times into seconds so expected and scheduled alarms compare directly.
 */
package com.pelberen.nexttransityorkviva;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class RemindersTest extends AppTestBase {

	/**
	 * One week in seconds (604800), the unit triggers() reports, so a weekly repeat shows as first
	 * + WEEK.
	 */
	private static final long WEEK = 7 * 86400;
	private TimeZone zone;
	private int today;

	/** A time zone in which the clock now reads noon: an hour before and after fall on the same day at any real hour. */
	@Before
	public void noon() {
		zone = TimeZone.getDefault();
		// The offset is noon minus the UTC time of day cut to whole minutes, so local time reads
		// 12:00 plus the current seconds. At 03:20:15 UTC the cut time is 12,000,000 ms, the
		// offset 31,200,000 ms (+8:40), and the clock shows 12:00:15. The zone has no daylight
		// saving.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L / 60000 * 60000), "Noon"));
		// Read after the zone change, so it is the weekday under the noon clock, 1 for Sunday
		// through 7 for Saturday.
		today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		startApp();
		selectTab(2);
	}

	@After
	public void restoreZone() {
		// The default zone is shared by every later test in the JVM, so the one saved in noon()
		// goes back.
		TimeZone.setDefault(zone);
	}

	@Test
	public void addedReminderIsListedWithItsDaysAndOneAlarmPerDay() {
		assertEquals("No reminders yet", text(tab(2), R.id.message_title));
		add("1001", 19, 30, Calendar.MONDAY, Calendar.WEDNESDAY);
		assertEquals(asList("Stop #1001 at 7:30 PM", "Monday, Wednesday"), row(list(), 0));
		assertFalse(shown(tab(2), R.id.message_title));
		// One alarm per picked day, each at the next coming Monday or Wednesday 19:30.
		assertEquals(sorted(next(Calendar.MONDAY, 19, 30), next(Calendar.WEDNESDAY, 19, 30)), triggers());
	}

	@Test
	public void tapEditsLongPressDeletesAndDeleteAllEmptiesTheList() {
		add("1001", 7, 5, Calendar.TUESDAY);
		add("1002", 8, 0, Calendar.FRIDAY);
		tap(list(), 0);
		Dialog popup = latestDialog();
		assertEquals(asList("Reminder", "1001", "Reminder occurs", "7:05 AM", "Repeats on", "Tuesday", "Save"),
				texts((ViewGroup) popup.getWindow().getDecorView()));
		save(fill("1003", 21, 45, Calendar.THURSDAY));
		assertEquals(asList("Stop #1002 at 8:00 AM", "Stop #1003 at 9:45 PM"), rows(list()));
		assertEquals("Thursday", row(list(), 1).get(1));

		ListView menu = contextMenu(list(), 0);
		assertEquals(asList("Delete reminder"), rows(menu));
		tap(menu, 1);
		assertEquals(asList("Stop #1003 at 9:45 PM"), rows(list()));

		click(tab(2), R.id.delete_alarms_button);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, rows(list()).size());
		assertEquals("No reminders yet", text(tab(2), R.id.message_title));
	}

	@Test
	public void alarmPostsANotificationThatOpensTheStopsBusesAndComesBackNextWeek() throws Exception {
		add("1001", 13, 0, today);
		long first = triggers().get(0);
		alarms().get(0).operation.send();
		settle();
		// Firing the alarm schedules the same reminder one week later, and the trigger list then
		// holds both times.
		assertEquals(sorted(first, first + WEEK), triggers());
		Notification notification = notifications().get(0);
		assertEquals("Stop #1001 at 1:00 PM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		launch(shadowOf(notification.contentIntent).getSavedIntent());
		settle();
		assertEquals(0, app.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("1001", text(tab(0), R.id.next_bus_input));
		String bus = rows(((PullToRefreshListView) tab(0).findViewById(R.id.next_bus_list)).getRefreshableView()).get(0);
		// A bus row reads like "1:05 PM  -  20 Jane ...": a 12-hour time, a spaced dash, then a
		// route number and name. The row doubles as the failure message.
		assertTrue(bus, bus.matches("1?\\d:\\d\\d [AP]M  -  \\d+ .+"));
	}

	@Test
	public void alarmForTodayMovesAWeekOnOnceItsTimeHasComeAndOtherDaysStayWithinTheWeek() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		// today % 7 + 1 is tomorrow, wrapping Saturday (7) to Sunday (1); with the clock at 12:MM,
		// hour - 1 and hour + 1 stay on today's date.
		add("1001", hour - 1, minute, today, today % 7 + 1);
		add("1002", hour, minute, today);
		add("1003", hour + 1, minute, today);
		// 11:MM today has passed, so it moves 7 days, while tomorrow's stays 1 day away. 12:MM
		// with seconds zeroed is not later than now, so it also moves 7 days. 13:MM is still to
		// come today: 0 days.
		assertEquals(sorted(at(hour - 1, minute, 7), at(hour - 1, minute, 1), at(hour, minute, 7), at(hour + 1, minute, 0)),
				triggers());
	}

	@Test
	public void noDayOrAnUnknownStopWarnsFirstAndContinueSavingSaves() {
		click(tab(2), R.id.add_alarm_button);
		Dialog popup = fill("1001", 6, 0);
		// Position 5 of the popup's texts is the days line, as in the edit popup; with no day
		// picked it reads Never.
		assertEquals("Never", texts((ViewGroup) popup.getWindow().getDecorView()).get(5));
		save(popup);
		assertEquals("Missing information", shadowOf((AlertDialog) latestDialog()).getTitle());
		assertEquals(0, rows(list()).size());
		warning(DialogInterface.BUTTON_POSITIVE);
		assertFalse(popup.isShowing());
		assertEquals(asList("Stop #1001 at 6:00 AM", "Never"), row(list(), 0));
		assertEquals(0, alarms().size());

		click(tab(2), R.id.add_alarm_button);
		popup = fill("9999", 0, 0, 1, 2, 3, 4, 5, 6, 7);
		save(popup);
		assertEquals("Invalid stop code", shadowOf((AlertDialog) latestDialog()).getTitle());
		// The negative button leaves the reminder unsaved, so the list keeps one row, and the same
		// popup is saved again.
		warning(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, rows(list()).size());
		save(popup);
		warning(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Stop #9999 at 12:00 AM", "Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday"),
				row(list(), 1));
		assertEquals(7, alarms().size());
	}

	@Test
	public void alarmsOfAnEditedOrDeletedReminderPostNothing() throws Exception {
		add("1001", 13, 0, today);
		PendingIntent old = alarms().get(0).operation;
		tap(list(), 0);
		save(fill("1002", 14, 0, today));
		// Index 1 is the alarm set for the edited reminder, index 0 the one set before the edit.
		PendingIntent edited = alarms().get(1).operation;
		old.send();
		settle();
		click(tab(2), R.id.delete_alarms_button);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		edited.send();
		settle();
		// Neither the alarm from before the edit nor the one sent after delete-all posts anything,
		// though the alarm manager still lists both.
		assertEquals(0, notifications().size());
		assertEquals(2, alarms().size());
	}

	private ListView list() {
		return (ListView) tab(2).findViewById(R.id.next_bus_list);
	}

	private void add(String stop, int hour, int minute, int... days) {
		click(tab(2), R.id.add_alarm_button);
		save(fill(stop, hour, minute, days));
	}

	/** Types the stop code in the open popup and picks the time and the days in its own dialogs. */
	private Dialog fill(String stop, int hour, int minute, int... days) {
		Dialog popup = latestDialog();
		((EditText) popup.findViewById(R.id.reminder_stop_id)).setText(stop);
		ListView choices = (ListView) popup.findViewById(R.id.reminders_list);
		tap(choices, 0);
		TimePickerDialog picker = (TimePickerDialog) latestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(choices, 1);
		AlertDialog week = (AlertDialog) latestDialog();
		for (int day : days) {
			// Weekday numbers 1 to 7 map to list positions 0 to 6, Sunday first.
			tap(week.getListView(), day - 1);
		}
		week.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return popup;
	}

	private void save(Dialog popup) {
		popup.findViewById(R.id.back_button).performClick();
		settle();
	}

	private void warning(int button) {
		((AlertDialog) latestDialog()).getButton(button).performClick();
		settle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The alarms' times in seconds, earliest first. */
	private List<Long> triggers() {
		List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm alarm : alarms()) {
			// triggerAtTime is in milliseconds; dividing by 1000 drops the sub-second part so it
			// matches at().
			times.add(alarm.triggerAtTime / 1000);
		}
		// Sorting makes the comparison independent of the order in which alarms were scheduled.
		return sorted(times.toArray(new Long[0]));
	}

	private static List<Long> sorted(Long... times) {
		List<Long> list = new ArrayList<Long>(asList(times));
		Collections.sort(list);
		return list;
	}

	/** Seconds at this time of day, this many days from today. */
	private static long at(int hour, int minute, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// MILLISECOND keeps the current value, but the division by 1000 below discards it.
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	/** Seconds at the first such weekday and time still to come. */
	private long next(int day, int hour, int minute) {
		// Days ahead to that weekday, 0 to 6: with today Friday (6) and Monday (2), (2 - 6 + 7) %
		// 7 = 3.
		int days = (day - today + 7) % 7;
		// If that moment is not after now, as for today at a time already gone, the same time next
		// week is used instead.
		return at(hour, minute, at(hour, minute, days) > System.currentTimeMillis() / 1000 ? days : days + 7);
	}
}
