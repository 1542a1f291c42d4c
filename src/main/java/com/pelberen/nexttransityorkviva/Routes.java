/*
 * Shows a dialog that lists the routes serving one stop and, after a route is tapped, that route's
 * times at the stop for the chosen day type. open() builds the dialog and starts NBSearch, which
 * loads routes from DatabaseHelper off the UI thread and binds routesListAdapter; a tap starts
 * NBSearchTimesForRoute, which loads times and swaps the same ListView to nbTimesAdapter. The two
 * tasks and both adapters share the nbRoutes and nbTimes fields, and nbTimes being null marks that
 * the list still shows routes.
 */
package com.pelberen.nexttransityorkviva;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberen.nexttransityorkviva.database.Bus;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * The context and dialog fields used here are inherited from NBDialog; context is set by the
 * constructor and dialog by open(), so open() must run before anything touches the views.
 */
public class Routes extends NBDialog{
	
	private TextView title;
	private ListView nbList;
	private Button backButton;
	
	private TextView messageTitle;
	
	// specifies from which stop is the route search initiated
	private Integer stopID;
	/**
	 * Passed to the time query and used for the title label: DAY_SUN_HOLIDAYS gives
	 * "Sun/Holidays", DAY_SATURDAY gives "Sat", and any other value gives "Weekday".
	 */
	private Integer userDaySelect;
	
	// a list of routes that pass by the stop (from the former view)
	private List<Route> nbRoutes;
	// a list of times the bus arrives to the stop
	private List<Bus> nbTimes;
	
	/**
	 * stopID may be null, in which case open() shows a toast and starts no search; nbRoutes starts
	 * empty so routesListAdapter reports zero rows until a search fills it.
	 */
	public Routes(Context context, Integer stopID, Integer userDaySelect){
		
		super();
		
		this.context = context;
		this.stopID = stopID;
		this.userDaySelect = userDaySelect;
		
		nbRoutes = new ArrayList<Route>();
		
	}
	
	@Override
	public void open(){
		
		dialog = new Dialog(context, android.R.style.Theme_Translucent);
        dialog.getWindow().getAttributes().windowAnimations =  R.style.DialogFadeAnimation;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.routes_popup);
		
		title = (TextView) dialog.findViewById(R.id.title);
		nbList = (ListView) dialog.findViewById(R.id.next_bus_list);
		// The click position indexes nbRoutes, which matches the rows because routesListAdapter
		// reads that same list.
		nbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// only while the routes (not yet their times) are listed
				if(nbTimes == null){
					
					// run a search for the times of the selected route at this stop
					NBSearchTimesForRoute timesSearch = new NBSearchTimesForRoute(nbRoutes.get(position));
					timesSearch.execute();
					
				}
				
			}
			
		});
		
		messageTitle = (TextView) dialog.findViewById(R.id.message_title);
		backButton = (Button) dialog.findViewById(R.id.back_button);
		 
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				dialog.dismiss();
				
			}
			
		});
		
    	// Title example: for stop 1234 it reads the routes_at_stop string followed by "1234".
    	if(stopID != null){
    	
        	title.setText(context.getString(R.string.routes_at_stop) + stopID);
        	
        	// run a search to display all the routes that stop by the stop
        	NBSearch routesSearch = new NBSearch(stopID);
        	routesSearch.execute();
        	
        }
    	
    	else{
    	
        	title.setText("");
        	Toast.makeText(context, R.string.oops_no_info, Toast.LENGTH_SHORT).show();
        	
        }
		
		dialog.show();
		
	}
	
	// This class is used to get a list of all the routes that stop by the stop
	
	private class NBSearch extends AsyncTask<Void, Void, String>{
		
		private Integer stopcode;
		private ProgressDialog progressDialog;
		private List<Route> routes;
		
		public NBSearch(Integer stopcode){
			
			this.stopcode = stopcode;
			
		}

		@Override
		protected void onPreExecute() {
		 
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.searching_please_wait), true);

		}

		@Override
		protected String doInBackground(Void... uri) {   	
	    	
	    	// With a null stop code the query is skipped and routes stays null, which
	    	// onPostExecute reports as no routes found.
	    	if(stopcode != null){
	    		
	        	routes = DatabaseHelper.getInstance(context).getRoutesbyStop(stopcode);
	    		
	        }
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			progressDialog.hide();
			
			// A null result and an empty list get the same message; nbRoutes then keeps its
			// earlier, empty list.
			if(routes == null){
				
				messageTitle.setText(R.string.no_routes_found);
				messageTitle.setVisibility(View.VISIBLE);
				
			}
			
			else{
				
				if(routes.size() > 0){
					
					messageTitle.setVisibility(View.GONE);

					// nbRoutes is assigned before the adapter is set, since routesListAdapter
					// reads the field rather than holding its own copy.
					nbRoutes = routes;
					nbList.setAdapter(routesListAdapter);
					
				}
				
				else{
					
					messageTitle.setText(R.string.no_routes_found);
					messageTitle.setVisibility(View.VISIBLE);
					
				}
				
			}
				
			
		}
		
	}
	
private class NBSearchTimesForRoute extends AsyncTask<Void, Void, String>{
		
		private Route route;
		private ProgressDialog progressDialog;
		
		public NBSearchTimesForRoute(Route route){
			
			this.route = route;
			
		}

		@Override
		protected void onPreExecute() {
		 
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.searching_please_wait), true);

		}

		@Override
		protected String doInBackground(Void... uri) {   	
	    	    		
	        // Writes the shared nbTimes field on the background thread; once it is non-null, later
	        // row clicks no longer start a search, so tapping a time row does nothing.
	        nbTimes = DatabaseHelper.getInstance(context).getNextBusWithHeadsign(stopID, userDaySelect, route);
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			progressDialog.hide();
			
			String dayOfWeekStr;
			
			// make sure to display to the user what day of the week these times occur for
	        if(userDaySelect == FragmentNextBus.DAY_SUN_HOLIDAYS)
	        	dayOfWeekStr = "Sun/Holidays";
	        else if(userDaySelect == FragmentNextBus.DAY_SATURDAY)
	        	dayOfWeekStr = "Sat";
	        else
	        	dayOfWeekStr = "Weekday";
			
			title.setText(route.getRouteName() + " at Stop #" + stopID + " (" + dayOfWeekStr + ")" );

			// A null or empty result hides the list and shows the message instead, leaving the
			// route rows out of view.
			if(nbTimes == null){
				
				messageTitle.setText(R.string.no_upcoming_buses);
				messageTitle.setVisibility(View.VISIBLE);
				nbList.setVisibility(View.GONE);
				
			}
			
			else if(nbTimes.size() <= 0){
				
				messageTitle.setText(R.string.no_upcoming_buses);
				messageTitle.setVisibility(View.VISIBLE);
				nbList.setVisibility(View.GONE);
				
			}
			
			else{
				
				messageTitle.setVisibility(View.GONE);
				
				// The same ListView now switches from the route rows to the time rows; this
				// adapter is only set after nbTimes has been checked as non-empty, so its getCount
				// reads a non-null list.
				nbList.setAdapter(nbTimesAdapter);
				nbList.setVisibility(View.VISIBLE);
					
			}
				
			
		}
		
	}
	
	/* Adapter to display the upcoming times of a route at the stop */
	
	private BaseAdapter nbTimesAdapter = new BaseAdapter() {
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	
            // A new row is inflated for every call and convertView is not reused, so each row
            // starts from the layout's default visibility.
            View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_time_item, null);
            
            ImageView rightArrow = (ImageView) retval.findViewById(R.id.right_end_arrow);
            rightArrow.setVisibility(View.GONE);
            
            TextView title = (TextView) retval.findViewById(R.id.menu_stop_name);

            title.setText(nbTimes.get(position).getArrival() + "  -  " + nbTimes.get(position).getHeadsign());
            
            // The realtime icon is made visible only for realtime entries; other rows keep the
            // layout's default for that view.
            if(nbTimes.get(position).isRealtime()){
            
        		ImageView realtime = (ImageView) retval.findViewById(R.id.realtime);
        		realtime.setVisibility(View.VISIBLE);
        		
        	}
            
            return retval;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return nbTimes.get(position);
        }

        @Override
        public int getCount() {
            return nbTimes.size();
        }
    };
	
	/* Adapter to display Routes */
	
	
	private BaseAdapter routesListAdapter = new BaseAdapter() {
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	
            View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_route_item, null);
            
        	TextView title = (TextView) retval.findViewById(R.id.route_name);

            // Each row shows only the route name; the Route object itself is what the click
            // listener passes to NBSearchTimesForRoute.
            title.setText(nbRoutes.get(position).getRouteName());
            
            return retval;
            
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return nbRoutes.get(position);
        }

        @Override
        public int getCount() {
            // nbRoutes is never null here: it is created in the constructor and replaced only by a
            // non-empty search result.
            return nbRoutes.size();
        }
    };
	
}
