/*
 * Keeps the client's configuration in two SQLite tables and mirrors both in in-memory hashtables.
 * CFG_PROP_VALUES holds numbered properties with encrypted values, and CFG_LOCAL_SETTINGS holds
 * local settings as plain text. Reads go to the committed caches, while the setters only queue
 * entries in the pending tables; commit writes those entries in one transaction and then reloads
 * everything through init. Because init also empties the pending tables, every reload
 * (resetPendingUpdate, deleteConfigStore, clearConfig) drops queued changes.
 * forceConnectionSettingsExchange, getDirtyProperties and clearDirtyProperties work on the
 * database directly and bypass the pending queue.
 */
package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sybase.messaging.common.persist.Property;
import com.sybase.mo.AppLog;
import com.sybase.mo.DataEncryption;
import com.sybase.mo.MessagingClientListeners;
import com.sybase.mo.MoDeviceInfo;
import com.sybase.mo.MocaLog;
import com.sybase.mo.VersionInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ClientConfig class implementation, 
 *       Store mobile client configuration information.
 */
class ClientConfigImpl {
    /** Constructor */
    public ClientConfigImpl() {
        // Get the configuration from database 
        init();
    }
    
    /**
     * Turns a local setting into the text stored in CFG_LOCAL_SETTINGS. Null becomes an empty
     * string, which stringToLocalSetting reads back as null, so init skips that row and the
     * setting ends up unset.
     */
    private String localSettingToString(int iPropId, Object oVal) {
        if (oVal == null) {
            return "";
        } else {
            return oVal.toString();
        }
    }
    
    /**
     * Inverse of localSettingToString: it picks the Java type from the setting ID so the getters
     * can cast the cached value. The timestamp becomes a Long, the restart and restore flags
     * become Integers, and everything else stays a String. Example: "42" for RESTART_FLAG yields
     * Integer 42. Null or empty text returns null, and non-numeric text for a numeric ID throws
     * NumberFormatException out of init.
     */
    private Object stringToLocalSetting(int iPropId, String sVal) {
        if (sVal == null || sVal.length() == 0)
            return null;
        
        switch (iPropId) {
        case SettingID.PROPERTY_TIMESTAMP:
            return new Long(Long.parseLong(sVal));
            
        case SettingID.RESTART_FLAG:
        case SettingID.RESTORE_DEFAULTS:
            return new Integer(Integer.parseInt(sVal));
            
        default:
            return sVal;
        }
    }

    /**
     * Initialize config. from database
     */
    private synchronized void init() {
        // The pending queues are emptied together with the caches, so any reload discards changes
        // that were not committed.
        m_hashProps.clear();
        m_hashPropsPending.clear();
        m_hashLocalSettings.clear();
        m_hashLocalSettingsPending.clear();

        // All methods here share the one handle held by the ClientConfigDatabase singleton.
        SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
        
        Cursor oCurs = null;
        try {
            // Get properties
	        oCurs = oDb.query("CFG_PROP_VALUES",
	                		new String[] {"PROP_ID", 
	        		                "PROP_VALUE", 
	        		                "DISPLAY_MODE",
	        		                "MODIFIED_BY_CLIENT"},
	                		null, null, null, null, null);
			
			// moveToFirst returns false on an empty table, so an empty store leaves the cache
			// empty; getProperty then returns null unless defaults are allowed.
			for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
				Property oProp = new Property();
				oProp.setID(oCurs.getInt(0));
				// Column 1 is an encrypted blob. It is decrypted to text, then converted by the
				// property's definition into the typed value that callers cast.
				oProp.setValue(PropertyDefinition.stringToValue(oProp.getID(), DataEncryption.decryptString(oCurs.getBlob(1))));
				oProp.setDisplayMode(oCurs.getInt(2));
				// Any positive value in MODIFIED_BY_CLIENT counts as set.
				oProp.setModifiedByClient(oCurs.getInt(3) > 0);
				
				// Entries are keyed by ID, so if two rows share an ID, the one read last stays.
				m_hashProps.put(new Integer(oProp.getID()), oProp);
			}
			// Closed here because oCurs is reused for the second query; the finally block closes
			// only the latest cursor.
			oCurs.close();

            // Get local settings
	        oCurs = oDb.query("CFG_LOCAL_SETTINGS",
	                		new String[] {"LOCAL_PROP_ID", 
	        		                "PROP_VALUE", },
	                		null, null, null, null, null);
			
			for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
			    int iPropId = oCurs.getInt(0);
			    Object oVal = stringToLocalSetting(iPropId, oCurs.getString(1));
			    
			    // Empty stored values count as absent, so the getters return null or their zero
			    // default for them.
			    if (oVal == null)
			        continue;
			    
			    m_hashLocalSettings.put(new Integer(iPropId), oVal);
			}
        } catch (DataEncryption.DataEncryptionException e) {
            // Decryption failures are rethrown as SQLiteException, which is unchecked, so callers
            // see a single kind of storage failure.
            throw new SQLiteException(e.getMessage());
		} finally {
            if (oCurs != null) 
                oCurs.close();
		}        
    }               

    /**
     * Commit updated config to database; refresh 
     * in-memory cache to reflect database change.
     *
     */
    public synchronized void commit() {
        // All writes happen in one transaction. If anything throws, endTransaction rolls back and
        // the exception propagates past the pending-clear and reload steps, so the queued changes
        // stay for another attempt.
        SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
        
        oDb.beginTransaction();
        // These flags record whether logging-related properties were touched, so the logs are
        // reset only after the transaction and the reload.
        boolean bModifiedAppLogSettings = false;
        boolean bModifiedTraceLogSettings = false;
        
        try {
	        // Update server's properties
	        for (Enumeration<Property> it = m_hashPropsPending.elements(); it.hasMoreElements();) {
	            Property oProp = it.nextElement();
	            
	            // A marker queued by deleteProperty removes the row, and listeners are told the
	            // value is now null.
	            if (oProp.m_bIsDeleted) {
	                // delete
	            	oDb.delete("CFG_PROP_VALUES",
	                    "prop_id" 
	                    + " = " + oProp.getID(),
	                    null);
	                
	                notifyConfigurationChangeListeners(oProp.getID(), null);
	            }
	            else {
	                // update
	                String sVal = PropertyDefinition.valueToString(oProp.getID(), oProp.getValue());
	                        
		            boolean bValueChanged;
		            // The comparison uses the committed cache before it is overwritten below.
		            // Listeners are therefore told only when the stored string form differs, or
		            // when the property had no cached entry.
		            bValueChanged = checkPropertyChanged(oProp.getID(), sVal, null);
		            
	                ContentValues oVals = new ContentValues();
	                oVals.put("prop_value",
	            		DataEncryption.encryptString(sVal));
	                oVals.put("display_mode",
	            		oProp.getDisplayMode());
	                oVals.put("modified_by_client", 
	                		oProp.getModifiedByClient() ? 1 : 0);
	                
	                // Update first and insert only when no row matched, since update returns the
	                // count of affected rows. Example: the first commit of ID 7 updates 0 rows and
	                // then inserts with prop_id 7; the next commit of ID 7 updates 1 row.
	                if (0 == oDb.update("CFG_PROP_VALUES", 
	                		oVals,
	                		"prop_id" 
	                		+ " = " + oProp.getID(), 
	                		null))
	                {
	                	// insert
		                oVals.put("prop_id", oProp.getID());
		                // insertOrThrow raises SQLException on failure, which abandons the whole
		                // transaction.
		                oDb.insertOrThrow("CFG_PROP_VALUES", "", oVals);
	                }
	                
	                m_hashProps.put(new Integer(oProp.getID()), oProp);
	                if (bValueChanged)
	                    notifyConfigurationChangeListeners(oProp.getID(), oProp.getValue());
                }
                // This also runs for deletions, so removing one of these properties still resets
                // the matching log.
                switch(oProp.getID()) {
                case PropertyID.ADVANCED_STATUS_COUNT: // application log settings
                	bModifiedAppLogSettings = true;
                    break;
                case PropertyID.ADVANCED_MOCA_TRACE_LEVEL: // trace log settings
                case PropertyID.ADVANCED_MOCA_TRACE_SIZE:
                    bModifiedTraceLogSettings = true;
                    break;
                }
	        }
	
	        // Update client's local settings
	        for (Enumeration<Integer> it = m_hashLocalSettingsPending.keys(); it.hasMoreElements();) {
	            Integer oKey = it.nextElement();
	            int iPropId = oKey.intValue();
	            Object oVal = m_hashLocalSettingsPending.get(oKey);
	
	            ContentValues oVals = new ContentValues();
	            oVals.put("prop_value",
	            		localSettingToString(iPropId, oVal));
	            if (0 == oDb.update("CFG_LOCAL_SETTINGS", 
	            		oVals,
	            		"local_prop_id"
	            		+ " = " + iPropId, 
	            		null))
	            {
		            oVals.put("local_prop_id",
		            		iPropId);
		            oDb.insertOrThrow("CFG_LOCAL_SETTINGS", 
		            			 "", 
		            			 oVals);
	            }	                
	        }            
	        
	        // notice: the config is consistent after this point
	        oDb.setTransactionSuccessful();	
	        
        } catch (DataEncryption.DataEncryptionException e) {
            // Same conversion as in init; the transaction has not been marked successful, so
            // endTransaction rolls it back.
            throw new SQLiteException(e.getMessage());
        } finally {
            oDb.endTransaction();
        }

        // Clear pending change
        m_hashPropsPending.clear();
        // Reached only when the transaction succeeded.
        m_hashLocalSettingsPending.clear();
        
        // Sync the in-memory cache with the database
        init();
        // These run after init, so this object already exposes the committed values when the logs
        // are reopened or reset.
        if(bModifiedAppLogSettings){
        	AppLog.getAppLog().open();
        }
        if(bModifiedTraceLogSettings){
        	MocaLog.resetAll();
        }
    }
    
    /**
     * Reset pending updates
     */
    public synchronized void resetPendingUpdate() {
        // Reloading from the database drops both pending queues and returns the caches to the
        // committed state.
        init();    
    }
    
    /**
     * Get property by ID.
     * 
     * @param iPropertyID property ID
     * @param bAllowReturnDefault if allow to return default value in the case property not found
     * @return Property object
     */
    public synchronized Property getProperty(int iPropertyID, boolean bAllowReturnDefault) {
        // Validate property ID
        PropertyDefinition.validatePropertyID(iPropertyID);

        // Get property exists in the cache
        Property oProp = m_hashProps.get(new Integer(iPropertyID));

        // if can return default and no property in cache, get default 
        if (null == oProp && bAllowReturnDefault)
        	oProp = getDefaultProperty(iPropertyID);  
        
        // Returns null when the ID has no cached row and defaults were not allowed. Pending values
        // are never consulted, so a queued change is invisible here until commit, and a default is
        // a new object that is not cached.
        return oProp;        
    }  
    
    /**
     * Helper function to validate property ID and value
     * 
     * @param iPropertyID
     * @param oValue
     */
    public synchronized void validatePropertyValue(int iPropertyID, Object oValue) {
        // Only delegates to the definitions; unlike the setters, it queues nothing.
        PropertyDefinition.validatePropertyValue(iPropertyID, oValue);
    }
    
    /**
     * Helper function to update property value.
     * 
     * @param iPropertyID
     * @param oValue
     * @return true if the property gets modified
     */
    synchronized boolean setPropertyValueByClient(int iPropertyID, Object oValue) {
        // Becomes true only when a change is queued; equal values and locked properties return
        // false.
        boolean bUpdate = false;
       
        // Null is replaced by the empty-string default so that validation and equals always
        // receive a value.
        if (null == oValue)
            oValue = PropertyDefaultValue.EMPTY_STRING;

        // Validate property ID & value
        PropertyDefinition.validatePropertyValue(iPropertyID, oValue);

        // Get property 
        Property prop = getProperty(iPropertyID, false);
        
        // The comparison uses the committed cache, not the pending queue. A value equal to the
        // committed one returns false and leaves any queued entry for this ID as it is. A missing
        // property always counts as changed.
        if (null == prop || !oValue.equals(prop.getValue()))
        {
        	// Fall back to the default property
        	if (null == prop)
        		prop = getProperty(iPropertyID, true);
        		
        	// Properties in display mode 1 are not changed by the client
            if (prop.getDisplayMode() == ClientConfig.DISPLAY_MODE_LOCKED)
                return false;

            // Set modified-by-client flag
            if (iPropertyID < PropertyID.CLIENT_SIDE_BASE) {
                // Only IDs below CLIENT_SIDE_BASE are flagged. The flag is set on the cached
                // object itself, or on the new default, so getProperty shows it before commit.
                prop.setModifiedByClient(true);
            }
            
            // Queue the updates
            Property propPending = new Property();
            // The queued entry is a new object that copies display mode, flag and delete marker
            // from the current or default property, so the cached value stays unchanged until
            // commit reloads it.
            propPending.setDisplayMode(prop.getDisplayMode());
            propPending.setID(prop.getID());
            propPending.setValue(oValue);
            propPending.setModifiedByClient(prop.getModifiedByClient());
            propPending.m_bIsDeleted = prop.m_bIsDeleted;
            
            // A later call for the same ID replaces this entry; the int key is autoboxed to an
            // Integer.
            m_hashPropsPending.put(prop.getID(), propPending);
                        
            bUpdate = true;
            
        }
        
        return bUpdate;
    }
    
    /**
     * Update property value
     * 
     * @param iPropertyID
     * @param strValue
     * @return true if the property gets modified
     */
    public synchronized boolean setPropertyValueByClient(int iPropertyID, String strValue) {
        // The cast selects the Object overload instead of calling this String overload again.
        return setPropertyValueByClient(iPropertyID, (Object)strValue);
    }
    
    /**
     * Update property value
     * 
     * @param iPropertyID
     * @param bValue
     * @return true if the property gets modified
     */
    public synchronized boolean setPropertyValueByClient(int iPropertyID, boolean bValue) {
        // Boxes the flag so it goes through the shared Object overload, where equals compares it
        // with the cached value.
        return setPropertyValueByClient(iPropertyID, new Boolean(bValue));
    }
    
    /**
     * Update property value
     * 
     * @param iPropertyID
     * @param iValue
     * @return true if the property gets modified
     */
    public synchronized boolean setPropertyValueByClient(int iPropertyID, int iValue) {
        // Boxes the number the same way; for example, 8080 becomes Integer 8080 before validation
        // and comparison.
        return setPropertyValueByClient(iPropertyID, new Integer(iValue));
    }

    /**
     * Update property by server
     * 
     * @param cTimestamp
     * @param oProp
     */
    public synchronized void setPropertyByServer(Calendar cTimestamp, Property oProp) {
        // The caller's Property is modified in place and queued as it is, without a copy. Its
        // modified-by-client flag is cleared so the value is not sent back as a client change.
        if (null == oProp.getValue())
            oProp.setValue(PropertyDefaultValue.EMPTY_STRING);

        // Validation runs before queuing, so an invalid server value throws and nothing is queued,
        // not even the timestamp.
        PropertyDefinition.validatePropertyValue(oProp.getID(), oProp.getValue());

        // Clear modified-by-client flag for properties returns from server
        oProp.setModifiedByClient(false);
        
        // Update property
        m_hashPropsPending.put(oProp.getID(), oProp);
        
        // update timestamp
        if (null != cTimestamp) 
            setConfigTimestamp(cTimestamp);
    }

    /**
     * Delete property by server
     * 
     * @param iPropertyID
     */
    public synchronized void deleteProperty(int iPropertyID) {
        // The marker carries only the ID and the delete flag. Commit then deletes the row and
        // notifies listeners with a null value.
        PropertyDefinition.validatePropertyID(iPropertyID);
        
        Property oProp = new Property();
        oProp.setID(iPropertyID);
        oProp.m_bIsDeleted = true;
        
        // Update property
        m_hashPropsPending.put(iPropertyID, oProp);
    }

    
    /**
     * Builds a new Property from the definition's default value and default display mode. It is
     * not put into the cache, so each call returns a separate object.
     */
    private synchronized Property getDefaultProperty(int iPropertyID) {
        PropertyDefinition propDef = PropertyDefinition.getPropertyDefinition(iPropertyID);
        
        Property prop = new Property();
        prop.setID(iPropertyID);
        prop.setValue(propDef.getDefaultValue());
        prop.setDisplayMode(propDef.getDefaultDisplayMode());
        
        return prop;        
    }
    
    /**
     * Check if all mandatory properties are initialized
     * 
     * @return
     */
    public synchronized boolean isInitialized() {
        // Checks only the committed cache, so a value that is set but not committed does not
        // count. Each of the four properties must exist and differ from its empty default. The
        // casts assume the server name, user and activation code hold Strings and the port holds
        // an Integer.
        Property prop;
        
        // server name
        prop = getProperty(PropertyID.CONNECTION_SERVER_NAME, false);
        if (null == prop || ((String)prop.getValue()).equals(PropertyDefaultValue.EMPTY_STRING))
            return false;    

        // port
        prop = getProperty(PropertyID.CONNECTION_SERVER_PORT, false);
        // A port equal to zero is treated as unset.
        if (null == prop || ((Integer)prop.getValue()).equals(PropertyDefaultValue.ZERO))
            return false;    

        // user
        prop = getProperty(PropertyID.CONNECTION_USER_NAME, false);
        if (null == prop || ((String)prop.getValue()).equals(PropertyDefaultValue.EMPTY_STRING))
            return false;    
        
        // activation code
        prop = getProperty(PropertyID.CONNECTION_ACTIVATION_CODE, false);
        if (null == prop || ((String)prop.getValue()).equals(PropertyDefaultValue.EMPTY_STRING))
            return false;    

        return true;
    }
    
    // ------------------------------------
    // ---- Local Settings
    // ------------------------------------
    
    /**
     * Get config timestamp
     */
    public synchronized Calendar getConfigTimestamp() {
        Calendar cal;

        // The timestamp is held as milliseconds since the epoch in a Long, typed by
        // stringToLocalSetting. A value queued by setConfigTimestamp is not seen here until
        // commit.
        Long oSetting = (Long)m_hashLocalSettings.get(SettingID.PROPERTY_TIMESTAMP);
        
        if (null == oSetting) {
            MocaLog.getLog().logMessage("Get client timestamp: null", MocaLog.eMocaLogLevel.Detailed);
            cal = null;
        } else {
            // Example: 86400000 gives a Calendar one day after the epoch; Calendar.getInstance
            // uses the default time zone and locale.
            Date dt = new Date(oSetting.longValue());
            cal = Calendar.getInstance();
            cal.setTime(dt);
            MocaLog.getLog().logMessage("Get client timestamp: " + SharedUtils.calendarToString(cal), 
                                        MocaLog.eMocaLogLevel.Detailed);
        }
            
        return cal;
    }

    /**
     * Set config timestamp
     */
    public synchronized void setConfigTimestamp(Calendar cTimestamp) {    
        // convert to the millisecond since January 1, 1970, 00:00:00 GMT      
        Date dt = cTimestamp.getTime();
        long ldt = dt.getTime();

        MocaLog.getLog().logMessage("Set client timestamp: " + SharedUtils.calendarToString(cTimestamp), 
                                    MocaLog.eMocaLogLevel.Detailed);
        // The value is only queued. Commit stores it as decimal text, and init reads it back as a
        // Long.
        m_hashLocalSettingsPending.put(SettingID.PROPERTY_TIMESTAMP, new Long(ldt));
    }

    /**
     * Set emulator device id.
     * @param sDeviceId identification of the emulator.
     */
    public synchronized void setEmulatorDeviceId(String sDeviceId) {
        MocaLog.getLog().logMessage("Set EmulatorDeviceId: " + sDeviceId, 
                MocaLog.eMocaLogLevel.Detailed);
        // A null ID is queued too; commit writes it as empty text, which reloads as no setting.
        m_hashLocalSettingsPending.put(SettingID.EMULATOR_DEVICE_ID, sDeviceId);
    }

   /**
     * Get emulator device id, return null if not yet set; otherwise return the device id.
     *
     * @return the device id.
     */
    public synchronized String getEmulatorDeviceId() {
       // Returns null until a value has been committed. The cast holds because
       // stringToLocalSetting keeps this setting as a String.
       String sDeviceId = (String)m_hashLocalSettings.get(SettingID.EMULATOR_DEVICE_ID);
        
       MocaLog.getLog().logMessage("getEmulatorDeviceId: " + sDeviceId, 
                                    MocaLog.eMocaLogLevel.Detailed);
       return sDeviceId;
    }
    
    /**
     * Get RestartFlag
     * @return
     */
    public synchronized int getRestartFlag() {
        // Returns 0 when the flag was never committed; a value set with setRestartFlag appears
        // only after commit.
        int iRestartFlag = 0;
        
        Integer oSetting = (Integer)m_hashLocalSettings.get(SettingID.RESTART_FLAG);
        if (null != oSetting)
            iRestartFlag = oSetting.intValue();
        return iRestartFlag;
    }
    
    /**
     * Set RestartFlag
     */
    public synchronized void setRestartFlag(int iRestartFlag) {
        m_hashLocalSettingsPending.put(SettingID.RESTART_FLAG, new Integer(iRestartFlag));
    }

    /**
     * Get RestoreDefaultsFlag
     * @return
     */
    public synchronized int getRestoreDefaultsFlag() {
        int iRestoreDefaults = 0;
        
        // As with the restart flag, only committed values are read, and 0 stands for absent.
        Integer oSetting = (Integer)m_hashLocalSettings.get(SettingID.RESTORE_DEFAULTS);
        if (null != oSetting)
            iRestoreDefaults = oSetting.intValue();
        return iRestoreDefaults;
    }
    
    /**
     * Set RestoreDefaultsFlag
     */
    public synchronized void setRestoreDefaultsFlag(int iRestoreDefaults) {
        m_hashLocalSettingsPending.put(SettingID.RESTORE_DEFAULTS, new Integer(iRestoreDefaults));
    }

    /**
     * method used to check whether a property value has changed.
     * @param iPropId
     * @param strValue
     * @return
     */
    public synchronized boolean checkPropertyChanged(int iPropId, String strValue, String strFolderPath) {
        // get the property
        Property prop = getProperty(iPropId, false);
        
        // A property that is not cached counts as a change, so first-time values are always
        // reported.
        if (null == prop)
            return true;
        
        // Both sides are compared in the definition's string form, the same form commit writes to
        // the database.
        String strSavedValue = PropertyDefinition.valueToString(iPropId, prop.getValue());
        if (strSavedValue.equals(strValue))
            return false;
        
        MocaLog.getLog().logMessage("Property " + iPropId + " is changed, saved: " + strSavedValue + ", new: " + strValue, 
                                    MocaLog.eMocaLogLevel.Detailed);
        
        return true;
    }

    /**
     * Force connection settings to be exchanged with server
     * by marking them as modified by client.
     */
    public synchronized void forceConnectionSettingsExchange() {
        // Writes straight to the database in its own transaction instead of queuing, so no commit
        // is needed. Only rows that already exist are updated, because there is no insert
        // fallback.
        SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
        
        oDb.beginTransaction();
        
        try {
            Property oProp = null;
            String sVal;
            ContentValues oVals;
            
	        // Update server name property
            oProp = getProperty(PropertyID.CONNECTION_SERVER_NAME, false);
	        if (null != oProp) {
	            // Also flags the cached object, so getProperty shows the change without a reload.
	            oProp.setModifiedByClient(true);
	            
                // The value and display mode are rewritten unchanged from the cache;
                // modified_by_client = 1 is what changes.
                sVal = PropertyDefinition.valueToString(oProp.getID(), oProp.getValue());
	                        
	            oVals = new ContentValues();
	            oVals.put("prop_value",
	            		DataEncryption.encryptString(sVal));
	            oVals.put("display_mode",
	            		oProp.getDisplayMode());
	            oVals.put("modified_by_client", 
	            		1);
	            
	            oDb.update("CFG_PROP_VALUES", 
	            		oVals,
	            		"prop_id" 
	            			+ " = " + oProp.getID(), 
	            		null);
	        }

	        // Update port property
	        oProp = getProperty(PropertyID.CONNECTION_SERVER_PORT, false);
	        if (null != oProp) {
	            oProp.setModifiedByClient(true);
	            
                sVal = PropertyDefinition.valueToString(oProp.getID(), oProp.getValue());
	                        
	            oVals = new ContentValues();
	            oVals.put("prop_value",
	            		DataEncryption.encryptString(sVal));
	            oVals.put("display_mode",
	            		oProp.getDisplayMode());
	            oVals.put("modified_by_client", 
	            		1);
	            
	            oDb.update("CFG_PROP_VALUES", 
	            		oVals,
	            		"prop_id" 
	            			+ " = " + oProp.getID(), 
	            		null);
	        }
	
	        // Update company-id property
            oProp = getProperty(PropertyID.CONNECTION_COMPANY_ID, false);
	        // Same steps for the company ID; a property missing from the cache is skipped.
	        if (null != oProp) {
	            oProp.setModifiedByClient(true);
	            
                sVal = PropertyDefinition.valueToString(oProp.getID(), oProp.getValue());
	                        
	            oVals = new ContentValues();
	            oVals.put("prop_value",
	            		DataEncryption.encryptString(sVal));
	            oVals.put("display_mode",
	            		oProp.getDisplayMode());
	            oVals.put("modified_by_client", 
	            		1);
	            
	            oDb.update("CFG_PROP_VALUES", 
	            		oVals,
	            		"prop_id" 
	            			+ " = " + oProp.getID(), 
	            		null);
	        }
	        
	        oDb.setTransactionSuccessful();
        } catch (DataEncryption.DataEncryptionException e) {            
            // On an encryption failure the exception is only logged. setTransactionSuccessful was
            // skipped, so endTransaction rolls back rows already updated, while the cached objects
            // keep the flag set above.
            MocaLog.getLog().logMessage("Get client timestamp: null", MocaLog.eMocaLogLevel.Detailed);
		} finally {
		    oDb.endTransaction();
		}        
    }

    /**
     * Get list of properties modified by client
     * 
     * @return list of properties modified by client
     */
    public synchronized Vector<Property> getDirtyProperties() {
        // Reads the database rather than the cache, so it includes rows flagged by
        // forceConnectionSettingsExchange and excludes pending changes. With no dirty rows it
        // returns an empty Vector, not null.
        Vector<Property> oDirtyProperties = new Vector<Property>();
        
        SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
        
        Cursor oCurs = null;
        try {
            // Get properties
	        oCurs = oDb.query("CFG_PROP_VALUES",
	                		new String[] {"PROP_ID", 
	        		                "PROP_VALUE", 
	        		                "DISPLAY_MODE",
	        		                "MODIFIED_BY_CLIENT"},
	                		"MODIFIED_BY_CLIENT" + " > 0", 
	                		null, null, null, null);
			
			for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
				Property oProp = new Property();
				oProp.setID(oCurs.getInt(0));
				// Decoded the same way as in init; a decryption failure becomes a SQLiteException.
				oProp.setValue(PropertyDefinition.stringToValue(oProp.getID(), DataEncryption.decryptString(oCurs.getBlob(1))));
				oProp.setDisplayMode(oCurs.getInt(2));
				oProp.setModifiedByClient(oCurs.getInt(3) > 0);
				
				oDirtyProperties.add(oProp);
			}
        } catch (DataEncryption.DataEncryptionException e) {
            throw new SQLiteException(e.getMessage());
		} finally {
            if (oCurs != null) 
                oCurs.close();
		}        
		
        return oDirtyProperties;
    }
    
    /**
     * Clear the modified by client flag for all properties
     */
    public synchronized void clearDirtyProperties() {
        SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
        
        oDb.beginTransaction();
        
        try {
	        // Clears the flag on every row in the database only. Cached objects keep their flag
	        // until the next reload, and queued entries keep theirs, so a later commit can set it
	        // again.
	        oDb.execSQL("UPDATE " + "CFG_PROP_VALUES"
	        		+ " set " + "modified_by_client"
	        		+ " = 0");
	    
	        // notice: the config is consistent after this point
	        oDb.setTransactionSuccessful();	
        } finally {
            oDb.endTransaction();
        } 
    }

    /** 
     * Clear non-persistent configuration
     */
    public synchronized void clearNonPersistentConfig() {
        // Save persistent properties
        Property propServerName = getProperty(PropertyID.CONNECTION_SERVER_NAME, false);
        // These values are taken from the committed cache before it is emptied. Uncommitted
        // changes are lost because the reload discards the pending queues.
        Property propPort = getProperty(PropertyID.CONNECTION_SERVER_PORT, false);
        Property propCompanyId = getProperty(PropertyID.CONNECTION_COMPANY_ID, false);
        Property propUserName = getProperty(PropertyID.CONNECTION_USER_NAME, false);
        Property propActivationCode = getProperty(PropertyID.CONNECTION_ACTIVATION_CODE, false);
        Property propRegMethod = getProperty(PropertyID.CONNECTION_AUTO_REGISTRATION_HINT, false);
        Property propRestoreState = getProperty(PropertyID.ADVANCED_RESTORE_STATE, false);
        Property propRestoreReason = getProperty(PropertyID.ADVANCED_RESTORE_REASON, false);
        Property propServerVerificationKey = getProperty(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, false);
        Property propAdvancedUrlSuffix = getProperty(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, false);
        Property propUseHttps = getProperty(PropertyID.CONNECTION_USE_HTTPS, false);
        Property propSupportHWA = getProperty(PropertyID.CAPABLE_APP_SUPPORT_HWA, false);//hwa 
        
        Property propApplicationVersion = getProperty(PropertyID.CAPABLE_APP_VERSION, false);
        Property propSUPSDKVersion = getProperty(PropertyID.CAPABLE_SUP_SDK_VERSION, false);
        
        // Save non-persistent local settings
        String sEmulatorDeviceId;
        // The emulator ID is the only local setting carried over; the timestamp, restart flag and
        // restore flag are not restored.
        sEmulatorDeviceId = getEmulatorDeviceId();
        
        // Deletes both tables and reloads, so the caches and pending queues are empty when the
        // values are queued again below.
        clearConfig();
        
        // With the cache empty, each call compares against no property and falls back to the
        // definition's default. A property whose default display mode is locked is not queued
        // again, and IDs below CLIENT_SIDE_BASE come back flagged as modified by client. Each cast
        // must match the type the stored value decoded to.
        if (null != propServerName)
            setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME,  (String)propServerName.getValue());
        if (null != propPort)
            setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT,  (Integer)propPort.getValue());
        if (null != propCompanyId)
            setPropertyValueByClient(PropertyID.CONNECTION_COMPANY_ID, (String)propCompanyId.getValue());
        if (null != propUserName)
            setPropertyValueByClient(PropertyID.CONNECTION_USER_NAME, (String)propUserName.getValue());
        if (null != propActivationCode)
            setPropertyValueByClient(PropertyID.CONNECTION_ACTIVATION_CODE, (String)propActivationCode.getValue());
        if (null != propRegMethod)
            setPropertyValueByClient(PropertyID.CONNECTION_AUTO_REGISTRATION_HINT, (Integer)propRegMethod.getValue());
        if (null != propRestoreState)
            setPropertyValueByClient(PropertyID.ADVANCED_RESTORE_STATE, (Integer)propRestoreState.getValue());
        if (null != propRestoreReason)
            setPropertyValueByClient(PropertyID.ADVANCED_RESTORE_REASON, ((String)propRestoreReason.getValue()));
        if (null != propServerVerificationKey)
            setPropertyValueByClient(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, (String)propServerVerificationKey.getValue());
        if (null != propAdvancedUrlSuffix)
            setPropertyValueByClient(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, (String)propAdvancedUrlSuffix.getValue());
        if(null != propUseHttps)
            setPropertyValueByClient(PropertyID.CONNECTION_USE_HTTPS, (Boolean)propUseHttps.getValue());
        if(null != propSupportHWA)
        	setPropertyValueByClient(PropertyID.CAPABLE_APP_SUPPORT_HWA, (Boolean)propSupportHWA.getValue());
        if(null != propApplicationVersion)
        	setPropertyValueByClient(PropertyID.CAPABLE_APP_VERSION, ((String)propApplicationVersion.getValue()));
        if(null != propSUPSDKVersion)
        	setPropertyValueByClient(PropertyID.CAPABLE_SUP_SDK_VERSION, ((String)propSUPSDKVersion.getValue()));
        
        // Set current device model
        setPropertyValueByClient(PropertyID.DEVICE_MODEL, MoDeviceInfo.getDeviceModel());
        // Queued again only when one had been committed before the clear. The device model and
        // client version are queued regardless of what was saved.
        if (null != sEmulatorDeviceId) {
            setEmulatorDeviceId(sEmulatorDeviceId);
        }
        
        // Reset client version
        setPropertyValueByClient(PropertyID.FT_CLIENT_OB_VERSION, VersionInfo.PRODUCT_VERSION);
        
        // Commit
        commit();
    }
    
   	/**
   	 * Clear all configuration
   	 */
    public synchronized void clearConfig() {
        // Only delegates to deleteConfigStore, whose reload also discards pending changes.
        deleteConfigStore();
   	}
    
    /**
     * Delete all contents in CFG config store
     */
    public synchronized void deleteConfigStore() {
    	SQLiteDatabase oDb = ClientConfigDatabase.getInstance().getDb();
    	
    	oDb.beginTransaction();
    	
    	try {
    		// Both tables are emptied in one transaction, so a failure leaves both intact. In that
    		// case the exception propagates and init does not run.
    		oDb.execSQL("DELETE FROM " + "CFG_PROP_VALUES");
    		oDb.execSQL("DELETE FROM " + "CFG_LOCAL_SETTINGS");
	        
	        // notice: the config is consistent after this point
	        oDb.setTransactionSuccessful();	
        } finally {
        	oDb.endTransaction();
        } 
        
        // Sync the in-memory cache with the database
        init();
    }

    
    // ------------------------------------
    // ---- Configuration Change Listeners
    // ------------------------------------
    
    /**
     * Triggers all registered change listeners about modified configure value.
     * @param iPropertyID the ID of the changed property or event.
     * @param oValue the new value of the updated config. 
     */
    private void notifyConfigurationChangeListeners(int iPropertyID, Object oValue) {
        // Iterates over a copy of the listener list, so a listener added during a callback does
        // not disturb this loop and is first called on the next event. When called from commit,
        // the transaction is still open and the object lock is held.
        for (MessagingClientListeners.ConfigurationChangeListener oListener : new Vector<MessagingClientListeners.ConfigurationChangeListener>(m_lstConfigurationChangeListeners)) {
            oListener.onConfigurationChange(iPropertyID, oValue);
        }
    }

    /**
     * Notify listeners that settings exchange is complete 
     */
    public void notifySettingsExchangeComplete()
    {
        // A reserved property ID lets listeners receive completion events through the same
        // callback, with Boolean true as the value.
        notifyConfigurationChangeListeners(
            PropertyID.SETTINGS_EXCHANGE_COMPLETE, new Boolean(true));
    }

    /**
     * Notify listeners that config changes are complete 
     */
    public void notifySettingsComplete()
    {
        notifyConfigurationChangeListeners(
            PropertyID.SETTINGS_COMPLETE, new Boolean(true));    
    }
    
    /**
     * Adds a listener that is notified of configuration changes.
     * @param listener The listener.
     */
    public void addConfigurationChangeListener(MessagingClientListeners.ConfigurationChangeListener listener) {
        // A listener added twice is called once per registration; Vector's own locking covers
        // concurrent adds.
        m_lstConfigurationChangeListeners.addElement(listener);
    }


    // Properties
    
    private Hashtable<Integer, Property> m_hashProps = new Hashtable<Integer, Property>();
    /**
     * Changes queued by the setters, keyed by ID; an entry with the delete marker makes commit
     * remove the row.
     */
    private Hashtable<Integer, Property> m_hashPropsPending = new Hashtable<Integer, Property>();
    
    /**
     * Committed local settings, already typed: Long for the timestamp, Integer for the two flags,
     * String otherwise.
     */
    private Hashtable<Integer, Object> m_hashLocalSettings = new Hashtable<Integer, Object>();
    /**
     * Queued local settings, written as text by commit and then cleared.
     */
    private Hashtable<Integer, Object> m_hashLocalSettingsPending = new Hashtable<Integer, Object>();
    
    // Configuration change listeners
    private Vector<MessagingClientListeners.ConfigurationChangeListener> m_lstConfigurationChangeListeners = new Vector<MessagingClientListeners.ConfigurationChangeListener>();

    
}
