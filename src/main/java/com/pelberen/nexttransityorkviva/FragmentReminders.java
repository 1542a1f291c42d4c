/*
 * Shows the user's stop reminders, which are kept as one JSON array string under the "reminders"
 * key of the default shared preferences, parsed into Reminder objects and listed in a ListView.
 * refreshReminders re-reads that preference, rebuilds both the raw array and the parsed list,
 * toggles the empty-state message and re-attaches the adapter. It runs on view creation, after
 * deleting all reminders and after deleting one. Tapping a row opens AddReminders filled with that
 * reminder, and the add button opens it empty. Deletion by position works because the raw array
 * and the parsed list keep the same order.
 */
package com.pelberen.nexttransityorkviva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists the saved stop reminders and lets the user
 * add, edit and delete them.
 */
public class FragmentReminders extends SherlockFragment {
	
	private View view;
	private SharedPreferences settings;
	private Context context;
	private DatabaseHelper dbHelper;
	
	// reminders list
	private ListView nbList;
	
	/**
	 * Raw parsed array, index-aligned with remindersListItems, so a single reminder can be removed
	 * by its list position and the rest written back unchanged.
	 */
	private JSONArray reminders;
	private List<Reminder> remindersListItems;
	
	private Button addRemindersButton;
	private Button deleteAllRemindersButton;
	
	private TextView messageTitle;
	private TextView messageSubTitle;
	
	/**
	 * Reads remindersListItems each time it is called, so the list shows whatever list
	 * refreshReminders last built.
	 */
	private BaseAdapter remindersListAdapter = new BaseAdapter() {
		public int getCount() {
			return remindersListItems.size();
		}

		public Object getItem( int position ) {
			return remindersListItems.get( position );
		}

		// Every row reports id 0, so callers must work with positions rather than ids.
		public long getItemId( int position ) {
			return 0;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {

			// A new row is inflated on every call and convertView is ignored.
			View retval = LayoutInflater.from( parent.getContext() ).inflate( R.layout.nextbus_reminder_item, null );
			
			// The alarm time is stored as seconds since midnight. For example, 27000 gives 27000 /
			// 3600 = 7 hours and (27000 % 3600) / 60 = 30 minutes.
			int hours = remindersListItems.get(position).getAlarmTimeOfDayInSec() / 3600;
			int minutes = (remindersListItems.get(position).getAlarmTimeOfDayInSec() % 3600) / 60;
			String arrivalTime = Utils.formatTime(hours, minutes);

			TextView title = (TextView) retval.findViewById(R.id.reminders_title);
			title.setText("Stop #"+remindersListItems.get(position).getStopCode()+" at "+arrivalTime);
			
			TextView subTitle = (TextView) retval.findViewById( R.id.reminders_subtitle);
			subTitle.setText( getRepeatingDays( remindersListItems.get(position) ) );
			
			return retval;
		}
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	view = inflater.inflate(R.layout.reminders, container, false);

    	context = getActivity();
    	
    	dbHelper = DatabaseHelper.getInstance(context);
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
    	    	
    	initializeComponents();
    	refreshReminders();
    	
        return view;
        
    }
    
	private void initializeComponents()
	{
        nbList = (ListView)view.findViewById(R.id.next_bus_list);
        
        nbList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Opens the editor for the tapped row, using the same position index into the
				// parsed list.
				AddReminders addReminder = new AddReminders(FragmentReminders.this, getActivity());
				
				addReminder.setDefaultValues(remindersListItems.get(position));
				addReminder.open();
			}
        });
        
        addRemindersButton = (Button) view.findViewById(R.id.add_alarm_button);
        addRemindersButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View arg0) 
			{
				AddReminders addReminders = new AddReminders(FragmentReminders.this, getActivity());
				addReminders.open();
			}
		});
        
        deleteAllRemindersButton = (Button) view.findViewById(R.id.delete_alarms_button);
        deleteAllRemindersButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View arg0) 
			{
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete All")
				.setMessage(getString(R.string.delete_reminders_confirm))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Replaces the stored array with an empty value. The refresh that follows then
					// finds no reminders and shows the empty-state message.
					settings.edit().putString("reminders", "").commit();
					refreshReminders();
					Toast.makeText(getActivity(), getString(R.string.all_reminders_deleted), Toast.LENGTH_LONG).show();
				}}).setNegativeButton("No", null).show();
			}
		});

        messageTitle = (TextView) view.findViewById(R.id.message_title);
        messageSubTitle = (TextView) view.findViewById(R.id.message_subtitle);
	}
	
	public void refreshReminders()
	{
		// A missing key gives the same default as a cleared list, which leads to the empty state.
		String remindersJSONStr = settings.getString("reminders", "");
		
		try 
		{
			// Any failure, such as a missing "i", "s", "t" or "r" field or a non-integer value,
			// jumps to the catch. That empties the whole list, not just the bad entry.
			reminders = new JSONArray(remindersJSONStr);
			
			remindersListItems = new ArrayList<Reminder>();
			
			for(int i = 0; i < reminders.length(); i++)
			{
				JSONObject reminder = reminders.getJSONObject(i);
				
		    	Integer reminderID = reminder.getInt("i");
				Integer stopCode = reminder.getInt("s");
				Integer timeOfDaySec = reminder.getInt("t");
				
				JSONArray daysArr = reminder.getJSONArray("r");
				
				List<Integer> days = new ArrayList<Integer>();
				
				for(int j = 0; j < daysArr.length(); j++)
		    	{
		    		days.add(daysArr.getInt(j));
		    	}

				Reminder r = new Reminder(reminderID, stopCode, timeOfDaySec, days);
				remindersListItems.add(r);
			}
		} 
		catch (Exception e)
		{
			reminders = new JSONArray();
			remindersListItems = new ArrayList<Reminder>();
		}
		
		// The title and subtitle are used only as an empty-state hint, so they are hidden whenever
		// at least one reminder exists.
		if( remindersListItems.size() > 0 )
		{
			messageTitle.setVisibility(View.GONE);
			messageSubTitle.setVisibility(View.GONE);
		}
		else
		{
			messageTitle.setVisibility(View.VISIBLE);
			messageSubTitle.setVisibility(View.VISIBLE);
			messageTitle.setText( R.string.no_reminders_yet );
			messageSubTitle.setText( R.string.reminders_overview );
		}
		
		// update the reminders list
		nbList.setAdapter(remindersListAdapter);
        // The list is registered again on every refresh so long-presses on it keep opening
        // onCreateContextMenu.
        registerForContextMenu(nbList);
	}
	
	/**
	 * Retrieves a comma separated list of days that the alarm
	 * will repeat based on the reminder object
	 * 
	 * @param reminder Reminder object to get days from
	 * @return String containing a comma separated list of days
	 */
	private String getRepeatingDays( Reminder reminder )
	{
		String result = "";
		
		// Cases in order: a null reminder or null day list gives an empty subtitle, an empty list
		// gives the "never" string, one day gives just its name, and several days are joined with
		// commas.
		if( reminder == null || reminder.getReminderDays() == null )
			result = "";
		else if( reminder.getReminderDays().size() <= 0 )
			result = context.getString( R.string.never );
		else if( reminder.getReminderDays().size() == 1 )
			result =  dayOfWeek( reminder.getReminderDays().get( 0 ) );
		else
		{
			StringBuilder daysOfWeekRepeatingStr = new StringBuilder();
			for( int i = 0; i < reminder.getReminderDays().size(); i++ )
				daysOfWeekRepeatingStr.append( dayOfWeek( reminder.getReminderDays().get( i ) ) + ", " );
			
			// remove the last comma
			return daysOfWeekRepeatingStr.toString().substring( 0, daysOfWeekRepeatingStr.length() - 2 );
		}
		
		return result;
	}
	
	private String dayOfWeek( int dayOfWeekNum )
	{
		String result = "";
		
		// The values are java.util.Calendar day constants, from SUNDAY through SATURDAY. Any other
		// number matches no case and yields an empty name.
		switch( dayOfWeekNum )
		{
			case Calendar.SUNDAY:
			{
				result = context.getString( R.string.sunday );
				break;
			}
			case Calendar.MONDAY:
			{
				result = context.getString( R.string.monday );
				break;
			}
			case Calendar.TUESDAY:
			{
				result = context.getString( R.string.tuesday );
				break;
			}
			case Calendar.WEDNESDAY:
			{
				result = context.getString( R.string.wednesday );
				break;
			}
			case Calendar.THURSDAY:
			{
				result = context.getString( R.string.thursday );
				break;
			}
			case Calendar.FRIDAY:
			{
				result = context.getString( R.string.friday );
				break;
			}
			case Calendar.SATURDAY:
			{
				result = context.getString( R.string.saturday );
				break;
			}
		}
		
		return result;
	}
	
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	
		menu.setHeaderTitle(getString(R.string.options));
		// Adds a single "delete" item in group 3 whose item id is the id of the long-pressed view.
		// The row position is not stored in this item.
		menu.add(3, v.getId(), 0, getString(R.string.delete_reminder));
	}
	
	public void remindersContextMenuClick(int pos)
	{
		if( reminders != null )
		{
		    JSONArray list = new JSONArray();
		    int len = reminders.length();
		    // Copies every entry except index pos. For example, with three entries and pos 1,
		    // entries 0 and 2 are kept. If pos is out of range, every entry is kept.
		    for (int i = 0; i < len; i++) 
		    {
		            // keep every reminder except the one at the clicked position
		            if (i != pos) 
		            {
		                try {
							list.put(reminders.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		    }
		    
		    // Replacing the array before saving means the stored string and the list rebuilt by
		    // refreshReminders both drop the same entry.
		    reminders = list;
		}
    	
		// save the remaining reminders
		settings.edit().putString("reminders", reminders.toString()).commit();
		
		// refresh the list of reminders
		refreshReminders();
		
		// Confirms the single deletion. The list has already been refreshed from the saved
		// preference above.
		Toast.makeText(context, context.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
	}
	
	
}
