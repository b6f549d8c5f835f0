package com.sybase.mo;

import com.sybase.messaging.traveler.TmSession;
import com.sybase.persistence.SSOCertManager;

import java.util.Hashtable;

/**
 * Namespace for the listener interfaces an application registers with MessagingClientLib.
 * None of the callbacks declares a checked exception.
 */
public final class MessagingClientListeners
{
	/**
	 * Never instantiated; this class only groups the nested types.
	 */
	private MessagingClientListeners()
	{
	}

	/**
	 * Notified when the connection to the server changes state.
	 */
	public interface ConnectionStateListener
	{
		/**
		 * @param eState          the new connection state
		 * @param iConnectionType connection type, ISupObj.SUPDLL_CONNECTION_TYPE_*
		 * @param iError          error code, 0 if none
		 * @param sError          error text, or null
		 */
		void onConnectionStateChanged(eConnectionStatus eState, int iConnectionType, int iError, String sError);
	}

	/**
	 * Notified when a push notification arrives.
	 */
	public interface PushNotificationListener
	{
		/**
		 * @param hashArgs the notification's values, by name
		 * @return 1 if the notification was handled and no connection is needed; otherwise the
		 *         client connects to the server
		 */
		int onPushNotification(Hashtable hashArgs);
	}

	/**
	 * Notified when a configuration property changes.
	 */
	public interface ConfigurationChangeListener
	{
		/**
		 * @param iPropertyID the property id
		 * @param oValue      the new value
		 */
		void onConfigurationChange(int iPropertyID, Object oValue);
	}

	/**
	 * Notified when the client has initialized with the server.
	 */
	public interface ClientInitializeListener
	{
		/**
		 * Takes no arguments; the application learns nothing more than the fact of initialization.
		 */
		void onClientInitialize();
	}

	/**
	 * Notified when the server sends a kill pill.
	 */
	public interface KillPillListener
	{
		void onKillPill();
	}

	/**
	 * Asked whether a server certificate chain that failed default validation is trusted.
	 */
	public interface CertificateChallengeListener
	{
		/**
		 * @param aoServerChain the server's certificate chain
		 * @return true to trust the server
		 */
		boolean isServerTrusted(SSOCertManager.CertInfo[] aoServerChain);
	}

	/**
	 * Credentials returned by HTTPAuthChallengeListener; a null sUserName cancels.
	 */
	public static class HTTPAuthChallengeCredentials
	{
		/**
		 * Filled in by the listener and read back by the client. A null sUserName cancels,
		 * whatever sPassword holds.
		 */
		public String sUserName;
		public String sPassword;
	}

	/**
	 * Asked for credentials when the server challenges with HTTP authentication.
	 */
	public interface HTTPAuthChallengeListener
	{
		/**
		 * @param sHostName the challenging host
		 * @param sUserName the current user name, or ""
		 * @param sRealm    the realm
		 * @return the credentials, or null to cancel
		 */
		HTTPAuthChallengeCredentials getCredentials(String sHostName, String sUserName, String sRealm);
	}

	/**
	 * Notified of token errors.
	 */
	public interface TokenErrorListener
	{
		void onTokenError(int iErrorCode, String sMessage);
	}

	/**
	 * Notified of HTTP errors from the server.
	 */
	public interface HTTPErrorListener
	{
		void onHTTPError(int iErrorCode, String sErrorMessage, Hashtable oHeaders);
	}

	/**
	 * Notified about server requests and their byte counts.
	 */
	public interface RequestListener extends TmSession.TmRequestListener
	{
	}

	/**
	 * Asked for the HTTPS client certificate and its private key.
	 */
	public interface HTTPSClientCertificateListener
	{
		ClientCertificateInfo getClientCertificate();
	}

	/**
	 * Notified of HTTPS certificate errors (7200 client certificate, 7201 server certificate).
	 */
	public interface HTTPSErrorListener
	{
		void onHTTPSError(int iErrorCode, String sErrorMessage);
	}
}
