package com.sybase.mo;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *  MoDateFormat is a class used to format a Date object or Calendar object to a string
 */
public final class MoDateFormat {
	
	public static String format(String pattern, Date inDate) {
		SimpleDateFormat oFormatter = new SimpleDateFormat(pattern);
		return oFormatter.format(inDate);
	}

	public static String format(String pattern, Calendar inCal) {
		SimpleDateFormat oFormatter = new SimpleDateFormat(pattern);
		// the calendar's own zone, not the JVM's default one
		oFormatter.setTimeZone(inCal.getTimeZone());
		return oFormatter.format(inCal.getTime(), new StringBuffer(), new FieldPosition(0)).toString() ;
	}	
}
