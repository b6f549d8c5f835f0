package com.sybase.mo;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.ClientProvision;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.SharedUtils;
import com.sybase.messaging.common.persist.Property;
import com.sybase.messaging.http.HTTPAuthManager;
import com.sybase.messaging.http.HomingCookieManager;
import com.sybase.messaging.traveler.TmSession;
import com.sybase.messaging.traveler.persist.TmServerKeys;
import com.sybase.sup.pim.PimRuntimeException;
import com.sybase.sup.pim.PimStoreManager;
import com.sybase.sup.pim.PimStoreManagerImpl;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides access and control over the Mobile Office client runtime.
 */
public class MessagingClientLib {

    private MessagingClientLib() {
        m_oClientApp = new ClientApp();
        m_iClientState = CLIENT_SHUTDOWN;
        m_oPimStoreManager = null;
        m_oListenerManager = new ListenerManager();
        stateLock = new Object();
        initLock = new Object();
    }

    /**
     * Test-only: drops the singleton and builds a new one, so an app ID must already be set.
     */
    static synchronized void resetForTesting() {
        s_oClientLib = null;
        getInstance();
    }

    /**
     * Test-only: drops the singleton; the next getInstance builds a new one.
     */
    static synchronized void nullForTesting() {
        s_oClientLib = null;
    }

    /**
     * Early initialization for the mobile application; must be this first
     * method called in order to create and use the runtime instance. This
     * method can be called before the runtime starts, even if the client does
     * not have any configuration settings.
     * 
     * @param sMbsAppId
     *            Mobile application identifier.
     */
    public static synchronized void initInstance(String sMbsAppId) throws MessagingClientException {
        initInstance(sMbsAppId, null);
    }

    /**
     * Early initialization for the mobile application; must be this first
     * method called in order to create and use the runtime instance. This
     * method can be called before the runtime starts, even if the client does
     * not have any configuration settings.
     * 
     * @param sMbsAppId
     *            Mobile application identifier.
     * @param sCodeSignerId
     *            BlackBerry code signer ID.
     */
    public static synchronized void initInstance(String sMbsAppId, String sCodeSignerId) throws MessagingClientException {
        // Both IDs are stored before any logging. Any failure here becomes
        // MessagingClientException 14803, with the exception text when there is no message. The
        // one-argument overload passes a null code signer ID.
        try {
            /* Store values for 'singleton' usage */
            SharedUtils.setCodeSignerId(sCodeSignerId);
            SharedUtils.setSupAppId(sMbsAppId);

            /* Log the current log level. */
            int iLevel = MocaLog.getLog().getMocaLogLevel().toInt();
            MocaLog.getLog().logMessage("MessagingClientLib: initInstance. App ID: " + sMbsAppId + ", Log Level " + iLevel, MocaLog.eMocaLogLevel.Normal);

        }
        catch (Exception ex) {
            throw new MessagingClientException(14803, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        /* Cleanup any files from earlier session */
        MoBinary oMoBin = new MoBinary(new byte[0]);
        // Runs only after the IDs are stored; old files are removed on every initInstance call,
        // not only the first.
        oMoBin.cleanOldFiles();
    }

    /**
     * Returns the singleton instance of <code>MessagingClientLib</code>.
     * 
     * @return Runtime instance.
     */
    public static MessagingClientLib getInstance() {
        if (SharedUtils.getSupAppId() == null) {
            throw new RuntimeException("MessagingClientLib: initInstance must be called prior to getInstance");
        }

        if (s_oClientLib == null) {
            try {
                // The null check is made again inside s_oSync, so concurrent first calls build one instance.
                synchronized (s_oSync) {
                    if (s_oClientLib == null)
                        s_oClientLib = new MessagingClientLib();
                }
            }
            catch (Exception e) {
                MocaLog.getLog().logMessage("MessagingClientLib: getInstance exception: ", e, MocaLog.eMocaLogLevel.Normal);

                throw new RuntimeException("MessagingClientLib: Failed to create instance:" + e.getMessage());
            }
        }

        return s_oClientLib;
    }

    /**
     * Initialize the Mobile Office client and make the shim layer ready to
     * process API requests. Initializing the runtime does not start the
     * client.
     */
    private void initClient() throws MessagingClientException {
        /*
         * Serialize client initialization.
         */

        synchronized (initLock) {
            MocaLog.getLog().logMessage("MessagingClientLib: initClient.", MocaLog.eMocaLogLevel.Everything);

            // Allows CLIENT_SHUTDOWN, so this does not call back into initClient; it only ensures
            // a ClientApp exists.
            checkClientState(CLIENT_SHUTDOWN);

            // Initialize the Client
            try {
                // Check to see if Run the client if the configuration is valid

                // The client is in configuration mode. If the user has not yet
                // configured it, stop here.
                if (!m_oClientApp.getConfig().isInitialized()) {
                    // Exit without an initializing the application or enabling
                    // any timers.
                    MocaLog.getLog().logMessage("MessagingClientLib: initClient error. Start aborted due to incomplete configuration.", MocaLog.eMocaLogLevel.Normal);
                    throw new MessagingClientException(14802, "Connection settings are incomplete.");
                }

                // Properly configured client will be initialized
                // if it wasn't initialized
                if (!m_oClientApp.initialize()) {
                    // The runtime was not initialized.
                    throw new MessagingClientException(14806, "Client failed to initialize.");
                }

                // The state changes before listener registration, so code called from here already
                // sees an initialized client.
                m_iClientState = CLIENT_INITIALIZED;
                MocaLog.getLog().logMessage("MocaLibrary: CLIENT_INITIALIZED: ", MocaLog.eMocaLogLevel.Everything);

                m_oClientApp.RegisterLibraryListenerManager(m_oListenerManager);

                // Changed credentials reset the backoff, so connection retries start right away
                // even after the retry limit was reached.
                HTTPAuthManager.setHTTPCredentialsChangedListener(new HTTPAuthManager.HTTPCredentialsChangedListener() {
                    @Override
                    public void OnCredentialsChanged() {
                        m_oClientApp.resetBackoff();
                        // force connection retries to occur right away, for
                        // example, in case the client has exceeded the number
                        // of retries
                    }

                    public void suspendConnection() {
                        try {
                            // Uses the singleton rather than this instance; failures are logged
                            // only, since the callback cannot throw checked exceptions.
                            getInstance().suspendConnection();
                        }
                        catch (Exception x) {
                            MocaLog.getLog().logMessage("MocaLibrary: error suspending connection: " + x.getMessage(), MocaLog.eMocaLogLevel.Normal);
                        }
                    }
                });
            }
            catch (Exception e) {
                MocaLog.getLog().logMessage("MocaLibrary: client initialize exception: ", e, MocaLog.eMocaLogLevel.Normal);

                handleException(e);
            }
        }
    }

    /**
     * Checks if the client runtime is in a started state.
     * 
     * @return <code>true</code> if the client is started, else
     *         <code>false</code>.
     */
    public boolean isMOClientStarted() {
        return (m_iClientState == CLIENT_STARTED);
    }

    /**
     * Perform any required initialization steps, and start the Mobile Office
     * client.
     */
    public synchronized void startClient() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: startClient.", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_INITIALIZED);
        SaveCapabilities();

        // Initialize the Client
        try {
            // Check to see if Run the client if the configuration is valid
            // The client is in configuration mode. If the user has not yet
            // configured it, stop here.
            if (!m_oClientApp.getConfig().isInitialized()) {
                // Exit without an initializing the application or enabling
                // any timers.
                MocaLog.getLog().logMessage("MessagingClientLib: startClient error. Start aborted due to incomplete configuration.", MocaLog.eMocaLogLevel.Normal);
                throw new MessagingClientException(14802, "Connection settings are incomplete.");
            }

            m_oClientApp.logClientEvent(1);

            // On Android a PushListener is created here but not started in this method.
            if (PlatformUtils.isAndroid()) {
                m_oPushListenerThread = new PushListener();
            }

            // On BlackBerry any previous listener thread is stopped and replaced, so repeated
            // starts do not leave two listeners running.
            if (PlatformUtils.isBlackBerry()) {
                if (m_oPushListenerThread != null) {
                    m_oPushListenerThread.stop();
                    m_oPushListenerThread = null;
                }

                if (m_oPushListenerThread == null) {
                    m_oPushListenerThread = new PushListener();
                    m_oPushListenerThread.start();
                }
            }

            m_oClientApp.startClient();
            // The state is set to started before checkPushListenerState, so that check runs
            // against a started client. If startClient above throws, the state stays
            // CLIENT_INITIALIZED.
            m_iClientState = CLIENT_STARTED;
            m_oClientApp.checkPushListenerState();

            MocaLog.getLog().logMessage("MocaLibrary: CLIENT_STARTED: ", MocaLog.eMocaLogLevel.Everything);

        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MocaLibrary: startClient exception: ", e, MocaLog.eMocaLogLevel.Normal);

            handleException(e);
        }
    }

    /**
     * Stop the client runtime and release any resources used.
     */
    public synchronized void shutdownClient() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: shutdownClient.", MocaLog.eMocaLogLevel.Everything);

        // Shutting down an already shut-down client is a no-op and does not throw.
        if (m_iClientState == CLIENT_SHUTDOWN) {
            return;
        }

        try {
            m_oClientApp.logClientEvent(4);

            if (m_oPushListenerThread != null && PlatformUtils.isBlackBerry()) {
                m_oPushListenerThread.stop();
                m_oPushListenerThread = null;
            }

            // Shutdown the MO runtime library
            if (m_oClientApp != null) {
                // The ClientApp is discarded, not reused; later calls recreate it through
                // checkClientState or getClientApp.
                m_oClientApp.uninitialize();
                m_oClientApp = null;
            }

            // Resets the shared ClientConfig state, so the next ClientApp reads its configuration
            // anew.
            ClientConfig.reset();

            // Bit test against CLIENT_RESTARTING: only a shutdown that is not part of
            // restartClient forgets the registered objects, responses and push listeners. During a
            // restart they are kept so they can be re-applied.
            if ((m_iClientState & CLIENT_RESTARTING) == 0) {
                // This is NOT part of a client restart. Clear all registered
                // objects.
                synchronized (s_oSync) {
                    m_oListenerManager.deleteAll();
                    m_lstPushNotificationListeners.removeAllElements();
                    m_lstMocaObjects.removeAllElements();
                    m_lstMocaAsyncResponses.removeAllElements();
                }
            }

            m_iClientState = CLIENT_SHUTDOWN;
            MocaLog.getLog().logMessage("MocaLibrary: CLIENT_SHUTDOWN: ", MocaLog.eMocaLogLevel.Everything);

        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MocaLibrary: shutdownClient exception: ", e, MocaLog.eMocaLogLevel.Normal);

            handleException(e);
        }
    }

    /**
     * Restart the runtime; any registered objects or responses will be
     * re-applied to the new client.
     */
    public synchronized void restartClient() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: restartClient.", MocaLog.eMocaLogLevel.Everything);
        checkClientState(CLIENT_INITIALIZED | CLIENT_STARTED);

        try {
            // The old state must be captured before it is overwritten, because startClient at the
            // end depends on it.
            int iOldClientState = m_iClientState;
            // CLIENT_RESTARTING makes shutdownClient skip clearing the registered objects and
            // listeners; without it, the loops below would find empty lists.
            m_iClientState = CLIENT_RESTARTING;
            MocaLog.getLog().logMessage("MocaLibrary: CLIENT_RESTARTING: ", MocaLog.eMocaLogLevel.Everything);

            // shutdownClient leaves the state at CLIENT_SHUTDOWN and m_oClientApp null. initClient
            // requires that state, and its checkClientState creates a fresh ClientApp.
            shutdownClient();
            initClient();

            // Re-registration must follow initClient, because these calls go to the new ClientApp
            // and not the one uninitialized above.
            for (int i = 0; i < m_lstMocaObjects.size(); i++) {
                m_oClientApp.register((MocaObject) m_lstMocaObjects.elementAt(i));
            }
            for (int i = 0; i < m_lstMocaAsyncResponses.size(); i++) {
                m_oClientApp.register((MocaAsyncResponse) m_lstMocaAsyncResponses.elementAt(i));
            }

            if (iOldClientState == CLIENT_STARTED) {
                startClient();
            }
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MocaLibrary: restartClient exception (state = " + m_iClientState + "): ", e, MocaLog.eMocaLogLevel.Normal);

            handleException(e);
        }
    }

    boolean isRestarting() {
        return (m_iClientState == CLIENT_RESTARTING);
    }

    /**
     * Resume a stopped connection.
     */
    public synchronized void resumeConnection() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: resumeConnection.", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_STARTED);

        // If the client is already started return
        if (!m_oClientApp.getMocaClient().isStopped()) {
            return;
        }

        try {
            m_oClientApp.startMocaClient();
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MocaLibrary: resumeConnection exception: ", e, MocaLog.eMocaLogLevel.Normal);

            handleException(e);
        }
    }

    /**
     * Suspend an active connection.
     */
    public synchronized void suspendConnection() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: suspendConnection.", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_STARTED);

        // If the client is already stopped return
        if (m_oClientApp.getMocaClient().isStopped()) {
            return;
        }

        try {
            m_oClientApp.stopMocaClient();
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MocaLibrary: suspendConnection exception: ", e, MocaLog.eMocaLogLevel.Normal);

            handleException(e);
        }
    }

    /**
     * Register an object to receive notifications about server requests
     * completing.
     * 
     * @param oObject
     *            Any object that implements <code>MocaAsyncResponse</code>.
     */
    public void register(MocaAsyncResponse oObject) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: register MocaAsyncResponse.", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_INITIALIZED);

        // Register an asynchronous response listener.
        try {
            // Make sure we only register the response once
            if (m_lstMocaAsyncResponses.contains(oObject)) {
                // already registered
                MocaLog.getLog().logMessage("register: response already registered", MocaLog.eMocaLogLevel.Detailed);
                return;
            }

            m_oClientApp.register(oObject);
            synchronized (s_oSync) {
                m_lstMocaAsyncResponses.addElement(oObject);
            }
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("register MocaAsyncResponse: exception: ", e, MocaLog.eMocaLogLevel.Detailed);

            handleException(e);
        }
    }

    /**
     * Register an object to receive notifications about changes to the client's
     * operating state.
     * 
     * @param oObject
     *            Any object that implements <code>MocaObject</code>.
     */
    public void register(MocaObject oObject) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: register MocaObject.", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_INITIALIZED);

        // Register a state change object only once.
        try {
            if (m_lstMocaObjects.contains(oObject)) {
                // already registered
                MocaLog.getLog().logMessage("register: object already registered", MocaLog.eMocaLogLevel.Detailed);
                return;
            }

            m_oClientApp.register(oObject);
            synchronized (s_oSync) {
                m_lstMocaObjects.addElement(oObject);
            }
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("register MocaObject: exception: ", e, MocaLog.eMocaLogLevel.Detailed);

            handleException(e);
        }
    }

    /**
     * Allows other components in this package to check the current state.
     */
    protected int getClientState() {
        return m_iClientState;
    }

    /**
     * Requests the client immediately connect to the server to synchronize
     * data.
     */
    public void connectNow() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: connectNow.", MocaLog.eMocaLogLevel.Everything);

        // After shutdownClient, m_oClientApp is null and the call is dropped with only a log
        // entry, with no auto-init and no exception.
        if (m_oClientApp == null) {
            MocaLog.getLog().logMessage("MessagingClientLib: connectNow called with no MOCA client active. Ignored.", MocaLog.eMocaLogLevel.Everything);
            return;
        }

        checkClientState(CLIENT_STARTED);

        try {
            m_oClientApp.connectNow();
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("connectNow: exception: ", e, MocaLog.eMocaLogLevel.Detailed);

            handleException(e);
        }
    }

    /**
     * Checks if the client has a complete configuration.
     * 
     * @return <code>true</code> if the configuration is initialized, else
     *         <code>false</code>.
     */
    public boolean isConfigured() {
        try {
            checkClientState(CLIENT_ANY_STATE);
        }
        catch (Exception e) {
        }
        return m_oClientApp.getConfig().isInitialized();
    }

    /**
     * Retrieve the current value for a configurable property in the client.
     * 
     * @param iPropId
     *            Identifier for the desired property, as defined for the
     *            application.
     * 
     * @return Current value of the property, or <code>null</code> if the value
     *         has not yet been established.
     */
    public Object getConfigProperty(int iPropId) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: getConfigProperty: " + iPropId, MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_ANY_STATE);
        try {
            Property oProp = getClientApp().getConfig().getProperty(iPropId, true);
            return oProp.getValue();
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("getConfigProperty: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
        return null;
    }

    /**
     * Check if the specified property is display only.
     * 
     * @param iPropId
     *            Identifier for the desired property, as defined for the
     *            application.
     * 
     * @return <code>true</code> if the property is defined as display-only,
     *         else <code>false</code> (if the property can be modified by the
     *         end user).
     */
    public boolean propertyIsDisplayOnly(int iPropId) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: propertyDisplayOnly", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_ANY_STATE);
        try {
            Property oProp = getClientApp().getConfig().getProperty(iPropId, true);
            // Display mode 1 marks a display-only property; setConfigProperty relies on the same
            // value.
            return (oProp.getDisplayMode() == ClientConfig.DISPLAY_MODE_LOCKED);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("getConfigProperty: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
        return false;
    }

    /**
     * Set the value for a configurable property in the client.
     * 
     * @param iPropId
     *            Identifier for the desired property, as defined for the
     *            application.
     * @param oValue
     *            Integer, String, or Boolean object indicating the new value.
     */
    public void setConfigProperty(int iPropId, Object oValue) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: setConfigProperty", MocaLog.eMocaLogLevel.Everything);
        checkClientState(CLIENT_ANY_STATE);
        boolean bValueSet = false;
        // Starts as true so that a failure in the try block, which always leaves by throwing,
        // never reaches the final check with stale flags. After a normal pass, it holds whether
        // the value differed from the stored one.
        boolean bValueChanged = true;
        // This check runs before the try block, so its own state or lookup failures reach the
        // caller directly, and a display-only property is rejected before any value checks,
        // including the null check.
        if (propertyIsDisplayOnly(iPropId)) {
            throw new MessagingClientException(14804, "Property is display only");
        }
        try {
            ClientConfig oCfg = getClientApp().getConfig();
            if (oValue == null) {
                throw new MessagingClientException(14805, "setConfigProperty: ERROR: value cannot be null.");
            }

            if (oValue instanceof String) {
                MocaLog.getLog().logMessage("MessagingClientLib: setConfigProperty (" + Integer.toString(iPropId) + "): " + (String) oValue, MocaLog.eMocaLogLevel.Detailed);
                bValueChanged = oCfg.checkPropertyChanged(iPropId, (String) oValue, null);
                if (bValueChanged) {
                    bValueSet = oCfg.setPropertyValueByClient(iPropId, (String) oValue);
                }
            }
            else if (oValue instanceof Integer) {
                MocaLog.getLog().logMessage("MessagingClientLib: setConfigProperty (" + Integer.toString(iPropId) + "): " + ((Integer) oValue).toString(), MocaLog.eMocaLogLevel.Detailed);
                bValueChanged = oCfg.checkPropertyChanged(iPropId, ((Integer) oValue).toString(), null);
                if (bValueChanged) {
                    bValueSet = oCfg.setPropertyValueByClient(iPropId, ((Integer) oValue).intValue());
                }
            }
            else if (oValue instanceof Boolean) {
                MocaLog.getLog().logMessage("MessagingClientLib: setConfigProperty (" + Integer.toString(iPropId) + "): " + ((Boolean) oValue).toString(), MocaLog.eMocaLogLevel.Detailed);
                // Booleans are compared as "1" or "0", matching how isConnectionModified compares
                // property 20, but are stored through the boolean setter.
                String sBoolStr = ((Boolean) oValue).booleanValue() ? "1" : "0";
                bValueChanged = oCfg.checkPropertyChanged(iPropId, sBoolStr, null);
                if (bValueChanged) {
                    bValueSet = oCfg.setPropertyValueByClient(iPropId, ((Boolean) oValue).booleanValue());
                }
            }
            else {
                throw new MessagingClientException(14804, "setConfigProperty: ERROR: Invalid property value type.");
            }

            // Commit happens only when the setter reports success, so an unchanged or refused
            // value writes nothing.
            if (bValueSet) {
                oCfg.commit();
            }
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("setConfigProperty: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }

        // Reached only when the value differed but setPropertyValueByClient returned false. An
        // unchanged value returns quietly here, even on a display-only property.
        if (bValueChanged && !bValueSet) {

            Property oProp = getClientApp().getConfig().getProperty(iPropId, true);
            String sMsg;
            if (oProp.getDisplayMode() == ClientConfig.DISPLAY_MODE_LOCKED) {
                sMsg = "setConfigProperty: Property is locked. ID = " + iPropId;
            }
            else {
                sMsg = "setConfigProperty: Unable to set value. ID = " + iPropId;
            }
            throw new MessagingClientException(14804, sMsg);
        }
    }

    public static final int CAPABLE_HWA = 0x01;
    /**
     * Static, so the value is shared by every instance, including one rebuilt by resetForTesting.
     */
    private static int m_iCapabilities = 0;

    /** Sets the client capabilities; the value is not saved until startClient. */
    public void SetCapabilities(int iCapabilities) {
        m_iCapabilities = iCapabilities;
    }

    /**
     * Bit 0x01 (CAPABLE_HWA) is stored as Boolean property 3300. For example,
     * SetCapabilities(0x03) stores true and 0x02 stores false. Failures are ignored, so
     * startClient never fails here.
     */
    private void SaveCapabilities() {
        boolean bCapable = ((m_iCapabilities & CAPABLE_HWA) != 0);
        try {
            this.setConfigProperty(PropertyID.CAPABLE_APP_SUPPORT_HWA, new Boolean(bCapable));
        }
        catch (Exception ex) {
            // Ignored.
        }
    }

    /**
     * Provide configuration properties the client needs to connect to the
     * server.
     * 
     * @param sServer
     *            Network URL or IP address of the SUP management node.
     * @param iPort
     *            TCP port for the requested SUP cluster.
     * @param sCompanyId
     *            SUP cluster identifier.
     * @param sUser
     *            SUP user name for the device.
     * @param sActCode
     *            SUP activation code for the device.
     **/
    public void setConnectionProperties(String sServer, int iPort, String sCompanyId, String sUser, String sActCode) throws MessagingClientException {
        try {
            String sUrlSuffix = "";
            ClientConfig oCfg = getClientApp().getConfig();
            Property oProp = oCfg.getProperty(PropertyID.CONNECTION_USE_HTTPS, true);

            // The stored value is compared with Boolean.TRUE, so any value other than an equal
            // Boolean counts as false.
            boolean bUseHttps = ((oProp.getValue()).equals(Boolean.TRUE)) ? true : false;

            oProp = oCfg.getProperty(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, true);
            sUrlSuffix = (String) oProp.getValue();

            setConnectionProperties(sServer, iPort, sCompanyId, sUser, sActCode, bUseHttps, sUrlSuffix);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("setConnectionProperties: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Provide configuration properties the client needs to connect to the
     * server. Includes URL suffix and https.
     * 
     * @param sServer
     *            Network URL or IP address of the SUP management node.
     * @param iPort
     *            TCP port for the requested SUP cluster.
     * @param sCompanyId
     *            SUP cluster identifier.
     * @param sUser
     *            SUP user name for the device.
     * @param sActCode
     *            SUP activation code for the device.
     * @param bUseHttps
     *            Whether to use a secure connection (https) to reach the SUP
     *            server, or a standard http connection.
     * @param sUrlSuffix
     *            URL suffix for the SUP application created to accept the
     *            client's connections.
     **/
    public void setConnectionProperties(String sServer, int iPort, String sCompanyId, String sUser, String sActCode, boolean bUseHttps, String sUrlSuffix) throws MessagingClientException {
        // The activation code is masked in the log; the other values are logged as given.
        MocaLog.getLog().logMessage("MessagingClientLib: setConnectionProperties: " + sServer + ", " + iPort + ", " + sCompanyId + ", " + sUser + ", " + "****" + ", " + bUseHttps + ", " + sUrlSuffix,
                MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_ANY_STATE);
        try {
            // Version info will become obsolete any time the connection
            // configuration changes.
            ServerVersionInfo.reset();

            ClientConfig oCfg = getClientApp().getConfig();
            // The comparison must be made before the setters below, because once the new values
            // are written it would always report no change. It reports false while the
            // configuration is not yet initialized, so a first-time setup skips the reset steps.
            boolean bConnectionModified = isConnectionModified(sServer, iPort, sCompanyId, sUser, sActCode, bUseHttps, sUrlSuffix);

            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, sServer);
            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, iPort);
            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_COMPANY_ID, sCompanyId);
            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_USER_NAME, sUser);
            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_ACTIVATION_CODE, sActCode);
            oCfg.setPropertyValueByClient(PropertyID.CONNECTION_USE_HTTPS, bUseHttps);
            oCfg.setPropertyValueByClient(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, sUrlSuffix);

            oCfg.commit();

            if (bConnectionModified) {
                MocaLog.getLog().logMessage("MessagingClientLib: setConnectionProperties - server configuration changes detected!", MocaLog.eMocaLogLevel.Normal);

                HomingCookieManager.getInstance().setHomingCookie(null);

                ClientApp.clearClientCertificateInfo();

                // This goes through setConfigProperty, so it is skipped when 10301 already holds
                // "", and it throws 14804 when the property is display-only.
                setConfigProperty(PropertyID.ADVANCED_SERVER_VERSION, "");

                // Version info will become obsolete any time the connection
                // configuration changes.
                ServerVersionInfo.reset();

                // Restarting here lets a running client pick up the new server settings; see
                // handleConnectionChange.
                handleConnectionChange();
            }
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("setConnectionProperties: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Provision the application and device identifier to prepare for
     * application startup.
     * 
     * @param sFilePath Path of a local provisioning file.
     * 
     * @throws MessagingClientException
     *             Provisioning failed.
     */
    public void provisionApplicationIfRequired(String sFilePath) throws MessagingClientException {
        provisionFromLocalFile(sFilePath, true);
    }

    /**
     * Provision the application using a locally stored file.
     */
    private void provisionFromLocalFile(String sFilePath, boolean bFailIfConfigured) throws MessagingClientException {
        boolean bProvisionSuccess = false;
        try {
            String sMsg = "MessagingClientLib: provisionFromLocalFile (" + sFilePath + "): ";

            // Check for host devices that could not have been previously
            // configured.
            boolean bIsConfigured = getInstance().isConfigured();

            if (bIsConfigured) {
                if (bFailIfConfigured) {
                    sMsg += "Already configured - operation invalid.";
                    MocaLog.getLog().logMessage(sMsg, MocaLog.eMocaLogLevel.Normal);
                    throw new MessagingClientException(14810, sMsg);
                }
                sMsg += "Already configured - re-provision not supported.";
                MocaLog.getLog().logMessage(sMsg, MocaLog.eMocaLogLevel.Normal);
                throw new MessagingClientException(14810, sMsg);
            }

            // A null or empty path skips the existence check and is handed to provisionDevice
            // unchanged.
            if (sFilePath != null && sFilePath.length() != 0 && PlatformUtils.fileExists(sFilePath) == false) {
                sMsg += "File path not found.";
                MocaLog.getLog().logMessage(sMsg, MocaLog.eMocaLogLevel.Normal);
                throw new MessagingClientException(14817, sMsg);
            }

            MocaLog.getLog().logMessage(sMsg + "Not yet configured - to try provision.", MocaLog.eMocaLogLevel.Normal);

            MocaLog.getLog().logMessage(sMsg, MocaLog.eMocaLogLevel.Normal);

            ClientProvision oProvision = new ClientProvision();
            bProvisionSuccess = oProvision.provisionDevice(sFilePath);

        }
        catch (MessagingClientException e) {
            throw e;
        }
        catch (Exception e) {
            String sError = "Exception while provisioning: " + e.toString();
            MocaLog.getLog().logMessage(sError, e, MocaLog.eMocaLogLevel.Normal);

            throw new MessagingClientException(14815, sError);
        }

        // A provisionDevice result of false, with no exception, is also reported as 14815.
        if (bProvisionSuccess == false) {
            throw new MessagingClientException(14815, "provisionFromLocalFile: Failed to import provisioning data.");
        }
    }

    /**
     * Check if the connection properties currently used by the client differ
     * from those provided to this method.
     * 
     * @param sServer
     *            Network URL or IP address of the SUP management node.
     * @param iPort
     *            TCP port for the requested SUP cluster.
     * @param sCompanyId
     *            SUP cluster identifier.
     * @param sUser
     *            SUP user name for the device.
     * @param sActCode
     *            SUP activation code for the device.
     **/
    public boolean isConnectionModified(String sServer, int iPort, String sCompanyId, String sUser, String sActCode) {
        ClientConfig oCfg = getClientApp().getConfig();
        boolean bConnectionModified = false;
        if (oCfg.isInitialized()) {
            if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_SERVER_NAME, sServer, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_SERVER_PORT, Integer.toString(iPort), null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_COMPANY_ID, sCompanyId, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_USER_NAME, sUser, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_ACTIVATION_CODE, sActCode, null)) {
                bConnectionModified = true;
            }
        }
        return bConnectionModified;
    }

    /**
     * Check if the connection properties currently used by the client differ
     * from those provided to this method. Includes check for URL suffix and
     * https.
     * 
     * @param sServer
     *            Network URL or IP address of the SUP management node.
     * @param iPort
     *            TCP port for the requested SUP cluster.
     * @param sCompanyId
     *            SUP cluster identifier.
     * @param sUser
     *            SUP user name for the device.
     * @param sActCode
     *            SUP activation code for the device.
     * @param bUseHttps
     *            Whether to use a secure connection (https) to reach the SUP
     *            server, or a standard http connection.
     * @param sUrlSuffix
     *            URL suffix for the SUP application created to accept the
     *            client's connections.
     **/
    private boolean isConnectionModified(String sServer, int iPort, String sCompanyId, String sUser, String sActCode, boolean bUseHttps, String sUrlSuffix) {
        ClientConfig oCfg = getClientApp().getConfig();
        // Encoded as "1" or "0", the same form setConfigProperty uses for booleans, so an
        // unchanged flag compares equal.
        String sUseHttps = bUseHttps ? "1" : "0";
        boolean bConnectionModified = false;
        if (oCfg.isInitialized()) {
            if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_SERVER_NAME, sServer, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_SERVER_PORT, Integer.toString(iPort), null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_COMPANY_ID, sCompanyId, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_USER_NAME, sUser, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_ACTIVATION_CODE, sActCode, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.CONNECTION_USE_HTTPS, sUseHttps, null)) {
                bConnectionModified = true;
            }
            else if (oCfg.checkPropertyChanged(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, sUrlSuffix, null)) {
                bConnectionModified = true;
            }
        }
        return bConnectionModified;
    }

    /**
     * Delete the stored server verification key and the server keys held in
     * the key store.
     */
    public void clearServerVerificationKey() throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: clearServerVerificationKey", MocaLog.eMocaLogLevel.Everything);
        checkClientState(CLIENT_ANY_STATE);
        try {
            // The stored key property 10004 is deleted and committed before the key store is
            // cleared.
            ClientConfig oCfg = getClientApp().getConfig();
            oCfg.deleteProperty(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY);
            oCfg.commit();
            TmServerKeys.clearKeysFromStore();
            MocaLog.getLog().logMessage("clearServerVerificationKey completed.", MocaLog.eMocaLogLevel.Normal);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("clearServerVerificationKey: exception: ", e, MocaLog.eMocaLogLevel.Normal);
            handleException(e);
        }
    }

    /**
     * Clears cached server keys and restarts the client unless it is shut down; a shut-down client
     * picks up the new settings on its next init.
     */
    private void handleConnectionChange() throws Exception {
        getClientApp().getConfig();

        TmServerKeys.clearKeysFromStore();

        // Read before checkClientState. That call allows CLIENT_SHUTDOWN, so it does not
        // auto-init, and a shut-down client stays that way and is not restarted.
        boolean bWasShutdown = (m_iClientState == CLIENT_SHUTDOWN);

        checkClientState(CLIENT_SHUTDOWN | CLIENT_INITIALIZED | CLIENT_STARTED);

        if (!bWasShutdown) {
            restartClient();
        }

    }

    /**
     * Add trace or log files for upload to the server for analysis.
     * 
     * @param sDirectory
     *            Absolute directory where file to be transferred, including the
     *            path, e.g., <i>T:\Support\My Application</i>.
     * @param sFilename
     *            Name of the file to be uploaded, e.g.,<i>mytrace.txt</i>.
     */
    public synchronized void addTraceFileForUpload(String sDirectory, String sFilename) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: addTraceFileForUpload", MocaLog.eMocaLogLevel.Everything);

        checkClientState(CLIENT_ANY_STATE);
        try {
            FileTransfer.addTraceFileForUpload(sDirectory, sFilename);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("addTraceFileForUpload: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Add an observer for connection state changes.
     * 
     * @see com.sybase.mo.MessagingClientListeners.ConnectionStateListener
     */
    public void addConnectionStateListener(MessagingClientListeners.ConnectionStateListener oListener) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: addConnectionStateListener", MocaLog.eMocaLogLevel.Detailed);
        checkClientState(CLIENT_INITIALIZED);
        try {
            m_oListenerManager.addConnectionStateListener(oListener);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("addConnectionStateListener: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Add an observer for push notifications.
     * 
     * @see com.sybase.mo.MessagingClientListeners.PushNotificationListener
     */
    public void addPushNotificationListener(MessagingClientListeners.PushNotificationListener oListener) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: addPushNotificationListener", MocaLog.eMocaLogLevel.Detailed);
        // The client does not have to be initialized here. This method can be
        // called before the client is started, or even if the client does not
        // have a valid server configuration yet.
        try {
            if (m_lstPushNotificationListeners.contains(oListener)) {
                MocaLog.getLog().logMessage("addPushNotificationListener: listener already exists", MocaLog.eMocaLogLevel.Detailed);
                return;
            }

            m_lstPushNotificationListeners.addElement(oListener);
            m_oClientApp.checkPushListenerState();

        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("addPushNotificationListener: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }

        // On BlackBerry this also runs when the add above failed. It starts a new PushListener
        // thread when none exists or the old one has ended.
        if (PlatformUtils.isBlackBerry() && ((m_oPushListenerThread == null) || (!m_oPushListenerThread.isAlive()))) {
            m_oPushListenerThread = new PushListener();
            m_oPushListenerThread.start();
        }
    }

    public void test_notifyPushNotificationListeners(Hashtable hashArgs) {
        notifyPushNotificationListeners(hashArgs);
    }

    /**
     * Returns 1 as soon as any listener returns 1, and listeners after it are not called.
     * Otherwise it returns 0, meaning a server connection is needed; this includes when no
     * listeners are registered. A listener that throws is logged and skipped, so one faulty
     * listener does not block the rest.
     */
    protected int notifyPushNotificationListeners(Hashtable hashArgs) {
        // Notify all registered listeners, and get their response. If ANY of
        // them reports the message as processed, no further action is
        // required. Otherwise a connection to the server is indicated (though
        // there is still no guarantee this will result in the same message).

        boolean bConnectNowNeeded = true;
        MocaLog.getLog().logMessage("notifyPushNotificationListeners count: " + m_lstPushNotificationListeners.size(), MocaLog.eMocaLogLevel.Everything);
        for (int i = 0; i < m_lstPushNotificationListeners.size(); i++) {
            try {
                int iListenerReturn = ((MessagingClientListeners.PushNotificationListener) m_lstPushNotificationListeners.elementAt(i)).onPushNotification(hashArgs);
                MocaLog.getLog().logMessage("Registered listener " + i + " returned " + iListenerReturn + " in response to notification.", MocaLog.eMocaLogLevel.Everything);
                if (iListenerReturn == 1) {
                    bConnectNowNeeded = false;
                    break;
                }
            }
            catch (Exception x) {
                MocaLog.getLog().logMessage("notifyPushNotificationListeners: unexpected exception from listener ", x, MocaLog.eMocaLogLevel.Normal);
            }
        }

        if (bConnectNowNeeded) {
            MocaLog.getLog().logMessage("No registered listener handled message.  Connection to server required.", MocaLog.eMocaLogLevel.Everything);
            return 0;
        }
        else {
            MocaLog.getLog().logMessage("Registered listener handled message.  No connection to server required.", MocaLog.eMocaLogLevel.Normal);
            return 1;
        }

    }

    /**
     * Add an observer for client configuration property changes.
     * 
     * @see com.sybase.mo.MessagingClientListeners.ConfigurationChangeListener
     */
    public void addConfigurationChangeListener(MessagingClientListeners.ConfigurationChangeListener oListener) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: addConfigurationChangeListener", MocaLog.eMocaLogLevel.Everything);
        checkClientState(CLIENT_INITIALIZED);
        try {
            m_oListenerManager.addConfigurationChangeListener(oListener);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("addConfigurationChangeListener: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Add an observer for client initialization events.
     * 
     * @see com.sybase.mo.MessagingClientListeners.ClientInitializeListener
     */
    public void addClientInitializeListener(MessagingClientListeners.ClientInitializeListener oListener) throws MessagingClientException {
        MocaLog.getLog().logMessage("MessagingClientLib: addClientInitializeListener", MocaLog.eMocaLogLevel.Everything);
        checkClientState(CLIENT_INITIALIZED);
        try {
            m_oListenerManager.addClientInitializeListener(oListener);
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("addClientInitializeListener: exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            handleException(e);
        }
    }

    /**
     * Log a message using the client logging facilities.
     * 
     * @param sMessage
     *            A description to be logged.
     * @param iLevel
     *            Severity of the message: 1 or lower is logged as Normal, 2 as
     *            Detailed, and higher values as Everything.
     */
    public void log(String sMessage, int iLevel) {
        // Maps a numeric level to a log level: 0 or -5 logs as Normal, 2 as Detailed, and 3 or 7
        // as Everything.
        if (iLevel <= 1)
            MocaLog.getLog().logMessage(sMessage, MocaLog.eMocaLogLevel.Normal);
        else if (iLevel == 2)
            MocaLog.getLog().logMessage(sMessage, MocaLog.eMocaLogLevel.Detailed);
        else
            MocaLog.getLog().logMessage(sMessage, MocaLog.eMocaLogLevel.Everything);
    }

    /** Returns an array containing the most recent log messages */
    public String[] getClientLogSnapshot() throws MessagingClientException {
        checkClientState(CLIENT_ANY_STATE);
        try {
            return m_oClientApp.getClientLogSnapshot();
        }
        catch (Exception e) {
            MocaLog.getLog().logMessage("MessagingClientLib: getClientLogSnapshot exception: ", e, MocaLog.eMocaLogLevel.Detailed);
            throw new MessagingClientException(14815, e.getMessage());
        }
    }

    /**
     * Get the device ID for this client.
     * 
     * @return Unique device identifier for the client device.
     */
    public String getDeviceID() {
        MocaLog.getLog().logMessage("MessagingClientLib: getDeviceID", MocaLog.eMocaLogLevel.Everything);
        return MoDeviceInfo.getDeviceIdAsString();
    }

    /**
     * Get the product version for the Mobile Office server.
     * 
     * @return The version string of the server product.
     */
    public String getServerVersion() throws MessagingClientException {
        ServerVersionInfo svi = ServerVersionInfo.getInstance();
        String sServerVersion = null;
        try {
            // If a queried value exists, store and return it
            sServerVersion = svi.getServerVersion();
            if (sServerVersion != null && sServerVersion.length() > 0) {
                setConfigProperty(PropertyID.ADVANCED_SERVER_VERSION, sServerVersion);
            }
            else {
                // return the previous value
                Property oProp = getClientApp().getConfig().getProperty(PropertyID.ADVANCED_SERVER_VERSION, true);
                sServerVersion = (String) oProp.getValue();

                // Stored value is missing, check to see if it can be fetched
                // now.
                if (sServerVersion.length() == 0) {
                    if (!isConfigured()) {
                        throw new MessagingClientException(14802, "Connection settings are incomplete.");
                    }
                    svi.refreshVersionInfo();
                    sServerVersion = svi.getServerVersion();
                }
            }
        }
        catch (MessagingClientException mce) {
            throw mce;
        }
        catch (Exception e) {
            throw new MessagingClientException(14815, e.getMessage());
        }
        return sServerVersion;
    }

    /**
     * Get the product version for the Mobile Office client.
     * 
     * @return The version string of the client product.
     */
    public String getClientVersion() {
        return VersionInfo.PRODUCT_VERSION;
    }

    /**
     * Get the application ID provided when the client library instance was
     * created.
     * 
     * @return The application ID associated with this client.
     */
    public String getAppID() {
        return SharedUtils.getSupAppId();
    }

    /**
     * Get the store manager for a PIM data store.
     * 
     * @return Store manager instance for the PIM data.
     */
    public synchronized PimStoreManager getPimStoreManager() {
        MocaLog.getLog().logMessage("MessagingClientLib: getPimStoreManager", MocaLog.eMocaLogLevel.Everything);
        if (SharedUtils.getSupAppId() == null) {
            MocaLog.getLog().logMessage("MessagingClientLib: ERROR: App ID not set!", MocaLog.eMocaLogLevel.Normal);
            throw new PimRuntimeException("Application ID must be set before getting PimStoreManager.");
        }

        if (m_oPimStoreManager == null) {
            m_oPimStoreManager = new PimStoreManagerImpl();
        }
        return m_oPimStoreManager;
    }

    /**
     * Returns the client application, creating it if needed.
     */
    ClientApp getClientApp() {
        if (m_oClientApp == null) {
            m_oClientApp = new ClientApp();
        }
        return m_oClientApp;
    }

    /** Logs a client event using the specified classification value. */
    public void logClientEvent(int iEventCode) {
        getClientApp().logClientEvent(iEventCode);
    }

    /**
     * Logs a client error using the specified classification value and optional
     * message.
     */
    public void logClientError(int iErrorCode, String sAlternateMessage) {
        getClientApp().logClientError(iErrorCode, sAlternateMessage);
    }

    /** Logs a client error using the specified classification value. */
    public void logClientError(int iErrorCode) {
        getClientApp().logClientError(iErrorCode);
    }

    /**
     * Deletes the application data associated with this client.
     * <b>Not supported on Android.</b>
     */
    public void deleteAllData() throws MessagingClientException {
        try {
            if (!PlatformUtils.isBlackBerry()) {
                throw new MessagingClientException(14818, "Method deleteAllData is not supported for Android.");
            }
            else {
                SharedUtils.deleteAllData();
            }
        }
        catch (Exception ex) {
            MocaLog.getLog().logMessage("MessagingClient deleteAllData exception: " + ex.getMessage(), MocaLog.eMocaLogLevel.Normal);
            throw new MessagingClientException(14816, ex.getMessage());
        }
    }

    /**
     * Get the internal MocaClient instance.
     */
    public MocaClient getMocaClient() {
        return getClientApp().getMocaClient();
    }

    public final static int getClientAppDefaultTimeout() {
        return ClientApp.ROBIE_DEFAULT_MO_TIMEOUT;
    }

    /**
     * Allows other components in this package to access the settings object.
     */
    private ClientConfig getConfig() {
        // Verify client has not been shutdown in this instance
        if (m_iClientState == CLIENT_SHUTDOWN) {
            try {
                initClient();
            }
            catch (MessagingClientException e) {
                MocaLog.getLog().logMessage(e.getMessage(), MocaLog.eMocaLogLevel.Normal);
            }
        }

        return getClientApp().getConfig();
    }

    /** Register a callback function to handle notices of wrong client certificate */
    public static synchronized void setCertificateChallengeListener(MessagingClientListeners.CertificateChallengeListener oListener) throws MessagingClientException {
        // Android only; other platforms get 14818.
        if(PlatformUtils.isAndroid()){
            ClientApp.setCertificateChallengeListener(oListener);
        }
        else{
           throw new MessagingClientException(14818, "Not supported on BlackBerry platform"); 
        }
    }

    /** Register a callback function to handle HTTP authentication challenges */
    public static synchronized void setHTTPAuthChallengeListener(MessagingClientListeners.HTTPAuthChallengeListener oListener) throws MessagingClientException {
        HTTPAuthManager.getInstance().setChallengeListener(oListener);
    }

    /** Provide update to HTTP header and cookies to be added to every client request */
    public static synchronized void setHTTPHeaders(Hashtable oHeaders, Hashtable oCookies) throws MessagingClientException {
        HTTPAuthManager.getInstance().setHTTPHeadersAndCookies(oHeaders, oCookies);
    }

    /** Get the Hash Table containing the Cookies for current domain-path */
    public static synchronized Hashtable getCookiesByHostPath(String host, String path) {
    	return HTTPAuthManager.getInstance().getCookiesByDomainPath(host, path);
    }

    /** Register a callback function to receive notices about expired token errors */
    public static synchronized void setTokenErrorListener(MessagingClientListeners.TokenErrorListener oListener) throws MessagingClientException {
        HTTPAuthManager.getInstance().setTokenErrorListener(oListener);
    }

    /** Register a callback function to receive notices about HTTP errors */
    public static synchronized void setHTTPErrorListener(MessagingClientListeners.HTTPErrorListener oListener) throws MessagingClientException {
        HTTPAuthManager.getInstance().setHTTPErrorListener(oListener);
    }

    /** Register a callback function to receive notices about server requests */
    public static synchronized void setRequestListener(MessagingClientListeners.RequestListener oListener) throws MessagingClientException {
        TmSession.setRequestListener(oListener);
    }
    
    /**
     * Register a callback function to handle notices of trusted CA failure and
     * getting HTTPS client certificates and keys
     */
    public static synchronized void setHTTPSClientCertificateListener(MessagingClientListeners.HTTPSClientCertificateListener oListener) throws MessagingClientException {
        // Android only; other platforms get 14818.
        if(PlatformUtils.isAndroid()){
            ClientApp.setHTTPSClientCertificateListener(oListener);
        }
        else{
           throw new MessagingClientException(14818, "Not supported on BlackBerry platform"); 
        }
    }
    
    /**
     * Register a callback function to receive notices about HTTPS errors.
     * These listeners are kept across client restarts.
     */

    static Vector _httpsErrorListeners = new Vector();

    public static synchronized void addHTTPSErrorListener(MessagingClientListeners.HTTPSErrorListener oListener) throws MessagingClientException {
        // Adding the same listener twice is ignored, by equals.
        if (_httpsErrorListeners.contains(oListener)) {
            MocaLog.getLog().logMessage("addHTTPSErrorListener: listener already exists", MocaLog.eMocaLogLevel.Detailed);
            return;
        }
        _httpsErrorListeners.addElement(oListener);
    }
    
    /** Clear the client certificate information. */
    public static void clearClientCertInfo() {
        ClientApp.clearClientCertificateInfo();
    }

    /** Report client's certificate is invalid */
    public void OnCientCertificateError(String strErrorMessage) {
        MocaLog.getLog().logMessage("OnCientCertificateError: error code is 7200 and error message is " + strErrorMessage, MocaLog.eMocaLogLevel.Detailed);
        // Every registered listener is called with code 7200. An exception from one listener stops
        // the loop and reaches the caller.
        for (int i = 0; i < _httpsErrorListeners.size(); i++) {
            MessagingClientListeners.HTTPSErrorListener httpsErrorListener = (MessagingClientListeners.HTTPSErrorListener) _httpsErrorListeners.elementAt(i);
            httpsErrorListener.onHTTPSError(MoExceptionMessages.CLIENT_CERTIFICATE_INVALID, "client's certificate is invalid:" + strErrorMessage);
        }
    }

    /** Reports server's certificate is invalid */
    public void OnServerCertificateError() {
        MocaLog.getLog().logMessage("OnServerCertificateError: error code is 7200", MocaLog.eMocaLogLevel.Detailed);
        // Server certificate failures reach listeners as code 7201, while client certificate
        // failures use 7200.
        for (int i = 0; i < _httpsErrorListeners.size(); i++) {
            MessagingClientListeners.HTTPSErrorListener httpsErrorListener = (MessagingClientListeners.HTTPSErrorListener) _httpsErrorListeners.elementAt(i);
            httpsErrorListener.onHTTPSError(MoExceptionMessages.SERVER_CERTIFICATE_INVALID, "server's certificate is invalid");
        }
    }

    private static MessagingClientLib s_oClientLib;
    private static Object s_oSync = new Object();
    private ListenerManager m_oListenerManager;
    private Vector m_lstMocaObjects = new Vector();
    private Vector m_lstMocaAsyncResponses = new Vector();
    private Vector m_lstPushNotificationListeners = new Vector();
    private PushListener m_oPushListenerThread;
    private ClientApp m_oClientApp;
    private PimStoreManager m_oPimStoreManager;

    private static final int CLIENT_SHUTDOWN = 0x01;
    private static final int CLIENT_INITIALIZED = 0x02;
    private static final int CLIENT_STARTED = 0x04;
    private static final int CLIENT_RESTARTING = 0x08;
    private static final int CLIENT_ANY_STATE = 0x0F;
    private int m_iClientState;

    private Object stateLock;
    private Object initLock;

    /**
     * Gate used by almost every public call; each state is one bit and iAllowedStates is a mask of
     * them, so CLIENT_INITIALIZED | CLIENT_STARTED accepts either state and CLIENT_ANY_STATE
     * (0x0F) accepts all four. A ClientApp is recreated first when shutdownClient has dropped it,
     * so callers can read configuration even after shutdown. A wrong state ends in
     * MessagingClientException 14810, with a message naming the current state.
     */
    private void checkClientState(int iAllowedStates) throws MessagingClientException {
        synchronized (stateLock) {
            if (m_oClientApp == null) {
                MocaLog.getLog().logMessage("MessagingClientLib: checkClientState new ClientApp", MocaLog.eMocaLogLevel.Everything);
                m_oClientApp = new ClientApp();
            }
        
            // A shutdown client is initialized first unless the shutdown state
            // is allowed
            if (m_iClientState == CLIENT_SHUTDOWN) {
                if ((iAllowedStates & CLIENT_SHUTDOWN) == 0) {
                    MocaLog.getLog().logMessage("MessagingClientLib: checkClientState initClient", MocaLog.eMocaLogLevel.Everything);
                    // initClient will update the state, as needed
                    initClient();
                }
            }

            // This runs after any auto-init, so it sees the state initClient left behind. A
            // configured client becomes CLIENT_INITIALIZED and passes a CLIENT_INITIALIZED check,
            // but still fails a CLIENT_STARTED-only check.
            if ((iAllowedStates & m_iClientState) == 0) {
                // The client must be in the specified state.
                String sMsg;
                if ((m_iClientState & CLIENT_SHUTDOWN) != 0) {
                    sMsg = "Client state error. Client is shutdown";
                }
                else if ((m_iClientState & CLIENT_INITIALIZED) != 0) {
                    sMsg = "Client state error. Client is initialized, but not started.";
                }
                else if ((m_iClientState & CLIENT_STARTED) != 0) {
                    sMsg = "Client state error. Client is already started.";
                }
                else if ((m_iClientState & CLIENT_RESTARTING) != 0) {
                    sMsg = "Client state error. Client is restarting.";
                }
                else {
                    sMsg = "Unknown client state.";
                }
                MocaLog.getLog().logMessage(sMsg, MocaLog.eMocaLogLevel.Normal);
                throw new MessagingClientException(14810, sMsg);
            }
        }
    }

    /**
     * Maps every failure to MessagingClientException. An MoException is wrapped, an existing
     * MessagingClientException is rethrown unchanged (so its code, for example 14802 or 14805,
     * survives), and anything else becomes 14899 with the original message. It always throws, so
     * code after a call in a catch block runs only when no exception occurred.
     */
    private void handleException(Exception e) throws MessagingClientException {
        if (e instanceof MoException) {
            throw new MessagingClientException((MoException) e);
        }
        else {
            if (e instanceof MessagingClientException) {
                throw (MessagingClientException) e;
            }
            else
                throw new MessagingClientException(14899, e.getMessage());
        }
    }
}
