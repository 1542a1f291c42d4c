package com.pelberen.nexttransityorkviva;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelberen.nexttransityorkviva.alarms.AlarmReceiver;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts four sections (Next Bus, Routes, Reminders, More) that are swiped through a ViewPager and
 * picked with action bar tabs. Positions 0 to 3 mean the same section in the tabs, in the pager
 * adapter and in every setSelectedNavigationItem call.
 */
public class NextTransitActivity extends SherlockFragmentActivity {
	
	public static Context appContext;
	private SharedPreferences settings;
	private static String TAG = "NextTransit";
	private ActionBar actionbar;
	
	// ViewPager Tabs
	private NTSectionsPagerAdapter pagerAdapter;
	private ViewPager mViewPager;
	  
	// Tab Fragments
	private FragmentNextBus fragmentNextBus;
	private FragmentRoutes fragmentRoutes;
	private FragmentReminders fragmentReminders;
	private FragmentMore fragmentMore;
	
	// Ad View
	private AdView adView;
	 
	// Version of the app resulting in repopulating the Stops Database
	public static final Integer APP_VERSION = 4;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tabs are always the fragments held in the fields below, so no saved fragment is
        // brought back beside them when the activity is recreated (rotation, process restore).
        super.onCreate(null);
        
        System.out.println("NT Created");
        
        // Sets the view for the NextBus Portion of NextTransit
        setNBView();
        
    }
    
    // view fields for the first run view
    private View main;
    private View overlay;
    private ImageButton firstRunButton;
    private FrameLayout frame;
    
    /*
     * Sets the view for the NextBus Fragment. If the app has been opened for the first time,
     * the corresponding view and database initialization is set. If it is the same version,
     * a simple view is inflated. If it is a different version, the database is refreshed
     * 
     * */
    
	private void setNBView() {
		
		 // A stored "version" of 0 means first run. The version is written only in
		 // NBDatabaseInitialize.onPostExecute, so if database setup never completes, the same
		 // branch runs again on the next launch.
		 settings = PreferenceManager.getDefaultSharedPreferences(this);
		 
         // if the current app version is not saved in the shared preferences
         if(settings.getInt("version", 0) == 0){
        	System.out.println("New App Initialized");
        	 
        	// initialize database for the app and index stops
     		NBDatabaseInitialize nbDatabaseInitialize = new NBDatabaseInitialize();
     		// On first run the action bar is not set up here. It is built in onPostExecute once
     		// the database exists, so no tab can show a fragment before its data is ready.
     		nbDatabaseInitialize.execute();
     		
     		// inflater of the main activity
     		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
     		
     		// Layout Set up
     		frame = new FrameLayout(this);
     		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
     		 
     		//Add your main layout
     		main = inflater.inflate(R.layout.main, frame, false);
     		// Stays unclickable while the overlay covers it. The overlay button re-enables clicks
     		// when it removes the overlay.
     		main.setClickable(false);
     		 
     		//Inflate an overlay
     		overlay = inflater.inflate(R.layout.firstrunoverlay, frame, false);
     		firstRunButton = (ImageButton) overlay.findViewById(R.id.first_run_button);
     		firstRunButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					frame.removeView(overlay);
					main.setClickable(true);
				}		
     		});
     		
     		//Set main view
     		frame.addView(main);
     		 
     		//Show the overlay.
     		frame.addView(overlay);
     		 
     		// The overlay is added after main, so the FrameLayout draws it on top.
     		setContentView(frame);
        	 
        	 
         }
         // if the app is updated, a different version is saved in shared preferences, thus
         // the database should be refreshed
         
         else if(settings.getInt("version", 0) != APP_VERSION){
        	 
        	// On upgrade the tabs are built now and built again in onPostExecute.
        	// initializeActionBar clears old tabs first, so the second call does not duplicate
        	// them.
        	setContentView(R.layout.main);
        	initializeActionBar();
     		
     		System.out.println("App Upgrade Initialized");
    		
     		// initialize database for the app and index stops
     		NBDatabaseInitialize nbDatabaseInitialize = new NBDatabaseInitialize();
     		nbDatabaseInitialize.execute();
     		
     		// Runs only on upgrade, re-registering every saved reminder's alarms.
     		resetAlarms(getApplicationContext());
     		
         }
         
         // if neither of the cases above are true, the app has already been initialized
         
         else{
        	 
        	 setContentView(R.layout.main);
        	 initializeActionBar();
        	 
		 }
		
	}
	
	/**
	 * May run twice on one activity (upgrade path, then after database init), so every step here
	 * has to be repeatable.
	 */
	private void initializeActionBar(){
		
		// Sets up actionbar
        actionbar = getSupportActionBar();
        // Clears tabs left over from an earlier call, so there are always exactly four.
        actionbar.removeAllTabs();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2ca7ce")));
        
        ActionBar.Tab tabNextBus = actionbar.newTab().setIcon(R.drawable.ic_bus);
        ActionBar.Tab tabRoutes = actionbar.newTab().setIcon(R.drawable.ic_routes);
        ActionBar.Tab tabReminders = actionbar.newTab().setIcon(R.drawable.ic_alarm);
        ActionBar.Tab tabMore = actionbar.newTab().setIcon(R.drawable.ic_dots);
        
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
   	 
   	 	if(tabletSize){
   		 
   		 	tabNextBus.setText("  Next Bus");
   		 	tabRoutes.setText("  Routes");
   		 	tabReminders.setText("  Reminders");
   		 	tabMore.setText("  More");
   		 
   	 	}
   	 
        // Fragments are created once and then reused, so a second call keeps the instances the
        // pager and the context-menu handlers already refer to.
        if(fragmentNextBus == null){
        	fragmentNextBus = new FragmentNextBus();
        }
        if(fragmentRoutes == null){
        	fragmentRoutes = new FragmentRoutes();
        }
   	 	if(fragmentReminders == null){
        	fragmentReminders = new FragmentReminders();
   	 	}
   	 	if(fragmentMore == null){
        	fragmentMore = new FragmentMore();
   	 	}

        // Sets tabs on the actiobar
        tabNextBus.setTabListener(new NTTabsListener(fragmentNextBus));
        tabRoutes.setTabListener(new NTTabsListener(fragmentRoutes));
        tabReminders.setTabListener(new NTTabsListener(fragmentReminders));
        tabMore.setTabListener(new NTTabsListener(fragmentMore));
        
        // The order tabs are added in sets positions 0 to 3. It must match
        // NTSectionsPagerAdapter.getItem and the indexes used with setSelectedNavigationItem.
        actionbar.addTab(tabNextBus);
        actionbar.addTab(tabRoutes);
        actionbar.addTab(tabReminders);
        actionbar.addTab(tabMore);
        
        // sets up view pager. The code here is only responsible for the slide effect between
        // views. Click listeners for the actionbar are handled separately (as defined above)
        
        pagerAdapter = new NTSectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(
        		new ViewPager.SimpleOnPageChangeListener() {
        			@Override
            		public void onPageSelected(int position) {
        				// Swiping moves the selected tab. Selecting a tab moves the pager back
        				// through NTTabsListener.
        				actionbar.setSelectedNavigationItem(position);
            		}
                	});
        
	}
	 
	@Override
	protected void onResume(){
		
		super.onResume();
		
		System.out.println("NT Resumed");
		
		// The fragment may exist but not be attached yet (first run, before database init), so
		// only an attached one is updated.
		if(fragmentNextBus != null && fragmentNextBus.isAdded())
			fragmentNextBus.setDayOfWeekSelector();
		
		if(getIntent().getExtras() != null){
			// getInt returns 0 for a missing key, so 0 means no stop code was passed.
			if(getIntent().getExtras().getInt("external_stop_code") != 0){
				
				System.out.println("Activity Resumed from Reminder");
				actionbar.setSelectedNavigationItem(0);
				fragmentNextBus.externalSearch(String.valueOf(getIntent().getExtras().getInt("external_stop_code")));
				// Clears the extras so a later resume does not repeat the same search.
				getIntent().replaceExtras((Bundle) null);
			
			}
		}
		
		// Ad Management
	    adView = (AdView) findViewById(R.id.adView);
	    
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice("5193444EE0A0104F42BB15F318441FEB")
	    		.build();
	    
	    adView.loadAd(adRequest);

	    // Shows the AdView once an ad has been loaded
	    adView.setAdListener(new AdListener() {
	        @Override
	        public void onAdLoaded() {
	            adView.setVisibility(View.VISIBLE);
	        }
	    });
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      System.out.println("Activity Returned from : " + requestCode + " with code " + resultCode);
      
      // request code for map activity: either 5 or 6
      
      if((requestCode == Map.MAP_NEARBY_REQUEST_CODE || requestCode == Map.MAP_STOPS_ALONG_ROUTES_REQUEST_CODE) && resultCode == RESULT_OK){
    	  
    	  // boolean indicating if the user needs help identifying the location of the bus stop
    	  boolean mapOverride = data.getExtras().getBoolean("map_override", false);
    	  
    	  // in case the user needs help identifying the location, the map view is opened once again
    	  if(mapOverride){
    		  
    		  Intent intent = new Intent(this, Map.class);
    		  openMap(intent, Map.MAP_NEARBY_REQUEST_CODE);
    		  
    	  }
    	  
    	  // if the user can identify the location, the map view returns a stop code that can be used
    	  // to obtain more details about the timetable for that stop
    	  else{
    		  
    		  // -1 means the map returned no stop code. The tab is switched and searched only when
    		  // a code came back.
    		  Integer stopcodeFromMap = data.getExtras().getInt("map_stop_code", -1);
    		  
    		  if(stopcodeFromMap != -1){
    			  
    			  actionbar.setSelectedNavigationItem(0);
    			  // If the fragment is not attached yet, only the tab changes and no search runs.
    			  if(fragmentNextBus.isAdded())
    				  fragmentNextBus.externalSearch(String.valueOf(stopcodeFromMap));
    			  
    		  }
    		  
    	  }
    	  
      }
      
	}
	
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	
		// Group ids 1, 2 and 3 select the Next Bus, Routes or Reminders list. info.position is the
		// row the menu was opened on.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if(item.getGroupId() == 1){
			
			if(fragmentNextBus != null)
				fragmentNextBus.nextbusContextMenuClick(info.position);
			
		}
		
		else if(item.getGroupId() == 2){
			
			if(fragmentRoutes != null)
				fragmentRoutes.routesContextMenuClick(info.position);
			
		}
		
		else if(item.getGroupId() == 3){
			
			if(fragmentReminders != null)
				fragmentReminders.remindersContextMenuClick(info.position);
			
		}
		
		
		// Reports every item as handled, including unknown groups.
		return true;
		
	}
	
	@Override
	public void onBackPressed(){
		
		// bring back to first tab
		if (actionbar.getSelectedTab().getPosition() == 0){
			
			actionbar.setSelectedNavigationItem(0);
			fragmentNextBus.nbOnKeyDown();
			
		}
		else{
			
			actionbar.setSelectedNavigationItem(0);
			
		}
		
	}

	/**
	 * Results come back to onActivityResult under the given request code. Codes 5 and 6 are
	 * treated as the map.
	 */
	public void openMap(Intent i, int requestCode){

	    startActivityForResult(i, requestCode);

	}
	
	public void openNearbyStops(Intent i, int requestCode){
		
		startActivityForResult(i, requestCode);
		
	}
	
	// selects the NextBus tab and displays the details of the given stop
    public void stopsBridge(Integer stopID){
       
		// select NextBus tab in the actionbar
		actionbar.setSelectedNavigationItem(0);
		// further process the external search by providing the stop details for the stopID
		fragmentNextBus.externalSearch(String.valueOf(stopID));
	   
   }
    
    /*
     * selects the Routes tab and displays the details of the given route
     * 
     * */
      
	public void routesBridge(String routeName) {
		
		// select Routes tab in the actionbar
		actionbar.setSelectedNavigationItem(1);
		
		if(fragmentRoutes.isAdded())
			System.out.println("Is Added");
		else
			System.out.println("Not Added");

		// further process the external search by providing the route details for the routeName
		fragmentRoutes.externalSearch(routeName);
  	   
    }
	
    /** This method initializes the database for the app before app usage */
	private class NBDatabaseInitialize extends AsyncTask<Void, Void, String> {

		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			
			 System.out.println("TWILIGHT 2525");
			 // Indeterminate progress dialog, shown until onPostExecute hides it.
			 progressDialog = ProgressDialog.show(NextTransitActivity.this, "", getString(R.string.initializing_database), true);

		}
		
		@Override
		protected String doInBackground(Void... unused) {
	        try {
	        	
	        	// Builds the database, then loads favourite stops, both on the worker thread.
	        	DatabaseHelper.getInstance(NextTransitActivity.this).createDataBase();
	        	DatabaseHelper.getInstance(NextTransitActivity.this).getFavouriteStops();
	        	
	        	System.out.println("TWILIGHT 2626");
	        	
	        } catch (IOException e) {
	        	
		         System.out.println("TWILIGHT 2727");
		         Toast.makeText(NextTransitActivity.this, getString(R.string.unable_to_create_database), Toast.LENGTH_LONG).show();
	        	
	             throw new Error("Unable to create database - check if there is sufficient space for this app.");
	         
	        }

	        return(null);
			
		}
		
		// once the database is ready, the version is saved and the tabs are set up
		@Override
		protected void onPostExecute(String result){
			
			// Saved only after the database work has finished. commit writes synchronously, so the
			// next launch sees the new version.
			settings.edit().putInt("version", APP_VERSION).commit();

			progressDialog.hide();
			
			// First run: this is the first time the tabs are built. Upgrade: this rebuilds them.
			initializeActionBar();
			
			// Fragments created by the tab setup may not be attached yet, so each refresh is
			// guarded.
			if(fragmentNextBus != null && fragmentNextBus.isAdded())
				fragmentNextBus.updateFavouriteStops();

			if(fragmentRoutes != null && fragmentRoutes.isAdded())
				fragmentRoutes.updateFavouriteRoutes();
			
		}
		
	}
	
    /**
     * This is the instance of the FragmentPagerAdapter, which allows swipe between different tabs. 
     * */
	
	public class NTSectionsPagerAdapter extends FragmentPagerAdapter{
		
		public NTSectionsPagerAdapter(FragmentManager fm){
			
			super(fm);
			
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the activity's own fragment instances, so the pager and the activity share
			// them. Any position outside 0 to 3 gives null.
			Fragment fragment = null;
		 	
		 	switch(position){
		 	
		 	case 0:
		 			fragment = fragmentNextBus;
		 			break;
		 			  
		 	case 1:
		 			fragment = fragmentRoutes;
		 			break;
		 			
		 	case 2:
		 			fragment = fragmentReminders;
		 			break;
		 			
		 	case 3:
		 			fragment = fragmentMore;
		 			break;			
			
		 	}
		 	
			return fragment;
		}

		@Override
		public int getCount() {
			// Must equal the number of tabs added in initializeActionBar.
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position){
			
		 	String pageTitle = null;
		 	
		 	switch(position){
		 	
		 	case 0:
		 		pageTitle = "Next Bus";
		 		break;
		 			
		 	case 1:
		 		pageTitle = "Routes";
		 		break;
		 			
		 	case 2:
		 		pageTitle = "Reminders";
		 		break;
		 			
		 	case 3:
		 		pageTitle = "More";
		 		break;
			
		 	}
		 	
			return pageTitle;
			
		}
	
	}
	
    /**
     * This class is responsible for implementing the listener interface required by the
     * actionbar used to navigate between different sections
     * */
	
	private class NTTabsListener implements ActionBar.TabListener {
	  
		/**
		 * The fragment is only logged when null. The pager, not the FragmentTransaction, shows
		 * each section.
		 */
		public Fragment fragment;
	  
		public NTTabsListener(Fragment fragment) {
	            this.fragment = fragment;
	        }
		
		@Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	 
	        if (this.fragment == null) {
	            Log.v(TAG, "fragment is null");
	        }
	 
	        if (ft == null) {
	            Log.v(TAG, "fragment TRANSACTION is null");
	        }
	 
	        System.out.println(tab.getPosition());
	        // addTab selects the first tab before initializeActionBar assigns mViewPager, so
	        // mViewPager is null then and the check prevents a crash.
	        if (mViewPager != null) mViewPager.setCurrentItem(tab.getPosition());
	 
	    }
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// when switching tabs, no actions are required
			
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// when selecting the same tab again, no actions are required
			
		}
	
	}
	
	/*
	* Re-registers the alarms of all saved reminders, each under a new reminder id
	* */
	private void resetAlarms(Context context) {
		
        // Reminders are one JSON array string under "reminders". Each object holds "i" (id), "s"
        // (stop code), "t" (seconds from midnight) and "r" (days of week). An empty string means
        // there are no reminders and nothing is done.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String remindersJSONStr = settings.getString("reminders", "");
        
        try {
            JSONArray remindersJSON = new JSONArray();
            if(!"".equals(remindersJSONStr)){
                // reminders as saved; each one is read from here while the list is rebuilt
                JSONArray savedReminders = new JSONArray(remindersJSONStr);
                // Both names point to the same array at first. The loop then swaps remindersJSON
                // for a rebuilt list holding the same JSONObject instances.
                remindersJSON = savedReminders;
                int len = remindersJSON.length();
                
                for(int i = 0; i < len; i++){
                	
                	// Rebuilds the list as every entry whose id differs from this reminder's, with
                	// this reminder appended under its new id.
                	JSONArray list = new JSONArray();
                    JSONObject obj = savedReminders.getJSONObject(i);
                    
                    for (int j = 0; j < len; j++){
                    	JSONObject objJ = remindersJSON.getJSONObject(j);
                    	if (obj.getInt("i") != objJ.getInt("i")){
                        	try {
                                list.put(remindersJSON.get(j));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    	}
                    }
                    // Changes "i" on the shared object itself, so the alarms below are registered
                    // under the new id.
                    int newReminderID = Utils.randomInt();
                    obj.put("i", newReminderID);
                    list.put(obj);
                    remindersJSON = list;
    				
                    int reminderID = obj.getInt("i");
                    int stopCode = obj.getInt("s");
                    int timeOfDaySec = obj.getInt("t");
             
                    JSONArray days = obj.getJSONArray("r");
             
                    // only if days of the week were specified
                    if(days != null){
                 
                        // for each of the days set in the reminder do the following
                        for(int j = 0; j < days.length(); j++){
                     
                        	System.out.println("Alarm ID #" + reminderID + " has been reset");
                            // One alarm is set for each listed day.
                            setRecurringAlarm(context, reminderID, stopCode, days.getInt(j), timeOfDaySec);
                            
                        }
                 
                    }
                    
                 
                }
                
                // The alarms above carry the new ids, so the list is saved under them too:
                // AlarmReceiver acts only on an alarm whose id is still saved.
                settings.edit().putString("reminders", remindersJSON.toString()).commit();
                
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/*
	* Sets the alarm
	* @param <code>context</code> the current application context
	* @param <code>alarmID</code> the id that uniquely identifies the alarm 
	* @param <code>stopCode</code> the stopcode the alarm has been set to
	* @param <code>dayOfWeek</code> the day of the week the alarm goes off on
	* @param <code>timeOfDaySec</code> the time of day of the stop in seconds from midnight
	*/
    private void setRecurringAlarm(Context context, int alarmID, int stopCode, int dayOfWeek, int timeOfDaySec) {
 	
        // time of day, split into hours and minutes
        int hours = timeOfDaySec / 3600;
        // Seconds beyond the minute are dropped. For example, 27045 s gives hours 7 and minutes
        // 30.
        int minutes = (timeOfDaySec % 3600) / 60;
        Calendar calendar = Calendar.getInstance();
        
        // this is a different day than the current day of the week
        if(dayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)){
     	
        	calendar = Utils.nextDayOfWeek(dayOfWeek);
        	
        }
 	
        // this is the current day of the week
        else{
     	
        	// Checks whether today's target time is at or before the current minute. At 07:30, a
        	// 07:30 or 07:10 reminder moves to next week, while 08:00 stays today.
        	if(hours <= calendar.get(Calendar.HOUR_OF_DAY) && ((hours != calendar.get(Calendar.HOUR_OF_DAY)) || (minutes <= calendar.get(Calendar.MINUTE)))){
             
        		// set the alarm to 7 days from now, since the time has already past
        		calendar.add(Calendar.DATE, 7);    
        		
        	}
     	
        }
 	
        // set time for the alarm
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
 	
        Intent i = new Intent(context, AlarmReceiver.class);
        
        i.putExtra("alarm_id", alarmID);
        i.putExtra("stop_code", stopCode);
        i.putExtra("time_of_day", timeOfDaySec);
        i.putExtra("day_of_week", dayOfWeek);
        
        // A random request code keeps each PendingIntent separate, so one reminder's alarm does
        // not replace another's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Utils.randomInt(), i, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // set fires once. With RTC a sleeping device is not woken; the alarm is delivered when it
        // next wakes.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
	 
}
