/*
 * Shows a four-row menu: trip planner, transit alerts, settings and about. onCreateView inflates
 * the layout, takes the activity as context, fills the item list and then wires the list view, so
 * the adapter has items before the list asks for them. Tapping a row either builds a
 * TransitTripPlanner or TransitAlerts with the activity and calls open, or starts the Preference
 * or About activity.
 */
package com.pelberen.nexttransityorkviva;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentMore extends SherlockFragment {
	/**
	 * Each constant equals its row's position because initializeMoreItems adds them in this order.
	 * The click handler and getView compare positions directly with these values, so reordering
	 * the list without changing the constants would put the wrong title or action on a row.
	 */
	public static final Integer TRANSLINK_TRIP_PLANNER = 0, TRANSLINK_ALERTS = 1, SETTINGS = 2, ABOUT = 3;
	private List<Integer> items;
	private ListView nbList;
	private Context context;
	private DatabaseHelper dbHelper;
	private SharedPreferences settings;
	
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.more, container, false);
		context = getActivity();
		dbHelper = DatabaseHelper.getInstance(context);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Must come before initializeComponents, because setting the adapter lets the list call
		// getCount, which reads items.
		initializeMoreItems();
		initializeComponents();
		return view;
	}
	
	private void initializeMoreItems() {
		items = new ArrayList<Integer>();
		items.add(TRANSLINK_TRIP_PLANNER);
		items.add(TRANSLINK_ALERTS);
		items.add(SETTINGS);
		items.add(ABOUT);
	}
	
	private void initializeComponents() {
		nbList = (ListView) view.findViewById(R.id.next_bus_list);
		nbList.setAdapter(moreListAdapter);
		nbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == TRANSLINK_TRIP_PLANNER) {
					TransitTripPlanner transitTripPlanner = new TransitTripPlanner(getActivity());
					transitTripPlanner.open();
				} else if(position == TRANSLINK_ALERTS){
					TransitAlerts transitAlerts = new TransitAlerts(getActivity());
					transitAlerts.open();
				}else if(position == SETTINGS){
					Intent intent = new Intent(getActivity(), Preference.class);
					startActivity(intent);
				} else if(position == ABOUT){
					Intent intent = new Intent(getActivity(), About.class);
					startActivity(intent);
				}
			}
		});
	}

	private BaseAdapter moreListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh without reusing convertView, and only its title is set,
			// chosen by comparing the position with the constants.
			View retval = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.nextbus_more_item, null);
			TextView title = (TextView) retval.findViewById(R.id.more_title);
			if (position == TRANSLINK_TRIP_PLANNER) {
				title.setText(R.string.translink_planner);
			} else if(position == TRANSLINK_ALERTS){
				title.setText(R.string.transit_alerts);
			}else if(position == SETTINGS){
				title.setText(R.string.settings);
			} else if(position == ABOUT){
				title.setText(R.string.about);
			}
			return retval;
		}
	};
}
