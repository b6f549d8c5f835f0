package com.sybase.mo;

import com.sybase.messaging.http.ServerConnectionInfo;

/**
 * Describes the server connection used by MO calls; all of it is ServerConnectionInfo.
 */
public class MoConnection extends ServerConnectionInfo
{
	/**
	 * Loads the connection settings from the client configuration.
	 */
	public MoConnection()
	{
		// The superclass constructor with no arguments reads the settings from the client
		// configuration.
		super();
	}

	/**
	 * @param sServerID    the server name
	 * @param iServerPort  the server port
	 * @param sCompanyID   the company id
	 * @param sAccountName the user name
	 * @param sValCode     the activation code
	 */
	public MoConnection(String sServerID, int iServerPort, String sCompanyID, String sAccountName, String sValCode)
	{
		// All five values pass unchanged to ServerConnectionInfo; this class adds no state.
		super(sServerID, iServerPort, sCompanyID, sAccountName, sValCode);
	}
}
