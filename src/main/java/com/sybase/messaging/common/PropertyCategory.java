/*
 * Supplies fixed category name strings as package-visible static fields, read directly without
 * creating an instance.
 */
package com.sybase.messaging.common;

/**
 * Json Key/Object class to get category names for setup and configuration
 */
class PropertyCategory
{
	static String Connection = "Connection";
	static String FileTransfer = "FileTransfer";
	static String Features = "Features";
	static String Advanced = "Advanced";
	static String DeviceInfo = "DeviceInfo";
	static String ScheduledSync = "ScheduledSync";
	static String Credentials = "Credentials";
	static String Custom = "Custom";
	static String Push = "Push";
	static String Security = "Security";
	static String Proxy = "Proxy";
	/**
	 * These fields are not final, so package code can reassign them; some values, such as this
	 * one, contain spaces and differ from the field name.
	 */
	static String ApplicationSettings = "Application Settings";
	static String PwdPolicy = "Password Policy";
	static String GCM = "Android Push Notifications";
	static String Capabilities = "Capabilities";
}
