package com.sybase.mo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.sybase.messaging.common.AndroidContext;

// TODO Test airplane mode: Receiving data connection state changed broadcast
public class MocaConnectionConditions extends MessagingService.MoTelephonyListener.Listener 
{

    // exponential delay backoff parameters
    public static final int INITIAL_DELAY = 10;    // wait INITIAL_DELAY sec between retries after MOCA retries 3 times
    public static final int MAX_DELAY = 1800;      // max wait is 30 min between retries
    public static final int CANNOT_CONNECT_DELAY= 15*60;

    /**
     * Used for exponential delay backoff.
     */
    public static final int MAX_NODELAY_RETRY_COUNT = 3;

    /**
     * Bit flags meant to be ORed together. NO_LOW_STORAGE is the empty set.
     */
    public static int NO_LOW_STORAGE = 0;
    public static int LOW_FILE_SYSTEM_STORAGE = 0x1;
    public static int LOW_PERSISTENT_STORAGE = 0x2;
    public static int LOW_SD_CARD = 0x04;
    public static String FILE_SYSTEM = "File System";
    public static String PERSISTENT_STORAGE = "Persistent Storage";
    
    /**
     * A device's storage status, include if the storage is sufficient
     *
     */
    public class StorageStatus{
    	
    	/**
    	 * initial internal storage status data
    	 */
    	StorageStatus(){
    		m_iLowStorageType = NO_LOW_STORAGE;
    		m_strStorageStatusDetails = null;
    	}
    	
    	/**
    	 * Test whether the device's storage is insufficient.
    	 * @return {@code true} if the device storage is insufficient.
    	 */
    	public boolean isInLowStorage(){
    		// The telephony listener's isLowStorage flag is used as the interface to inform
    		// whether the device storage is insufficient.
    		return MessagingService.MoTelephonyListener.Listener.isLowStorage;
    	}

    	/**
    	 * Accessor for low storage type
    	 * @return The type of insufficient storage
    	 */
    	public int getLowStorageType(){
    		return m_iLowStorageType;
    	}
    	
    	public void bitsetLowStorageType(int iLowStorageType){
    		// Bits are ORed in, so several low storage types can be reported together.
    		m_iLowStorageType |= iLowStorageType;
    	}
    	
    	/**
    	 * Accessor for storage status details
    	 * @return The status details
    	 */
    	public String getStorageStatusDetails(){
    		return m_strStorageStatusDetails;
    	}
    	
    	public void setStorageStatusDetails(String strStatus){
    		 m_strStorageStatusDetails = strStatus;
    	}
    	
        /**
         * Type of insufficient storage
         */
    	private int m_iLowStorageType;
    	
    	/** 
    	 * Extend status message for the insufficient storage
    	 */
    	private String m_strStorageStatusDetails;
    }
    
    /**
     * Gets the current device's storage status.
     * 
     * @return The storage status, with the low storage type bits and
     *         details containing the free file system space.
     */
    public StorageStatus getStorageStatus()
    {
      	StorageStatus oStorageStatus = new StorageStatus(); 
    	
        try {
            long lAvailableFS = getFileSystemBytesAvailable();
            
            // LOW_FILE_SYSTEM_THRESHOLD is in bytes, so under about 200 KB free marks the file
            // system bit.
            if( lAvailableFS < LOW_FILE_SYSTEM_THRESHOLD){
            	oStorageStatus.bitsetLowStorageType(LOW_FILE_SYSTEM_STORAGE);
            }

            String strStatusDetails = "File system free space: " + lAvailableFS + " bytes.";
            oStorageStatus.setStorageStatusDetails(strStatusDetails);
            
            // Whether the device counts as low is decided by the shared telephony listener flag,
            // not by the bits set above. The type bits and details only describe the state for
            // logs and error info.
            if (oStorageStatus.isInLowStorage()) {
                MocaLog.getLog().logMessage("Device in low storage state: " 
                		+ oStorageStatus.getLowStorageType() + ", "
                		+ oStorageStatus.getStorageStatusDetails(),
                		MocaLog.eMocaLogLevel.Normal);
            } else {
                MocaLog.getLog().logMessage("Device not in low storage state: " 
                		+ oStorageStatus.getLowStorageType() + ", "
                		+ oStorageStatus.getStorageStatusDetails(),
                		MocaLog.eMocaLogLevel.Everything);
            }
        } catch (Exception ex) {
            // On any failure the status still returned has no type bits and null details. Callers
            // must not assume the details are non-null.
            MocaLog.getLog().logMessage("getStorageStatus throws exception - " 
            		+ ex.getMessage(), 
            		MocaLog.eMocaLogLevel.Everything);
        }
        return oStorageStatus;
    }
    
    /**
     * Returns how many bytes are available in the file system.
     * 
     * @return The number of bytes available.
     */
    protected long getFileSystemBytesAvailable() {
        StatFs oFSStat = new StatFs(AndroidContext.getContext().getFilesDir().getAbsolutePath());
        
        long lFreeBlocks = oFSStat.getFreeBlocks();
        long lBlockSize  = oFSStat.getBlockSize();
        
        // Both factors are widened to long before multiplying, so large volumes do not overflow.
        // For example, 1,000,000 free blocks of 4096 bytes is 4,096,000,000, which is above the
        // int range.
        return lFreeBlocks * lBlockSize;
    }
    
    public interface ConnectionConditionChangeListener
    {
        /**
         * Callback for connection status change
         * 
         * @param eConnStatus The new status
         */
        public void onChange(eConnectStatus eConnStatus);
    }

    
    public MocaConnectionConditions(ConnectionConditionChangeListener oChangeListener)
    {
        m_oChangeListener = oChangeListener;
        
        // Registration happens only when a listener exists. dispose() removes it under the same
        // condition, so the two must stay paired.
        if (null != m_oChangeListener) {
            MessagingService.MoTelephonyListener.getInstance().addListener(this);
        }
        
        // Low value for test environment
        String s = System.getProperty("SAPMCL_CANNOT_CONNECT_DELAY");
        // An unset or empty property leaves the default of -1 in place. The value is static, so
        // one parse affects every instance.
        if (null != s && !"".equals(s))
        {
            try
            {
                SAPMCL_CANNOT_CONNECT_DELAY = Integer.valueOf(s);
                
                // A negative value is only logged and is still stored. Later delays use it unless
                // it is exactly -1.
                if (SAPMCL_CANNOT_CONNECT_DELAY < 0)
                {
                    MocaLog.getLog().logMessage("System property SAPMCL_CANNOT_CONNECT_DELAY cannot have negative value: " 
                                            + s, MocaLog.eMocaLogLevel.Normal);
                }
                
                MocaLog.getLog().logMessage( "System property SAPMCL_CANNOT_CONNECT_DELAY=" 
                                                     + SAPMCL_CANNOT_CONNECT_DELAY, MocaLog.eMocaLogLevel.Normal);
            }
            catch (NumberFormatException ex)
            {
                // A value that does not parse leaves the previous delay unchanged.
                MocaLog.getLog().logMessage("System property SAPMCL_CANNOT_CONNECT_DELAY value not a valid integer: " 
                                                       + s, MocaLog.eMocaLogLevel.Normal);
            }
        }
    }

    public void resetBackoffTimer()
    {
        // Same effect as a successful attempt: the next failures start the sequence from zero.
        m_iRetryConnectionDelaySec = 0;
        m_iFailedAttemptCount = 0;
    }
    
    /**
     * Object used to return the delay and the reason why no connection can be attempted.
     * When low storage is the reason, extended error information is attached.
     */
    public static class DelayAndReason
    {
        /**
         * This form leaves getErrorInfo() returning null.
         */
        protected DelayAndReason(int iDelay, eConnectionStatus e_Reason)
        {
            this.m_iDelay           = iDelay;
            this.m_eReason          = e_Reason;
            m_oErrorInfo = null;
        }
        
        private DelayAndReason(int iDelay, eConnectionStatus e_Reason, int iErrorCode, 
                      String strErrorMessage)
        {
            this.m_iDelay           = iDelay;
            this.m_eReason          = e_Reason;
            // For low storage, the error code carries the low storage type bits and the message
            // carries the free space details.
            m_oErrorInfo = new MoException(iErrorCode, 0, strErrorMessage);
        }
        
        /**
         * Get the extend error information if any.
         * 
         * @return The extend error information when the low storage happens, otherwise null.
         */
        public MoException getErrorInfo(){
        	return m_oErrorInfo;
        }
        
        /** Seconds to delay */
        public final int                 m_iDelay;
        
        /** Connection status explaining the delay */
        public final eConnectionStatus m_eReason;
        
        /** error information according to the reason why the connection is stopped */
        private MoException  m_oErrorInfo;
    }    
    
    /**
     * Returns the delay after which another connection should be attempted,
     * and the reason for it. Remember to call lastConnectAttemptFailed() as well.
     * 
     * @return The delay in seconds and the reason.
     */
    public DelayAndReason getRetryConnectionDelay()
    {
        // Storage is checked before coverage, and the check itself can notify the listener and
        // start the polling thread. Low storage wins over missing coverage as the reported reason.
        // The backoff counters are not changed here.
        StorageStatus oStorageStatus = checkLowStorageStatus();

        if (oStorageStatus.isInLowStorage())
        {
            // device may run out of space, don't attempt to connect
            MocaLog.getLog().logMessage("GetRetryConnectionDelay(): low storage. Storage type: " 
            		+ oStorageStatus.getLowStorageType() + ". Details: " 
            		+ oStorageStatus.getStorageStatusDetails(), 
            		MocaLog.eMocaLogLevel.Detailed);
            
            // -1 marks that no system property override is set, so the built-in 15 minute
            // CANNOT_CONNECT_DELAY applies. Any other value, including 0, is used as given.
            return new DelayAndReason((SAPMCL_CANNOT_CONNECT_DELAY == -1) ? CANNOT_CONNECT_DELAY : SAPMCL_CANNOT_CONNECT_DELAY, // wait for a loooong time
            		eConnectionStatus.DEVICE_LOW_STORAGE, 
            		oStorageStatus.getLowStorageType(), 
            		oStorageStatus.getStorageStatusDetails());
        }
        
        if (!isNetworkCoverageAvailable())
        {
        	// if phone is in Flight Mode, cannot send data, so no point connecting
            MocaLog.getLog().logMessage("GetRetryConnectionDelay(): Phone is in flight mode or network coverage not available. " +
            		"Will wait for notification or 60 minutes before next retry",
            		MocaLog.eMocaLogLevel.Detailed);
            
            return new DelayAndReason((SAPMCL_CANNOT_CONNECT_DELAY == -1) ? CANNOT_CONNECT_DELAY : SAPMCL_CANNOT_CONNECT_DELAY, // wait for a loooong time
                    				eConnectionStatus.DEVICE_OUT_OF_NETWORK_COVERAGE);
        }
        
        // This is the backoff delay set by lastConnectAttemptFailed, which is 0 until the third
        // consecutive failure.
        return new DelayAndReason(m_iRetryConnectionDelaySec, eConnectionStatus.WAITING_TO_CONNECT);
    }

    // TODO cleanup - MOCA API should have just one attemptConnect.
    public boolean attemptConnect()
    {
        // no connect if low storage 
        StorageStatus oStorageStatus = checkLowStorageStatus();

        if (oStorageStatus.isInLowStorage())
        {
            // device may run out of space, don't attempt to connect
            MocaLog.getLog().logMessage("attemptConnect returned false due to low storage. Storage type: "
            		+ oStorageStatus.getLowStorageType() + ". Details: " 
            		+ oStorageStatus.getStorageStatusDetails(), 
            		MocaLog.eMocaLogLevel.Normal);
            // Low storage refuses the attempt before coverage is even checked.
            return false;
        }
        
        // Check network coverage (Flight Mode or other conditions)
        boolean bAttempt = isNetworkCoverageAvailable();
        if(!bAttempt)
        	MocaLog.getLog().logMessage("attemptConnect returned false due to net network coverage", MocaLog.eMocaLogLevel.Normal);
        return bAttempt;
    }

    public void lastConnectAttemptSucceeded()
    {
        // A success clears both counters, so the next failure starts again with no delay.
        m_iRetryConnectionDelaySec = 0;
        m_iFailedAttemptCount = 0;
    }
    
    /**
     * Call after failure to set delay before attempting to connect.
     * 
     * The first MAX_NODELAY_RETRY_COUNT - 1 failures cause no delay, the
     * MAX_NODELAY_RETRY_COUNT-th failure sets INITIAL_DELAY, and each further
     * failure doubles the delay up to MAX_DELAY.
     */
    public void lastConnectAttemptFailed()
    {
        // Exponential delay
        m_iFailedAttemptCount++;
        
        // reset delay
        if (m_iFailedAttemptCount >= 0 && m_iFailedAttemptCount < MAX_NODELAY_RETRY_COUNT)
        {
            m_iRetryConnectionDelaySec = 0;
        }
        // initial delay
        else if (m_iFailedAttemptCount == MAX_NODELAY_RETRY_COUNT)
        {
            m_iRetryConnectionDelaySec = INITIAL_DELAY;            
        }
        // exponential delay earned
        else
        {
            // Worked sequence by failure count: 1 and 2 give 0, 3 gives 10, then 20, 40, 80, 160,
            // 320, 640, 1280. The 11th failure would give 2560, which is capped at 1800. After
            // that each doubling of 1800 is capped again, so the int never grows past 3600.
            m_iRetryConnectionDelaySec += m_iRetryConnectionDelaySec; // double the delay
            
            if (m_iRetryConnectionDelaySec > MAX_DELAY)
            {
                m_iRetryConnectionDelaySec = MAX_DELAY;
            }
        }
    }
   
    
    public boolean isNetworkCoverageAvailable()
    {
        // Using to get network info
        Context oContext = AndroidContext.getContext();
        
        // If the packet data connection is active, coverage is available.
        TelephonyManager oMgr = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A connected cellular data link is enough. Otherwise any active network, for example
        // Wi-Fi, counts as coverage.
        if(oMgr.getDataState() == TelephonyManager.DATA_CONNECTED)
        	return true;
        
        // Otherwise fall back to checking whether the connectivity manager
        // has an active network.
        ConnectivityManager oCMgr = (ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo oInfo = oCMgr.getActiveNetworkInfo();
        // Only a null active network means no coverage. The network's connected state is not
        // checked further.
        return oInfo != null;
    }
    
    @Override
    public void onDataConnectionStateChanged(int iState) {
        // Every state other than DATA_CONNECTED, including connecting and suspended, is reported
        // as CannotConnect.
        MocaLog.getLog().logMessage("network - networkServiceChange - " + iState, MocaLog.eMocaLogLevel.Normal);
        if (null != m_oChangeListener)
        {
            // TelephonyManager.DATA_CONNECTED = 2, the data connection is active.

        	if(iState == TelephonyManager.DATA_CONNECTED)
        		m_oChangeListener.onChange(eConnectStatus.ReadyToConnect);
        	else
        		m_oChangeListener.onChange(eConnectStatus.CannotConnect);
        }
    }
     
    /**
     * Check the device's storage status. Detect if storage 
     * changes from sufficient to insufficient or changes from insufficient
     * to sufficient, and notify the listener of the change.
     * When storage becomes insufficient, a thread is started that
     * re-checks the storage periodically.
     */
    public synchronized StorageStatus checkLowStorageStatus(){
        StorageStatus oStorageStatus = getStorageStatus();
        
       // The storage check keeps a low/sufficient state across calls, so the listener hears each
       // change only once. A switch to insufficient sends CannotConnect and starts one
       // LowStorageThread. A switch back to sufficient sends ReadyToConnect. Unchanged states only
       // log.
       if (!m_bAlreadyInLowStorageStatus)
            if (oStorageStatus.isInLowStorage()){
            	// storage : sufficient -> insufficient
            	m_bAlreadyInLowStorageStatus = true;
            	MocaLog.getLog().logMessage("MocaConnectionConditions::isLowStorage -- Storage changed to insufficient (" 
            			+ oStorageStatus.getLowStorageType() + ")",            			
            			MocaLog.eMocaLogLevel.Normal);
            	if (null != m_oChangeListener)
            		m_oChangeListener.onChange(eConnectStatus.CannotConnect);
            	// Open a low storage thread to observe the storage automatically after a fixed time interval
            	LowStorageThread threadForCheckLowStorage = new LowStorageThread(this);
            	// This runs only on the sufficient to insufficient change, so at most one polling
            	// thread is started per low storage episode.
            	threadForCheckLowStorage.start();
            } else //storage sufficient is unchanged
            	MocaLog.getLog().logMessage("MocaConnectionConditions::isLowStorage- Storage sufficient unchanged" 
            			+ " (" + oStorageStatus.getLowStorageType() + ")", 
            			MocaLog.eMocaLogLevel.Detailed);
       else if (oStorageStatus.isInLowStorage()) //storage insufficient unchanged
    	   MocaLog.getLog().logMessage("MocaConnectionConditions::isLowStorage- Storage insufficient unchanged" 
    			 + " (" + oStorageStatus.getLowStorageType() + ")",
    			 MocaLog.eMocaLogLevel.Detailed);
       else{   //storage insufficient changed to sufficient
    	   MocaLog.getLog().logMessage("MocaConnectionConditions::isLowStorage- Storage changed to sufficient" 
    			   + " (" + oStorageStatus.getLowStorageType() + ")",
    			   MocaLog.eMocaLogLevel.Normal);
    	   m_bAlreadyInLowStorageStatus = false;
           
         	// notify the listener of change.
    	   if (null != m_oChangeListener)
               m_oChangeListener.onChange(eConnectStatus.ReadyToConnect);
         }
       return oStorageStatus;
    }
    
    /**
     *  Wait the storage insufficient quit event or low storage thread time out.
     *  On the low storage thread time out, call {@link #checkLowStorageStatus}
     *  to get the storage status and thereby notify the listener.
     *  Quit event is set on the low storage quit.
     */
    class LowStorageThread extends Thread
    {
    	private MocaConnectionConditions m_connConditions;
    	LowStorageThread(MocaConnectionConditions connCondition)
        {
            m_connConditions = connCondition;
        }
    	public void run()
        {
    		try{
    			boolean bContinue = true;            
                MocaLog.getLog().logMessage("LowStorageThread starts", MocaLog.eMocaLogLevel.Normal);
                
                do {
                	
                	// The quit event is manual reset, so once set it stays set. Any thread waiting
                	// now or started later returns at once until start() resets it.
                	MoEvent.eWaitResults eRet = m_connConditions.m_eventQuitLowStorageThread.waitForEvent(LOW_STORAGE_THREAD_WAIT_TIME);
                	if (MoEvent.eWaitResults.TimedOut == eRet){
                		MocaLog.getLog().logMessage("LowStorageThread timeout", 
                        		MocaLog.eMocaLogLevel.Detailed);
                		
                		//Checks Storage Status
                		StorageStatus oStorageStatus = MocaConnectionConditions.this.checkLowStorageStatus();
                        
                		// The thread keeps polling only while storage stays low. When
                		// checkLowStorageStatus sees the change back to sufficient, it notifies
                		// the listener and this loop ends.
                		bContinue = oStorageStatus.isInLowStorage();
                		
                		} else if (MoEvent.eWaitResults.Ok == eRet){
                			MocaLog.getLog().logMessage("LowStorageThread quit event set for exit",
                        		MocaLog.eMocaLogLevel.Detailed);
                			bContinue = false;                	
                		} else if (MoEvent.eWaitResults.Error == eRet){
                			MocaLog.getLog().logMessage("LowStorageThread error happened",
                        		MocaLog.eMocaLogLevel.Normal);
                			bContinue = false;                                	
                		} else if (MoEvent.eWaitResults.Interrupted == eRet){                    
               			MocaLog.getLog().logMessage("LowStorageThread interrupt happened",
                        		MocaLog.eMocaLogLevel.Normal);
               			bContinue = false;
                    }
                
                } 
                while (bContinue);
        		
    		} 
    		finally{
                MocaLog.getLog().logMessage("LowStorageThread exits", MocaLog.eMocaLogLevel.Normal);
            }
      }
    }
    
    /**
     * Ends a running LowStorageThread at its next wait. The event then stays set until start().
     */
    public void setQuitEvent(){
    	m_eventQuitLowStorageThread.set();
    }
    
    
    public void start()
    {   
        // Clean old value.
    	m_bAlreadyInLowStorageStatus = false;
    	m_eventQuitLowStorageThread.reset();
    	m_iRetryConnectionDelaySec = 0;
    	m_iFailedAttemptCount = 0;
    }

    public void dispose()
    {
        if(null != m_oChangeListener){
            MessagingService.MoTelephonyListener.getInstance().removeListener(this);
        }
    }

    protected int m_iRetryConnectionDelaySec = 0;
    
    /**
     * Used for exponential delay backoff. Retry after a failed 
     * connection attempt and the first retries 
     * will happen immediately. After that, the delay before retrying
     * will increase according to an exponential backoff algorithm.
     */
    protected int m_iFailedAttemptCount = 0;
    protected ConnectionConditionChangeListener m_oChangeListener = null;
    
    //~ low storage detection members
    /**
     * Minimum number of free bytes on the File System.
     * Below this, we're running low on space.
     */
    protected static long LOW_FILE_SYSTEM_THRESHOLD = 200000;
    
    // Whether the last storage check found the device in low storage state
    private boolean m_bAlreadyInLowStorageStatus = false;

    /**
     * Manual reset, initially not set.
     */
    private MoEvent m_eventQuitLowStorageThread = new MoEvent(true/*manual reset*/, false/*initial state*/);
    
    /**
     * time out value (in milliseconds) of low storage thread for 
     * checking storage status.
     */
    protected static int LOW_STORAGE_THREAD_WAIT_TIME = 30 * 1000;

    /**
     * Delay in seconds before retrying when no connection can be attempted.
     * Can be modified using system property "SAPMCL_CANNOT_CONNECT_DELAY";
     * -1 means CANNOT_CONNECT_DELAY is used.
     */
    protected static int SAPMCL_CANNOT_CONNECT_DELAY = -1;



    /**
     * Instances are fixed singletons with a private constructor, so they compare by reference.
     */
    public static class eConnectStatus
    {
        /**
         * Indicates that a previously failing connection should be tried now.
         */
        public static final eConnectStatus ReadyToConnect     = new eConnectStatus("ReadyToConnect");

        /**
         * Indicates that no further connection attempts should be made,
         * for example due to low storage or no data connectivity.
         */
        public static final eConnectStatus CannotConnect = new eConnectStatus("CannotConnect");
        
        /**
         * Indicates that an existing connection should be dropped and
         * a new connection attempted.
         */
        public static final eConnectStatus Reconnect               = new eConnectStatus("Reconnect");
        
        
        private eConnectStatus(String sName)
        {
            m_sName = sName;
        }
        
        @Override
        public String toString()
        {
            return m_sName;
        }
        
        private String m_sName;
    }
    
    
}
