package com.sybase.mo;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.persist.Property;
import com.sybase.messaging.http.HttpsTrustManager;
import com.sybase.messaging.http.ServerConnectionInfo;
import com.sybase.persistence.SSOCertManager;
import com.sybase.persistence.SSOCertManagerException;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Owns the client's messaging stack (Moca client, settings exchange, file transfer, client agent)
 * and reacts to configuration changes; it registers itself with the config listeners on
 * construction.
 */
final class ClientApp implements MessagingClientListeners.ConfigurationChangeListener
{

	public static final int ROBIE_DEFAULT_MO_TIMEOUT      = 15 * 60; // in seconds
	public static final int DEFAULT_RESTART_HOUR          = 2; // default restarts at 2:00 am

	public ClientConfig getConfig()
    {
        return m_oClientConfig;
    }


    public SettingsExchange getSettingsExchange()
    {
        return m_oSettingsExchange;
    }

    /**
     * Returns false without throwing if the telephony listener is missing or any setup step fails.
     * Device details are stored in config before the Moca client is built from config properties
     * 1, 2, 3, 10001 and 10002.
     */
    synchronized boolean initialize()
    {
        // verify that we have a Telephony Listener available to us.
        if (null == MessagingService.MoTelephonyListener.getInstance()) // initalized?
        {
            MocaLog.getLog().logMessage("ClientApp initialize: MoTelephonyListener is not initialized!",
                    MocaLog.eMocaLogLevel.Normal);
            return false; // cant run without this.
        }

        boolean bReturn = true;
    	try
    	{
            // Reset and log the current library version to Moca log
            MocaLog.resetAll();
            String sProductVersion = VersionInfo.PRODUCT_VERSION;
            MocaLog.getLog().logMessage("MCL version: " + sProductVersion,MocaLog.eMocaLogLevel.Everything);

            // Update the config with the product version
            storeVersionInConfig(sProductVersion);

    		// Update the phone number, IMSI and model associated with this device.
    		storeDevicePhoneNumberInConfig();
            storeDeviceIMSIInConfig();
            storeDeviceModel();
    		
    		// Create the AppLog and MO Client entities now.
    		m_oAppLog = AppLog.getAppLog();
    		m_oAppLog.open();

    		// get all the client config properties (server name, port etc) and create the
    		// MO Client entity.
            Property oProp = m_oClientConfig.getProperty(PropertyID.CONNECTION_SERVER_NAME, true); // server name
            String sServerName = (String)oProp.getValue();

            oProp = m_oClientConfig.getProperty(PropertyID.CONNECTION_SERVER_PORT, true); // server port
            int iServerPort = ((Integer)oProp.getValue()).intValue();

            oProp = m_oClientConfig.getProperty(PropertyID.CONNECTION_COMPANY_ID, true); // company id
            String sCompanyId = (String)oProp.getValue();

            oProp = m_oClientConfig.getProperty(PropertyID.CONNECTION_USER_NAME, true); // user name
            String sUserName = (String)oProp.getValue();

            oProp = m_oClientConfig.getProperty(PropertyID.CONNECTION_ACTIVATION_CODE, true); // activation code
            String sActivationCode = (String)oProp.getValue();

            m_oMocaClient = new RobieMocaClient(sServerName, iServerPort, sCompanyId, sUserName, 
            	ServerConnectionInfo.RCID_Server2Device, ServerConnectionInfo.RCID_Device2Server, sActivationCode);

            m_oServerConnection = new MoConnection();
            m_oSettingsExchange = new SettingsExchange(m_oServerConnection);
            m_oSettingsExchangeMoca = new MocaSettingsExchange(MocaSettingsExchange.MOCA_SETTINGS_OBJECT, m_oSettingsExchange);
            // The settings object, the settings response object, file transfer and the agent must
            // all be registered before start, or their messages have no handler.
            m_oMocaClient.register(m_oSettingsExchangeMoca);
            m_oMocaClient.register(m_oSettingsExchange.getResponseObject());
            // prepare the file transfers type Moca object(s).
            m_oClientFileTransfer = new FileTransfer(FileTransfer.MOCA_FILETRANSFER_OBJECT);
            m_oMocaClient.register(m_oClientFileTransfer);

            // prepare the client agent
            m_oMocaClientAgent = new MocaClientAgent(this);
            m_oMocaClient.register(m_oMocaClientAgent);

            // prepare to act on kill pills
            m_oMocaClient.addKillPillListener(m_oMocaClientAgent);
                        
    	}
    	catch(Exception ex)
    	{
    		// initialization failed
    		MocaLog.getLog().logMessage("ClientApp.initialize exception: " + ex, MocaLog.eMocaLogLevel.Everything);
    		if(m_oAppLog != null)
    			m_oAppLog.logError(MoExceptionMessages.ROBIE_CLIENT_UNHANDLED_EXCEPTION, null);

    		bReturn = false;
    	}
    	return bReturn;
    }

    boolean startClient()
    {
        return serviceStartClient();
    }

    /**
     * Needs initialize() to have succeeded first: m_oMocaClient and m_oSettingsExchange are used
     * without null checks. The running flag is set to whatever this returns, so a failure also
     * clears it.
     */
    boolean serviceStartClient()
    {
        if (! m_oClientConfig.isInitialized())
        {
            m_oAppLog.logError(MoExceptionMessages.MOCA_CLIENT_NOT_INITIALIZED, null);
            return false;
        }

    	// Fire an event to interested parties
    	if(m_oListenerManager != null)
    	{
    		// Reports DISCONNECTED before the start, so listeners always see a fresh state change
    		// even when start succeeds.
    		m_oListenerManager.onConnectionStateChanged(eConnectionStatus.DISCONNECTED, 1, 0, null);
    	}
    	boolean bSuccess = true;
        try
        {
        	m_oMocaClient.start();

	        // check for any restore requests
	        int iRestoreDefaultsFlag = m_oClientConfig.getRestoreDefaultsFlag();
           // If we get the notify restore defaults code, do nothing.
            // Otherwise, send our settings to the server.
            if (iRestoreDefaultsFlag != ClientConfig.RESTORE_DEFAULTS)
            {
             	// Check if we are recovering from a server restore event that was initiated from the Client.
             	int iRestartFlag = m_oClientConfig.getRestartFlag();
             	// Restart flag 1 marks a restart the client itself began. It is cleared and
             	// committed at once so the next start requests server settings again. The server
             	// request is skipped this time, but client settings are still sent.
             	if (ClientConfig.RESTART_FLAG_SETTINGS_EXCHANGE == iRestartFlag)
             	{
             		m_oClientConfig.setRestartFlag(ClientConfig.RESTART_FLAG_NONE);
             		m_oClientConfig.commit();
             	}
             	else
             	{
	                // Request any new settings from the server
	                m_oSettingsExchange.requestServerSettings();
             	}
                // Send the client settings to the server
                m_oSettingsExchange.sendClientSettings();
            }

            // Handle notification situations
            if (iRestoreDefaultsFlag != ClientConfig.RESTORE_DEFAULTS_NONE)
            {
                handleSettingsNotifications(iRestoreDefaultsFlag);
            }
        }
        catch(Exception e)
        {
            MocaLog.getLog().logMessage(e.getMessage(), MocaLog.eMocaLogLevel.Everything);
            if(m_oAppLog != null)
                m_oAppLog.logError(MoExceptionMessages.ROBIE_CLIENT_UNHANDLED_EXCEPTION, null);
            bSuccess = false;
        }
        setIsRunning(bSuccess);
     	
     	return bSuccess;
    }

    /**
     * Best-effort teardown that always returns true. Stop errors are swallowed, and the shutdown
     * event (2) is logged before the log is closed, because logClientEvent needs an open log.
     */
    synchronized boolean uninitialize()
    {
        if (null != m_oMocaClient)
        {
        	try
        	{
        		stopMocaClient();
        	}
        	catch(Exception ex)
        	{
        		// ignore the error. Best effort to shut down.
        	}
            m_oMocaClient = null;
        }

        m_oServerConnection = null;
        if (m_oMocaClientAgent != null)
        	m_oMocaClientAgent = null;

        try
        {
        	logClientEvent(2);
            m_oAppLog.close();
        }
        catch(Exception ex)
        {
        	// ignore.
        }
        m_oAppLog = null;
        m_oListenerManager = null;
        setIsRunning(false);
        return true;
    }



    synchronized void terminateClientEngine(boolean bScheduleRestart)
    {
    }

    boolean launchClientConfig()
    {
        return true;
    }

    void logClientError(int iErrorCode, String sAlternateMessage)
    {
        if (null != m_oAppLog)
            m_oAppLog.logError(iErrorCode, sAlternateMessage);
    }

    void logClientError(int iErrorCode)
    {
        if (null != m_oAppLog)
            m_oAppLog.logError(iErrorCode, null);
    }

    void logClientEvent(int iEventCode)
    {
        if (null != m_oAppLog)
            m_oAppLog.logStatus(iEventCode, null);
    }

    void logClientEvent(eConnectionStatus eStatus)
    {
        if (null != m_oAppLog)
            m_oAppLog.logStatus(eStatus, null);
    }

    /**
     * Unlike the other logging overloads, these two do not check for null and will throw once
     * uninitialize() has cleared the log.
     */
    void logClientEvent(eConnectionStatus eStatus,String strMessageToAppend)
    {
        m_oAppLog.logStatus(eStatus, strMessageToAppend);
    }

    void logClientEvent(eConnectionStatus eStatus, String sAlternateMessage, String strMessageToAppend)
    {
        m_oAppLog.logStatus(eStatus, strMessageToAppend);
    }

    void logMessageToServer(String sMessage)
    {
    }

    void handleSettingsNotifications(int iNotificationCode) throws MoException
    {
        if (iNotificationCode == ClientConfig.RESTORE_DEFAULTS) // restore all settings
        {
            m_oMocaClientAgent.sendRestoreRequest();
        }
    }



    boolean startMocaClient()
    {
    	try
    	{
    		m_oMocaClient.start();
            return true;
    	}
        catch(MoException ex)
        {
            return false;
         }
    }

    boolean stopMocaClient()
    {
    	try
    	{
    		m_oMocaClient.stop();
    		return true;
    	}
        catch(MoException ex)
        {
        	// Error 5622 means the client was never started, so stopping counts as a success.
        	if (ex.getErrorCode() == MoExceptionMessages.MOCA_NOT_STARTED) // client not started
        		return true;
        	else
        		return false;
         }
    }



    boolean checkAndLogMoError()
    {
    	return false;
    }

    boolean clearConfig()
    {
        ClientConfig oConfig = new ClientConfig();
        oConfig.clearConfig();
        return false;
    }


	/**
	 * Each store helper commits only when setPropertyValueByClient reports true, so an unchanged
	 * value causes no write.
	 */
	void storeDevicePhoneNumberInConfig()
    {
		String s = MoDeviceInfo.getPhoneNumber(); // get phone number.
		if(m_oClientConfig.setPropertyValueByClient
				(PropertyID.DEVICE_PHONE_NUMBER, s))
		{
			m_oClientConfig.commit();
		}
    }

	void storeVersionInConfig(String strProductionVersion)
    {
		if(m_oClientConfig.setPropertyValueByClient
				(PropertyID.FT_CLIENT_OB_VERSION, strProductionVersion))
		{
			m_oClientConfig.commit();
		}

    }

    void storeDeviceIMSIInConfig()
    {
		String s = MoDeviceInfo.getIMSINumber(); // get IMSI number.

		if(m_oClientConfig.setPropertyValueByClient
				(PropertyID.DEVICE_IMSI, s))
		{
			m_oClientConfig.commit();
		}
    }

    void storeDeviceModel()
    {
        String sDeviceModel = MoDeviceInfo.getDeviceModel();

        if (m_oClientConfig.setPropertyValueByClient
        		(PropertyID.DEVICE_MODEL, sDeviceModel))
        {
            m_oClientConfig.commit();
        }
    }


    /**
     * Returns a value in [iStart, iEnd] inclusive. The span is worked out in long, so
     * [Integer.MIN_VALUE, Integer.MAX_VALUE] gives 2^32 without overflow. For example, start 10
     * and end 12 give a span of 3, and frac 0.9 yields 2, so the result is 12. The seed is the
     * current millisecond, so calls within the same millisecond return the same number.
     */
    int getRandomInteger(int iStart, int iEnd)
	{
		Random generator = new Random();
        generator.setSeed(System.currentTimeMillis());

		// Get the range, casting to long to avoid overflow problems
		if (iStart > iEnd)
			throw new IllegalArgumentException("Start cannot exceed End.");
		long lRange = (long)iEnd - (long)iStart + 1;
		// compute a fraction of the range, 0 <= frac < range
		long lFraction = (long)(lRange * generator.nextDouble());
		int iRandomNumber = (int)(lFraction + iStart);
		return iRandomNumber;
	}

	/**
	 * Returns the milliseconds from now until the next hour:minute. Seconds are kept from now, and
	 * a target time already reached rolls over to tomorrow. For example, at 03:10:20 with target
	 * 2:00, the result is tomorrow at 02:00:20 minus now, about 22h50m; at 02:05 a target of 2:30
	 * stays today.
	 */
	long calculateMillisToTarget(int iHourOfTime, int iMinutesOfTime)
	{
		long lReturnMs = 0;
        Calendar oCalTargetTime = Calendar.getInstance();

        long lNowMs = oCalTargetTime.getTimeInMillis();
		int iNowHour = oCalTargetTime.get(Calendar.HOUR_OF_DAY);
		int iNowMinute = oCalTargetTime.get(Calendar.MINUTE);
		/* If it's already past your restart time, manipulate your calendar object to move to the next day. */
		if(iNowHour > iHourOfTime || (iNowHour == iHourOfTime && iNowMinute >= iMinutesOfTime))
			oCalTargetTime.add(Calendar.DATE, 1);

		oCalTargetTime.set(Calendar.HOUR_OF_DAY, iHourOfTime);
		oCalTargetTime.set(Calendar.MINUTE, iMinutesOfTime);

		Date dtTargetTime = oCalTargetTime.getTime();
        MocaLog.getLog().logMessage("Scheduled next automatic restart for: " + dtTargetTime.toString(),
				MocaLog.eMocaLogLevel.Everything);

		lReturnMs = oCalTargetTime.getTimeInMillis() - lNowMs;
		return lReturnMs;
	}

	MoConnection getConnection()
	{
		return m_oServerConnection;
	}

    /**
     * Opens the shared AppLog right away so errors before initialize() can still be logged. A
     * failure to set up the trust manager is logged and does not stop construction.
     */
    ClientApp()
    {

        // set ourselves into the notification list and get notified of any settings changes
        m_oClientConfig.addConfigurationChangeListener(this);

        // Create the AppLog entity now.
        m_oAppLog = AppLog.getAppLog();
        m_oAppLog.open();

        // prepare the SSL trust manager
        try
        {
        	HttpsTrustManager.init();
        }
        catch(GeneralSecurityException e)
        {
            MocaLog.getLog().logMessage("Unable to initialize HttpsTrustManager " + e.toString(),
            								 MocaLog.eMocaLogLevel.Normal);
        }

        // the ListenerManager is registered later
        m_oListenerManager = null;
    }
	
	void clearMocaQueues()
    {
        if (null != m_oMocaClient)
        	m_oMocaClient.clearMocaQueues();
    }
	
    
    public static boolean isStarting()
    {
    	return false;
    }
    
    public static synchronized boolean isRunning()
    {
        return s_bIsRunning;
    }

    public static synchronized void setIsRunning(boolean bIsRunning)
    {
        s_bIsRunning = bIsRunning;
    }
    private static boolean s_bIsRunning = false;


    /**
     * Call only after a successful initialize(). The client and the agent are dereferenced without
     * null checks.
     */
    void RegisterLibraryListenerManager(ListenerManager oListener)
    {
    	m_oListenerManager = oListener;
    	m_oMocaClient.addConnectionStateListener(m_oListenerManager);
    	m_oMocaClient.addKillPillListener(m_oListenerManager);
		m_oMocaClientAgent.addClientInitializeListener(m_oListenerManager);
		m_oClientConfig.addConfigurationChangeListener(m_oListenerManager);
    }
    
	boolean register(MocaObject oObject)
	{
	    try
	    {
	        m_oMocaClient.register(oObject);
	        return true;
	    }
	    catch(Exception e)
	    {
	    	return false;
	    }
	}
	
	boolean register(MocaAsyncResponse oObject)
	{
	    try
	    {
	        m_oMocaClient.register(oObject);
	        return true;
	    }
	    catch(Exception e)
	    {
	    	return false;
	    }
	}

	void connectNow()
	{
		if (null != m_oMocaClient)
			m_oMocaClient.connectNow();
	}

	public String[] getClientLogSnapshot() throws MessagingClientException
	{
		throw new MessagingClientException(14810,
		  "Operation not supported on this platform");
	}

	public void sendRestoreRequest()
	{
		return;
	}

	/**
	 * Null values are ignored. Integer settings are unboxed, so a value of another type throws
	 * ClassCastException.
	 */
	public void onConfigurationChange(int iId, Object oValue)
	{
		if(oValue == null)
			return;
		switch(iId)
		{
			case PropertyID.ADVANCED_STATUS_COUNT: // app log max size
				AppLog.getAppLog().resize( (Integer)oValue );
				break;
			case PropertyID.ADVANCED_MOCA_TRACE_LEVEL: // moca log level
				MocaLog.eMocaLogLevel moLevel = MocaLog.eMocaLogLevel.fromInt((Integer)oValue);
				// Unknown level numbers map to NotInitialized and leave the current level
				// unchanged.
				if(moLevel != MocaLog.eMocaLogLevel.NotInitialized)
				{
					MocaLog.getLog().setMocaLogLevel(moLevel);
				}
				break;

            case PropertyID.ADVANCED_MOCA_TRACE_SIZE: // moca log max size in KB
                // The setting is in KB and the log takes bytes: 512 becomes 524288.
                MocaLog.getLog().setMocaLogMaxSize((Integer)oValue * 1024);
                break;

			case PropertyID.GCM_SENDER_ID: // sender account
			case PropertyID.GCM_ENABLED: // server push enabled
				checkPushListenerState();
				break;

			default:
				return;
		}
	}

	/**
	 * Sets the state of the MCL server 'push' mode dependent on configuration settings
	 *
	 * Push Mode is disabled (polling is used) if the ServerPushEnabled flag is false
	 *                                          if the sender account is blank (not set)
	 * Push Mode is enabled if the ServerPushEnabled is true and a registration id is present;
	 * if only a sender account is set, the device registers for GCM.
	 */
	protected void checkPushListenerState()
	{
		// check the config grab property 3200
		ClientConfig config = new ClientConfig();
		// Missing values default to false or an empty string, so an unset property never causes a
		// null unboxing.
		Property propertyEnabled = config.getProperty(PropertyID.GCM_ENABLED, true);
		boolean bEnabled = propertyEnabled.getValue() == null ? false : (Boolean) propertyEnabled.getValue();

		Property propertyAccount = config.getProperty(PropertyID.GCM_SENDER_ID, true);
		String sSenderAccount = propertyAccount.getValue() == null ? "" : (String) propertyAccount.getValue();

        Property propertyRegistrationID = config.getProperty(PropertyID.GCM_REGISTRATION_ID, true);
        String sRegistrationID = propertyRegistrationID.getValue() == null ? "" : (String) propertyRegistrationID.getValue();

		if(bEnabled) // if we need to enable push mode:
		{
            // already registered, enable push mode
            if (sRegistrationID.length() > 0)
            {
                if (m_oMocaClient != null)
                {
                    m_oMocaClient.enablePushNotificationMode();
                }
            }
            else if(sSenderAccount.length() > 0) // not registered yet
            {
                GCMReceiver.register(sSenderAccount, AndroidContext.getContext());
            }
			else // no sender id, log error
			{
                if (m_oMocaClient != null)
                {
                    m_oMocaClient.disablePushNotificationMode();
                }
                MocaLog.getLog().logMessage("GCM is enabled, but no sender account has been set", MocaLog.eMocaLogLevel.Normal);
			}
		}
        else // if we need to disable push mode
        {
            MocaLog.getLog().logMessage("GCM Disabled, running without GCM", MocaLog.eMocaLogLevel.Detailed);
            // unregister and clear the registration id on a separate thread
            if (sRegistrationID.length() > 0)
            {
                GCMReceiver.unRegister(AndroidContext.getContext());
                // Clearing the id and sending settings involve a commit and network I/O, so they
                // run on a separate thread. The id is cleared only when one was present.
                Thread oUpdateThread = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // update config removing registration id
                            ClientConfig oConfig = new ClientConfig();
                            oConfig.setPropertyValueByClient(PropertyID.GCM_REGISTRATION_ID, "");
                            oConfig.commit();

                            sendClientSettings();
                        }
                        catch (Exception e)
                        {
                            MocaLog.getLog().logMessage("Failed to clear GCM Registration ID after unregister: " + e.getMessage(), MocaLog.eMocaLogLevel.Normal);
                        }
                    }
                };
                oUpdateThread.start();
            }
            if (m_oMocaClient != null)
            {
                m_oMocaClient.disablePushNotificationMode();
            }
        }
	}


    /**
     * Sends the client settings to the server
     * @throws MoException  Moca exception on erroring out sending to remote side
     * @see {@link SettingsExchange#sendClientSettings()}
     */
    public void sendClientSettings() throws MoException
    {
        if (m_oSettingsExchange != null)
        {
        	m_oSettingsExchange.sendClientSettings();
        }
    }
    
	/**
	 *  Retrieves the internal client queue; does nothing further.
	 */
	private void deleteQueuedMessagesForServer()
	{
		// The result is fetched and then dropped; there is no other side effect here.
		MocaProcessClientQueue oMocaInternalClientQ = (MocaProcessClientQueue) m_oMocaClient.getProcessClientQueueForTest();
	}
	
	MocaClient getMocaClient()
	{
		return m_oMocaClient;
	}

	private void checkQueueForInitViaSettings() throws MoException
    {
      // request the server settings since 2002
      if (null != m_oSettingsExchange)
      {
      	// A year far in the past asks the server for every setting. The true flag is the only
      	// difference from resetTimestampForAllSettings.
      	m_oSettingsExchange.requestServerSettingsSinceYear(2002, true);
      }
      return;
    }
	
    /**
     * Requests the server settings since 2002 again
     * @throws MoException  Moca exception on erroring out sending to remote side
     */
    public void resetTimestampForAllSettings() throws MoException
    {
        MocaLog.getLog().logMessage("resetTimestampForAllSettings: m_oSettingsExchange is " +
                                    ((m_oSettingsExchange == null) ? "null" : "not null"), MocaLog.eMocaLogLevel.Everything);
        if (m_oSettingsExchange != null)
        {
        	m_oSettingsExchange.requestServerSettingsSinceYear(2002, false);
        }
    }
    
    private MoConnection m_oServerConnection;	
    private ClientConfig m_oClientConfig = new ClientConfig();
    private AppLog m_oAppLog;
    private RobieMocaClient m_oMocaClient; // robie overrides moca client
    private MocaClientAgent m_oMocaClientAgent;
    private FileTransfer m_oClientFileTransfer;
    private SettingsExchange m_oSettingsExchange;
    private MocaSettingsExchange m_oSettingsExchangeMoca;
    private ListenerManager m_oListenerManager;
    
    
    public ListenerManager getListenerManager()
    {
    	return m_oListenerManager;
    }
	
	static class MCLClientCertificateListener implements HttpsTrustManager.ClientCertificateListener
	{
		private MessagingClientListeners.HTTPSClientCertificateListener m_oAppListener;
		public MCLClientCertificateListener(MessagingClientListeners.HTTPSClientCertificateListener oAppListener)
		{
			m_oAppListener = oAppListener;
		}

		public HttpsTrustManager.HttpsClientCertInfo getClientCertificate(String sAlias)
		{
			return m_oAppListener.getClientCertificate();
		}
	}
	
	/**
	 * Initializes the trust manager before installing the listener, so this can be called before
	 * ClientApp is constructed. A security failure is reported as error 14899.
	 */
	public static synchronized void setHTTPSClientCertificateListener
		(MessagingClientListeners.HTTPSClientCertificateListener oAppListener) throws MessagingClientException
	{
		try
		{
			HttpsTrustManager.init();
			HttpsTrustManager.setClientCertificateListener
							(new MCLClientCertificateListener(oAppListener));
		}
		catch(GeneralSecurityException e)
		{
			throw new MessagingClientException(14899, e.getMessage());
		}
	}
	
	public static void clearClientCertificateInfo()
	{
		HttpsTrustManager.clearClientCertInfo();
	}


	/**
	 * Resets the internal back off time for polling, used in send now scenarios
	 */
	public void resetBackoff() {
		if (m_oMocaClient != null)
		{
			m_oMocaClient.resetBackoff();
		}
	}

	
	static class MCLTrustManagerListener implements HttpsTrustManager.TrustManagerListener
	{
		/**
		 * The listener is held in a static field, so each new instance replaces the application
		 * listener for every instance.
		 */
		public MCLTrustManagerListener(MessagingClientListeners.CertificateChallengeListener oAppListener)
		{
			s_oCertificateChallengeListener = oAppListener;
		}
		
		// data members
		public boolean m_bAcceptServer = true;
		public ArrayList<X509Certificate> m_lstAcceptedCerts = new ArrayList<X509Certificate>();
		public int m_iCallCount = 0;
		
		
		// the application's listener that decides on trust
		private static MessagingClientListeners.CertificateChallengeListener s_oCertificateChallengeListener = null;
		
		/**
		 * Returns false when no application listener is set, which rejects every server.
		 * Certificates are converted in chain order.
		 */
		public boolean checkServerTrusted(X509Certificate[] aoServerChain)
		{
			if (s_oCertificateChallengeListener != null)
			{
				// convert all the X509Certificates in the array to CertInfos 
				SSOCertManager.CertInfo[] aoCertInfoChain = new SSOCertManager.CertInfo[aoServerChain.length];
				int iIdx = 0;
				for (X509Certificate oCert : aoServerChain)
				{
					SSOCertManager.CertInfo oCertInfo = new SSOCertManager.CertInfo(oCert);
					
					// fill in rest of cert info
					oCertInfo.sCertID = "";
					oCertInfo.sDisplayName = oCert.getSubjectX500Principal().getName();
					oCertInfo.dtNotBefore = oCert.getNotBefore();
					oCertInfo.dtNotAfter = oCert.getNotAfter();
					oCertInfo.sIssuer = oCert.getIssuerDN().toString(); // includes whole string
					oCertInfo.sSubject  = oCert.getSubjectDN().toString();
					
					// get the CN (common names), the string is set to "" on failure
					try
					{
						oCertInfo.sSubjectCN = SSOCertManager.getSubjectCN(oCert);
					}
					catch(SSOCertManagerException e)
					{
						oCertInfo.sSubjectCN = "";
					}
					try
					{
						oCertInfo.sIssuerCN = SSOCertManager.getIssuerCN(oCert);
					}
					catch(SSOCertManagerException e)
					{
						oCertInfo.sIssuerCN = "";
					}
					
					aoCertInfoChain[iIdx++] = oCertInfo;
				}

				return s_oCertificateChallengeListener.isServerTrusted(aoCertInfoChain);
			}
			else
				return false;
		}
		
	}

	public static synchronized void setCertificateChallengeListener(MessagingClientListeners.CertificateChallengeListener oAppListener) 
		throws MessagingClientException
	{
		try
		{
			HttpsTrustManager.init();
			HttpsTrustManager.setTrustManagerListener(new MCLTrustManagerListener(oAppListener));
		}
		catch(GeneralSecurityException e)
		{
			throw new MessagingClientException(14899, e.getMessage());
		}
	}

    //
    //   Auto-restart stuff here...
    //
    static RestartThread s_oRestartThread = null;
    
    /**
     * Only one restart may be pending at a time; calls made while one is waiting are dropped. The
     * check and the assignment are not synchronized.
     */
    static void RestartOnThread(int iDelaySeconds)
    {
    	if (s_oRestartThread == null)
    	{
    		s_oRestartThread = new RestartThread(iDelaySeconds);
    		s_oRestartThread.start();
    	}
    }
    
    static class RestartThread extends java.lang.Thread
    {
    	RestartThread(int iDelaySeconds)
    	{
    		m_iDelaySeconds = iDelaySeconds;
    	}

    	public void run()
    	{
    		try
			{
    			// The delay is multiplied as an int, so values above about 2,147,483 seconds
    			// overflow.
    			Thread.sleep(m_iDelaySeconds * 1000);
    			
    			MocaLog.getLog().logMessage("ClientApp:RestartThread: Restarting MCL.", MocaLog.eMocaLogLevel.Detailed);
    			MessagingClientLib.getInstance().restartClient();
			}
			catch(Exception ex)
			{
				MocaLog.getLog().logMessage("ClientApp:RestartThread: SendThread exception: " + ex.getMessage(), MocaLog.eMocaLogLevel.Normal);
			}    		
    		
			// Clearing this in every case lets a later RestartOnThread schedule another restart,
			// even after an exception.
			s_oRestartThread = null;
    	}
    	
    	int m_iDelaySeconds;
    }
}
