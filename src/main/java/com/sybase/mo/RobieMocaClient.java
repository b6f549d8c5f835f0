/*
 * Extends MocaClient by overriding onConnectStatus, where the base handling runs first, then the
 * status goes to the AppLog, then each listener registered through addConnectionStateListener is
 * called in the order it was added.
 */
package com.sybase.mo;

import java.util.Vector;

/**
 * The MocaClient the client app runs: it also logs each connection status to the AppLog and
 * passes it on to the connection state listeners.
 */
public class RobieMocaClient extends MocaClient
{
	public RobieMocaClient(
					String sServerName,
					int iServerPort,
					String sCompanyId,
					String sUserName,
					String sConnectionIDServerToDevice,
					String sConnectionIDDeviceToServer,
					String sActivationCode )
	{
		super( sServerName,
				iServerPort,
				sCompanyId,
				sUserName,
				sConnectionIDServerToDevice,
				sConnectionIDDeviceToServer,
				sActivationCode );
	}

	void addConnectionStateListener( MessagingClientListeners.ConnectionStateListener oListener )
	{
		m_lstConnectionStateListeners.addElement( oListener );
	}

	@Override
	protected void onConnectStatus( eConnectionStatus eStatus, int iParam, MoException oError )
	{
		super.onConnectStatus( eStatus, iParam, oError );

		AppLog.getAppLog().logStatus( eStatus, ( null == oError ) ? null : oError.toString() );

		// With no error, listeners get code 0 and a null message; otherwise they get the
		// exception's error code and message.
		int iError = ( null == oError ) ? 0 : oError.getErrorCode();
		String sError = ( null == oError ) ? null : oError.getMessage();
		// Every listener is told the always-on connection type, whatever the status.
		for( int i=0; i < m_lstConnectionStateListeners.size(); i++ )
		{
			((MessagingClientListeners.ConnectionStateListener)m_lstConnectionStateListeners.elementAt(i))
				.onConnectionStateChanged( eStatus, ISupObj.SUPDLL_CONNECTION_TYPE_ALWAYS_ON, iError, sError );
		}
	}

	/**
	 * Raw Vector of ConnectionStateListener objects; the loop casts each element back.
	 */
	protected Vector m_lstConnectionStateListeners = new Vector();
}
