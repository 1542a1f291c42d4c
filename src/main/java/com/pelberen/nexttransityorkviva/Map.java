/*
 * Shows a Google map in one of three modes chosen from the intent extras: stops near a point, one
 * stop with buses around it, or the stops along a route. onCreate reads the extras to set currView
 * and the title. setUpMapIfNeeded then gets the map, and initializeMap places the camera, starts
 * the matching AsyncTask and installs an info window handler. Each task, on completion, clears the
 * map and redraws its stop or bus markers plus the current-location marker. A location listener
 * keeps that marker on the user; it is registered in initializeMap and onResume and removed in
 * onPause. In nearby and route modes, tapping a stop's info window returns its stop code through
 * setResult and finishes.
 */
package com.pelberen.nexttransityorkviva;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelberen.nexttransityorkviva.database.Bus;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Stop;
import com.pelberen.nexttransityorkviva.map.IconGenerator;

import java.util.ArrayList;
import java.util.List;

public class Map extends FragmentActivity{
	
	// request codes
	public static final int MAP_NEARBY_REQUEST_CODE = 5;
	public static final int MAP_STOPS_ALONG_ROUTES_REQUEST_CODE = 6;

	// different map view modes
	public static Integer VIEW_NEARBY_STOPS = 0;
	public static Integer VIEW_NEARBY_BUSES = 1;
	public static Integer VIEW_STOPS_ALONG_ROUTE = 2; 
	
	// maps v2
	private GoogleMap mMap;
	
	// current view
	public Integer currView = VIEW_NEARBY_STOPS; // default view is nearby stops
	
	// location services
	private LocationManager mLocationManager;
	/**
	 * One listener instance is used for every request and for removeUpdates in onPause, which only
	 * removes requests made with this same object.
	 */
	private LocationListener mlocListener= new GeoUpdateHandler();
	/**
	 * Replaced by addCurrentLocationIcon each time a task clears the map, so the location handler
	 * always moves the marker that is on screen.
	 */
	private Marker mCurrPosMarker;
	/**
	 * Never null once initializeMap has run: it holds the last known fix or the fallback point,
	 * and then each later fix.
	 */
	private LatLng mCurrLocation;
	/**
	 * Center of the last nearby-stops search; in stop mode it holds the stop's position, and in
	 * route mode the first stop's.
	 */
	private LatLng mNearbyStopsFocalPoint;
	/**
	 * Set on the first fix in nearby-stops mode so that the camera jumps to the user only once.
	 */
	private boolean mLocationInitialized = false;
	
	// onscreen ui elements
	private Button backbutton;
	private TextView title;
	
	// parameters
	private Integer stopID;
	/**
	 * Both ids stay null unless the matching extra was present and non-zero.
	 */
	private Integer routeID;
	
	// class data
	private Stop focusedStop;

	// =============================================================================================
	// lifecycle
	// =============================================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);            
        title = (TextView) findViewById(R.id.map_title);
        
        // determine what to show based on info from intent
        if (getIntent().getExtras() != null) {
        	 
        	// stop
        	if (getIntent().getExtras().getInt("stop_id") != 0) {
        		// getInt yields 0 for a missing key, so 0 means absent; when both ids are given,
        		// stop_id wins and route_id is ignored.
        		stopID = getIntent().getExtras().getInt("stop_id");
        		currView = VIEW_NEARBY_BUSES; 
        		title.setText("Stop #" + stopID);
        	}
        	// route headsign  id (stops along route)
        	else if (getIntent().getExtras().getInt("route_id") != 0) {
        		routeID = getIntent().getExtras().getInt("route_id");
	            // Used only for the title text.
	            String routeName = getIntent().getExtras().getString("route_name"); 	            
	            currView = VIEW_STOPS_ALONG_ROUTE;
	            title.setText("Stops Along Route " + routeName);
        	} else { // no parameters		
        		title.setText("Nearby Stops"); 
        	}
        } else { // no extras, default = nearby stops
        	title.setText("Nearby Stops"); 
        }
                
        // Must come first: setUpMapIfNeeded can run initializeMap, which queries mLocationManager
        // through getBestLocationProvider.
        initializeLocationListener();
        setUpMapIfNeeded();
        
        backbutton = (Button) findViewById(R.id.back_button);
        backbutton.setOnClickListener(new View.OnClickListener() {
       	 
			@Override
			public void onClick(View v) {
				finish(); // finish this activity
			}
		});          	
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // re-request location updates when we open the app, if any location provider is on
	    if (getBestLocationProvider() != null) {
	    	mLocationManager.requestLocationUpdates(
	    			getBestLocationProvider(), 0, 0, mlocListener);
	    }
	}

	@Override
	protected void onPause() { 
	    super.onPause();
    	// stop requesting location updates
	    mLocationManager.removeUpdates(mlocListener);
	}
	// =============================================================================================
	private void setUpMapIfNeeded() {
		// check if null primary reference to the map
		if(mMap == null){
			// Try to obtain the map from the SupportMapFragment
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// getMap can return null when the map is not ready; mMap then stays null,
			// initializeMap is skipped, and the next getMap() call retries the whole setup.
			if(mMap != null ){
				initializeMap();
			}
		}
		
	}
	
	private void initializeLocationListener() {
		mLocationManager =
	            (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	private String getBestLocationProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW); 	
		// enabledOnly true restricts the choice to enabled providers, so the result is null when
		// none is on; every caller checks for that.
		return mLocationManager.getBestProvider(criteria, true);				
	}

	private void initializeMap() {
		
		// ensure that we can get the location; with every provider off there is none to ask
		if (getBestLocationProvider() != null) {
			mLocationManager.requestLocationUpdates(
		    		getBestLocationProvider(), 0, 0, mlocListener);
		}
		
		if (getBestLocationProvider() != null
				&& mLocationManager.getLastKnownLocation(getBestLocationProvider()) != null) {
			// store location lat and lng		
			mCurrLocation = new LatLng( mLocationManager.getLastKnownLocation(getBestLocationProvider()).getLatitude(),
				mLocationManager.getLastKnownLocation(getBestLocationProvider()).getLongitude());
		} else {
			// location could not be found for some reason, or is loading - 
			// temporarily center on yorku keele and wait for a location.
			mCurrLocation = new LatLng(43.774000, -79.504000);
		}
		
       // Each branch positions the camera, starts the matching fetch task and installs its info
       // window handler; in route mode with no routeID nothing is loaded.
       if (currView == VIEW_NEARBY_STOPS) {
       
	       mNearbyStopsFocalPoint = mCurrLocation;
	       getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mNearbyStopsFocalPoint, 13));		       
	       findStops();
    	   // Refetches only when the camera target is more than 500, by Utils.distance, from the
    	   // last search center: a pan of 300 keeps the markers, a pan of 600 makes the new target
    	   // the center and reloads.
    	   mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
    		   
    		   @Override
    		   public void onCameraChange(CameraPosition position) {
    			   if (mNearbyStopsFocalPoint == null) {
    				   mNearbyStopsFocalPoint = position.target;
    				   findStops();
    			   } else {
    			       if (Utils.distance(mNearbyStopsFocalPoint, position.target) > 500 ) {
    				       mNearbyStopsFocalPoint = position.target;
    				       findStops();
    			       }
    			   }
    		   }
    	   });
    	   mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
    		   
			@Override
			public void onInfoWindowClick(Marker marker) {
       			try {
       				Intent resultData = new Intent();
       				// The snippet holds the stop id written by addStopIcon; markers without a
       				// numeric snippet, such as the current-location marker, fail parseInt and show
       				// the error toast instead.
       				Integer stopcode = Integer.parseInt(marker.getSnippet());
       				resultData.putExtra("map_stop_code", stopcode);
       				setResult(RESULT_OK, resultData);	           			
       				finish();
				} catch(Exception e) {
					Toast.makeText(getApplicationContext(), 
		    				getString(R.string.error),
		    	            Toast.LENGTH_SHORT).show();
				}
			}
    	   });
      } else if (currView == VIEW_NEARBY_BUSES) {
    	  
    	  // get the focused stop and focus the location there
    	  focusedStop = DatabaseHelper.getInstance(this).getStop(stopID);
    	  // If the stop id is unknown, the camera stays put and no markers or click handler are
    	  // added.
    	  if (focusedStop != null) {
    		  mNearbyStopsFocalPoint = focusedStop.getPosition();
    		  getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mNearbyStopsFocalPoint, 12));
    		  findBuses();
    		  mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
	    		   
				@Override
				public void onInfoWindowClick(Marker marker) {
	       			try {
	       				// In this mode a tap only toasts the snippet, which on the stop marker is
	       				// the stop id; bus markers carry no snippet.
	       				Toast.makeText(getApplicationContext(), 
	       						marker.getSnippet(),
	       	    	            Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
						Toast.makeText(getApplicationContext(), 
			    				getString(R.string.error),
			    	            Toast.LENGTH_SHORT).show();
					}
				}
			});
    	  }
    	  
      } else if (currView == VIEW_STOPS_ALONG_ROUTE && routeID != null) {
    	  // The camera is moved later, in the task's onPostExecute, once the stops are known.
    	  findStopsForRoute(routeID);
    	  
		  mMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {
			   
			@Override
			public void onInfoWindowClick(Marker marker) {
	   			try {
	   				Intent resultData = new Intent();
	   				Integer stopcode = Integer.parseInt(marker.getSnippet());
	   				resultData.putExtra("map_stop_code", stopcode);
	   				setResult(RESULT_OK, resultData);	           			
	   				finish();
				} catch(Exception e) {
					Toast.makeText(getApplicationContext(), 
		    				getString(R.string.error),
		    	            Toast.LENGTH_SHORT).show();
				}
			}
	   });
		  
      }
	}
	
	public class GeoUpdateHandler implements LocationListener {
		
		
		public void onLocationChanged(Location location) {
	       // getMap() retries a map that was not ready at setup; without one no marker is drawn
	       if (location != null && getMap() != null) {
			mCurrLocation = new LatLng(location.getLatitude(), location.getLongitude());
			// Null until a marker has been drawn; then a new one is added, otherwise the existing
			// marker is moved.
			if (mCurrPosMarker == null) {
				addCurrentLocationIcon();
			} else {
				mCurrPosMarker.setPosition(mCurrLocation);
			}
			// Only nearby-stops mode follows the first fix; the other modes keep the camera on
			// their stop or route. The jump can fire onCameraChange, which reloads stops if the
			// fix is over 500 from the focal point.
			if (!mLocationInitialized && currView == VIEW_NEARBY_STOPS) {
				// first location fix in nearby stops view:
				// move camera to user's current position
				mLocationInitialized = true;
				getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrLocation, 13));
			}
	       }
		}

		public void onProviderDisabled(String provider) {			
		}

		public void onProviderEnabled(String provider) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {			
		}
	

	}
	
	/**
	 * Uses mMap directly, so it relies on the map and mCurrLocation already being set, as they are
	 * once initializeMap has run.
	 */
	private Marker addCurrentLocationIcon() {
		mCurrPosMarker =  mMap.addMarker(new MarkerOptions().position(mCurrLocation)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
		
		return mCurrPosMarker;
	}
	
	/**
	 * The stop id travels as the snippet string; the info window handlers read it back from there.
	 */
	private void addStopIcon(String stopName, String stopID, LatLng position) {
		getMap().addMarker(new MarkerOptions()
        	.position(position)
        	.title(stopName)
        	.snippet(stopID)
        	.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_marker)));	
	}
	
	/**
	 * The icon is a bitmap rendered by IconGenerator with the title text, anchored at the
	 * generator's anchor point instead of the default.
	 */
	private void addBusIcon(IconGenerator iconFactory, String title, LatLng position) {
		MarkerOptions markerOptions = new MarkerOptions().
			    icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(title))).
			    position(position).
			    anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

		getMap().addMarker(markerOptions);
	}
	
	
	// =============================================================================================
	// TASKS
	// =============================================================================================
	
	private void findBuses() {
		// asynchronously fetch nearby buses
		NBMapNearbyBuses findBusesTask = new NBMapNearbyBuses();
		findBusesTask.execute();		
	}
	
	/**
	 * Started only after initializeMap found focusedStop; onPostExecute draws the buses, that stop
	 * and the current-location marker on a cleared map.
	 */
	private class NBMapNearbyBuses extends AsyncTask<Void, Void, String> {

		private List<Bus> items = new ArrayList<Bus>();

		@Override
		protected void onPreExecute()
		{
			items = new ArrayList<Bus>();
		}

		@Override
		protected String doInBackground(Void... voids) {	
			if (stopID != null) {
				// bus positions are not loaded; items stays empty
				stopID.intValue();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			 // clear removes every marker, the current-location one included, which is why that
			 // marker is re-added last.
			 mMap.clear();
			
			 IconGenerator iconFactory = new IconGenerator(Map.this);
		     iconFactory.setStyle(4);
		       
			 if (items != null) {
	    		 for (Bus bus: items) {
	    			 addBusIcon(iconFactory, String.valueOf(bus.getHeadsign()), 
	    					 new LatLng(bus.getBusLocation().getLatitude(), 
	    							 bus.getBusLocation().getLongitude()));
	    		 }
			 }
					 
	    	 addStopIcon(focusedStop.getStopName(), String.valueOf(
	    			 focusedStop.getStopId()), focusedStop.getPosition());
	    	 
	    	 addCurrentLocationIcon();
		}
	}
	
	private void findStops() {
		// asynchronously fetch nearby stops
		NBMapNearby findStopsTask = new NBMapNearby();
		findStopsTask.execute();		
	}
	
	/**
	 * Reads mNearbyStopsFocalPoint on the background thread. Tasks started by quick pans can
	 * overlap, and each onPostExecute clears the map, so the last one to finish decides what is
	 * shown.
	 */
	private class NBMapNearby extends AsyncTask<Void, Void, String> {
		
		private List<Stop> items = new ArrayList<Stop>();

		@Override
		protected void onPreExecute()
		{
			items = new ArrayList<Stop>();
		}

		@Override
		protected String doInBackground(Void... voids) {
			items = DatabaseHelper.getInstance(Map.this).getNearbyStops(getApplicationContext(), mNearbyStopsFocalPoint);				
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			 // Clearing also drops the current-location marker, which is added back after the
			 // stops.
			 mMap.clear();

	    	 for (Stop stop: items) {
	    		 addStopIcon(stop.getStopName(), String.valueOf(stop.getStopId()), stop.getPosition());
	    	 }
	    	 
	    	 addCurrentLocationIcon();
		}
	}
	
	private void findStopsForRoute(Integer headsignID) {
		// asynchronously fetch the stops along the route
		NBMapStopsAlongRoute findStopsTask = new NBMapStopsAlongRoute();
		findStopsTask.execute();		
	}
	
	private class NBMapStopsAlongRoute extends AsyncTask<Void, Void, String> {
		
		private List<Stop> items = new ArrayList<Stop>();

		@Override
		protected void onPreExecute()
		{
			items = new ArrayList<Stop>();
		}

		@Override
		protected String doInBackground(Void... voids) {
			// With no route id the list stays empty, so the map is just cleared and the camera is
			// not moved.
			if (routeID != null && routeID != 0) {
				items = DatabaseHelper.getInstance(Map.this).getStopsForRoute(routeID);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			 mMap.clear();

	    	 for (Stop stop: items) {
	    		 addStopIcon(stop.getStopName(), String.valueOf(stop.getStopId()), stop.getPosition());
	    	 }
	    	 
	    	 if (items.size() > 0) {
	    		 // Centers on the first stop returned, at zoom 12.
	    		 getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(items.get(0).getPosition(), 12));
	    		 mNearbyStopsFocalPoint = items.get(0).getPosition();
	    	 }
	    	 
	    	 addCurrentLocationIcon();
		}
	}
	
	/**
	 * Each use retries setUpMapIfNeeded, so a map that was unavailable in onCreate is initialized
	 * on its first later use.
	 */
	private GoogleMap getMap() {
	    setUpMapIfNeeded();
	    return mMap;
	}

}
