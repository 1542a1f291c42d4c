/*
 * Pairs a numeric route ID with its display name; neither can change after construction.
 */
package com.pelberen.nexttransityorkviva.database;

public class Route {

	private Integer routeID;
	private String routeName;
	
	public Route(Integer rID, String rName){
		routeID = rID;
		routeName = rName;
	}
	
	public Integer getRouteID(){
		return routeID;
	}
	
	public String getRouteName(){
		return routeName;
	}

}
