/*
 * Keeps a vehicle's position report as raw strings and turns them into what a map view needs:
 * numeric coordinates, a two-line description, and a trip data address built from the route and
 * direction pattern.
 */
package com.pelberen.nexttransityorkviva.database;

public class BusLocationInfo {
	private String route;
	private String lat;
	private String lon;
	private String dest;
	private String time;
	private String directionPattern;
	
	public BusLocationInfo(String newRoute, String newLat, String newLon, String newDest, String newTime, String newPattern){
		route = newRoute;
		lat = newLat;
		lon = newLon;
		dest = newDest;
		time = newTime;
		directionPattern = newPattern;
	}
	
	public String getRoute(){
		return route;
	}
	
	/**
	 * Parses on every call, so a null or non-numeric lat throws when it is read, not when the
	 * object is built.
	 */
	public double getLatitude(){
		return Double.parseDouble(lat);
	}
	
	public double getLongitude(){
		return Double.parseDouble(lon);
	}

	public String getDescription() {
		return "Destination: " + dest + "\nLocation at: " + time;
	}

	public String getMapURL() {
		// The route and direction pattern are joined with a hyphen, so route 99 with pattern E
		// gives a file named 99-E.kmz.
		return "http://nb.translink.ca/geodata/trip/" + route + "-" + directionPattern + ".kmz";
	}
	
	public void setDirectionPattern(String dir) {
		directionPattern = dir;
	}
	
	public String getDirectionPattern(String dir) {
		return directionPattern;
	}
	
}
