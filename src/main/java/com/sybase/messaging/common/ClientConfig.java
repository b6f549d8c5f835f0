package com.sybase.messaging.common;

import com.sybase.messaging.common.persist.Property;
import com.sybase.mo.MessagingClientListeners;

import java.util.Calendar;
import java.util.Vector;

/**
 * Facade over one shared ClientConfigImpl; every call is forwarded to whatever instance
 * getInstance() holds at that moment.
 */
public class ClientConfig {
	
	public static final int RESTART_FLAG_NONE = 0;
	public static final int RESTART_FLAG_SETTINGS_EXCHANGE = 1;
	public static final int RESTART_FLAG_SYNC_AGENT = 2;

	// flag for no defaults restored
	public static final int RESTORE_DEFAULTS_NONE = 0;
	// flag for logic defaults to be restored
	public static final int RESTORE_DEFAULTS = 4;
	
	public static final int DISPLAY_MODE_NORMAL = 0;
	public static final int DISPLAY_MODE_LOCKED = 1;

    /**
     * Created eagerly at class load, so getInstance() never returns null; reset() swaps it for a
     * fresh one.
     */
    private static ClientConfigImpl s_oInstance = new ClientConfigImpl();

	/**
	 * Commits any changes made locally to the client configuration
	 *
	 * @see #deleteProperty
	 * @see #setPropertyValueByClient(int, String)
	 * @see #setPropertyValueByClient(int, int)
	 * @see #setPropertyValueByClient(int, boolean)
	 *
	 */
	public synchronized void commit() {
		// Instance methods lock this facade object, while getInstance() locks the class, so two
		// facade objects do not serialise against each other.
		getInstance().commit();
	}
	
	/**
	 * <p>A Property is determined to have a pending update if it's value has been 
	 * changed, but the current value has not yet been communicated to the server.</p> 
	 * 
	 * <p>Used by the Mobile Agent to clear the client configuration pending updates 
	 * after updates have been successfully sent to the server </p>
	 * @see Property
	 *
	 */
	public synchronized void resetPendingUpdate() {
		getInstance().resetPendingUpdate();
	}
	
	/**
	 * Returns a Property object for the specified property ID.  Note the caller must not 
	 * modify the returned Property object directly.  Property value changes should be made
	 * using the {@link com.sybase.messaging.common.ClientConfig#setPropertyValueByClient
	 * setPropertyValueByClient()} method of this class. 
	 * 
	 * @param iPropertyID		Client configuration property ID
	 * @param bAllowReturnDefault True to allow lookup of default value
	 * @return
	 * 				The Property value or null if the property is not found
     * @see com.sybase.messaging.common.ClientConfig#setPropertyValueByClient
     * @see com.sybase.messaging.common.ClientConfig#setPropertyByServer
     * @see MessagingProperties.Client
     *
     */
	public synchronized Property getProperty(int iPropertyID, boolean bAllowReturnDefault) {
		return getInstance().getProperty(iPropertyID, bAllowReturnDefault);
	}
	
	/**
	 * Test the new value for the specified property.  A ClientConfigValidationException is thrown
	 * if the value does not pass validation.
	 * 
	 * @param iPropertyID		ID of the property being validated
	 * @param oValue			New value for the property
	 * 
	 * @throws 					{@link com.sybase.messaging.common.ClientConfigValidationException}
	 */
	public synchronized void validatePropertyValue(int iPropertyID, Object oValue) {
		getInstance().validatePropertyValue(iPropertyID, oValue);
	}
	
	/**
	 * Set the property value for the specified Property ID.  Note that calling methods should use this method, {@link 
	 * com.sybase.messaging.common.ClientConfig#getProperty getProperty()}, and {@link 
	 * com.sybase.messaging.common.persist.Property properties} in order to ensure interoperability 
	 * between client and server applications.
	 * 
	 * <p>Property values set locally on the client will be sent to the server
	 * when client configuration is synched with the server.</p>
	 * 
	 * <p>Examples of client configuration property IDs can be found as static values in 
	 * {@link MessagingProperties.Client}</p>
	 * 
	 * @param iPropertyID
     *                The specified Property ID 
	 * per MessagingProperties.Client for a list of valid Property IDs.
	 * @param oValue
     *                The value to assign to the specified Property ID
	 * @return Boolean True successful property value update
     * @see #setPropertyByServer
     * @see #getProperty
     * @see #deleteProperty
     * @see MessagingProperties.Client
     */
	public synchronized boolean setPropertyValueByClient(int iPropertyID, String oValue) {
		return getInstance().setPropertyValueByClient(iPropertyID, oValue);
	}
	
	/**
	 * Set the property value for the specified Property ID.  Note that calling methods should use this method, {@link 
	 * com.sybase.messaging.common.ClientConfig#getProperty getProperty()}, and {@link 
	 * com.sybase.messaging.common.persist.Property properties} in order to ensure interoperability 
	 * between client and server applications.
	 * 
	 * <p>Property values set locally on the client will be sent to the server
	 * when client configuration is synched with the server.</p>
	 * 
	 * <p>Examples of client configuration property IDs can be found as static values in 
	 * {@link MessagingProperties.Client}</p>
	 * 
	 * @param iPropertyID
     *                The specified Property ID 
	 * per MessagingProperties.Client for a list of valid Property IDs.
	 *  @param bValue
     *                The value to assign to the specified Property ID
	 * @return Boolean True for successful property value update 
     * @see #setPropertyByServer
     * @see #getProperty
     * @see #deleteProperty
     * @see MessagingProperties.Client
     */
	public synchronized boolean setPropertyValueByClient(int iPropertyID, boolean bValue) {
		return getInstance().setPropertyValueByClient(iPropertyID, bValue);
	}
	
	/**
	 * Set the property value for the specified Property ID.  Note that calling methods should use this method, {@link 
	 * com.sybase.messaging.common.ClientConfig#getProperty getProperty()}, and {@link 
	 * com.sybase.messaging.common.persist.Property properties} in order to ensure interoperability 
	 * between client and server applications.
	 * 
	 * <p>Property values set locally on the client will be sent to the server
	 * when client configuration is synched with the server.</p>
	 * 
	 * <p>Examples of client configuration property IDs can be found as static values in 
	 * {@link MessagingProperties.Client}</p>
	 * 
	 * @param iPropertyID
     *                The specified Property ID 
	 * per MessagingProperties.Client for a list of valid Property IDs.
	 * @param iValue
     *                The value to assign to the specified Property ID
	 * @return Boolean True for successful property value update 
     * @see #setPropertyByServer
     * @see #getProperty
     * @see #deleteProperty
     * @see MessagingProperties.Client
     */
	public synchronized boolean setPropertyValueByClient(int iPropertyID, int iValue) {
		return getInstance().setPropertyValueByClient(iPropertyID, iValue);
	}
	
	/**
	 * Set a property for the server.  Used by the mobile agent to set properties received
	 * from the server when client configuration is synchronized with the server.
	 * 
	 * @param cTimestamp
	 * 			Timestamp associated with the client configuration being synchronized
	 * @param oProp
	 * 			New property value being set by the server for the associated timestamp
	 * 
     * @see MessagingProperties.Client
     * @see com.sybase.messaging.common.ClientConfig#setPropertyValueByClient
     */
	public synchronized void setPropertyByServer(Calendar cTimestamp, Property oProp) {
		getInstance().setPropertyByServer(cTimestamp, oProp);
	}
	
	/**
	 * Set the specified property ID as deleted.  The property deletion will 
	 * be committed by calling {@link #commit()}.
	 * 
	 * @param iPropertyID
     *                	The Property ID to delete
	 * per MessagingProperties.Client for a list of valid Property IDs.
	 *
     * @see #commit
     */
	public synchronized void deleteProperty(int iPropertyID) {
		getInstance().deleteProperty(iPropertyID);
	}
	
	/**
	 * Check to see if the client configuration has been initialized
	 * at least once.
	 * 
	 * @return												True is the configuration has been initialized one or more times
     */
	public synchronized boolean isInitialized() {
		return getInstance().isInitialized();
	}
	
	/**
	 * Returns the timestamp of the configuration for this client.
	 * 
	 * @return												Timestamp of the client configuration
     */
	public synchronized Calendar getConfigTimestamp() {
		return getInstance().getConfigTimestamp();
	}
	
	/**
	 * Set the timestamp associated with the system configuration.
	 * 
	 * @param cTimestamp            Timestamp of the configuration
     */
	public synchronized void setConfigTimestamp(Calendar cTimestamp) {
		getInstance().setConfigTimestamp(cTimestamp);
	}
	
	/**
	 * Identify a generated ID for the emulator
	 * @param sDeviceId            	Unique ID used for an Emulator instance.
     */
	public synchronized void setEmulatorDeviceId(String sDeviceId) {
		getInstance().setEmulatorDeviceId(sDeviceId);
	}
	
	/**
	 * Retrieve the generated ID for the emulator.
	 * 
	 * @return Unique ID used for an Emulator instance.
     */
	public synchronized String getEmulatorDeviceId() {
		return getInstance().getEmulatorDeviceId();
	}
	
	/**
	 * Retrieve the integer value indicating if there is a pending restart required 
	 * for a particular operation.
	 * 
	 * @return iRestartFlag         Returns the integer flag used to identify an pending restart
     */
	public synchronized int getRestartFlag() {
		return getInstance().getRestartFlag();
	}
	
	/**
	 * Set the integer value indicating if there is a pending restart required for a particular operation.
	 * @param iRestartFlag          Set the integer flag to identify a specific pending 
	 * restart.  
	 * Restart Flags are defined in this class.
     */
	public synchronized void setRestartFlag(int iRestartFlag) {
		getInstance().setRestartFlag(iRestartFlag);
	}
	
	/**
	 * Retrieve the flag indicating that defaults need to be restored
	 * 
	 * @return iRestoreDefaults         Returns the restore defaults flag
     */
	public synchronized int getRestoreDefaultsFlag() {
		return getInstance().getRestoreDefaultsFlag();
	}
	
	/**
	 * Set the flag indicating that defaults need to be restored.
	 * @param iRestoreDefaults          Set the integer flag identifying whether program needs to restore defaults.
     */
	public synchronized void setRestoreDefaultsFlag(int iRestoreDefaults) {
		getInstance().setRestoreDefaultsFlag(iRestoreDefaults);
	}
	
	/**
	 * Checks whether the specified property has changed.
	 * 
	 * @param iPropId            ID of the property
	 * @param strValue           Value to compare
	 * @param strFolderPath      Folder path of the property
	 * @return                   True if the property has changed
     */
	public synchronized boolean checkPropertyChanged(int iPropId, String strValue, String strFolderPath) {
		return getInstance().checkPropertyChanged(iPropId, strValue, strFolderPath);
	}
	
	/**
	 * Returns the configuration properties that have been updated
	 * locally but not yet synchronized with the server.
	 * 
	 * @return												Vector of properties that the client has updated and hasn't
     *                       updated with the server
     */
	public synchronized Vector<Property> getDirtyProperties() {
		return getInstance().getDirtyProperties();
	}
	
	/**
	 * Clears the dirty properties of the client configuration.
     */
	public synchronized void clearDirtyProperties() {
		getInstance().clearDirtyProperties();
	}
	
	/**
	 * Clears non persistent properties from the client configuration.
	 * 
     */
	public synchronized void clearNonPersistentConfig() {
		getInstance().clearNonPersistentConfig();
	}
	
	/**
	 * Clears all properties from the client configuration.
	 *      @see               Property
     */
	public synchronized void clearConfig() {
		getInstance().clearConfig();
	}
	
	/**
	 * Deletes the entire client configuration store.
	 * This should only be called if the RegistrationStore is also deleted. 
	 *      @see               RegistrationStore
     */
	public static void deleteConfigStore() {
		// Static and unsynchronised, unlike the clearing methods; it only takes the class lock
		// briefly inside getInstance().
		getInstance().deleteConfigStore();
	}
	
	/**
	 * Adds a client configuration change listener
	 * 
	 * @param oListener
	 *                  Registering a ConfigurationChangeListener that will receive a notification if the
     * application configuration is reloaded
	 */
	public void addConfigurationChangeListener(MessagingClientListeners.ConfigurationChangeListener oListener) {
		// Not synchronized; the listener goes to the current implementation and is lost if reset()
		// replaces it later.
		getInstance().addConfigurationChangeListener(oListener);
	}
	
	/**
	 * Flags that a connection settings exchange should be forced.
	 * 
	 */
	public synchronized void forceConnectionSettingsExchange() {
		getInstance().forceConnectionSettingsExchange();
	}

    /*package*/static synchronized ClientConfigImpl getInstance() {
        return s_oInstance;
    }

    /**
     * Anything held by the old implementation, such as listeners or uncommitted changes, stays on
     * the discarded object.
     */
    public static synchronized void reset() {
        s_oInstance = new ClientConfigImpl();
    }

    /**
     * Not synchronized, unlike most forwarding methods here; only the getInstance() lookup is
     * locked.
     */
    public void notifySettingsExchangeComplete() {
        getInstance().notifySettingsExchangeComplete();
    }

    public void notifySettingsComplete() {
        getInstance().notifySettingsComplete();
    }

}
