/*
 * Holds one departure at a stop. The constructor fixes the route number, headsign, arrival text
 * and realtime flag; callers set the departure countdown and the vehicle location afterwards.
 */
package com.pelberen.nexttransityorkviva.database;

public class Bus {
	
	private String headsignNum; 
	private String headsign;
	private String arrival;
	private boolean realtime;
	/**
	 * Stays 0 until setTimeToDepart is called, because the constructor never sets it.
	 */
	private int timeToDepart;
	/**
	 * Null until setBusLocation supplies a position, so readers must handle a bus with no
	 * location.
	 */
	private BusLocationInfo busLocation;
	
	public Bus(String newHeadsignNum, String newHeadsign, String newArrival, boolean rT) {
		setHeadsignNum(newHeadsignNum);
		headsign = newHeadsign;
		arrival = newArrival;
		realtime = rT;
	}
	
	public String getHeadsignNum() {
		return headsignNum;
	}
	
	public void setHeadsignNum(String headsignNum) {
		this.headsignNum = headsignNum;
	}
	
	public String getHeadsign() {
		return headsign;
	}

	public String getArrival() {
		return arrival;
	}
	
	public boolean isRealtime() {
		return realtime;
	}
	
	public void setTimeToDepart(int newTimeToDepart){
		timeToDepart = newTimeToDepart;
	}
		
	public int getTimeToDepart(){
		return timeToDepart;
	}
	
	public BusLocationInfo getBusLocation() {
		return busLocation;
	}

	public void setBusLocation(BusLocationInfo busLocation) {
		this.busLocation = busLocation;
	}

}
