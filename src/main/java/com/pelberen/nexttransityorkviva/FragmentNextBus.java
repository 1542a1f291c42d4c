/*
 * Shows a transit search screen. A stop number lists its upcoming buses, other text lists matching
 * stops, and an empty box shows the saved favourite stops. Every search starts from the search
 * box, a list tap, a day button, pull-to-refresh, the time picker, a back step or an external stop
 * code, and builds an NBSearch task. The task queries the database in the background, then swaps
 * the list adapter, the message texts and the bottom bars. The shared fields currentViewType,
 * currentDayType and currentSearchedStop record what is shown and what was last searched, and the
 * click handlers and bars read them. currSearchTerm and prevSearchTerm keep the last two terms for
 * one step back, and externalSearchTriggered holds a search until the views exist.
 */
package com.pelberen.nexttransityorkviva;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelberen.nexttransityorkviva.database.Bus;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Stop;

import java.util.Calendar;
import java.util.List;

public class FragmentNextBus extends SherlockFragment {

	private TextView messageTitle;
	private TextView messageSubTitle;
	private EditText searchBox;
	private Context context;
	private View view;
	private PullToRefreshListView nbList;
	private LinearLayout dayOfWeekContainer;
	private TextView weekdayButton;
	private TextView satButton;
	private TextView sunButton;
	private Button changeTimeButton;
	private Button showRoutesButton;
	private Button addToFavButton;
	private Button showOnMapButton;
	private Button nearbyButton;
	private Button mapButton;

	private LinearLayout homeOptionsContainer;
	private LinearLayout searchOptionsContainer;

	/**
	 * Backs favListAdapter and taps in the home view; it stays null until updateFavouriteStops
	 * runs, which onCreateView does only when the stored version matches APP_VERSION.
	 */
	private List<Stop> favStops;
	/**
	 * Set from an NBSearch result in onPostExecute just before nbStopsAdapter is attached, so list
	 * positions index it directly.
	 */
	private List<Stop> nbStops;
	/**
	 * Set from an NBSearch result whenever a numeric search finishes with a non-null list;
	 * nbTimesAdapter and bus-row taps read it.
	 */
	private List<Bus> nbTimes;
	/**
	 * Parsed from the last numeric search term; a text search leaves it at the previous stop.
	 * Refresh, routes, add-to-favourites and show-on-map all act on this value.
	 */
	private Integer currentSearchedStop;
	/**
	 * Written only by toggleHiddenComponents, so it always names the layout last applied; the item
	 * click handler uses it to choose which list a tapped position indexes.
	 */
	private Integer currentViewType = VIEW_HOME;
	/**
	 * Written by toggleDaySelector and passed into every NBSearch as the day type for the database
	 * query.
	 */
	private Integer currentDayType = DAY_WEEKDAY;
	/**
	 * Set when a search or back step arrives before the view and search box exist; onStart replays
	 * it once and clears it.
	 */
	private boolean externalSearchTriggered = false;

	/**
	 * Last time chosen in the picker, so the picker reopens at it; both start at 0, so the first
	 * opening shows midnight.
	 */
	private int departureHour;
	private int departureMinute;

	/**
	 * Day-type codes passed to the database queries and highlighted by toggleDaySelector.
	 */
	public static final int DAY_WEEKDAY = 1;
	public static final int DAY_SATURDAY = 2;
	public static final int DAY_SUN_HOLIDAYS = 3;

	/**
	 * Layout codes understood by toggleHiddenComponents; any value other than the first three
	 * gives the empty layout.
	 */
	public static final Integer VIEW_HOME = 0;
	public static final Integer VIEW_SEARCH_BUS = 1;
	public static final Integer VIEW_SEARCH_STOP = 2;
	public static final Integer VIEW_EMPTY = 3;

	private SharedPreferences settings;

	/**
	 * Each NBSearch constructor moves currSearchTerm into prevSearchTerm, so prevSearchTerm is the
	 * term searched before the newest one.
	 */
	private String currSearchTerm = "";
	private String prevSearchTerm = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("ON CREATE");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.nextbus, container, false);
		context = getActivity();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Must run before the calls below, which use the widgets it looks up.
		initializeComponents();
		// When the stored version differs from APP_VERSION, favourites are not loaded here and
		// favStops stays null.
		if (settings.getInt("version", 0) == NextTransitActivity.APP_VERSION) {
			updateFavouriteStops();
		}
		setDayOfWeekSelector();
		toggleHiddenComponents(VIEW_HOME);
		// Bundle.getInt returns 0 for a missing key, so only a nonzero external_stop_code starts a
		// search.
		if (getActivity().getIntent().getExtras() != null) {
			if (getActivity().getIntent().getExtras()
					.getInt("external_stop_code") != 0) {
				System.out.println("Activity Resumed from Reminder");
				externalSearch(String.valueOf(getActivity().getIntent()
						.getExtras().getInt("external_stop_code")));
				// Clears the extras so the same stop code is not searched again when this view is
				// created from the same intent.
				getActivity().getIntent().replaceExtras((Bundle) null);
			}
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("ONSTART TRIGGERED");
		// Replays a deferred request. With no earlier term it returns to the favourites home;
		// otherwise it searches prevSearchTerm again. The flag is reset after this single attempt
		// either way.
		if (externalSearchTriggered) {
			System.out.println("EXTERNAL SEARCH TRIGGERED");
			if ((view != null) && (searchBox != null)) {
				System.out.println("OKAY");
				if ((prevSearchTerm == null) || "".equals(prevSearchTerm)) {
					searchBox.setText("");
					searchBox.setCompoundDrawables(null, null, null, null);
					toggleHiddenComponents(VIEW_HOME);
					updateFavouriteStops();
				} else {
					searchBox.setText(prevSearchTerm);
					NBSearch nbSearch = new NBSearch(prevSearchTerm,
							currentDayType, null);
					nbSearch.execute();
				}
			} else {
				System.out.println("NOT OKAY");
			}
			externalSearchTriggered = false;
		}
	}

	/**
	 * Searches the given stop code at once when the views exist. Otherwise it stores the code as
	 * prevSearchTerm for onStart to run.
	 */
	public void externalSearch(String stopID) {
		System.out.println("EXTERNAL SEARCH");
		if ((view != null) && (searchBox != null)) {
			// Putting the code in the box keeps later day-button searches and pull-to-refresh
			// matching this stop.
			searchBox.setText(stopID);
			NBSearch nbSearch = new NBSearch(stopID, currentDayType, null);
			nbSearch.execute();
		} else {
			System.out.println("EXTERNAL IS NULL");
			externalSearchTriggered = true;
			prevSearchTerm = stopID;
		}
	}

	/**
	 * Attaches XML components to their Java counterparts via the id. Also
	 * initialize and assign search listeners for search field.
	 */
	private void initializeComponents() {
		System.out.println("INITIALIZE COMPONENTS");
		final Drawable clearIcon = getResources().getDrawable(R.drawable.clear_content);
		// setCompoundDrawables draws with the drawable's current bounds, so without setting them
		// the clear icon would have zero size.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		// Assign components.
		searchBox = (EditText) view.findViewById(R.id.next_bus_input);
		searchBox.setCompoundDrawables(null, null, (searchBox.getText()
				.toString().equals("")) ? null : clearIcon, null);

		searchBox.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand drawable. With no clear icon there is nothing to
				// clear, so the touch passes straight to the EditText.
				if (searchBox.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// Only a touch in the icon strip at the right edge clears the box. For example,
				// width 400, right padding 10 and icon width 48 give a threshold of 342, so x =
				// 360 clears and x = 300 does not. The handler returns false, so the EditText
				// still handles the touch for focus and cursor.
				if (event.getX() > searchBox.getWidth()
						- searchBox.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
					searchBox.setText("");
					searchBox.setCompoundDrawables(null, null, null, null);
					toggleHiddenComponents(VIEW_HOME);
					updateFavouriteStops();
				}
				return false;
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every change, including setText calls from searches, so the icon tracks
				// whether the box is empty.
				searchBox.setCompoundDrawables(null, null, (searchBox.getText()
						.toString().equals("")) ? null : clearIcon, null);
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		searchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Search, Done, or a hardware Enter press starts a search for the box text.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Hides the keyboard before the progress dialog appears.
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							searchBox.getApplicationWindowToken(), 0);
					// A null custom time makes the task use getNextBus, the query without a chosen
					// departure time.
					NBSearch task = new NBSearch(searchBox.getText()
							.toString(), currentDayType, null);
					task.execute();
					handled = true;
				}
				return handled;
			}
		});

		nbList = (PullToRefreshListView) view.findViewById(R.id.next_bus_list);
		nbList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				position = position - 1; // The header is counted a position in
											// the list so subtract 1.
				if (currentViewType == VIEW_HOME) {
					NBSearch nbSearch = new NBSearch(String.valueOf(favStops
							.get(position).getStopId()), currentDayType, null);
					nbSearch.execute();
				} else if (currentViewType == VIEW_SEARCH_BUS) {
					getSherlockActivity().getSupportActionBar()
							.setSelectedNavigationItem(1);
					((NextTransitActivity) getActivity())
							.routesBridge(nbTimes.get(position).getHeadsign());
				} else if (currentViewType == VIEW_SEARCH_STOP) {
					NBSearch nbSearch = new NBSearch(String.valueOf(nbStops
							.get(position).getStopId()), currentDayType, null);
					nbSearch.execute();
				}
			}
		});
		nbList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Searches again only while the box still shows the last searched stop number. For
				// example, after stop 1234 with "1234" in the box, a pull refreshes its times;
				// after a text search the box differs and the pull just ends.
				if ((currentSearchedStop != null)
						&& (currentSearchedStop != 0)
						&& searchBox.getText()
								.toString()
								.equals(String.valueOf(currentSearchedStop))) {
					// Ends the pull indicator right away; onPostExecute calls onRefreshComplete
					// again when results arrive.
					nbList.onRefreshComplete();
					NBSearch nbSearch = new NBSearch(
							String.valueOf(currentSearchedStop),
							currentDayType, null);
					nbSearch.execute();
				} else {
					nbList.onRefreshComplete();
				}
			}
		});

		dayOfWeekContainer = (LinearLayout) view
				.findViewById(R.id.day_selector_bar);
		weekdayButton = (TextView) view.findViewById(R.id.weekday_button);
		weekdayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The day is stored before the task is built, so the new NBSearch reads the
				// updated currentDayType. The box text is searched again; an empty box ends in the
				// no-stops-found message.
				toggleDaySelector(DAY_WEEKDAY);
				NBSearch nbSearch = new NBSearch(searchBox.getText()
						.toString(), currentDayType, null);
				nbSearch.execute();
			}
		});
		satButton = (TextView) view.findViewById(R.id.saturday_button);
		satButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleDaySelector(DAY_SATURDAY);
				NBSearch nbSearch = new NBSearch(searchBox.getText()
						.toString(), currentDayType, null);
				nbSearch.execute();
			}
		});
		sunButton = (TextView) view.findViewById(R.id.sunday_button);
		sunButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleDaySelector(DAY_SUN_HOLIDAYS);
				NBSearch nbSearch = new NBSearch(searchBox.getText()
						.toString(), currentDayType, null);
				nbSearch.execute();
			}
		});

		homeOptionsContainer = (LinearLayout) view
				.findViewById(R.id.bottom_fav_bar);
		nearbyButton = (Button) view.findViewById(R.id.nearby_button);
		nearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The nearby and map buttons pass the same request code to the hosting activity.
				Intent intent = new Intent(context, NearbyStops.class);
				((NextTransitActivity) getActivity()).openNearbyStops(intent,
						Map.MAP_NEARBY_REQUEST_CODE);
			}
		});
		mapButton = (Button) view.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, Map.class);
				((NextTransitActivity) getActivity()).openMap(intent, Map.MAP_NEARBY_REQUEST_CODE);
			}
		});

		searchOptionsContainer = (LinearLayout) view
				.findViewById(R.id.bottom_nav_bar);
		changeTimeButton = (Button) view
				.findViewById(R.id.select_depart_time_button);
		changeTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker opens at the last chosen time; the final false selects 12-hour
				// display.
				TimePickerDialog timePicker = new TimePickerDialog(
						getActivity(), timePickerListener, departureHour,
						departureMinute, false);
				timePicker.setTitle("Set Departure Time");
				timePicker.show();
			}
		});
		showRoutesButton = (Button) view
				.findViewById(R.id.show_routes_button);
		showRoutesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the routes dialog for the last searched stop and the selected day.
				Routes routesDialog = new Routes(getActivity(),
						currentSearchedStop,
						currentDayType);
				routesDialog.open();
			}
		});
		addToFavButton = (Button) view.findViewById(R.id.add_fav_button);
		addToFavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This button sits in the bar shown only after a numeric search, so
				// currentSearchedStop holds that search's stop.
				DatabaseHelper.getInstance(getActivity()).addStopToFav(
						currentSearchedStop);
				Toast.makeText(getActivity(),
						"Stop #" + currentSearchedStop
								+ " added to favourites", Toast.LENGTH_LONG)
						.show();
			}
		});
		showOnMapButton = (Button) view.findViewById(R.id.show_on_map_button);
		showOnMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), Map.class);
				// The map screen receives the stop under the extra "stop_id".
				i.putExtra("stop_id", currentSearchedStop);
				startActivity(i);
			}
		});

		messageTitle = (TextView) view.findViewById(R.id.message_title);
		messageSubTitle = (TextView) view.findViewById(R.id.message_subtitle);
	}

	/**
	 * Query database for favourite stops and update list.
	 */
	public void updateFavouriteStops() {
		favStops = DatabaseHelper.getInstance(getActivity())
				.getFavouriteStops();
		// Setting the adapter again makes the list read the newly queried favStops.
		nbList.setAdapter(favListAdapter);
		// The delete menu is offered only in this view; each finished NBSearch unregisters it,
		// because its rows are not favourites.
		registerForContextMenu(nbList.getRefreshableView());
		// An empty favourites list shows a hint to search for a stop and add it.
		if (favStops.size() <= 0) {
			messageTitle.setText(R.string.no_favourites_yet);
			messageSubTitle.setText(R.string.search_stop_and_add);
			messageTitle.setVisibility(View.VISIBLE);
			messageSubTitle.setVisibility(View.VISIBLE);
		} else {
			messageTitle.setVisibility(View.GONE);
			messageSubTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Triggered when user calls context menu on listview.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.options));
		// Adds one delete entry in group 1, using the list view's id as the item id.
		menu.add(1, v.getId(), 0, getString(R.string.delete_stop));
	}

	/**
	 * Deletes the favourite stop at the clicked list position.
	 */
	public void nextbusContextMenuClick(int pos) {
		pos = pos - 1; // The header is counted a position in the list
						// so
						// subtracts from position.
		if (favStops != null && pos >= 0 && favStops.size() > pos
				&& favStops.get(pos) != null) {
			DatabaseHelper.getInstance(getActivity()).deleteStopFavourite(
					favStops.get(pos).getStopId());
			Toast.makeText(context, context.getString(R.string.deleted),
					Toast.LENGTH_SHORT).show();
			// Queries again and resets the adapter so the deleted row leaves the list.
			favStops = DatabaseHelper.getInstance(getActivity())
					.getFavouriteStops();
			nbList.setAdapter(favListAdapter);
		}
	}

	/**
	 * Adapter to display favourite stops on listview.
	 */
	private BaseAdapter favListAdapter = new BaseAdapter() {
		// The count comes straight from favStops, so favStops must be non-null while this adapter
		// is attached.
		@Override
		public int getCount() {
			return favStops.size();
		}

		@Override
		public Object getItem(int position) {
			return favStops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row showing the stop name and, below it, the stop id.
			View retval = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.nextbus_stop_item, null);

			TextView title = (TextView) retval.findViewById(R.id.stop_name);
			title.setText(favStops.get(position).getStopName());

			TextView subTitle = (TextView) retval.findViewById(R.id.stop_id);
			subTitle.setText(String.valueOf(favStops.get(position).getStopId()));
			return retval;
		}
	};

	/**
	 * Adapter to display stops on listview.
	 */
	private BaseAdapter nbStopsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return nbStops.size();
		}
		@Override
		public Object getItem(int position) {
			return nbStops.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.nextbus_stop_item, null);
			TextView title = (TextView) retval.findViewById(R.id.stop_name);
			title.setText(nbStops.get(position).getStopName());
			TextView subTitle = (TextView) retval.findViewById(R.id.stop_id);
			subTitle.setText(String.valueOf(nbStops.get(position).getStopId()));

			return retval;
		}
	};

	/**
	 * Shows bus times for a numeric search; each row reads "arrival  -  headsign".
	 */
	private BaseAdapter nbTimesAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return nbTimes.size();
		}

		@Override
		public Object getItem(int position) {
			return nbTimes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so the realtime icon keeps its layout default
			// unless the bus is marked realtime.
			View retval = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.nextbus_time_item, null);
			TextView title = (TextView) retval
					.findViewById(R.id.menu_stop_name);
			title.setText(nbTimes.get(position).getArrival() + "  -  "
					+ nbTimes.get(position).getHeadsign());
			if (nbTimes.get(position).isRealtime()) {
				ImageView realtime = (ImageView) retval
						.findViewById(R.id.realtime);
				realtime.setVisibility(View.VISIBLE);
			}
			return retval;
		}
	};

	/**
	 * Searches the database for next buses or matching stops, depending on
	 * whether searchTerm is an integer or not.
	 */
	private class NBSearch extends AsyncTask<Void, Void, String> {
		private List<Stop> stops;
		private String searchTerm;
		private List<Bus> nextBuses;
		private ProgressDialog progressDialog;
		private boolean usingNextBuses = false;
		private boolean stopcodeExists = false;
		private Integer userDaySelect;
		private Integer customTime;

		/**
		 * The term history shifts when the task is built, not when it runs.
		 */
		public NBSearch(String searchTerm, Integer userDaySelect,
				Integer customTime) {
			prevSearchTerm = currSearchTerm;
			currSearchTerm = searchTerm;
			this.searchTerm = searchTerm;
			this.userDaySelect = userDaySelect;
			this.customTime = customTime;
		}

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled, which only dismisses it; the query still runs and
			// updates the screen.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.searching_please_wait), true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected String doInBackground(Void... voids) {
			// A null or empty term runs no query and leaves both stops and nextBuses null, which
			// onPostExecute reports as no stops found.
			if ((searchTerm != null) && !"".equals(searchTerm)) {
				if (Utils.isInteger(searchTerm)) {
					try {
						// A parse failure leaves currentSearchedStop at its previous value.
						currentSearchedStop = Integer.parseInt(searchTerm);
					} catch (Exception ex) {
					}
					if ((customTime == null) || (customTime == -1)) {
						nextBuses = DatabaseHelper.getInstance(getActivity())
								.getNextBus(searchTerm, userDaySelect);
					} else {
						nextBuses = DatabaseHelper.getInstance(getActivity())
								.getNextBusWithTime(searchTerm, userDaySelect,
										customTime);
					}

					usingNextBuses = true;
					// An empty, non-null result is checked against known stop codes to tell a real
					// stop with no buses from an unknown code.
					if ((nextBuses != null) && (nextBuses.size() <= 0)) {
						stopcodeExists = DatabaseHelper.getInstance(
								getActivity()).isValidStop(searchTerm);
					}
				} else {
					stops = DatabaseHelper.getInstance(getActivity())
							.getMatchingStops(searchTerm);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			progressDialog.hide();
			nbList.onRefreshComplete();
			// Results are not favourites, so their rows get no delete menu.
			unregisterForContextMenu(nbList.getRefreshableView());
			// Puts the searched term back in the box, which also runs the text watcher that
			// updates the clear icon.
			searchBox.setText(searchTerm);

			// Both are null after an empty term, or after a numeric query that returned null.
			if ((stops == null) && (nextBuses == null)) {
				messageTitle.setText(R.string.no_stops_found);
				messageSubTitle.setText(R.string.check_the_stop_number_or_name);
				messageTitle.setVisibility(View.VISIBLE);
				messageSubTitle.setVisibility(View.VISIBLE);
				toggleHiddenComponents(VIEW_EMPTY);
			} else {
				if (usingNextBuses) {
					nbTimes = nextBuses;
					// When usingNextBuses is set, nextBuses cannot be null here, because a null
					// would have taken the branch above.
					if (nextBuses.size() <= 0) {
						if (stopcodeExists) {
							// A real stop with no upcoming buses still gets the bus layout and its
							// toolbars, so the day or time can be changed.
							nbList.setAdapter(nbTimesAdapter);
							messageTitle.setText(R.string.no_upcoming_buses);
							messageSubTitle.setText(R.string.buses_may_not_be_running);
							messageTitle.setVisibility(View.VISIBLE);
							messageSubTitle.setVisibility(View.VISIBLE);
							toggleHiddenComponents(VIEW_SEARCH_BUS);
							stopcodeExists = false;
						} else {
							messageTitle.setText(R.string.no_stops_found);
							messageSubTitle.setText(R.string.check_the_stop_number_or_name);
							messageTitle.setVisibility(View.VISIBLE);
							messageSubTitle.setVisibility(View.VISIBLE);
							toggleHiddenComponents(VIEW_EMPTY);
						}
					} else {
						nbList.setAdapter(nbTimesAdapter);
						messageTitle.setVisibility(View.GONE);
						messageSubTitle.setVisibility(View.GONE);
						toggleHiddenComponents(VIEW_SEARCH_BUS);
					}
				} else {
					// stops is non-null here: this branch means nextBuses is null, and the first
					// test excluded both being null.
					nbStops = stops;
					if (stops.size() <= 0) {
						messageTitle.setText(R.string.no_stops_found);
						messageSubTitle
								.setText(R.string.check_the_stop_number_or_name);
						messageTitle.setVisibility(View.VISIBLE);
						messageSubTitle.setVisibility(View.VISIBLE);
						toggleHiddenComponents(VIEW_EMPTY);
					} else {
						nbList.setAdapter(nbStopsAdapter);
						messageTitle.setVisibility(View.GONE);
						messageSubTitle.setVisibility(View.GONE);
						toggleHiddenComponents(VIEW_SEARCH_STOP);
					}
				}
			}
		}
	}

	/**
	 * Steps back one search. After searches A then B, prev is A. Building NBSearch(A) sets prev to
	 * B and curr to A, and the last line then clears prev, so a second call returns to the
	 * favourites home.
	 */
	public void nbOnKeyDown() {
		if ((view != null) && (searchBox != null)) {
			if ((prevSearchTerm == null) || "".equals(prevSearchTerm)) {
				searchBox.setText("");
				searchBox.setCompoundDrawables(null, null, null, null);
				toggleHiddenComponents(VIEW_HOME);
				updateFavouriteStops();
			} else {
				searchBox.setText(prevSearchTerm);
				NBSearch nbSearch = new NBSearch(prevSearchTerm,
						currentDayType, null);
				nbSearch.execute();
			}
		} else {
			System.out.println("EXTERNAL IS NULL");
			// When the views do not exist yet, onStart takes this step; prevSearchTerm is cleared
			// below, so onStart shows the home view.
			externalSearchTriggered = true;
		}
		prevSearchTerm = "";
	}

	// Stores the selected day type and highlights its button.
	private void toggleDaySelector(Integer dayType) {
		currentDayType = dayType;
		weekdayButton.setTextColor(getResources().getColor(R.color.grey));
		satButton.setTextColor(getResources().getColor(R.color.grey));
		sunButton.setTextColor(getResources().getColor(R.color.grey));

		// The Integer is unboxed against the int constants; any other value leaves all three
		// buttons grey.
		if (dayType == DAY_WEEKDAY) {
			weekdayButton.setTextColor(getResources()
					.getColor(R.color.brightblue));
		} else if (dayType == DAY_SATURDAY) {
			satButton.setTextColor(getResources().getColor(R.color.brightblue));
		} else if (dayType == DAY_SUN_HOLIDAYS) {
			sunButton.setTextColor(getResources().getColor(R.color.brightblue));
		}
	}

	// Hide bottom components and resize listview.
	private void toggleHiddenComponents(Integer viewType) {
		// The list margins make room for the bars shown around it. Home uses 52dp top and bottom.
		// The bus view uses 96dp at the top, where the day selector is also shown, and 52dp at the
		// bottom. The stop view uses 52dp at the top only.
		if (viewType == VIEW_HOME) {
			dayOfWeekContainer.setVisibility(View.GONE);
			MarginLayoutParams mlp = (MarginLayoutParams) nbList
					.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0,
					(int) Utils.dipToPixels(context, 52));
			nbList.setLayoutParams(mlp);
			nbList.setVisibility(View.VISIBLE);
			dayOfWeekContainer.setVisibility(View.GONE);
			homeOptionsContainer.setVisibility(View.VISIBLE);
			searchOptionsContainer.setVisibility(View.GONE);
			currentViewType = VIEW_HOME;
		} else if (viewType == VIEW_SEARCH_BUS) {
			dayOfWeekContainer.setVisibility(View.GONE);
			MarginLayoutParams mlp = (MarginLayoutParams) nbList
					.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 96), 0,
					(int) Utils.dipToPixels(context, 52));
			nbList.setLayoutParams(mlp);
			nbList.setVisibility(View.VISIBLE);
			dayOfWeekContainer.setVisibility(View.VISIBLE);
			homeOptionsContainer.setVisibility(View.GONE);
			searchOptionsContainer.setVisibility(View.VISIBLE);
			currentViewType = VIEW_SEARCH_BUS;
		} else if (viewType == VIEW_SEARCH_STOP) {
			MarginLayoutParams mlp = (MarginLayoutParams) nbList
					.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, 0);
			dayOfWeekContainer.setVisibility(View.GONE);
			nbList.setVisibility(View.VISIBLE);
			homeOptionsContainer.setVisibility(View.GONE);
			searchOptionsContainer.setVisibility(View.GONE);
			currentViewType = VIEW_SEARCH_STOP;
		} else {
			dayOfWeekContainer.setVisibility(View.GONE);
			homeOptionsContainer.setVisibility(View.GONE);
			nbList.setVisibility(View.GONE);
			searchOptionsContainer.setVisibility(View.GONE);
			currentViewType = VIEW_EMPTY;
		}
	}

	/**
	 * Uses calendar to get the current day of the week, and uses this to set what day of the week
	 * to search for.
	 */
	public void setDayOfWeekSelector() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		// Only Sunday maps to DAY_SUN_HOLIDAYS; holidays falling on other days get the weekday or
		// Saturday type.
		if (day == Calendar.SUNDAY) {
			toggleDaySelector(DAY_SUN_HOLIDAYS);
		} else if (day == Calendar.SATURDAY) {
			toggleDaySelector(DAY_SATURDAY);
		} else {
			toggleDaySelector(DAY_WEEKDAY);
		}
	}

	/**
	 * The offlineOnly preference always gives false. Otherwise connected Wi-Fi counts, and
	 * connected mobile counts only when wifiOnly is off. For example, with wifiOnly on and only
	 * mobile connected, the result is false.
	 */
	public boolean isConnected() {
		boolean connected = false;
		if (settings.getBoolean("offlineOnly", false)) {
			connected = false;
		} else {
			boolean wifiOnly = settings.getBoolean("wifiOnly", false);
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean haveConnectedWifi = false;
			boolean haveConnectedMobile = false;
			NetworkInfo netInfo[] = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected() && !wifiOnly)
						haveConnectedMobile = true;
			}
			if (haveConnectedWifi || haveConnectedMobile)
				connected = true;
		}
		return connected;
	}

	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// A single listener instance serves every picker dialog, so this flag carries over from
		// one pick to the next.
		boolean fired = false;

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Before Android 5.0 the dialog reported each pick twice, from its button and again
			// from onStop, so there every second call is ignored and only resets the flag. From
			// 5.0 on each pick is reported once and every call runs a search.
			if (fired && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				fired = false;
			} else {
				fired = true;
				// Keeps hour and minute for the picker's next opening; customTime is seconds since
				// midnight. For example, 14:30 gives 14 * 3600 + 30 * 60 = 50400 + 1800 = 52200.
				departureHour = hourOfDay;
				departureMinute = minute;

				int customTime = departureHour * 3600 + departureMinute * 60;
				// Searches the current box text with the chosen day; a custom time that is neither
				// null nor -1 makes the task use getNextBusWithTime.
				NBSearch nbSearch = new NBSearch(searchBox.getText()
						.toString(), currentDayType, customTime);
				nbSearch.execute();
			}
		}
	};
}
