package com.sybase.mo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyID;

import java.util.Hashtable;

/**
 * This class receives Google Cloud Messaging notifications and connects the client
 */
public class GCMReceiver extends BroadcastReceiver
{
	/**
	 * Static flags are shared by every receiver instance and by the static register and unregister
	 * helpers.
	 */
	protected static boolean m_bIsWaiting = false; 
	private static boolean m_bIsEnabled = true;

    public static final String UNREGISTERED = "unregistered";
    public static final String ERROR_ID = "error";
    public static final String REGISTRATION_ID = "registration_id";

    @Override
	public void onReceive(Context oContext, Intent oIntent)
	{
		// When disabled, broadcasts are acknowledged with RESULT_OK but otherwise ignored.
		if (m_bIsEnabled)
		{
			if (oIntent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
			{
				// Without the application password nothing can be stored or logged, so the
				// broadcast is cancelled and not handled.
				if(DataEncryption.isPasswordSet() == false)
				{
					Log.e("MocaLog","GCM Receiver called with no application password set. " +
						 				   " No action can be taken.");
					setResult(android.app.Activity.RESULT_CANCELED, null, null);
					return;
				}
				else
				{
					handleRegistration(oIntent);	
					setResult(android.app.Activity.RESULT_OK, null, null);
				}
			}    			    
			else if (oIntent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
			{
				if(DataEncryption.isPasswordSet() == false)
				{
					Log.e("MocaLog","GCM Receiver called with no application password set. " +
										 " No action can be taken.");
					setResult(android.app.Activity.RESULT_CANCELED, null, null);
					return;
				}
				else
				{
			        handleMessage(oIntent);
					setResult(android.app.Activity.RESULT_OK, null, null);
				}
			}			
		}
		else
		{
			//just send back a confirmation
			setResult(android.app.Activity.RESULT_OK, null, null);			
		}		

		// Any received broadcast, handled or not, clears the pending-registration flag set by
		// register or unRegister.
		setWaitingState(false);
	}  

    /**
     * Routine to write a message to the log file, only when the application password is set.
     * @param sMessage - string to write
     * @param eLevel - level of the message to write
     */
    private static void writeToMocaLog(String sMessage, MocaLog.eMocaLogLevel eLevel)
    {
    	// Logging is skipped until the password is set, because the log depends on it.
    	if(DataEncryption.isPasswordSet())
    	{
	    	MocaLog.getMocaLog().logMessage(sMessage, eLevel);
    	}
    }
	   
    /**
     * Handles a registration event from the service.
     * @param oIntent - contains the registration id or error
     */
    public static final void handleRegistration(Intent oIntent) 
    {
    	//see if there is a valid client object.  If not, just store and move on.
        MessagingClientLib oMCL = MessagingClientLib.getInstance();
        // The client may not exist yet; then the registration id is still stored and only the
        // client callbacks are skipped.
        ClientApp oApp = null;
        if (oMCL != null)
        {
           oApp = oMCL.getClientApp();        	
        }
        
    	String sRegistrationID = oIntent.getStringExtra(REGISTRATION_ID);
        // An error takes precedence over unregister and register; an intent carrying both an error
        // and an id stores nothing.
        if (oIntent.getStringExtra(ERROR_ID) != null) 
    	{
            writeToMocaLog("GCM Message: Registration error: " + oIntent.getStringExtra(ERROR_ID), 
            		       MocaLog.eMocaLogLevel.Normal);
        } 
        else if (oIntent.getStringExtra(UNREGISTERED) != null) 
        {
            writeToMocaLog("GCM Message: Unregistered", MocaLog.eMocaLogLevel.Normal);
            ClientConfig oConfig = new ClientConfig();
            // push registration id property
            oConfig.setPropertyValueByClient(PropertyID.GCM_REGISTRATION_ID, "");
            oConfig.commit();
        }
        else if (sRegistrationID != null)
        {
            writeToMocaLog("GCM Message: Registered [" + sRegistrationID + "]", MocaLog.eMocaLogLevel.Normal);
            ClientConfig oConfig = new ClientConfig();
            oConfig.setPropertyValueByClient(PropertyID.GCM_REGISTRATION_ID, sRegistrationID);
            oConfig.commit();
            
            if (oApp != null)
            {
                oApp.checkPushListenerState();            	
            }
        }

        // Client settings are sent after every registration broadcast, including errors.
        try
        {        		
        	if (oApp != null)
        	{
        	    oApp.sendClientSettings();        	        		
        	}
        }
        catch (MoException x)
        {
        	writeToMocaLog("GCM Message: Error queuing setting change to server:" + x, 
        			MocaLog.eMocaLogLevel.Normal);
        }	    
    }
    
    /**
     * Handles message notification from the server service
     * @param oIntent - contains the message 
     */
    public static final void handleMessage(Intent oIntent)
    {
        writeToMocaLog("GCM Message: Notification Received", MocaLog.eMocaLogLevel.Normal);

        // Every extra is copied unchanged so push listeners see the full payload.
        Hashtable hashArgs = new Hashtable();
        Bundle oBundle = oIntent.getExtras();
        if (oBundle != null) 
        {
            // look to see what values have been passed along
            for (String sKey : oBundle.keySet()) 
            {
                Object oValue = oBundle.get(sKey);
                writeToMocaLog("GCM Message: Notification Key/Value: " + sKey + " = [" + oValue + "]", 
                		       MocaLog.eMocaLogLevel.Everything);	

                // Throw data in the hash, so listeners can process it                     
                hashArgs.put(sKey, oValue);
            }
        }

        //send it to the listeners
        int iMessageHandled = MessagingClientLib.getInstance().notifyPushNotificationListeners(hashArgs);
      
        // Connect now if the client is started and no listener handled the message
        try
        {
        	// A direct connect happens only when the password is set, the client state is 4 and no
        	// listener reported handling the message.
        	if (DataEncryption.isPasswordSet())
        	{
            	if (MessagingClientLib.getInstance().getClientState() == 4 
            			&& iMessageHandled == 0)
            	{
            		MessagingClientLib.getInstance().connectNow();
            	}
        	}
        }
        catch (Exception e)
        {
            writeToMocaLog("GCM Message: ConnectNow failed: " + e.getMessage(), 
            		MocaLog.eMocaLogLevel.Normal);
        }        
    }
    
    /**
     * Performs the actual Google registration
     * @param sSenderId - the Google senderID to register
     * @param oBroadcastContext - the context to broadcast a registered message to 
     */
    protected static void register(String sSenderId, Context oBroadcastContext)
    {
    	// Device and manifest problems are logged and rethrown, so registration is not attempted
    	// and the waiting flag stays unchanged.
    	try
    	{
    		//make sure the device is set up properly and the manifest file has been changed
			GCMRegistrar.checkDevice(oBroadcastContext);
			GCMRegistrar.checkManifest(oBroadcastContext);    		
    	}
    	catch (UnsupportedOperationException x)
    	{
    		writeToMocaLog("Device is not configured for GCM.  " +
    				 "Possible causes for this are: " +
    				 "Google API less than level 8 or device is missing Google marketplace framework.", 
    				MocaLog.eMocaLogLevel.Normal);
    			
    		//throw this back for the upper level code to deal with
    		throw x;
    	}
    	catch (IllegalStateException x)
    	{
			writeToMocaLog("AndroidManifest.XML is not configured properly for GCM.", 
     			MocaLog.eMocaLogLevel.Normal);
			
			//throw this back for the upper level code to deal with
			throw x;
    	}

        writeToMocaLog("GCM Message: Register", MocaLog.eMocaLogLevel.Normal);
    	GCMRegistrar.register(oBroadcastContext, sSenderId);
		// The flag is set after the request is sent and stays set until the next broadcast reaches
		// onReceive.
		setWaitingState(true);
    }
    
    /**
     * Performs the actual Google UN-registration
     * @param oBroadcastContext - the context to broadcast an un-registered message to
     */
    protected static void unRegister(Context oBroadcastContext)
    {
        writeToMocaLog("GCM Message: Unregister", MocaLog.eMocaLogLevel.Normal);
    	GCMRegistrar.unregister(oBroadcastContext);
		setWaitingState(true);
    }
 
    /**
     * @return true if the Google registration service is waiting
     * on a response - false otherwise
     */
    protected static boolean isWaiting()
    {
    	return m_bIsWaiting;
    }

    /**
     * Sets whether this object is enabled
     * @param bSetVal - whether or not to set it enabled
     */
    protected static void setEnabled(boolean bSetVal)
    {
    	m_bIsEnabled = bSetVal;
    }

    /**
     * Sets the fact that there is a pending registration request
     * @param bWaitingState - true if a registration request is pending 
     */
    protected static void setWaitingState(boolean bWaitingState)
    {
    	m_bIsWaiting = bWaitingState;
    }    
}
