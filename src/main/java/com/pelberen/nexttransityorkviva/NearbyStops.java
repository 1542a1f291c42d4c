/*
 * Lists stops near the user and lets them pick one. onCreate picks a fine-accuracy provider,
 * requests updates and, if a last known fix exists, starts a search at once. The listener starts
 * one more search on the first live fix, gated by shouldrun. Each NBNearbySearch fetches in the
 * background, swaps the result into stops and rebinds the adapter. Tapping a row returns its stop
 * id as map_stop_code; the map button returns map_override instead; both use setResult and finish.
 */
package com.pelberen.nexttransityorkviva;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Stop;

import java.util.ArrayList;
import java.util.List;

public class NearbyStops extends FragmentActivity {
	
	private LocationManager locationManager; 
	private LocationListener mlocListener = new MyLocationListener();
	
	/**
	 * Set only from the last known location in onCreate; live fixes go straight into a search.
	 */
	private LatLng mCurrLocation;
	
	private ProgressDialog progDialog;
	private TextView messageTitle;
	private TextView messageSubTitle;
	 
	// variables necessary to populate the user interface
	private ListView lv;
	private List<Stop> stops;
	
	// variables for user interaction
	private Button backbutton;
	private Button switch_map_view;
	/**
	 * True until the first live fix starts a search; later fixes are ignored, so updates trigger
	 * at most one search.
	 */
	private boolean shouldrun;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stops_popup);            
        stops = new ArrayList<Stop>(); 
            
        locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        shouldrun = true;
        
        // Only a warning; the provider chosen below may still be a non-GPS one.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	Toast.makeText(this, "Your GPS is not enabled - locations may not be as accurate.", Toast.LENGTH_LONG).show();
        }
        
        Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW); 	
		// null when every location provider is off; then no fix is asked for or read
		String provider = locationManager.getBestProvider(criteria, true);
		
		if (provider != null) {
			locationManager.requestLocationUpdates(
		    		provider, 0, 0, mlocListener);
		}
		
		if (provider != null && locationManager.getLastKnownLocation(provider) != null) {
			// store location lat and lng		
			mCurrLocation = new LatLng( locationManager.getLastKnownLocation(provider).getLatitude(),
				locationManager.getLastKnownLocation(provider).getLongitude());
		}
        
        lv = (ListView) findViewById(R.id.next_bus_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
  				// Indexes the list currently bound to the adapter, which onPostExecute swaps in
  				// before it sets the adapter.
  				final Stop stop = stops.get(position);

  				if (stop != null) {			
  					Intent resultData = new Intent();
  					// Returns the stop id to the caller under the same key the map screen uses.
  					resultData.putExtra("map_stop_code", stop.getStopId());
  					setResult(RESULT_OK, resultData);	           			
  					finish();
  				}
  			}
  		});        
        
        backbutton = (Button) findViewById(R.id.back_button);
        backbutton.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View v) {
				finish(); // finish this activity
			}
		});  
        
        switch_map_view = (Button) findViewById(R.id.map_button);
        switch_map_view.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View v) {
				Intent resultData = new Intent();
				// Tells the caller to switch to the map instead of choosing a stop.
				resultData.putExtra("map_override", true);
				setResult(RESULT_OK, resultData);	           			
				finish();
			}
		});  
        messageTitle = (TextView) findViewById(R.id.message_title); 
        // These messages show until a search hides them; an empty result brings them back.
        messageTitle.setText(R.string.no_stops_found);
        
        messageSubTitle= (TextView) findViewById(R.id.message_subtitle);  
        messageSubTitle.setText(R.string.no_stops_vicinity);
        
        // Shown before any search so the user sees progress while waiting for a fix; a search
        // started while it is up does not open a second one.
        progDialog = ProgressDialog.show(this, "", "Finding your location...", true);
	    progDialog.setCancelable(true); 
	    
        // With a last known fix, stops are listed at once; the first live fix still runs one more
        // search, whose result replaces this list.
        if (mCurrLocation != null) {
        	// use last known location in the mean time
    		NBNearbySearch task = new NBNearbySearch(mCurrLocation.latitude, mCurrLocation.longitude);
    		task.execute();
    		Toast.makeText(this, "Wait for a more accurate location...", Toast.LENGTH_LONG).show();
        }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    Criteria criteria = new Criteria();
		// Runs after onCreate too and after each onPause; this request asks for coarse accuracy,
		// unlike the fine one in onCreate.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW); 	
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
		    locationManager.requestLocationUpdates(
		    		provider, 0, 0, mlocListener);
		}
	}

	@Override
	protected void onPause() { 
	    super.onPause();
    	// stop requesting location updates
	    locationManager.removeUpdates(mlocListener);
	}
	
	//method to create and show a dialog for when GPS is disabled
	private void createGpsDisabledAlert(){  
		// Non-cancelable prompt: the positive button opens the location settings screen, the
		// negative one only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your GPS is disabled. Would you like to enable it?").setCancelable(false).setPositiveButton("Enable GPS",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						showGpsOptions();
					}
		});
		builder.setNegativeButton("Continue Anyways", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	//open Android's GPS Options menu
	private void showGpsOptions(){
		Intent gpsOptionsIntent = new Intent(  
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		startActivity(gpsOptionsIntent);
	}
	
	/* Class My Location Listener */
	public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			
			if (shouldrun) {
				NBNearbySearch task = new NBNearbySearch(lat, lng);
				task.execute();				
				shouldrun = false;
			}
		}

		public void onProviderDisabled(String provider) {
			Toast.makeText( NearbyStops.this,
					"Gps Disabled",
					Toast.LENGTH_SHORT ).show();
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText( NearbyStops.this,
					"Gps Enabled",
					Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}/* End of Class MyLocationListener */
	
	/**
	 * One search per location: fetches stops around lat and lng off the UI thread, then swaps them
	 * in and rebinds the list.
	 */
	private class NBNearbySearch extends AsyncTask<Void, Void, String> implements DialogInterface.OnDismissListener {
	
		double lat = 0d;
		double lng = 0d;
		List<Stop> found;
		
		public NBNearbySearch(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}
		
		@Override
		protected void onPreExecute()
		{
			// show the progress dialog while nearby stops are fetched
			if (progDialog == null || !progDialog.isShowing()) {
				// The messages are hidden only when a new dialog opens here; onPostExecute sets
				// their final state either way.
				messageTitle.setVisibility(View.GONE);
				messageSubTitle.setVisibility(View.GONE);
				progDialog = ProgressDialog.show(NearbyStops.this, "", "Finding your location...", true);
			    progDialog.setCancelable(true); 
			}			
		}


		@Override
		protected String doInBackground(Void... voids) {
				// Kept apart from the stops list that the adapter reads until onPostExecute, so a
				// list already shown does not change under it.
				found = DatabaseHelper.getInstance(NearbyStops.this).fetchNearbyStops(lat, lng);
				return null;
		}

		@Override
		protected void onPostExecute(String result) {
			stops = found;
			// An empty result brings back the no-stops messages hidden in onPreExecute. Stops found
			// hide them, also where onPreExecute left them shown because a dialog was still up.
			if (stops.size() <= 0) {
				messageTitle.setVisibility(View.VISIBLE);
				messageSubTitle.setVisibility(View.VISIBLE);
			} else {
				messageTitle.setVisibility(View.GONE);
				messageSubTitle.setVisibility(View.GONE);
			}
			
			// hide the progress bar and load the table
			progDialog.dismiss();
			lv.setAdapter(nbStopsAdapter);
		}

		public void onDismiss(DialogInterface dialog) {             
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
			// list and messages are left unchanged.
			this.cancel(true);
			if (progDialog != null) {
				progDialog.hide();
			}
		}
	}
	
    /**
     * Reads the stops field on every call, so it shows whatever list was last assigned.
     */
    private BaseAdapter nbStopsAdapter = new BaseAdapter() {
        
    	@Override
        public int getCount() {
                return stops.size();
        }

        @Override
        public Object getItem(int position) {
                return stops.get(position);
        }

        @Override
        public long getItemId(int position) {
                // Every row reports id 0; clicks are resolved by position instead.
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every position; convertView is not reused.
                View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_stop_item, null);
                TextView title = (TextView) retval.findViewById(R.id.stop_name);
                title.setText(stops.get(position).getStopName());
               
                char degreesymbol = (char) 0x00B0;
                
                TextView subTitle = (TextView) retval.findViewById(R.id.stop_id);
                // Produces, for example, "Stop #1234 - 250m away at 90" followed by the degree
                // sign.
                subTitle.setText("Stop #" + stops.get(position).getStopId() 
                		+ " - " + stops.get(position).getDistance() + "m away at " 
                		+ stops.get(position).getBearing() + degreesymbol);

                return retval;
        }
};
	

}
