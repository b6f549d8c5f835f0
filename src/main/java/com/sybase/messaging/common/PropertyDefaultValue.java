/*
 * Supplies default values for setup and configuration properties as package-visible static fields:
 * Boolean and Integer defaults are final, while String defaults are not final and can be
 * reassigned within the package.
 */
package com.sybase.messaging.common;

/**
 * Json Key/default value class to be used for specifying key, default values for setup and configuration
 */
class PropertyDefaultValue
{
	static String EMPTY_STRING = "";
	final static Boolean TRUE = Boolean.TRUE;
	final static Boolean FALSE = Boolean.FALSE;
	/**
	 * Each new Integer call makes a distinct object, so comparing these with == against a boxed
	 * value from elsewhere, such as Integer.valueOf(0), can give false; compare with equals.
	 */
	final static Integer ZERO = new Integer(0);
	final static Integer SERVER_PORT = new Integer(5001);
	final static Integer PREVIEW_MSG_SIZE = new Integer(2);
	final static Integer PAST_DAYS = new Integer(7);
	final static Integer MIN_RECUR_EVENTS = new Integer(5);
	final static Integer PAST_APPT_CNT = new Integer(100);
	final static Integer SUBFOLDER_PAST_DAYS = new Integer(30);
	final static Integer ADVANCED_KEEP_ALIVE_DEFAULT = new Integer(240);
	final static Integer ADVANCED_HEART_BEAT_TIME_DEFAULT = new Integer(30);
	final static Integer ADVANCED_STATUS_COUNT_DEFAULT = new Integer(50);
	final static Integer ADVANCED_MOCA_TRACE_LVL_DEFAULT = new Integer(5);
	final static Integer ADVANCED_MOCA_TRACE_SZ_DEFAULT = new Integer(500);
	final static Integer PEAK_FREQ = new Integer(15);
	final static Integer OFF_PEAK_FREQ = new Integer(60);
	final static Integer PEAK_FREQ_START = new Integer(480);
	final static Integer PEAK_FREQ_END = new Integer(1080);
	final static Integer PEAK_FREQ_DAYS = new Integer(62);
	final static Integer DEFAULT_PUSH_PORT = new Integer(0);
	final static Integer SS_PORT_NAME_DEFAULT = new Integer(443);
	/**
	 * This field copies EMPTY_STRING once, when the class loads; reassigning EMPTY_STRING
	 * afterwards does not change it.
	 */
	static String SS_HOST_NAME_DEFAULT = EMPTY_STRING;
	static String SS_PROTOCOL_NAME_DEFAULT = "HTTPS";
	static String SEC_E2E_ENCRYPTION_TYPE_DEFAULT = "RSA";
	static String SEC_TLS_TYPE_DEFAULT = "RSA";
	static String PROXY_PUSH_ENDPOINT_DEFAULT = "http://<host>:<port>/GWC/SUPNotification";
}
