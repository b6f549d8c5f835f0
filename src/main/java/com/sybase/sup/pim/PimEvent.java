/*
 * Holds one calendar event as plain fields with getters and setters, and provides getDateTime to
 * build timestamps from calendar parts. The local key has no setter and stays empty.
 */
package com.sybase.sup.pim;

import java.sql.Timestamp;
import java.util.Calendar;

@SuppressWarnings("unused")
public class PimEvent {
	protected String localKey = "";
	protected String surrogateKey = null;
	/**
	 * Both default times are built when each instance is created, using the default time zone, so
	 * the instant they hold depends on the device's zone.
	 */
	protected Timestamp startTime = getDateTime(2000, 1, 1, 0, 0, 0);
	protected Timestamp endTime = getDateTime(2000, 1, 1, 0, 0, 0);
	protected String subject = null;
	protected String location = null;
	protected String notes = null;
	
	public String getLocalKey() {
		return localKey;
	}
	
	public void setSurrogateKey(String _surrogateKey) {
		this.surrogateKey = _surrogateKey;
	}
	public String getSurrogateKey() {
		return surrogateKey;
	}
	
	public void setStartTime(Timestamp _startTime) {
		this.startTime = _startTime;
	}
	public Timestamp getStartTime() {
		return startTime;
	}
	
	public void setEndTime(Timestamp _endTime) {
		this.endTime = _endTime;
	}
	public Timestamp getEndTime() {
		return endTime;
	}

	public void setSubject(String _subject) {
		this.subject = _subject;
	}
	public String getSubject() {
		return subject;
	}
	
	public void setLocation(String _location) {
		this.location = _location;
	}
	public String getLocation() {
		return location;
	}
	
	public void setNotes(String _notes) {
		this.notes = _notes;
	}
	public String getNotes() {
		return notes;
	}
	
 	/**
 	 * Returns this same instance unchanged.
 	 */
 	public Object finishInit() {
		return this;
	}
 	
 	/**
 	 * Takes a 1-based month and subtracts one for Calendar's 0-based months, so month 1 becomes
 	 * Calendar.MONTH 0, January. Milliseconds are set to zero, so equal arguments in the same zone
 	 * give equal timestamps.
 	 */
 	public static Timestamp getDateTime(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);

		return new Timestamp(cal.getTimeInMillis());
	}
}
