package com.pelberen.nexttransityorkviva.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.pelberen.nexttransityorkviva.R;
import com.pelberen.nexttransityorkviva.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
The DatabaseHelper class is of course responsible for all the Database related functions,
such as accessing the database, running required queries to fetch specific information
from the database, then performing database operations such as adding, updating, or deleting
new records to the database. 
*/

public class DatabaseHelper extends SQLiteOpenHelper {

	// Initialize variables to control access to the database, enforcing
	// to be singleton.
	private static DatabaseHelper mInstance = null;
	private static final String DB_NAME = "york.db";
	private SQLiteDatabase mdb;
	private String DB_PATH;
	private final Context myContext;

	/*
	 * Declaring local variables for easy access in table columns.
	 */
	public static final String TABLE_COMMENTS = "headsigns";
	public static final String COLUMN_ID = "_id";
	public static final String TABLE_HEADSIGNS = "headsigns";
	public static final String COLUMN_HEADSIGN_ID = "headsign_id";
	public static final String COLUMN_ROUTE_NUM = "route_num";
	public static final String COLUMN_HEADSIGN = "headsign";
	public static final String TABLE_STOP_TIMES = "stop_times";
	public static final String COLUMN_STOP_CODE = "stop_code";
	public static final String COLUMN_ARRIVAL = "arrival";
	public static final String COLUMN_SERVICE_ID = "service_id";
	public static final String TABLE_STOPS = "stops";
	public static final String COLUMN_STOP_NAME = "stop_name";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LONG = "long";
	public static final String TABLE_STOP_SEQ = "stop_seq";
	public static final String COLUMN_STOP_SEQ = "stop_seq";
	public static final String COLUMN_ZONE = "zone";
	
	/*
	 * String list of columns to be used when invoking database operations.
	 */
	public String[] allColumns = { COLUMN_STOP_NAME, COLUMN_ZONE };

	/*
	 * Private constructor to begin the creation of a database helper instance.
	 */
	private DatabaseHelper(Context context) {
		// Version 2 is compared with the version stored in the file. An existing file with a lower
		// number makes the next get*Database call run onUpgrade, which replaces the whole
		// database.
		super(context, DB_NAME, null, 2);
		// This is the default folder SQLiteOpenHelper uses for DB_NAME, so the raw file copy and
		// getWritableDatabase act on the same file.
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		myContext = context;

	}

	/*
	 * Method that returns this instance of the database helper. Ensures only
	 * one instance of DatabaseHelper.
	 */
	public static DatabaseHelper getInstance(Context context) {
		// The application context is stored, so the single instance does not hold on to an
		// Activity. Whatever context is passed on the first call is the one kept.
		if (mInstance == null)
			mInstance = new DatabaseHelper(context.getApplicationContext());
		return mInstance;
	}

	/*
	 * Statement to create a database when the application is first installed.
	 * (Overriding default onCreate behavior)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing - database already exists
	}

	/*
	 * Method to create app's database. I.e. method to check if DB is created, if
	 * yes do nothing, if not, then create the DB.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();

		if (!dbExist) {

			// Calling this empty method will create an empty database
			this.getReadableDatabase();
			try {

				copyDataBase();

			} catch (IOException e) {
				e.printStackTrace();
				throw new Error("Error copying database");
			}

		}
	}

	/*
	 * Checks to see if the database is already created in order to prevent
	 * database recreations.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			// Opening read-only does not create a file, so a missing database throws here and the
			// method returns false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

			// database doesn't exist yet.

		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB != null;
	}

	/*
	 * Copies the database from the app's raw resources to the newly
	 * generated empty database.
	 */
	private void copyDataBase() throws IOException {

		InputStream myInput = myContext.getResources().openRawResource(R.raw.york);

		String outFileName = DB_PATH + DB_NAME;

		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop. The bytes are copied unchanged
		// over whatever file is at the path. Both streams are closed also when a read or write fails.
		try {
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			myOutput.close();
			myInput.close();
		}

	}

	/*
	 * Generates an instance of the created database, to be used for further
	 * queries.
	 */
	public void openDataBase() throws SQLException {

		// Every query method calls this first, so mdb is a writable handle reopened from the
		// helper even after close() was called.
		if (mdb != null && mdb.isOpen()) {
			mdb.close();
			mdb = this.getWritableDatabase();
		} else {
			mdb = this.getWritableDatabase();
		}
		
	}

	/*
	 * Method to safely close the database.
	 */
	@Override
	public synchronized void close() {

		// The favourite add and delete methods call this after each write. The next openDataBase
		// call reopens the handle.
		if (mdb != null)
			mdb.close();

		super.close();

	}
	
	/*
	 * onUpgrade saves the favourites to the app's own files, replaces the database
	 * with a fresh copy and then copies the saved favourites back into it.
	 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// Initialize class TempSavedData
    	TempSavedData tsd = new TempSavedData();
    	
    	System.out.println("TWILIGHT 111");
    	
    	// Search the database for all favourite stops.
    	Cursor tempStops = db.rawQuery("SELECT * FROM favsearch", null);
    	
    	// If there are any favourite stops, add them to the saved data.
    	if (tempStops.moveToFirst()) {
    		System.out.println("TWILIGHT 222");
			for (int i = 0; i < tempStops.getCount(); i++) {
				String id = tempStops.getString(tempStops.getColumnIndex(COLUMN_ID));
				String idname = tempStops.getString(tempStops
						.getColumnIndex(COLUMN_STOP_NAME));
				System.out.println("TWILIGHT 333");
				// returnListStops and returnListStopNames are filled in step, so index i of one
				// matches index i of the other. repopulateDataAfterLoad relies on this pairing.
				tsd.returnListStops.add(id);
				tsd.returnListStopNames.add(idname);
				tempStops.moveToNext();
				System.out.println("TWILIGHT 444");
			}
		}
    	
    	// Cursor is closed in order to free up resources.
    	tempStops.close();
    	
    	// Now search the database to copy all favourite routes. 
    	Cursor tempRoutes = db.rawQuery(
				"SELECT * FROM route_favsearch", null);
    	
    	// If there are any favourite routes, add them to the saved data.
		if (tempRoutes.moveToFirst()) {
			for (int i = 0; i < tempRoutes.getCount(); i++) {
				System.out.println("TWILIGHT 555");
				String id_route = tempRoutes.getString(tempRoutes
						.getColumnIndex(COLUMN_ID));
				String id_route_name = tempRoutes.getString(tempRoutes
						.getColumnIndex(COLUMN_HEADSIGN));
				System.out.println("TWILIGHT 666");
				tsd.returnListRoutes.add(id_route);
				tsd.returnListRouteNames.add(id_route_name);
				tempRoutes.moveToNext();
				System.out.println("TWILIGHT 777");
			}
		}
		
		// Cursor is closed in order to free up resources.
		tempRoutes.close();
		
		System.out.println("TWILIGHT 888");
		
		// Try to save the data into a .bin file in the app's own files, which are there even when
		// external storage is missing or not permitted.
		try{
			// The favourites leave the database file here because that file is deleted below. If
			// this block throws, the error is only printed and the upgrade goes on without a saved
			// file.
			File sdCard = myContext.getFilesDir();
			File dir = new File (sdCard.getAbsolutePath() + "/nexttransit/");
			
			// Create the required directories to save the data. 
			dir.mkdirs();
			System.out.println("TWILIGHT 999");
			
			// We create a ".nomedia" in order to prevent the media player from 
			// scanning a directory with this name. 
			File nomedia = new File(dir,".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Create the desired file "save.bin" in the corresponding directory. 
			System.out.println("TWILIGHT 1010");
			File file = new File(dir, "save.bin");
			FileOutputStream f = new FileOutputStream(file);
			System.out.println("TWILIGHT 1111");
			ObjectOutputStream oos = new ObjectOutputStream(f);
			oos.writeObject(tsd);
			oos.flush();
			oos.close();
			System.out.println("TWILIGHT 1212");
			
		}catch(Exception ex){
			System.out.println("TWILIGHT 1313");
			ex.printStackTrace();
		}
		
		// SQLiteOpenHelper writes the version through db again after onUpgrade. Written now, while
		// the old file is in place, db's journal opens with it and is deleted with it, so that later
		// write goes to the old file instead of failing as a moved database (SQLITE_READONLY_DBMOVED)
		// and leaves no journal beside the fresh copy.
		db.setVersion(newVersion);
		
		// Now we delete the current database "york.db" from the device. 
		myContext.deleteDatabase("york.db");
		
		System.out.println("TWILIGHT 1414");
		
		// Now we copy the bundled database "york.db" into place. 
		try {
			copyDataBase();
			System.out.println("TWILIGHT 1515");
		} catch (IOException e) {
			System.out.println("TWILIGHT 1616");
			// Error is unchecked, so a failed copy aborts the upgrade instead of leaving a
			// half-written file in use.
			throw new Error("Error copying database");
		}
		
		// Now we open the copied database "york.db".
		System.out.println("TWILIGHT 1717");
		String myPath = DB_PATH + DB_NAME;
		// This opens the fresh copy at the same path. The db parameter still refers to the handle
		// from before the delete, so the restore must write through this new handle.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);
		
		// We then repopulate/copy all the data that we previously saved back
		// into the database. 
		System.out.println("TWILIGHT 1818");
		repopulateDataAfterLoad(database);
		database.close();
    }
    
    /*
     *  Method will validate if the table exists or not.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        // With openDb set, mdb is forced into a read-only handle. With openDb false, mdb must
        // already be open or the query fails.
        if(openDb) {
            if(mdb == null || !mdb.isOpen()) {
                mdb = getReadableDatabase();
            }

            if(!mdb.isReadOnly()) {
                mdb.close();
                mdb = getReadableDatabase();
            }
        }

        Cursor cursor = mdb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if(cursor!=null) {
            if(cursor.getCount()>0) {
               cursor.close();
               return true;
            }
            cursor.close();
        }
        return false;
    }
    
    /*
     *  Method will check the given input to validate if it is a valid stop.
     */
	public boolean isValidStop(String stopcode){
		openDataBase();
		
		boolean isValidStop = false;
        try {
           // A non-numeric code throws here and is caught, so the method returns false; only a
           // parsed int reaches the SQL text.
           int stop = Integer.parseInt(stopcode);
           
           // Search database for this specific stop
           Cursor c = mdb.rawQuery("SELECT " + COLUMN_STOP_NAME
				+ " FROM " + TABLE_STOPS + " WHERE " + COLUMN_ID + "=" + stop + " LIMIT 1", null);
           
           // If cursor database returns number of stops different that '0',
           // this is a valid stop.
           if (c.getCount() > 0) {
        	   isValidStop = true;
           }
           // Cursor is closed in order to free up resources.
           c.close();
        }
        catch(Exception e) {
            // No need to handle, return false as initialised. 
        }
        return isValidStop;
	}
	
	/*
	 * Method will return stop with specified ID within the database.
	 */
	public Stop getStop(Integer stopcode){
		openDataBase();
		
		// Searching for the specified stop & returning it as a cursor.
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_STOP_NAME + ", "
				+ COLUMN_LAT + ", " + COLUMN_LONG + " FROM " + TABLE_STOPS + " WHERE "
				+ COLUMN_ID + "=" + stopcode + " LIMIT 1", null);

		Stop stop = null;

		// If stop position is found, it won't be null, and then it is populated
		// with information required to retrieve this stop with Google Maps
		// related Latitudes & Longitude data.
		if (c.moveToFirst()) {
			// LIMIT 1 keeps this cursor to a single row, so the loop body runs at most once. When
			// no stop matches, null is returned.
			for (int i = 0; i < c.getCount(); i++) {
				String stopName = c
						.getString(c.getColumnIndex(COLUMN_STOP_NAME));
				Integer stopID = c.getInt(c.getColumnIndex(COLUMN_ID));
				double latitude = c.getDouble(c.getColumnIndex(COLUMN_LAT));
				double longitude = c.getDouble(c.getColumnIndex(COLUMN_LONG));
				stop = new Stop(stopID, stopName);
				stop.setPosition(new LatLng(latitude, longitude));
			}
			c.close();
			return stop;
		}
		c.close();
		return stop;
	}
	
	/*
	 * Returns all stops that match the provided search string. 
	 */
	public List<Stop> getMatchingStops(String searchTerm) {
		openDataBase();
		
		// Doubling single quotes keeps the term inside the SQL string literal, e.g. O'Neil becomes
		// 'O''Neil'. A % or _ typed by the user still acts as a LIKE wildcard.
		String escapedTerm = searchTerm.replaceAll("'", "''");
		
		// Search for stop returning stop code and name.
		Cursor c = mdb.rawQuery(
				"SELECT " + COLUMN_ID + ", " + COLUMN_STOP_NAME 
						+ " FROM " + TABLE_STOPS + " WHERE " + COLUMN_STOP_NAME
						+ " LIKE '%" + escapedTerm + "%'", null);
		
		// Prepare a list of stops to be filled with cursor data.
		List<Stop> stops = new ArrayList<Stop>();

		// Populate stops list with cursor data
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String stopName = c
						.getString(c.getColumnIndex(COLUMN_STOP_NAME));
				Integer stopID = c.getInt(c.getColumnIndex(COLUMN_ID));
				Stop stop = new Stop(stopID, stopName);
				stops.add(stop);
				c.moveToNext();
			}
			// Closing cursor to free up resources.
			c.close();
			return stops;
		}
		// If cursor is empty, return empty stops list.
		c.close();
		return stops;
	}
	
	/*
	 * Method will return the next bus if there is any arriving. 
	 */
	public List<Bus> getNextBus(String stopcode, int userDaySelect) {
		openDataBase();

		// We initialise the current date.
		Calendar calendar = Calendar.getInstance();

		// Setting the initial dayofweek to be 1.
		int dayofweek = 1;
		
		// Depending on user day select, set the day of week correspondingly.
		if (userDaySelect == 0) {

			// Getting the current date's day of week.
			int day = calendar.get(Calendar.DAY_OF_WEEK);

			// Calendar numbers Sunday as 1 and Saturday as 7, so Sunday reads service_id 3,
			// Saturday 2 and every weekday 1. A nonzero userDaySelect is passed straight through
			// as the service_id.
			if (day == Calendar.SUNDAY) {
				dayofweek = 3;
			} else if (day == Calendar.SATURDAY) {
				dayofweek = 2;
			} else {
				dayofweek = 1;
			}

		} else {
			dayofweek = userDaySelect;
		}
		
		// Initialise hourinseconds, minutesinseconds, seconds variables and 
		// getting the current time.
		int hourinseconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600;
		int minutesinseconds = calendar.get(Calendar.MINUTE) * 60;
		int seconds = calendar.get(Calendar.SECOND);
		// Seconds since midnight, e.g. 14:05:30 gives 50400 + 300 + 30 = 50730. This is compared
		// with the arrival column, which holds the same unit.
		int currtime = hourinseconds + minutesinseconds + seconds;
		
		// Create buses list to fill in all the buses.
		ArrayList<Bus> buses = new ArrayList<Bus>();
		
		// If user has entered a correct format for stop code, process this input and find
		// the next bus for this stop at the corresponding time
		if (Utils.isInteger(stopcode)) {
			// Arrivals from up to 60 seconds ago are still listed, so a bus due this minute is not
			// dropped. At most the 20 earliest arrivals are returned, in ascending order.
			Cursor c = mdb.rawQuery("SELECT " + COLUMN_HEADSIGN_ID + ", "
					+ COLUMN_ARRIVAL + " FROM " + TABLE_STOP_TIMES + " WHERE "
					+ COLUMN_STOP_CODE + "= "
					+ Integer.parseInt(stopcode.trim()) 
					+ " AND " + COLUMN_SERVICE_ID + "= " + dayofweek
					+ " AND " + COLUMN_ARRIVAL + ">= " + (currtime - 60)
					+ " ORDER BY " + COLUMN_ARRIVAL + " ASC LIMIT 20", null);

			// If cursor returns with results, add those in buses list. 
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					String routeNum = "";
					String headsign = "";
					Integer headsignID = c.getInt(c.getColumnIndex(COLUMN_HEADSIGN_ID));
					Cursor head = mdb.rawQuery(
							"SELECT " + COLUMN_HEADSIGN + ", " + 
							COLUMN_ROUTE_NUM + " FROM " + TABLE_HEADSIGNS + 
							" WHERE " + COLUMN_ID + "=" + headsignID + 
							" LIMIT 1", null);
					// If no headsign row matches, routeNum and headsign stay "" and the bus is
					// still listed.
					if (head.moveToFirst()) {
						for (int d = 0; d < head.getCount(); d++) {
							routeNum = head.getString(head.getColumnIndex(COLUMN_ROUTE_NUM));
							headsign = head.getString(head.getColumnIndex(COLUMN_HEADSIGN));
							head.moveToNext();
						}
					}
					// Closing cursor to free up resources.
					head.close();
					int temptime = c.getInt(c.getColumnIndex(COLUMN_ARRIVAL));
					// Splits seconds since midnight into hours and minutes, e.g. 50730 gives 14
					// and 5; leftover seconds are dropped. A value of 90000 would give hours 25.
					int hours = temptime / 3600;
					int minutes = (temptime % 3600) / 60;
					String arrivalTime = Utils.formatTime(hours, minutes);
					Bus bus = new Bus(routeNum, headsign, arrivalTime, false);
					buses.add(bus);
					c.moveToNext();
				}
				// Closing cursor to free up resources.
				c.close();
				
				return buses;
			}
			c.close();
		}
		// If no buses were found, return empty buses list.
		return buses;
	}
	
	/*
	 * Method will return next bus each for specified time if there is any arriving.
	 */
	public List<Bus> getNextBusWithTime(String stopcode, int userDaySelect,
			int customTime) {
		
		openDataBase();

		// We initialise the current date.
		Calendar calendar = Calendar.getInstance();

		// Setting initial dayofweek to be 1.
		int dayofweek = 1;
		
		// If day select if set, set the day of week to this selection.
		if (userDaySelect == 0) {

			// Getting thte current date.
			int day = calendar.get(Calendar.DAY_OF_WEEK);

			if (day == Calendar.SUNDAY) {
				dayofweek = 3;
			} else if (day == Calendar.SATURDAY) {
				dayofweek = 2;
			} else {
				dayofweek = 1;
			}

		} else {
			dayofweek = userDaySelect;
		}
		
		// Initialise buses list to fill it with results, if any.
		ArrayList<Bus> buses = new ArrayList<Bus>();
		if (Utils.isInteger(stopcode)) {
			// Unlike getNextBus, customTime is used exactly, with no minute of slack. It is
			// seconds since midnight.
			Cursor c = mdb.rawQuery("SELECT " + COLUMN_HEADSIGN_ID + ", "
					+ COLUMN_ARRIVAL + " FROM " + TABLE_STOP_TIMES + " WHERE "
					+ COLUMN_STOP_CODE + "= "
					+ Integer.parseInt(stopcode)
					+ " AND " + COLUMN_SERVICE_ID + "= " + dayofweek 
					+ " AND " + COLUMN_ARRIVAL + ">= " + customTime 
					+ " ORDER BY " + COLUMN_ARRIVAL + " ASC LIMIT 20", null);
			
			// If there are buses that were found in the cursor, add them to buses list.
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					String routeNum = "";
					String headsign = "";
					Integer headsignID = c.getInt(c.getColumnIndex(COLUMN_HEADSIGN_ID));
					Cursor head = mdb.rawQuery(
							"SELECT " + COLUMN_HEADSIGN + ", "
									+ COLUMN_ROUTE_NUM + " FROM "
									+ TABLE_HEADSIGNS + " WHERE " + COLUMN_ID
									+ "=" + headsignID + " LIMIT 1", null);
					if (head.moveToFirst()) {
						for (int d = 0; d < head.getCount(); d++) {
							routeNum = head.getString(head
									.getColumnIndex(COLUMN_ROUTE_NUM));
							headsign = head.getString(head
									.getColumnIndex(COLUMN_HEADSIGN));
							head.moveToNext();
						}
					}
					// Closing cursor to free up resources.
					head.close();
					int temptime = c.getInt(c.getColumnIndex(COLUMN_ARRIVAL));
					int hours = temptime / 3600;
					int minutes = (temptime % 3600) / 60;
					String arrivalTime = Utils.formatTime(hours, minutes);
					Bus bus = new Bus(routeNum, headsign, arrivalTime, false);
					buses.add(bus);
					c.moveToNext();
				}
				// Closing cursor to free up resources.
				c.close();
				return buses;
			}
			c.close();
		}
		// If no buses were found, return an empty buses list.
		return buses;
	}

	/*
	 * Method will return next bus on a specific headsign if there is any arriving.
	 */
	public List<Bus> getNextBusWithHeadsign(Integer stopcode, int userDaySelect,
			Route route) {
		
		openDataBase();

		// We initialise the current date.
		Calendar calendar = Calendar.getInstance();

		// Setting initial dayofweek to be 1.
		int dayofweek = 1;
		
		// If day select if set, set the day of week to this selection.
		if (userDaySelect == 0) {
			
			// Getting the current date.
			int day = calendar.get(Calendar.DAY_OF_WEEK);

			if (day == Calendar.SUNDAY) {
				dayofweek = 3;
			} else if (day == Calendar.SATURDAY) {
				dayofweek = 2;
			} else {
				dayofweek = 1;
			}

		} else {
			dayofweek = userDaySelect;
		}
		
		// Initialise the list buses to fill it with date returned from the database.
		ArrayList<Bus> buses = new ArrayList<Bus>();
		// There is no time filter or LIMIT here, so every arrival of this headsign at this stop
		// for the selected service day is returned. route.getRouteID() is used as the headsign_id.
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ARRIVAL + " FROM "
				+ TABLE_STOP_TIMES + " WHERE " + COLUMN_STOP_CODE + "= "
				+ stopcode + 
				" AND " + COLUMN_HEADSIGN_ID + "= " + route.getRouteID() +
				" AND " + COLUMN_SERVICE_ID + "= " + dayofweek
				+ " ORDER BY " + COLUMN_ARRIVAL + " ASC", null);

		// If cursor returned results that are not empty, loop through the results 
		// and add each data item in the buses list.
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				int temptime = c.getInt(c.getColumnIndex(COLUMN_ARRIVAL));
				int hours = temptime / 3600;
				int minutes = (temptime % 3600) / 60;
				String arrivalTime = Utils.formatTime(hours, minutes);
				// The route number is left empty; only the route name is shown for these buses.
				Bus bus = new Bus("", route.getRouteName(), arrivalTime, false);
				buses.add(bus);
				c.moveToNext();
			}
			// Closing cursor to free up resources.
			c.close();
			return buses;
		}
		// If there were no results from the database, return an empty buses list.
		c.close();
		return buses;
	}
	
	/*
	 * Method to retrieve routes/headsigns for specified stop. 
	 */
	public List<Route> getRoutesbyStop(int stopcode) {
		openDataBase();
		
		List<Route> routes = new ArrayList<Route>();
		
		/* 
		 * Get the headsigns/routes for given stop code. Remember there may be more than one 
		 * headsign for each stop, so DISTINCT is used to avoid duplicates.
		 */
		Cursor c = mdb.rawQuery("SELECT DISTINCT " + COLUMN_HEADSIGN_ID
				+ " FROM " + TABLE_STOP_TIMES 
				+ " WHERE " + COLUMN_STOP_CODE
				+ "= " + stopcode
				, null);

		// If there are results returned, loop through them and add each in the routes list.
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				Integer headsignID = c.getInt(c
						.getColumnIndex(COLUMN_HEADSIGN_ID));
				String headsign = "";
				Cursor head = mdb.rawQuery(
						"SELECT * FROM " + TABLE_HEADSIGNS + 
						" WHERE " + COLUMN_ID + 
						"= " + headsignID +
						" LIMIT 1", null);
				// A headsign_id with no row in headsigns adds no Route, so the list can be shorter
				// than the DISTINCT result.
				if (head.moveToFirst()) {
					for (int d = 0; d < head.getCount(); d++) {
						headsign = head.getString(head
								.getColumnIndex(COLUMN_HEADSIGN));
						head.moveToNext();
					}
					Route route = new Route(headsignID, headsign);
					routes.add(route);
				}
				// Close cursor to free up resources.
				head.close();
				c.moveToNext();
			}
			// Close cursor to free up resources.
			c.close();
			return routes;
		}
		// If no results were returned, return an empty routes list.
		c.close();
		return routes;
	}

	/*
	 * Method to repopulate saved data from previous database version to 
	 * new created database.
	 */
	public void repopulateDataAfterLoad(SQLiteDatabase db) {

		// Initialize variable to store pre-existing data (if any).
		TempSavedData preexistingData = null;

		ObjectInputStream inputStream = null;

		try {

			// Opening to find the saved data bin file, where onUpgrade wrote it.
			File sdCard = myContext.getFilesDir();
			String savedDataInSD = sdCard.getAbsolutePath()
					+ "/nexttransit/save.bin";

			// Opening the file stream into input stream, and object stream.
			FileInputStream fin = new FileInputStream(savedDataInSD);
			// Only the classes that make up TempSavedData are read back.
			ObjectInputStream ois = new ObjectInputStream(fin) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					// Any other class in the stream, including a List outside java.util, stops the
					// read with InvalidClassException. That exception is caught below and leaves
					// preexistingData null.
					if (cls == TempSavedData.class || cls == String.class
							|| (List.class.isAssignableFrom(cls)
									&& cls.getName().startsWith("java.util."))) {
						return cls;
					}
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in saved data");
				}
			};

			// Closed in the finally block below, which also closes fin.
			inputStream = ois;

			// Inserting data from ois into preexistingData variable.
			preexistingData = (TempSavedData) ois.readObject();

			// Deleting bin file.
			if (preexistingData != null) {
				File filepath = new File(sdCard.getAbsolutePath()
						+ "/nexttransit/save.bin");
				// The save file is removed only after a successful read, so a failed read leaves
				// it in the app's files.
				filepath.delete();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// Looping through the preexistingData variable and inserting next stop values
		// into database.
		if (preexistingData != null) {
			// Both tables are cleared before inserting, so restoring twice does not create
			// duplicate favourites.
			db.execSQL("DELETE FROM favsearch");
			// The loop runs over the name list and takes the id at the same index, so
			// returnListStops must be at least as long as returnListStopNames.
			for (int i = 0; i < preexistingData.returnListStopNames.size(); i++) {
				String stringStopId = preexistingData.returnListStops.get(i);
				int intStopId = 0;
				try {
					// An id that does not parse is inserted as 0 rather than being skipped.
					intStopId = Integer.parseInt(stringStopId);
				} catch (NumberFormatException e) {
					// not important
				}
				String stringStopName = preexistingData.returnListStopNames
						.get(i);
				// The name is bound as a parameter, so quotes in it need no escaping. The id is an
				// int and is concatenated directly.
				db.execSQL("INSERT INTO favsearch ("+ COLUMN_ID + ", " 
						+ COLUMN_STOP_NAME + ") VALUES (" + intStopId + ", ?)",
						new Object[] { stringStopName });

			}
		
			db.execSQL("DELETE FROM route_favsearch");
			for (int k = 0; k < preexistingData.returnListRouteNames.size(); k++) {
				String stringRouteId = preexistingData.returnListRoutes.get(k);
				Integer intRouteId = 0;	
				try {
					intRouteId = Integer.parseInt(stringRouteId);
				} catch (NumberFormatException e) {
					// not important
				}
				String stringRoute = preexistingData.returnListRouteNames.get(k);
				db.execSQL("INSERT INTO route_favsearch (" + COLUMN_ID + ", " 
						+ COLUMN_HEADSIGN + ") VALUES (" + intRouteId + ", ?)",
						new Object[] { stringRoute });
			}
		}
	}
	
	// FAVOURITES DATABASE OPERATIONS
	public List<Stop> getFavouriteStops() {
		
		openDataBase();
		
		// Search for all stops stored in the favourites table
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ID + ", " 
				+ COLUMN_STOP_NAME + " FROM favsearch" 
				+ " ORDER BY " + COLUMN_STOP_NAME + " ASC", null);
			
		// Populate stops list with cursor data
		List<Stop> stops = new ArrayList<Stop>();
		try {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					Integer stopCode = c.getInt(c.getColumnIndex(COLUMN_ID));
					String stopName = c.getString(c
							.getColumnIndex(COLUMN_STOP_NAME));
					Stop stop = new Stop(stopCode, stopName);
					stops.add(stop);
					c.moveToNext();
				}
				return stops;
			}
		}finally{
			// Closing cursor to free up resources in any case. 
			c.close();
		}
		// If no stops were found, return empty stops list.
		return stops;
	}

	public List<Route> getFavouriteRoutes() {
		
		openDataBase();
		
		// search for all routes in favourites table
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_HEADSIGN 
				+ " FROM route_favsearch"
				+ " ORDER BY " + COLUMN_HEADSIGN + " ASC", null);

		// Populate route list with cursor data
		List<Route> routes = new ArrayList<Route>();
		try {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					Integer routeID = c.getInt(c.getColumnIndex(COLUMN_ID));
					String routeName = c.getString(c
							.getColumnIndex(COLUMN_HEADSIGN));
					Route route = new Route(routeID, routeName);
					routes.add(route);
					c.moveToNext();
				}
				// Return completed list of routes
				return routes;
			}
		}finally{
			// Closing cursor after usage to free up resources in any case. 
			c.close();
		}
		// Return empty routes list if none were found.
		return routes;
	}

	/*
	 * Method will delete a stop from the database stop favourites.
	 */
	public void deleteStopFavourite(Integer stopcode) {
		openDataBase();
		mdb.execSQL("DELETE FROM favsearch WHERE _id=" + stopcode + "");
		close();
	}
	
	/*
	 * Method will delete a route from the database route favourites.
	 */
	public void deleteRouteFavourite(Integer headsignID) {
		openDataBase();
		mdb.execSQL("DELETE FROM route_favsearch WHERE _id=\"" + headsignID
				+ "\"");
		close();
	}
	
	/*
	 * Method will delete all stop favourites.
	 */
	public void deleteAllStopFavourites() {
		openDataBase();
		mdb.execSQL("DELETE FROM favsearch");
		close();
	}
	
	/*
	 * Method will delete all route favourites.
	 */
	public void deleteAllRouteFavourites() {
		openDataBase();
		mdb.execSQL("DELETE FROM route_favsearch");
		close();
	}
	
	/*
	 * Method will search for stops when provided with the headsign_id to search
	 * with. 
	 */
	public List<Stop> getStopsForRoute(Integer headsignID) {

		openDataBase();

		List<Integer> stopCodes = new ArrayList<Integer>();
		List<Stop> stops = new ArrayList<Stop>();
		Cursor head = mdb.rawQuery("SELECT " + COLUMN_STOP_CODE + " FROM "
				+ TABLE_STOP_SEQ + " WHERE " + COLUMN_HEADSIGN_ID + "= "
				+ headsignID + " ORDER BY " + COLUMN_STOP_SEQ + " ASC", null);
		if (head.moveToFirst()) {
			// The stop codes are collected first, in stop_seq order, and each one is then looked
			// up in stops, so the result keeps the route's stop order.
			for (int i = 0; i < head.getCount(); i++) {
				Integer stopCode = head.getInt(head
						.getColumnIndex(COLUMN_STOP_CODE));
				stopCodes.add(stopCode);
				head.moveToNext();
			}

			for (int x = 0; x < stopCodes.size(); x++) {
				Cursor stopCursor = mdb.rawQuery("SELECT " + COLUMN_LAT + ", "
						+ COLUMN_LONG + ", " + COLUMN_STOP_NAME + " FROM "
						+ TABLE_STOPS + " WHERE " + COLUMN_ID + "= "
						+ stopCodes.get(x) + " LIMIT 1", null);
				// A stop code with no row in stops is left out of the result.
				if (stopCursor.moveToFirst()) {
					for (int w = 0; w < stopCursor.getCount(); w++) {
						String stopName = stopCursor.getString(stopCursor
								.getColumnIndex(COLUMN_STOP_NAME));
						double latitude = stopCursor.getDouble(stopCursor
								.getColumnIndex(COLUMN_LAT));
						double longitude = stopCursor.getDouble(stopCursor
								.getColumnIndex(COLUMN_LONG));
						Stop stop = new Stop(stopCodes.get(x), stopName);
						stop.setPosition(new LatLng(latitude, longitude));
						stops.add(stop);
						stopCursor.moveToNext();
					}
				}
				// Closing cursor to free up resources.
				stopCursor.close();
			}
			// Closing cursor to free up resources.
			head.close();
			return stops;
		}
		// If none were found, return empty stops list.
		head.close();
		return stops;
	}

	/*
	 * Method will add a stop into the database.
	 */
	public void addStopToFav(Integer stopcode) {
		
		openDataBase();
		
		// Delete stop from favourite database if it exists already.
		mdb.execSQL("DELETE FROM favsearch WHERE " + COLUMN_ID + "=" + stopcode);
		
		// Search for the stop requested by user.
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_STOP_NAME + " FROM " 
				+ TABLE_STOPS
				+ " WHERE " + COLUMN_ID 
				+ "= " + stopcode
				+ " LIMIT 1"
				, null);
		
		// If requested stop was found, add it to the favourites database.
		if (c.moveToFirst()) {
			// The favourite's name is taken from the stops table, so a code with no stop row adds
			// nothing.
			for (int i = 0; i < c.getCount(); i++) {
				String stop_name = c.getString(c
						.getColumnIndex(COLUMN_STOP_NAME));
				// Add stop name & code to favourites database.
				mdb.execSQL("INSERT INTO favsearch ("+ COLUMN_ID + ", " 
						+ COLUMN_STOP_NAME + ") VALUES (" + stopcode + ", ?)",
						new Object[] { stop_name });
			}
		}
		// Close cursor to free up resources.
		c.close();
		close();
	}
	
	/*
	 * Method will add route into the database.
	 */
	public void addRouteToFav(Integer headsignID, String headsign) {
		
		openDataBase();
		
		// Delete the route from favourites database if it exists already (so we prevent
		// duplicates).
		mdb.execSQL("DELETE FROM route_favsearch WHERE " + COLUMN_ID + "=\"" + headsignID + "\"");
		
		// Insert the route into the route_favourites database.
		mdb.execSQL("INSERT INTO route_favsearch ("+ COLUMN_ID + ", " 
					+ COLUMN_HEADSIGN + ") VALUES (" + headsignID + ", ?)",
					new Object[] { headsign });
		close();
	}

	/*
	 * Searching database for routes returned from the generated query.
	 */
	public List<Route> getRoutes(String routenum) {
		
		openDataBase();
		
		// Creating new routes list.
		List<Route> routes = new LinkedList<Route>();
		
		// If user input is an integer, search for routenum in database headsigns table.
		if (Utils.isInteger(routenum)) {
			// A numeric input is matched exactly against route_num as a text literal; any other
			// input is treated as a substring of the headsign name.
			Cursor c = mdb.rawQuery(
					"SELECT " + COLUMN_ID + ", " + COLUMN_HEADSIGN
							+ " FROM " + TABLE_HEADSIGNS
							+ " WHERE " + COLUMN_ROUTE_NUM + "=" + "'"
							+ routenum + "'", null);
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					Integer headsignID = c.getInt(c
							.getColumnIndex(COLUMN_ID));
					String headsign = c.getString(c
							.getColumnIndex(COLUMN_HEADSIGN));
					Route route = new Route(headsignID, headsign);
					routes.add(route);
					c.moveToNext();
				}
				// Close cursor to free up resources.
				c.close();
				return routes;
			}
			c.close();
			
		// If user input is not integer, search for routes in the database
		// in which headsign name contains this substring - routenum.
		} else {
			// Quotes are doubled as in getMatchingStops. Results are ordered by route_num.
			String escapedTerm = routenum.replaceAll("'", "''");
			Cursor c = mdb.rawQuery(
					"SELECT " + COLUMN_ID + ", " + COLUMN_HEADSIGN
							+ " FROM " + TABLE_HEADSIGNS
							+ " WHERE " + COLUMN_HEADSIGN
							+ " LIKE '%" + escapedTerm + "%'"
							+ " ORDER BY " + COLUMN_ROUTE_NUM, null);
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					Integer headsignID = c.getInt(c
							.getColumnIndex(COLUMN_ID));
					String headsign = c.getString(c
							.getColumnIndex(COLUMN_HEADSIGN));
					Route route = new Route(headsignID, headsign);
					routes.add(route);
					c.moveToNext();
				}
				// Close cursor to free up resources.
				c.close();
				return routes;
			}
			c.close();
		}
		// If none were found, return empty routes list.
		return routes;
	}
	
	/*
	 * Method will return nearby stops (based on user provided location).
	 */
	public List<Stop> getNearbyStops(Context appContext, LatLng currLocation) {
		
		openDataBase();
		
		// A box of +/-0.024 degrees around the point, not a circle. In latitude that is about 2.7
		// km each way; in longitude it is narrower the further the point is from the equator.
		double leftlat = currLocation.latitude - 0.024;
		double rightlat = currLocation.latitude + 0.024;
		double leftlong = currLocation.longitude - 0.024;
		double rightlong = currLocation.longitude + 0.024;

		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ID + ", " 
				+ COLUMN_STOP_NAME + ", " 
				+ COLUMN_LAT + ", " 
				+ COLUMN_LONG + " FROM " + TABLE_STOPS + " WHERE " 
				+ COLUMN_LAT + " >=" + leftlat + " AND "
				+ COLUMN_LAT + " <=" + rightlat + " AND "
				+ COLUMN_LONG + " >=" + leftlong + " AND "
				+ COLUMN_LONG + " <=" + rightlong, null);

		// Prepare items list for returned stops.
		List<Stop> items = new ArrayList<Stop>();

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				Integer stopID = c.getInt(c.getColumnIndex(COLUMN_ID));
				String stopName = c.getString(c.getColumnIndex(COLUMN_STOP_NAME));
				double lat = c.getDouble(c.getColumnIndex(COLUMN_LAT));
				double lng = c.getDouble(c.getColumnIndex(COLUMN_LONG));
				Stop nearbyStop = new Stop(stopID, stopName);
				nearbyStop.setPosition(new LatLng(lat, lng));
				items.add(nearbyStop);
				c.moveToNext();
			}
			// Close cursor to free up resources.
			c.close();
			return items;
		}
		
		// If none were found, return empty nearby stops list.
		c.close();
		return items;
	}
	
	/*
	 * Method will fetch and return the nearby stops with their distance and
	 * bearing, sorted by distance.
	 */
	public List<Stop> fetchNearbyStops(double lat, double lng) {
		
		openDataBase();
		
		// Create nearby stops list to get datafrom database/
		List<Stop> stops = new ArrayList<Stop>();
		
		// Same bounding box as getNearbyStops. Stops in the box's corners lie further away than
		// stops on its edges.
		double leftlat = lat - 0.024;
		double rightlat = lat + 0.024;
		double leftlong = lng - 0.024;
		double rightlong = lng + 0.024;

		// Search database for all stops within the bounds of location
		Cursor c = mdb.rawQuery("SELECT " + COLUMN_ID + ", " 
				+ COLUMN_STOP_NAME + ", " 
				+ COLUMN_LAT + ", " 
				+ COLUMN_LONG + " FROM " + TABLE_STOPS + " WHERE " 
				+ COLUMN_LAT + " >=" + leftlat + " AND "
				+ COLUMN_LAT + " <=" + rightlat + " AND "
				+ COLUMN_LONG + " >=" + leftlong + " AND "
				+ COLUMN_LONG + " <=" + rightlong, null);


		if (c.moveToFirst()) {
			
			// Loop through cursor results and add those into populate nearby stops
			// list.
			for (int i = 0; i < c.getCount(); i++) {
				String stopName = c
						.getString(c.getColumnIndex(COLUMN_STOP_NAME));
				Integer stopID = c.getInt(c.getColumnIndex(COLUMN_ID));
				Double stopLat = c.getDouble(c.getColumnIndex(COLUMN_LAT));
				Double stopLng = c.getDouble(c.getColumnIndex(COLUMN_LONG));
								
				// The cast truncates toward zero, e.g. 152.9 becomes 152.
				int distance = (int) Utils.distance(new LatLng(lat, lng), 
						new LatLng(stopLat, stopLng));
				
				// We find the bearing/direction of the searched stop, to be displayed
				// on the page using an arrow with the corresponding direction of this
				// stop.
				double deltaLong = DegToRad(stopLng)-DegToRad(lng);
				
				// Initial great-circle bearing from the user's point to the stop. atan2 returns
				// radians in -pi..pi, i.e. -180..180 degrees once converted.
				double y = Math.sin(deltaLong) * Math.cos(DegToRad(stopLat));
				double x = (Math.cos(DegToRad(lat)) * Math.sin(DegToRad(stopLat))) - 
						(Math.sin(DegToRad(lat)) * Math.cos(DegToRad(stopLat)) * Math.cos(deltaLong));
				double bearing = Math.atan2(y, x);
				
				Stop nearbyStop = new Stop(stopID, stopName);
				nearbyStop.setDistance(distance);
				// Mapped into 0..360 and then rounded to whole degrees, e.g. -90.4 becomes 269.6
				// and then 270.
				nearbyStop.setBearing(roundToWholeNumber(ConvertToBearing(RadToDeg(bearing))));
				stops.add(nearbyStop);
				c.moveToNext();
			}
			
			// If items were found, sort the stops according to their proximity to current
			// user location. 
			if (stops.size() > 1) {
				// Ascending by the whole-number distance. Stops at equal distance keep their
				// cursor order because Collections.sort is stable.
				Collections.sort(stops, new Comparator<Stop>() {
					@Override
					public int compare(Stop p1, Stop p2) {
						return p1.getDistance().intValue() - p2.getDistance().intValue();
					}
				});
			}
			// Close cursor to free up resources.
			c.close();
			return stops;
		}
		// If none were found, return empty items.
		c.close();
		return stops;
	}
	
	/*
	 * Method to convert Radians to Degrees (used to generate bearing).
	 */
	public static double RadToDeg(double radians) {
	    return radians * (180 / Math.PI);
	}
	
	/*
	 * Method to convert Degrees to Radians (used to generate bearing).
	 */
	public static double DegToRad(double degrees) {
	    return degrees * (Math.PI / 180);
	}
	
	/*
	 * Method to convert into valid bearing. After performing operations to obtain
	 * the bearing (direction of stop), the the bearing will be returned by this
	 * method as a valid bearing. 
	 */
	public static double ConvertToBearing(double deg) {
	    // Moves a bearing from -180..180 into 0..360: -90 gives 270, and 45 stays 45.
	    return (deg + 360) % 360;
	}
	
	/*
	 * Rounds the given value to a whole number.
	 */
	double roundToWholeNumber(double d) {
		// The "#" pattern keeps no fraction digits. DecimalFormat's default HALF_EVEN mode gives
		// 44.5 -> 44 and 45.5 -> 46. US symbols keep the digits ASCII, which Double.valueOf reads,
		// in any device locale.
		DecimalFormat wholeNumberFormat = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.valueOf(wholeNumberFormat.format(d));
	}

	/* 
	 * Innerclass MapComparator to compare maps by the integer value stored
	 * under the given key.
	 */
	class MapComparator implements Comparator<Map<String, String>> {
		private final String key;

		public MapComparator(String key) {
			this.key = key;
		}

		@Override
		public int compare(Map<String, String> first,
				Map<String, String> second) {
			// Both values must be integer strings; a missing key or a non-numeric value makes
			// Integer.parseInt throw NumberFormatException. Maps are ordered ascending by that
			// value.
			Integer firstValue = Integer.parseInt(first.get(key));
			Integer secondValue = Integer.parseInt(second.get(key));
			return firstValue.compareTo(secondValue);
		}
	}

}
