/*
 * Defines the client's connection states as a fixed set of constants of a class with a private
 * constructor, so these eight are its only instances. Since equals is not overridden, they compare
 * by identity.
 */
package com.sybase.mo;

/**
 * A typed enumeration of the client's connection states.
 */
public class eConnectionStatus
{
	public static final eConnectionStatus CONNECTED                      = new eConnectionStatus("CONNECTED");
	public static final eConnectionStatus DISCONNECTED                   = new eConnectionStatus("DISCONNECTED");
	public static final eConnectionStatus DEVICE_IN_FLIGHT_MODE          = new eConnectionStatus("DEVICE_IN_FLIGHT_MODE");
	public static final eConnectionStatus DEVICE_OUT_OF_NETWORK_COVERAGE = new eConnectionStatus("DEVICE_OUT_OF_NETWORK_COVERAGE");
	public static final eConnectionStatus WAITING_TO_CONNECT             = new eConnectionStatus("WAITING_TO_CONNECT");
	public static final eConnectionStatus DEVICE_ROAMING                 = new eConnectionStatus("DEVICE_ROAMING");
	public static final eConnectionStatus DEVICE_LOW_STORAGE             = new eConnectionStatus("DEVICE_LOW_STORAGE");
	public static final eConnectionStatus WAITING_FOR_NOTIFICATION       = new eConnectionStatus("WAITING_FOR_NOTIFICATION");

	/**
	 * The label given at construction. toString returns it unchanged, so each constant prints as
	 * its own name.
	 */
	private String m_sName;

	private eConnectionStatus(String sName)
	{
		m_sName = sName;
	}

	@Override
	public String toString()
	{
		return m_sName;
	}
}
