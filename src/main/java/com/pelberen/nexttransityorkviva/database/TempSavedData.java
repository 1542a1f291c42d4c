/*
 * Serializable holder for four public string lists of stops, stop names, routes and route names,
 * each starting empty rather than null.
 */
package com.pelberen.nexttransityorkviva.database;

import java.io.Serializable;
import java.util.ArrayList;

public class TempSavedData implements Serializable{
	
	private static final long serialVersionUID = 5520L;
	public ArrayList<String> returnListStops = new ArrayList<String>();
	public ArrayList<String> returnListStopNames = new ArrayList<String>();
	public ArrayList<String> returnListRoutes = new ArrayList<String>();
	public ArrayList<String> returnListRouteNames = new ArrayList<String>();
}
