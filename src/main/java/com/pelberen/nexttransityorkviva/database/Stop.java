package com.pelberen.nexttransityorkviva.database;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bus stop: its code and name, and where known its position, its distance in metres and its
 * bearing in whole degrees from the user.
 */
public class Stop {

	private Integer stopId;
	private String stopName;
	private LatLng position;
	private Integer distance;
	private double bearing;
	
	public Stop(Integer stopId, String stopName) {
		this.stopId = stopId;
		this.stopName = stopName;
	}
	
	public Integer getStopId() {
		return stopId;
	}
	
	public String getStopName() {
		return stopName;
	}
	
	public LatLng getPosition() {
		return position;
	}
	
	public void setPosition(LatLng position) {
		this.position = position;
	}
	
	public Integer getDistance() {
		return distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	/**
	 * Whole degrees, so a bearing of 90 reads "90" rather than "90.0".
	 */
	public long getBearing() {
		return Math.round(bearing);
	}
	
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

}
