package com.pelberen.nexttransityorkviva.alarms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelberen.nexttransityorkviva.NextTransitActivity;
import com.pelberen.nexttransityorkviva.R;
import com.pelberen.nexttransityorkviva.Utils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives a reminder's one-shot alarm (extras alarm_id, stop_code, time_of_day, day_of_week).
 * While the reminder is still saved under that id, it posts a notification that opens the app on
 * the stop's next buses and sets the same alarm again for next week.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int alarmID = intent.getIntExtra("alarm_id", 0);
		int stopCode = intent.getIntExtra("stop_code", 0);
		int timeOfDaySec = intent.getIntExtra("time_of_day", 0);
		int dayOfWeek = intent.getIntExtra("day_of_week", 0);

		// A reminder that was deleted, or edited and so saved under a new id, has no alarms.
		if (!isReminderSaved(context, alarmID)) {
			System.out.println("Alarm ID #" + alarmID + " is no longer saved");
			return;
		}

		int hours = timeOfDaySec / 3600;
		int minutes = (timeOfDaySec % 3600) / 60;

		// NextTransitActivity searches the stop passed as external_stop_code.
		Intent open = new Intent(context, NextTransitActivity.class);
		open.putExtra("external_stop_code", stopCode);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.randomInt(), open, 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_alarm)
				.setContentTitle(context.getString(R.string.stop_no) + stopCode + " at "
						+ Utils.formatTime(hours, minutes))
				.setContentText(context.getString(R.string.reminder_notification))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.getNotification();
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(alarmID, notification);

		// the same alarm again, on this weekday and at this time next week
		Calendar calendar = Utils.nextDayOfWeek(dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Utils.randomInt(),
				new Intent(intent), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Whether the saved reminders (a JSON array under "reminders") hold one with this id.
	 */
	private boolean isReminderSaved(Context context, int alarmID) {
		String remindersJSONStr = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("reminders", "");
		try {
			JSONArray reminders = new JSONArray(remindersJSONStr);
			for (int i = 0; i < reminders.length(); i++) {
				if (reminders.getJSONObject(i).getInt("i") == alarmID) {
					return true;
				}
			}
		} catch (JSONException e) {
			// an empty or unreadable value holds no reminders
		}
		return false;
	}

}
