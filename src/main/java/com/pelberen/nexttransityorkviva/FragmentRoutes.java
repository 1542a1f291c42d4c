/*
 * Shows a route lookup screen: a search box queries the local route database on a background task,
 * and one shared list shows favourite routes, matching routes, or the stops of a single matched
 * route. Every search runs through NBSearch, whether it is typed, tapped in the list, sent in
 * through externalSearch or repeated by the back key. NBSearch's onPostExecute swaps the list's
 * adapter and calls toggleHiddenComponents, which records currentViewType. That view type decides
 * how a list tap is read, so it must match the adapter on the list. currentSearchedRoute, set when
 * exactly one route matches, feeds the favourite and map buttons, and prevSearchTerm lets the back
 * key step from a route's stops back to the route results.
 */
package com.pelberen.nexttransityorkviva;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelberen.nexttransityorkviva.database.DatabaseHelper;
import com.pelberen.nexttransityorkviva.database.Route;
import com.pelberen.nexttransityorkviva.database.Stop;

import java.util.List;

/**
 * The hosting activity is cast to NextTransitActivity for stop lookups and map opening, so this
 * fragment only works inside that activity.
 */
public class FragmentRoutes extends SherlockFragment {

	/**
	 * Context
	 */
	private Context context;

	/**
	 * Preferences
	 */
	private SharedPreferences settings;

	/**
	 * Stores search results of route search
	 */
	private List<Stop> nbStopsForRoute;
	/**
	 * Backs nbRoutesAdapter; the adapter reads this field on every call, so it must be replaced
	 * before the adapter is set on nbList.
	 */
	private List<Route> nbRoutes;
	/**
	 * Backs favListAdapter and gives VIEW_HOME list taps and context menu deletes their position
	 * mapping; reloaded from the database by updateFavouriteRoutes and routesContextMenuClick.
	 */
	private List<Route> favRoutes;
	/**
	 * Only assigned when a search matches exactly one route, so it is null until such a search has
	 * run; the two buttons in searchOptionsContainer read it and are shown only in
	 * VIEW_SEARCH_STOP.
	 */
	private Route currentSearchedRoute;

	/**
	 * Holds the route search to repeat on back, or the deferred externalSearch term for onStart;
	 * nbOnKeyDown resets it to "" after use, so a second back press returns home.
	 */
	private String prevSearchTerm;

	/**
	 * Records which list content is showing and is set only by toggleHiddenComponents; onItemClick
	 * uses it to choose which list a tapped position indexes.
	 */
	private Integer currentViewType = VIEW_HOME;
	public static final Integer VIEW_HOME = 0;
	public static final Integer VIEW_SEARCH_STOP = 1;
	public static final Integer VIEW_SEARCH_ROUTE = 2;
	public static final Integer VIEW_EMPTY = 3;

	/**
	 * Main view
	 */
	private View view;

	/**
	 * UI Components
	 */
	private EditText searchBox;
	/**
	 * Bottom bar holding the favourite and map buttons; visible only for the stops of a single
	 * route.
	 */
	private LinearLayout searchOptionsContainer;
	private Button addToFavButton;
	private Button showOnMapButton;
	/**
	 * Title and subtitle replace the list to show "no results", "no favourites" or error text.
	 */
	private TextView messageTitle;
	private TextView messageSubTitle;

	/**
	 * Shared list for favourites, route search results and stops of a route,
	 * depending on the current view type.
	 */
	private ListView nbList;

	/**
	 * Set when externalSearch arrives before the view exists; onStart then runs the stored search
	 * once and clears the flag.
	 */
	private boolean externalSearchTriggered = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("ROUTE 120");

		// Initialize layout
		view = inflater.inflate(R.layout.routes, container, false);
		// The activity is kept as context for preferences, dip conversion, the keyboard service
		// and toasts.
		context = getActivity();

		settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Initialize all UI components
		initializeComponents();

		// Update Favourite Routes list, if applicable
		if (settings.getInt("version", 0) == NextTransitActivity.APP_VERSION) {
			updateFavouriteRoutes();
		}

		// Starts in home mode with the bottom bar hidden.
		toggleHiddenComponents(VIEW_HOME);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("ROUTE 121");
		// The search deferred by externalSearch runs here because the view and searchBox now
		// exist.
		if (externalSearchTriggered) {
			if (view != null && searchBox != null) {
				searchBox.setText(prevSearchTerm);
				NBSearch nbSearch = new NBSearch(prevSearchTerm);
				nbSearch.execute();
			} else {
				System.out.println("ROUTE 124");
			}
			externalSearchTriggered = false;
		}
	}

	/**
	 * Searches for a route by name; if the view is not ready yet, the search
	 * is deferred until onStart. Leading zeros are stripped from the name.
	 */
	public void externalSearch(String routeName) {
		// Strips leading zeros but keeps one when the name is all zeros: the lookahead stops the
		// match from reaching the end, so "007" becomes "7", "000" becomes "0" and "0" stays "0".
		String s = routeName.replaceFirst("^0+(?!$)", "");
		if (view != null && searchBox != null) {
			searchBox.setText(s);
			NBSearch nbSearch = new NBSearch(s);
			nbSearch.execute();
		} else {
			// The view is not ready yet, so the trimmed term is stored and the search waits for
			// onStart.
			externalSearchTriggered = true;
			prevSearchTerm = s;
		}
	}

	/**
	 * Initialize all UI components
	 */
	private void initializeComponents() {
		final Drawable clearIcon = getResources().getDrawable(R.drawable.clear_content);
		// Bounds must be set because setCompoundDrawables, unlike its intrinsic-bounds variant,
		// draws with the drawable's own bounds.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		searchBox = (EditText) view.findViewById(R.id.next_bus_input);
		// The clear icon on the right appears only while the box holds text.
		searchBox.setCompoundDrawables(null, null, searchBox.getText().toString().equals("") ? null : clearIcon, null);
		searchBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps are ignored while no clear icon is shown.
				if (searchBox.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// Only a tap on the icon's strip at the right edge clears the box; with width 400,
				// right padding 10 and icon width 40, x must exceed 350. The clear also returns to
				// the favourites list.
				if (event.getX() > searchBox.getWidth() - searchBox.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
					searchBox.setText("");
					searchBox.setCompoundDrawables(null, null, null, null);
					toggleHiddenComponents(VIEW_HOME);
					updateFavouriteRoutes();
				}
				// Returns false in all cases so the EditText still handles the touch normally,
				// such as moving the cursor and opening the keyboard.
				return false;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchBox.setCompoundDrawables(null, null, searchBox.getText().toString().equals("") ? null : clearIcon, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Accepts the keyboard's search or done action, or a hardware Enter key press;
				// event may be null for IME actions, so it is checked before use.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so the results list is not covered.
					imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
					NBSearch task = new NBSearch(searchBox.getText().toString());
					task.execute();
					handled = true;
				}
				return handled;
			}
		});

		// List view
		nbList = (ListView) view.findViewById(R.id.next_bus_list);
		nbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes whichever list the current adapter shows. A favourite tap
				// searches that route's name, which normally yields one match and so its stops.
				if (currentViewType == VIEW_HOME) {
					NBSearch nbSearch = new NBSearch(String.valueOf(favRoutes.get(position).getRouteName()));
					nbSearch.execute();
				} else if (currentViewType == VIEW_SEARCH_STOP) {
					// Switches the action bar to the first navigation tab and passes the tapped
					// stop's id to the activity.
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
					((NextTransitActivity) getActivity()).stopsBridge(nbStopsForRoute.get(position).getStopId());
				} else if (currentViewType == VIEW_SEARCH_ROUTE) {
					// Back (nbOnKeyDown) repeats this route search.
					prevSearchTerm = searchBox.getText().toString();
					NBSearch nbSearch = new NBSearch(String.valueOf(nbRoutes.get(position).getRouteName()));
					nbSearch.execute();
				}
			}
		});

		// Search Options Container
		searchOptionsContainer = (LinearLayout) view.findViewById(R.id.bottom_nav_bar);

		addToFavButton = (Button) view.findViewById(R.id.add_fav_button);
		addToFavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the single matched route as a favourite; the button is reachable only in
				// VIEW_SEARCH_STOP, after currentSearchedRoute is set.
				DatabaseHelper.getInstance(getActivity()).addRouteToFav(currentSearchedRoute.getRouteID(), currentSearchedRoute.getRouteName());
				Toast.makeText(getActivity(), "Route " + currentSearchedRoute.getRouteName() + " added to favourites", Toast.LENGTH_LONG).show();
			}
		});

		showOnMapButton = (Button) view.findViewById(R.id.show_on_map_button);
		showOnMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), Map.class);
				// The map screen receives the route id and name and is opened through the activity
				// with the stops-along-route request code.
				i.putExtra("route_id", currentSearchedRoute.getRouteID());
				i.putExtra("route_name", currentSearchedRoute.getRouteName());
				((NextTransitActivity) getActivity()).openMap(i, Map.MAP_STOPS_ALONG_ROUTES_REQUEST_CODE);
			}
		});

		messageTitle = (TextView) view.findViewById(R.id.message_title);
		messageSubTitle = (TextView) view.findViewById(R.id.message_subtitle);
	}

	/**
	 * Searches routes in the local database; when exactly one route matches,
	 * its stops are loaded as well.
	 */
	private class NBSearch extends AsyncTask<Void, Void, String> {
		/**
		 * Search term
		 */
		private String searchTerm;
		/**
		 * List of routes from search results, if any
		 */
		private List<Route> routes;
		/**
		 * List of stops from search results, if any
		 */
		private List<Stop> stops;
		/**
		 * Progress Dialog
		 */
		private ProgressDialog progressDialog;

		public NBSearch(String searchTerm) {
			this.searchTerm = searchTerm;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.searching_please_wait), true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// An empty or null term skips the query, leaving routes and stops null so
			// onPostExecute shows the error message.
			if (searchTerm != null && !"".equals(searchTerm)) {
				routes = DatabaseHelper.getInstance(getActivity()).getRoutes(searchTerm);
				// Stops are fetched only for a unique match; for several matches stops stays null
				// and the route list is shown instead.
				if (routes.size() == 1) {
					stops = DatabaseHelper.getInstance(getActivity()).getStopsForRoute(routes.get(0).getRouteID());
					currentSearchedRoute = routes.get(0);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.hide();
			// Rewrites the box with the term actually searched, which differs from the typed text
			// after a list tap or back press.
			searchBox.setText(searchTerm);
			// Long press menus apply only to favourites, so the list is unregistered whenever
			// search results replace them.
			unregisterForContextMenu(nbList);
			// Stops are checked first because a unique match sets both stops and routes.
			if (stops != null) {
				nbStopsForRoute = stops;
				if (stops.size() <= 0) {
					messageTitle.setText(R.string.no_stops_found);
					messageTitle.setVisibility(View.VISIBLE);
					messageSubTitle.setVisibility(View.GONE);
					toggleHiddenComponents(VIEW_SEARCH_STOP);
					nbList.setVisibility(View.GONE);
				} else {
					/**
					 * Show list
					 */
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) nbList.getLayoutParams();
					// 52dp margins at top and bottom keep the list clear of the search box and the
					// bottom button bar shown in this mode.
					mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, (int) Utils.dipToPixels(context, 52));
					nbList.setLayoutParams(mlp);
					nbList.setAdapter(nbStopsAdapter);
					nbList.setVisibility(View.VISIBLE);
					/**
					 * Hide message title and subtitle, if currently visible
					 */
					messageTitle.setVisibility(View.GONE);
					messageSubTitle.setVisibility(View.GONE);
					toggleHiddenComponents(VIEW_SEARCH_STOP);
				}
			} else if (routes != null) {
				nbRoutes = routes;
				if (routes.size() == 0) {
					messageTitle.setText(R.string.no_routes_found);
					messageTitle.setVisibility(View.VISIBLE);
					messageSubTitle.setVisibility(View.GONE);
					toggleHiddenComponents(VIEW_SEARCH_ROUTE);
					nbList.setVisibility(View.GONE);
				} else {
					/**
					 * Show list
					 */
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) nbList.getLayoutParams();
					// No bottom margin, since the bottom bar is hidden for route results.
					mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, 0);
					nbList.setLayoutParams(mlp);
					nbList.setAdapter(nbRoutesAdapter);

					messageTitle.setVisibility(View.GONE);
					messageSubTitle.setVisibility(View.GONE);
					nbList.setVisibility(View.VISIBLE);
					toggleHiddenComponents(VIEW_SEARCH_ROUTE);
				}
			} else {
				// Reached only when no query ran, such as for an empty search term.
				messageTitle.setText(R.string.error);
				messageTitle.setVisibility(View.VISIBLE);
				messageSubTitle.setVisibility(View.GONE);
				toggleHiddenComponents(VIEW_EMPTY);
			}
		}
	}

	/**
	 * Each row is inflated afresh and convertView is not reused; the row shows only the favourite
	 * route's name.
	 */
	private BaseAdapter favListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return favRoutes.size();
		}

		@Override
		public Object getItem(int position) {
			return favRoutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_route_item, null);
			TextView title = (TextView) retval.findViewById(R.id.route_name);
			title.setText(favRoutes.get(position).getRouteName());
			return retval;
		}
	};
	/**
	 * Stop rows show the stop name with its numeric stop id below it.
	 */
	private BaseAdapter nbStopsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return nbStopsForRoute.size();
		}

		@Override
		public Object getItem(int position) {
			return nbStopsForRoute.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_stop_item, null);
			TextView title = (TextView) retval.findViewById(R.id.stop_name);
			title.setText(nbStopsForRoute.get(position).getStopName());
			TextView subTitle = (TextView) retval.findViewById(R.id.stop_id);
			subTitle.setText(String.valueOf(nbStopsForRoute.get(position).getStopId()));
			return retval;
		}
	};
	private BaseAdapter nbRoutesAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return nbRoutes.size();
		}

		@Override
		public Object getItem(int position) {
			return nbRoutes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.nextbus_route_item, null);
			TextView title = (TextView) retval.findViewById(R.id.route_name);
			title.setText(nbRoutes.get(position).getRouteName());
			return retval;
		}
	};

	/**
	 * Reloads favourites, restores the favourites adapter and re-enables the long press delete
	 * menu, then shows a hint when there are none.
	 */
	public void updateFavouriteRoutes() {
		favRoutes = DatabaseHelper.getInstance(getActivity()).getFavouriteRoutes();
		nbList.setAdapter(favListAdapter);
		registerForContextMenu(nbList);
		if (favRoutes.size() <= 0) {
			messageTitle.setText(R.string.no_favourites_yet);
			messageSubTitle.setText(R.string.search_route_and_add);
			messageTitle.setVisibility(View.VISIBLE);
			messageSubTitle.setVisibility(View.VISIBLE);
		} else {
			messageTitle.setVisibility(View.GONE);
			messageSubTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Show context menu on long list press
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.options));
		// Adds a single delete item in group 2, using the list view's id as the item id.
		menu.add(2, v.getId(), 0, getString(R.string.delete_route));
	}

	/**
	 * On Context Menu (long press on List view) click: deletes the favourite
	 * route at the given position
	 */
	public void routesContextMenuClick(int pos) {
		// Deletes by route id, then reloads favourites and resets the adapter so the positions
		// match the database again.
		if (favRoutes != null && favRoutes.get(pos) != null) {
			DatabaseHelper.getInstance(getActivity()).deleteRouteFavourite(favRoutes.get(pos).getRouteID());
			Toast.makeText(context, context.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
			favRoutes = DatabaseHelper.getInstance(getActivity()).getFavouriteRoutes();
			nbList.setAdapter(favListAdapter);
		}
	}

	/**
	 * Back key: repeats the previous search, or returns to the favourites list
	 */
	public void nbOnKeyDown(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a saved term, back re-runs that route search, for example returning from the
			// stops of route 14 to the results for "1". Without one, back clears the box and
			// returns to favourites.
			if (prevSearchTerm != null && !"".equals(prevSearchTerm)) {
				searchBox.setText(prevSearchTerm);
				NBSearch task = new NBSearch(prevSearchTerm);
				task.execute();
			} else {
				searchBox.setText("");
				searchBox.setCompoundDrawables(null, null, null, null);
				toggleHiddenComponents(VIEW_HOME);
				updateFavouriteRoutes();
			}
			prevSearchTerm = "";
		}
	}

	/**
	 * This method hides list view or search and bottom bar
	 */
	private void toggleHiddenComponents(Integer viewType) {
		if (viewType == VIEW_HOME) {
			// Home and stop views both give the list 52dp top and bottom margins, while route
			// results use only the top margin.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) nbList.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, (int) Utils.dipToPixels(context, 52));
			nbList.setLayoutParams(mlp);
			searchOptionsContainer.setVisibility(View.GONE);
			nbList.setVisibility(View.VISIBLE);
			currentViewType = VIEW_HOME;
		} else if (viewType == VIEW_SEARCH_STOP) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) nbList.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, (int) Utils.dipToPixels(context, 52));
			nbList.setLayoutParams(mlp);
			nbList.setVisibility(View.VISIBLE);
			searchOptionsContainer.setVisibility(View.VISIBLE);
			currentViewType = VIEW_SEARCH_STOP;
		} else if (viewType == VIEW_SEARCH_ROUTE) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) nbList.getLayoutParams();
			mlp.setMargins(0, (int) Utils.dipToPixels(context, 52), 0, 0);
			searchOptionsContainer.setVisibility(View.GONE);
			nbList.setVisibility(View.VISIBLE);
			currentViewType = VIEW_SEARCH_ROUTE;
		} else {
			searchOptionsContainer.setVisibility(View.GONE);
			currentViewType = VIEW_EMPTY;
			nbList.setVisibility(View.GONE);
		}
	}
}
