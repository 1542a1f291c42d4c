/*
 * Runs a popup editor for bus stop reminders. The user enters a stop code, picks a time with a
 * time picker and ticks weekdays in a checklist. Saving writes the reminder into a JSON array kept
 * in the default shared preferences and schedules one alarm per chosen day. The constructor
 * assigns a random ID. setDefaultValues, called before open, loads an existing reminder and
 * switches saving into replace mode. open builds the dialog, and initializeComponents wires the
 * two-row settings list, whose rows are redrawn by setting the adapter again after each change.
 * The save button checks for chosen days and a known stop before saveReminder stores the entry and
 * asks the owning fragment to refresh.
 */
package com.pelberen.nexttransityorkviva;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelberen.nexttransityorkviva.alarms.AlarmReceiver;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReminders extends NBDialog{
	/**
	 * Row values for the settings list. Each equals its row's position because the constructor
	 * adds them in this order, and the click handler compares the clicked position with them.
	 */
	public static final Integer SET_TIME = 0, SET_REPEAT_TYPE = 1;
	public static final Integer REPEAT_EVERYDAY = 0, REPEAT_WEEKDAYS = 1, REPEAT_SINGLE = 2;
	private ListView remindersList;
	/**
	 * Checklist labels. Index i becomes day number i+1, so index 0 (Sunday) becomes 1, matching
	 * Calendar.SUNDAY, and index 6 becomes 7, Calendar.SATURDAY.
	 */
	final CharSequence[] daysOfWeek = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private boolean isEditing = false;
	private Button saveButton;
	private EditText stopCodeBox;
	/**
	 * timeOfDaySec is seconds after midnight; for example, 8:30 is 8*3600 + 30*60 = 30600. hour
	 * and minute only seed the time picker and are changed only by onTimeSet.
	 */
	private int reminderID = 0, stopCode = 0, timeOfDaySec = 0, hour = 0, minute = 0;
	/**
	 * daysOfWeekRepeating holds Calendar day numbers from 1 to 7.
	 */
	private List<Integer> remindersListItems, daysOfWeekRepeating;
	private FragmentReminders frag;
	public AddReminders(FragmentReminders frag, Context context){
		this.context = context;
		this.frag = frag;
		// Each new editor starts with a random ID, which becomes the "i" key of the saved entry.
		reminderID = Utils.randomInt();
		remindersListItems = new ArrayList<Integer>();
		daysOfWeekRepeating = new ArrayList<Integer>();
		remindersListItems.add(SET_TIME);
		remindersListItems.add(SET_REPEAT_TYPE);
	}
	
	public void open(){
		this.dialog = new Dialog(this.context, android.R.style.Theme_Translucent);
		this.dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;

		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.dialog.setCancelable(true);

		this.dialog.setContentView(R.layout.reminders_popup);
		// Must run after setContentView, because it looks up views inside the dialog's layout.
		initializeComponents();

		this.dialog.show();
	}
	
	/**
	 * Call before open: initializeComponents reads stopCode to prefill the box. isEditing makes
	 * saveReminder drop the stored entry whose "i" equals this ID. Choosing days later replaces
	 * the day list with a new one.
	 */
	public void setDefaultValues(Reminder reminder){
		isEditing = true;
		reminderID = reminder.getReminderID();
		stopCode = reminder.getStopCode();
		timeOfDaySec = reminder.getAlarmTimeOfDayInSec();
		daysOfWeekRepeating = reminder.getReminderDays();
	}

	public void saveReminder(){
		try{
			// If the box does not parse as an integer, a toast reports it. stopCode then keeps its
			// earlier value (0 for a new reminder, the loaded code when editing), and saving still
			// goes ahead.
			stopCode = Integer.valueOf(stopCodeBox.getText().toString());
			Toast.makeText(context, context.getString(R.string.stop_no) + stopCode + " " +
					context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			Toast.makeText(context, context.getString(R.string.invalid_stop_code), Toast.LENGTH_SHORT).show();
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String remindersJSONStr = settings.getString("reminders", "");

		try{
			JSONArray remindersJSON = new JSONArray();

			// An empty or missing preference starts a fresh array. A malformed string throws
			// JSONException, which is caught below, so nothing is saved.
			if(!"".equals(remindersJSONStr)){
				remindersJSON = new JSONArray(remindersJSONStr);
			}

			// Editing rebuilds the array without the old entry, then gives the replacement a fresh
			// random ID. For example, with stored IDs 5 and 9, editing 9 leaves [5] before the new
			// entry is appended.
			if(isEditing) {
				JSONArray list = new JSONArray();
				int len = remindersJSON.length();
				for (int i = 0;i < len; i++){
					JSONObject obj = remindersJSON.getJSONObject(i);
					if(reminderID!=obj.getInt("i")) {
						try {
							list.put(remindersJSON.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				remindersJSON = list;
				reminderID = Utils.randomInt();
			}

			
			// Each stored entry holds i, the ID; s, the stop code; t, seconds after midnight; and
			// r, the array of Calendar day numbers.
			JSONObject remindersObj = new JSONObject();
			remindersObj.put("i", reminderID);
			remindersObj.put("s", stopCode);
			remindersObj.put("t", timeOfDaySec);
			
			JSONArray days = new JSONArray();
			// Sets one alarm per chosen day. With no days, the entry is stored with an empty r
			// array and no alarm is set.
			for(Integer day:daysOfWeekRepeating) {
				days.put(day);
				setRecurringAlarm(reminderID, stopCode, day, timeOfDaySec);
			}
					
			remindersObj.put("r", days);
			remindersJSON.put(remindersObj);

			// commit writes before returning, so the stored string is already updated when
			// refreshReminders runs.
			settings.edit().putString("reminders", remindersJSON.toString()).commit();
			frag.refreshReminders();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Schedules one alarm at the next time this weekday and time of day come round.
	 */
	private void setRecurringAlarm(int alarmID, int stopCode, int dayOfWeek, int timeOfDaySec) {
		// For example, 30600 gives hours 8 and minutes (30600 % 3600) / 60 = 30.
		int hours = timeOfDaySec / 3600;
		int minutes = (timeOfDaySec % 3600) / 60;
    	
	    Calendar calendar = Calendar.getInstance();
	    // For a different weekday, the date comes from Utils.nextDayOfWeek. For today, a time
	    // still ahead keeps today, while a time already reached (an exactly equal time counts)
	    // moves seven days on. For example, on Monday at 9:00 a Monday 8:30 reminder has 8 < 9, so
	    // it goes to next Monday.
	    if (dayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)) {
	        calendar = Utils.nextDayOfWeek(dayOfWeek);
	    } 
	    else if (hours > calendar.get(Calendar.HOUR_OF_DAY) || (hours == calendar.get(Calendar.HOUR_OF_DAY) && minutes > calendar.get(Calendar.MINUTE)))
	    {
	        // the day is today, but the time has yet to pass, schedule today
	    }        
	    else {
	        //today, but after the time has passed, schedule for next week         
	        calendar.add(Calendar.DATE, 7);     
	    }
	    
	    // Only the time fields are overwritten, so the date chosen above is kept; milliseconds are
	    // left as they were.
	    calendar.set(Calendar.HOUR_OF_DAY, hours);
	    calendar.set(Calendar.MINUTE, minutes);
	    calendar.set(Calendar.SECOND, 0);
	    
	    Intent i = new Intent(this.context, AlarmReceiver.class);        
	    i.putExtra("alarm_id", alarmID);
	    i.putExtra("stop_code", stopCode);
	    i.putExtra("time_of_day", timeOfDaySec);
	    i.putExtra("day_of_week", dayOfWeek);
	    // A random request code keeps each PendingIntent distinct. PendingIntent matching ignores
	    // extras, so with a shared code the alarms for different days would reuse one
	    // PendingIntent and replace each other.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, Utils.randomInt(), i,  0);
	    AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);        
	    
	    // RTC_WAKEUP fires at the wall-clock time and wakes the device; set schedules a single
	    // firing.
	    alarmManager.set(AlarmManager.RTC_WAKEUP,  calendar.getTimeInMillis(),  pendingIntent);
	    System.out.println("Alarm set for : ID#" + alarmID + "; stop_code: " + stopCode + "; time_of_day: " + timeOfDaySec + "; day_of_week: " + dayOfWeek);
	}
	
	private void initializeComponents(){
		this.stopCodeBox = (EditText)dialog.findViewById(R.id.reminder_stop_id);
		// A stop code of 0 means none yet, so the box stays empty for a new reminder.
		if(stopCode!=0){
			this.stopCodeBox.setText(String.valueOf(stopCode));
		}
		
		this.remindersList = (ListView)dialog.findViewById(R.id.reminders_list);
		this.remindersList.setAdapter(remindersListAdapter);
		this.remindersList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are compared with the row constants, which match the order of
				// remindersListItems.
				if(position == SET_TIME){
					new TimePickerDialog(context, timePickerListener, hour, minute, false).show();
				} else if(position == SET_REPEAT_TYPE){
					AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
				    alt_bld.setTitle(context.getString(R.string.reminder_occurs));
				    // The checklist always opens with all seven days unchecked, even when editing.
				    // The item listener does nothing because the chosen days are read from the
				    // list's checked state when Okay is pressed.
				    alt_bld.setMultiChoiceItems(daysOfWeek, new boolean[7], new DialogInterface.OnMultiChoiceClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {

				        }
				    });
				    alt_bld.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	// Okay replaces the days with every checked index plus one. Cancel
				        	// leaves them unchanged.
				        	daysOfWeekRepeating = new ArrayList<Integer>();
				        	ListView list = ((AlertDialog)dialog).getListView(); 
				            // check the item is check/uncheck by the user
				            for (int i = 0; i < list.getCount(); i++) {
				                boolean checked = list.isItemChecked(i);
				                if (checked) {
				                	daysOfWeekRepeating.add(i+1);
				                }
				            }   
				            // Setting the adapter again redraws both rows, so the subtitle shows
				            // the new days.
				            remindersList.setAdapter(remindersListAdapter);
				        }
				    });
				    alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        }
				    });
				    AlertDialog alert = alt_bld.create();
				    alert.show();
				}
			}
		});
		
		
		saveButton = (Button)dialog.findViewById(R.id.back_button);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The empty-days check comes first, so the stop check (isValidStop on the raw box
				// text) is skipped in that case. In each warning, Continue Saving saves and closes
				// the editor, while Back only closes the warning.
				if(daysOfWeekRepeating.size()==0){
					new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(context.getString(R.string.missing_info))
					.setMessage(context.getString(R.string.have_not_set_days))
					.setPositiveButton("Continue Saving", new DialogInterface.OnClickListener() 
					{    
						@Override
						public void onClick(DialogInterface dialog, int which)
						{   
							saveReminder();
							AddReminders.this.dialog.dismiss();
						}       
					})
					.setNegativeButton("Back", null)
					.show();
				} else if(!DatabaseHelper.getInstance(context).isValidStop(stopCodeBox.getText().toString())){
					new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(context.getString(R.string.invalid_stop_code))
					.setMessage(context.getString(R.string.cannot_find_stop))
					.setPositiveButton("Continue Saving", new DialogInterface.OnClickListener() 
					{    
						@Override
						public void onClick(DialogInterface dialog, int which)
						{   
							saveReminder();
							AddReminders.this.dialog.dismiss();
						}       
					})
					.setNegativeButton("Back", null)
					.show();
				} else{
					saveReminder();
					dialog.dismiss();
				}
			}
		});
	}
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = 
			new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			// For example, 17:45 gives 17*3600 + 45*60 = 63900 seconds.
			timeOfDaySec = selectedHour * 3600 + selectedMinute * 60;
			remindersList.setAdapter(remindersListAdapter);
		}
    };
    
    /**
     * Adapter for the two settings rows. Each getView call inflates a new row and fills its
     * subtitle from the current timeOfDaySec or day list.
     */
    private BaseAdapter remindersListAdapter = new BaseAdapter(){
		@Override
		public int getCount() {
			return remindersListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return remindersListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_reminder_popup_item, null);
			TextView title = (TextView)retval.findViewById(R.id.reminders_title);
			TextView subTitle = (TextView)retval.findViewById(R.id.reminders_subtitle);
			ImageView icon = (ImageView)retval.findViewById(R.id.reminders_icon);
			if(remindersListItems.get(position) == SET_TIME){
				icon.setImageResource(R.drawable.ic_clock_dark);
				title.setText(R.string.reminder_occurs);

				// Uses the same split as setRecurringAlarm; the default 0 seconds passes hours 0
				// and minutes 0 to Utils.formatTime.
				int hours = timeOfDaySec / 3600;
				int minutes = (timeOfDaySec % 3600) / 60;
				String arrivalTime = Utils.formatTime(hours, minutes);
				subTitle.setText(arrivalTime);
			}else if(remindersListItems.get(position) == SET_REPEAT_TYPE){
				icon.setImageResource(R.drawable.ic_calendar);
				title.setText(R.string.reminder_type);
				subTitle.setText(getRepeatingDays());
			}
			return retval;
		}
	};

	/**
	 * Null gives an empty string, an empty list the never string, one day its name, and more days
	 * their names joined by ", ". For example, [2, 4] gives the Monday and Wednesday strings,
	 * after substring drops the trailing comma and space.
	 */
	private String getRepeatingDays() {
		if(daysOfWeekRepeating==null){
			return "";
		} else if(daysOfWeekRepeating.size()<=0){
			return context.getString(R.string.never);
		} else if(daysOfWeekRepeating.size()==1){
			return dayOfWeek(daysOfWeekRepeating.get(0));
		} else{
			StringBuilder daysOfWeekRepeatingStr =  new StringBuilder();
			for(int i = 0; i < daysOfWeekRepeating.size(); i++){
				daysOfWeekRepeatingStr.append(dayOfWeek(daysOfWeekRepeating.get(i)) + ", ");
			}
			return daysOfWeekRepeatingStr.toString().substring(0, daysOfWeekRepeatingStr.length() - 2);
		}
	}
	
	/**
	 * Maps Calendar day numbers 1 to 7 to localized names; any other number gives an empty string.
	 */
	private String dayOfWeek(int dayOfWeekNum){
		switch(dayOfWeekNum){
			case Calendar.SUNDAY: 		return  context.getString(R.string.sunday);
			case Calendar.MONDAY: 		return context.getString(R.string.monday);
			case Calendar.TUESDAY: 		return context.getString(R.string.tuesday);
			case Calendar.WEDNESDAY: 	return context.getString(R.string.wednesday);
			case Calendar.THURSDAY: 	return context.getString(R.string.thursday);
			case Calendar.FRIDAY: 		return context.getString(R.string.friday);
			case Calendar.SATURDAY: 	return context.getString(R.string.saturday);
			default: return "";
		}
	}
}
