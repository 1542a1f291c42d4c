/*
 * Describes a stop reminder: the stop it watches, an alarm time of day in seconds, and the days it
 * repeats. For example, 7:30 would be 27000 seconds.
 */
package com.pelberen.nexttransityorkviva.database;

import java.util.List;

public class Reminder 
{
	/**
	 * Repeat-mode codes; this class never reads them itself, so whatever fills reminderDays
	 * decides how they apply.
	 */
	public static final Integer EVERYDAY = 0; 
	public static final Integer MON_TO_FRI = 1; 
	public static final Integer SINGLE_DAY = 2;
	
	private Integer reminderID;
	private Integer stopCode;
	private Integer alarmTimeOfDayInSec;
	private List<Integer> reminderDays;
	
	public Reminder(Integer rID, Integer sCode, Integer alarmTimeOfDay, List<Integer> rDays){
		setReminderID(rID);
		stopCode = sCode;
		alarmTimeOfDayInSec = alarmTimeOfDay;
		reminderDays = rDays;
	}
	
	public Integer getReminderID() {
		return reminderID;
	}

	public void setReminderID(Integer reminderID) {
		this.reminderID = reminderID;
	}
	
	public Integer getStopCode(){
		return stopCode;
	}
	
	public Integer getAlarmTimeOfDayInSec(){
		return alarmTimeOfDayInSec;
	}
	
	public List<Integer> getReminderDays(){
		return reminderDays;
	}

}
