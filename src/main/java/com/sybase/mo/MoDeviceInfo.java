package com.sybase.mo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.SharedUtils;

import java.util.TimeZone;
import java.util.UUID;

/**
 * MoDeviceInfo returns hardware specific device information
 */
public final class MoDeviceInfo {

    private static final String SIMULATOR_PREFIX = "Simulator";
    private static String s_sDeviceIdBase = null;
    
    /**
     * Gets the IMSI Number (International Mobile Suscriber Identity).
     * This is a 15-digit unique number to identify every user of GSM and UMTS networks.
     * 
     * @return the IMSI number
     */
    public static String getIMSINumber() {
        // Get Telephony Manager
    	Context oContext = AndroidContext.getContext();
        TelephonyManager oMgr = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
        return oMgr.getSubscriberId();
    }
    
    /**
     * Gets the phone number string for line 1, for example, the MSISDN for a GSM phone. 
     * Note that this is not necessarily a usable phone number for telephone dialing at all,
     * particularly on CDMA and GSM networks the phone number is not used in user identification.
     * 
     * @return the phone number
     */
    public static String getPhoneNumber() {
        // Get Telephony Manager
    	Context oContext = AndroidContext.getContext();
        TelephonyManager oMgr = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
        return oMgr.getLine1Number();
    }
    
    /**
     * Gets the device's model
     * 
     * @return the device model
     */
    public static String getDeviceModel() {
    	return Build.MODEL;
    }
     
    /**
     * Gets the unique identification for the device combining the device ID and the app id
     * 
     * @return the unique identification of the device
     */
    public static String getDeviceIdAsString() {
    	String sDeviceId = getDeviceIdAsStringWithoutAppId();
    	
    	// Append SupAppId to device ID
        if (SharedUtils.getSupAppId() != null && SharedUtils.getSupAppId().length() > 0 &&
        		0 != SharedUtils.getSupAppId().compareTo("CRMUI")) {
        	// For example, base "X" with app id "App1" gives "X__App1".
        	sDeviceId += "__" + SharedUtils.getSupAppId();
        }
        
        return sDeviceId;
    }
 

    /**
     * Set the base identification for the device that will be combined
     * with the app id
     *
     * @param deviceId a string that is combined to create the device ID
     */
    public static void setDeviceIdBase(String deviceId) {
        s_sDeviceIdBase = deviceId;
    }
    
    /**
     * Gets the unique identification for the device without the app id
     * 
     * @return the unique identification of the device
     */
    public static synchronized String getDeviceIdAsStringWithoutAppId() {
    	// The base id is computed once and cached, and later calls reuse it. A value given to
    	// setDeviceIdBase bypasses this computation.
    	if (s_sDeviceIdBase == null) {
    		if (MoDeviceInfo.isSimulator()) {
    			// Get the existing stored emulator device ID
    			ClientConfig oConfig = new ClientConfig();
    			// On an emulator the id comes from the stored config, so it stays the same across
    			// runs as long as that config is kept.
    			s_sDeviceIdBase = oConfig.getEmulatorDeviceId();
    			if (s_sDeviceIdBase == null) {
    				// Generate a new emulator device ID
    				s_sDeviceIdBase = SIMULATOR_PREFIX + UUID.randomUUID().toString();
    				
    				MocaLog.getLog().logMessage("Simulator device ID not found; generated device id:" +
    							s_sDeviceIdBase, MocaLog.eMocaLogLevel.Normal);
    				
    				// Store the emulator device ID
    				oConfig.setEmulatorDeviceId(s_sDeviceIdBase);
    				// The new id is committed so the next launch reads it back instead of
    				// generating a different one.
    				oConfig.commit();
    			}
    		}
    		else {
                // Get the device's specific ID
           	 	Context oContext = AndroidContext.getContext();
                TelephonyManager oMgr = (TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE);
                String sTelephonyDeviceId = oMgr.getDeviceId();
                String sAndroidId = Settings.Secure.getString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
                // If either part is null it appears as the text "null" inside the combined string.
                String sCombinedId = sTelephonyDeviceId + "_" + sAndroidId;

                // Generate a UUID from the combined id to uniquely identify this device
                s_sDeviceIdBase = UUID.nameUUIDFromBytes(sCombinedId.getBytes()).toString();
    		}
    	}

        return s_sDeviceIdBase;
    }
    
    /**
     * Returns whether the current devices is running from an emulator or not
     * 
     * @return true if the device is an emulator, false otherwise
     */
    public static boolean isSimulator() {
    	// Only the build products "google_sdk" and "sdk" count as emulators.
    	return ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT));
    }

   /** 
     * Returns local time zone offset in milliseconds    
     * 
     * @return offset in ms from UTC
     */
   public static int getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // This is the raw offset only; daylight saving time is not included.
        return tz.getRawOffset();
   }
}
