/*
 * Holds process-wide HTTP authentication state in one eagerly created instance: the current
 * credentials, static listener slots, and shared copies of client headers and cookies. When a
 * server challenges, callChallengeListener asks the registered listener for credentials. It then
 * either stores them and notifies the credentials-changed listener, or clears them and suspends
 * the connection on a new thread. Client cookies passed to setHTTPHeadersAndCookies are merged
 * into one shared table, which is also handed to CookieJar as its client cookie list. The
 * challenge, token-error and HTTP-error listeners are called under this instance's lock, and any
 * exception they throw is logged, not rethrown.
 */
package com.sybase.messaging.http;

import com.sybase.mo.MessagingClientListeners;
import com.sybase.mo.MocaLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HTTPAuthManager {


	static public synchronized HTTPAuthManager getInstance()
	{ return s_oInstance; }
	
	synchronized void setCredentials(String sUserName, String sPassword)
	{ setCredentials(new Credentials(sUserName, sPassword)); }
	
	public synchronized void setCredentials(Credentials oCredentials)
	{ m_oCredentials = oCredentials; }
	
	synchronized Credentials getCredentials()
	{ return m_oCredentials; }
	
	public synchronized boolean hasCredentials()
	{ return m_oCredentials != null; }


	/**
	 * Although this is an instance method, it sets a static field shared by the whole process.
	 */
	public synchronized void setChallengeListener(MessagingClientListeners.HTTPAuthChallengeListener oListener)
	{ s_oAuthChallengeListener = oListener; }
	
	
	static public void setHTTPCredentialsChangedListener(HTTPCredentialsChangedListener oListener)
	{ s_oCredentialsChangedListener = oListener; }

	

	public synchronized void callChallengeListener(String sHostName, String sRealm)
	{
		// With no challenge listener, the stored credentials are simply dropped; no suspension or
		// change notice follows.
		if (s_oAuthChallengeListener == null)
		{
			// If there are stored credentials, now assume that they were bad.
			m_oCredentials = null;
			return;
		}
		
		MessagingClientListeners.HTTPAuthChallengeCredentials oRetCredentials = null;
		
		try
		{

			// The listener gets the current user name as a hint, or an empty string when none is
			// stored.
			if (m_oCredentials != null)
				oRetCredentials = s_oAuthChallengeListener
						.getCredentials(sHostName, m_oCredentials.m_sCurrentUserName, sRealm);
			else
				oRetCredentials = s_oAuthChallengeListener
						.getCredentials(sHostName, "", sRealm);
		}
		catch(Exception e)
		{
			// catch an exception that someone may have thrown up from their callback
			MocaLog.getLog().logMessage(
					"Failed to callback HTTPAuthChallengeListener.getCredentials: " + e.getMessage(),
					MocaLog.eMocaLogLevel.Normal);
			
		}
		
		// A listener exception leaves oRetCredentials null, so it is handled as a cancel.
		boolean doCancel = oRetCredentials == null || oRetCredentials.sUserName == null;
		
		// if not canceling, check that we didn't get back the same name and password we already used.  If so, treat it as a cancel.
		if (oRetCredentials != null && oRetCredentials.sUserName != null
				&& m_oCredentials != null && m_oCredentials.m_sCurrentUserName != null && 
				oRetCredentials.sUserName.equals(m_oCredentials.m_sCurrentUserName) &&
				(oRetCredentials.sPassword == null ? m_oCredentials.m_sCurrentPassword == null
						: oRetCredentials.sPassword.equals(m_oCredentials.m_sCurrentPassword)))
		{
			// Example: stored user 'u' with password 'p', and the listener returns 'u' and 'p'
			// again, so the rejected pair is not retried. 'u' with a null password against stored
			// 'p' does not match and is accepted.
			doCancel = true;
		}
		
		if(doCancel)
		{
			// We either had an error in the getCredentials call or the user/password were bad.
			// Suspend the connection on a separate thread.
			MocaLog.getLog().logMessage(
					"Suspending MOCA client after auth challenge cancel.",
					MocaLog.eMocaLogLevel.Everything);
			
			// The suspension runs on its own thread, so this method returns without waiting for
			// it. The thread reads the static listener only when it runs, and it catches both
			// Errors and Exceptions so they are only logged.
			Thread oCancelThread = new Thread() {
	            public void run() {
	            	try
	            	{
	            		if (s_oCredentialsChangedListener != null )
	            			s_oCredentialsChangedListener.suspendConnection();
	            	}
	            	catch(Error e)
	            	{
	            		MocaLog.getLog().logMessage(
	            				"Failed to suspend MOCA client after auth challenge cancel: " + e.getMessage(),
	            				MocaLog.eMocaLogLevel.Normal);
	            	}
	            	catch(Exception e)
	            	{
	            		MocaLog.getLog().logMessage(
	            				"Failed to suspend MOCA client after auth challenge cancel: " + e.getMessage(),
	            				MocaLog.eMocaLogLevel.Normal);
	            	}
	            }
	        };
	        oCancelThread.start();
			
	        // clear the currently used credentials.
			m_oCredentials = null;
		}
		else
		{
			// set the returned credentials as the new credentials.
			m_oCredentials = new Credentials(oRetCredentials.sUserName, oRetCredentials.sPassword);
			
			// Let the connection know that credentials have changed.
			if (s_oCredentialsChangedListener != null )
			{
				// This is called while this instance's lock is held, and any exception from it is
				// not caught here.
				s_oCredentialsChangedListener.OnCredentialsChanged();
			}	
		}
		
	}

	public synchronized void setHTTPHeadersAndCookies(Hashtable	oHeaders, Hashtable oCookies)
	{
		// Headers are replaced by a fresh deep copy, while cookies are merged into the existing
		// shared table. CookieJar then receives that same table, so its client list and
		// getHTTPCookies are one object.
		s_oHTTPHeaders	= cloneHTTPHeaders(oHeaders);
		s_oHTTPCookies  = copyHTTPCookies(oCookies);
		CookieJar.setClientCookies(s_oHTTPCookies);
	}
	
	public synchronized Hashtable getCookiesByDomainPath(String domainName, String sUrlPath)
	{
		return CookieJar.getCookiesByDomainPath(domainName, sUrlPath);
	}
	
	public synchronized void setTokenErrorListener(MessagingClientListeners.TokenErrorListener oListener)
	{ s_oTokenErrorListener = oListener; }
	
	public synchronized void setHTTPErrorListener(MessagingClientListeners.HTTPErrorListener oListener)
	{ s_oHTTPErrorListener = oListener; }

	
	public synchronized void callOnTokenError(int iErrorCode, String sMessage)
	{
		try
		{
			// With no listener the error is dropped, and an exception from the listener is logged
			// and swallowed.
			if (s_oTokenErrorListener != null)
				s_oTokenErrorListener.onTokenError(iErrorCode, sMessage);
		}
		catch(Exception e)
		{
			// catch an exception that someone may have thrown up from their callback
			MocaLog.getLog().logMessage(
					"Failed to callback TokenErrorListener.onTokenError: " + e.getMessage(),
					MocaLog.eMocaLogLevel.Normal);
		}
	}

	public synchronized void callOnHTTPError(int iErrorCode, String sErrorMessage, Hashtable oHeaders)		
	{
		MocaLog.getLog().logMessage(
			"callOnHTTPError: " + Integer.toString(iErrorCode) + "  " + sErrorMessage,
			MocaLog.eMocaLogLevel.Everything);

		try
		{
			if (s_oHTTPErrorListener != null)
				s_oHTTPErrorListener.onHTTPError(iErrorCode, sErrorMessage, oHeaders);
		}
		catch(Exception e)
		{
			// catch an exception that someone may have thrown up from their callback
			MocaLog.getLog().logMessage(
					"Failed to callback HTTPErrorListener.onHTTPError: " + e.getMessage(),
					MocaLog.eMocaLogLevel.Normal);
		}
	}
	
	
	/**
	 * Both methods return the shared tables themselves, not copies.
	 */
	public synchronized Hashtable getHTTPHeaders(){return s_oHTTPHeaders;}
	public synchronized Hashtable getHTTPCookies(){return s_oHTTPCookies;}
	
	/**
	 * OnCredentialsChanged is called under the lock after new credentials are accepted;
	 * suspendConnection is called from a separate thread after a cancel.
	 */
	public interface HTTPCredentialsChangedListener
	{
		public void OnCredentialsChanged();	
		public void suspendConnection();
	}
	
	class Credentials
	{ 
		public String 	m_sCurrentUserName;	
		public String 	m_sCurrentPassword;
		
		public Credentials(String sUserName, String sPassword)
		{
			m_sCurrentUserName = sUserName;
			m_sCurrentPassword = sPassword;
		}
	}
	
	
//////////////// Private Members

	private HTTPAuthManager()
	{
	}
	
	
	
	private Hashtable cloneHTTPHeaders(Hashtable oTableIn)
	{
		// Every value must be a Vector of Strings, or a ClassCastException is thrown. The keys and
		// each string are copied into new objects.
		Hashtable oTableOut = new Hashtable();
		
		Enumeration oTableInKeys = oTableIn.keys();
		while (oTableInKeys.hasMoreElements())
		{
			String strKey = new String((String)oTableInKeys.nextElement());
			
			Vector aValuesCopied = new Vector();
			Enumeration valuesInEnumerator = ((Vector)oTableIn.get(strKey)).elements();
			while(valuesInEnumerator.hasMoreElements())
			{
				aValuesCopied.addElement(new String((String)valuesInEnumerator.nextElement()));
			}
			
			oTableOut.put(strKey, aValuesCopied);
		}
		
		return oTableOut;
	}
	
	// NOTE - breaks pattern of clone, and assumes table already exists.
	private Hashtable copyHTTPCookies(Hashtable oTableIn)
	{
		// Merges into s_oHTTPCookies in place rather than building a new table, so cookies missing
		// from oTableIn are kept.
		Hashtable oTableOut = s_oHTTPCookies;
		
		Enumeration oTableInKeys = oTableIn.keys();
		while (oTableInKeys.hasMoreElements())
		{
			String strKey = new String((String)oTableInKeys.nextElement());
			
			String strOldKey;
			Enumeration oTableOutKeys = oTableOut.keys();
			while (oTableOutKeys.hasMoreElements())
			{
				strOldKey = (String)oTableOutKeys.nextElement();
				
				// Example: stored 'JSESSIONID'='a' and incoming 'jsessionid'='b' leave only
				// 'jsessionid'='b'. The break ends the enumeration right after the removal.
				if (strOldKey.equalsIgnoreCase(strKey))
				{
					oTableOut.remove(strOldKey);
					break;
				}
			}
			
			oTableOut.put(strKey, new String((String)oTableIn.get(strKey)));
		}
		
		return oTableOut;
	}
	


	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static HTTPAuthManager				s_oInstance							= new HTTPAuthManager();	
	/**
	 * Null means no credentials; a cancelled or unanswered challenge sets it back to null.
	 */
	private Credentials 						m_oCredentials 						= null;
	// There is only one static set of listeners for the auth system.
	private static MessagingClientListeners.HTTPAuthChallengeListener		s_oAuthChallengeListener			= null;
	private static HTTPCredentialsChangedListener	s_oCredentialsChangedListener		= null;
	private static MessagingClientListeners.TokenErrorListener				s_oTokenErrorListener				= null;
	private static MessagingClientListeners.HTTPErrorListener				s_oHTTPErrorListener				= null;
	
	// Shared copies of the HTTP headers and cookies.
	private static Hashtable s_oHTTPHeaders  = new Hashtable();
	/**
	 * copyHTTPCookies returns this same object and it becomes CookieJar's client list, so
	 * server-cookie overrides removed there also disappear here.
	 */
	private static Hashtable s_oHTTPCookies  = new Hashtable();
}
