package com.sybase.mo;

import com.sybase.messaging.common.PlatformUtils;

import java.util.Vector;

/**
 * <b>WARNING - RESTRICTED USE API(Moca).</b>
 * <p>MocaClient registers <code>MocaObjects</code> and <code>
 * MocaAsyncResponses</code> and runs the client and server message
 * queues used to talk to a Moca Server.</p>
 * 
 * <p>Connection status changes are reported through setConnectStatus()
 * and onConnectStatus().</p>
 * 
 */
public class MocaClient
{ 
	/**
	 * Listener notified when the device lock state changes.
	 */
    public static interface IDeviceLockStateChanged 
    {
    	public void deviceLockStateChanged( boolean isDeviceForUnlock );
    }

    
  /**
   * Both connections share server, port, company, account and validation code, and differ only in
   * their connection id. The server queue gets the server-to-device id and the client queue gets
   * the device-to-server id.
   */
  public MocaClient(
                    String sServerID,
                    int iServerPort,
                    String sCompanyID,
                    String sAccountName,
                    String sConnectionIDServerToDevice,
                    String sConnectionIDDeviceToServer, 
                    String sValCode ) 
    {
        // Create primary MocaProcessQueues
        MoConnection oConn = new MoConnection( sServerID,
                iServerPort,
                sCompanyID,
                sAccountName,
                sValCode );
        oConn.setMocaConnectionId( sConnectionIDServerToDevice );
        m_oProcessServerQueue = new MocaProcessServerQueue( this,
    												oConn );
        MoConnection oConn2 = new MoConnection( sServerID,
                iServerPort,
                sCompanyID,
                sAccountName,
                sValCode );
        oConn2.setMocaConnectionId( sConnectionIDDeviceToServer );
        // queueAsyncInvoke casts this field to MocaProcessClientQueue, so the client queue must
        // stay a subtype of it.
        m_oProcessClientQueue = new PlatMocaProcessClientQueue( this,
        												oConn2 );
        MoObject.s_oMocaClientForQueueing = this; // command-135 calls queue through this client
    }

  
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Registers a <code>MocaAsyncResponse</code> with this 
	 * client's client queue.</p>
	 * 
	 * @param oObject The instance to be registered.
	 */    
    public void register(MocaAsyncResponse oObject)
    {
        // Async responses go to the client queue and MocaObjects go to the server queue.
        // Registering on the wrong queue would route them nowhere.
        m_oProcessClientQueue.register(oObject);
        log( "MocaClient register MocaAsyncResponse named: " + oObject.getName() );
    }

  
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Registers a <code>MocaObject</code> with this client's
	 * server queue.</p>
	 * 
	 * @param oObject The instance to be registered.
	 */    
    public void register(MocaObject oObject)
    {
        m_oProcessServerQueue.register(oObject);
        log( "MocaClient register MocaObject named: " + oObject.getName() );
    }
    

  
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Starts the client processing threads.</p>
	 * 
	 * <p>Consecutive calls to <code>start()</code> will generate 
	 * an exception.</p>
	 * 
	 * @throws MoException If a client is already started. 
	 */    
    static Object s_oSyncStartStop = new Object();
    /**
     * The count and its lock are static, so they are shared by every MocaClient in the process and
     * not kept per instance.
     */
    static int	  s_iInstanceCount = 0;
    public void start()
      throws MoException
    {
        synchronized( s_oSyncStartStop )
        {
	        // Only allow one MOCA client to run per application
	        s_iInstanceCount++;
	        // The count is raised before this check. A second start() on this or any other
	        // instance is refused and takes its count back, until stop() lowers the count again.
	        if( s_iInstanceCount > 1 )
	        {
	        	s_iInstanceCount--;
	        	throw new MoException( MoExceptionMessages.MOCA_TOO_MANY_MOCA_CLIENT_INSTANCES );
	        }
	
	        // The server queue is started before the client queue.
	        m_oProcessServerQueue.start();
	        m_oProcessClientQueue.start();
	    	log( "MocaClient Started" );
        }        	
    }
    
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Stops the client and blocks until it is stopped.</p>
	 */    
    public void stop()
       throws MoException
    {
    	log( "MocaClient Stopping" );   
        // stop() takes the same lock as start(), so a start() cannot begin while this call is
        // waiting for the queues to finish.
        synchronized( s_oSyncStartStop )
        {
	        try
	        {
	         // Signal both queues to stop before waiting on either
		        m_oProcessClientQueue.initiateStop();
		        // Both queues are told to stop before either is waited on, so they wind down at
		        // the same time instead of one after the other.
		        m_oProcessServerQueue.initiateStop();
		        
		        log( "MocaClient waiting for client queue stop" );   
		        m_oProcessClientQueue.waitForStop();
		        log( "MocaClient waiting for server queue stop" );   
		        m_oProcessServerQueue.waitForStop();
	        }
	        catch( MoException ex )
	        {
	        	log( "MocaClient.stop -- Exception caught:" + ex.toString() );
	        	throw ex;
	        }
	        
	        log( "MocaClient Stopped" );   
	  	   // The count is lowered only after both queues have stopped. A new start() therefore
	  	   // never overlaps queues that are still running.
	  	   s_iInstanceCount--;  // Must be the last action in this method
        }
    }
    
/** 
 * checks if the Message Queue has exceeded the storage limitations
 * 
 */    
    public boolean isLowStorage() { return m_oProcessServerQueue.isLowStorage(); }
    
    
  /** 
   * <b>WARNING - RESTRICTED USE API(Moca).</b>
   * <p>Enables push notification mode.  On Android the server queue
   * timeout is set to 120 seconds.
   */    
  public void enablePushNotificationMode() 
  { 
	  m_bPushNotificationModeEnabled = true; 
	  // The flag is set on every platform, but the server queue timeout changes only on Android.
	  if( PlatformUtils.isAndroid() )
		  ((MocaProcessServerQueue)m_oProcessServerQueue).setTimeoutSeconds( MocaProcessServerQueue.ANDROID_S2D_GCM_TIMEOUT );
  }

  /** 
   * <b>WARNING - RESTRICTED USE API(Moca).</b>
   * <p>Disables push notification mode.  On Android the server queue
   * timeout is set to 600 seconds.
   */    
  public void disablePushNotificationMode() 
  { 
	  boolean bWasEnabled = m_bPushNotificationModeEnabled;
	  m_bPushNotificationModeEnabled = false; 
	  if( PlatformUtils.isAndroid() )
		  ((MocaProcessServerQueue)m_oProcessServerQueue).setTimeoutSeconds( MocaProcessServerQueue.ANDROID_S2D_TIMEOUT );
	  // the server queue may be in its infinite wait for a push: wake it to poll again
	  if( bWasEnabled )
		  connectNow();
	  
  }

  /** 
   * <b>WARNING - RESTRICTED USE API(Moca).</b>
   * <p>Returns the state of enabling/disabling push notification
   * client processing.
   */    
  public boolean isPushNotificationModeEnabled() 
  { return m_bPushNotificationModeEnabled; }

  /** 
   * <b>WARNING - RESTRICTED USE API(Moca).</b>
   * <p>Directs the server queue to connect to the server immediately.
   */    
  public void connectNow()
  {
	  log( "MocaClient: Calling connectNow()" );   
	  m_oProcessServerQueue.connectNow();
  }
  
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Returns whether the client is stopped or not.</p>
	 * 
	 * @return TRUE if stopped; else FALSE.
	 */    
  public boolean isStopped()
  {
	  return m_oProcessServerQueue.isStopped();
  }
  
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Returns the current MoCA client connection status.</p>
	 *  
	 * @return An enumeration indicating the MoCA client connection status
	 */    
  public final eConnectionStatus getConnectStatus()
  {
	  return m_eConnectStatus;
  }
  
  
  protected final void setConnectStatus( eConnectionStatus eCS,
		  										int iDelay,
		  									    MoException oError )
  {
	  // A status equal to the current one is normally dropped. A positive delay is always passed
	  // on, even for an unchanged status, so each delayed notice reaches onConnectStatus. A zero
	  // or negative delay with the same status is ignored.
	  if( m_eConnectStatus != eCS || iDelay > 0 )    // iDelay calls are 'one time'
	  { 
		  log( "MocaClient connection status changed: " + eCS.toString() + " delay = " + iDelay );	
		  m_eConnectStatus = eCS;
		  // The field is updated before the hook runs, so getConnectStatus() inside the hook
		  // already returns the new status.
		  onConnectStatus( m_eConnectStatus,
				  			iDelay,
				  			oError );	
	  }
  }

  /** 
   * <b>WARNING - RESTRICTED USE API(Moca).</b>
   * <p>Queues an asynchronous invocation of a server side method whose
   * results are routed to the named async object.</p>
   * 
   * @param sObjectName The server side object name
   * @param sMethodName The method to invoke
   * @param oParams      MoParams for the invocation
   * @param sAsyncObjectName  Name of the async object receiving the results
   * 
   * @return A message ID to identify the invocation to the server
   * 
   * @exception MoException if the invocation attempt failed
   */
  public int queueAsyncInvoke(
  					String                    sObjectName,
					String                    sMethodName,
					MoParamList               oParams,
					String					  sAsyncObjectName )
		throws MoException
  { return ((MocaProcessClientQueue)m_oProcessClientQueue)
  					.queueAsyncInvoke( sObjectName,
							  		sMethodName,
							  		oParams,
							  		sAsyncObjectName );
  }  

	
	protected void onConnectError( MoException oError )
	{
	   log( "MocaClient onConnectError - " + oError.toString() );
	}

  	/**
  	 * This is an override point. The base version only logs, and it is called only when
  	 * setConnectStatus lets a change through.
  	 */
  	protected void onConnectStatus( eConnectionStatus eStatus, int iParam, MoException oError )
  	{
  		log( "MocaClient onConnectStatus: " + eStatus.toString() );		
  	}
  
  	
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Logs a message to the app log at the Normal level.</p>
	 * 
	 * @param sMsg The message to log
	 */    
	 public void log( String sMsg )
	 {
		 log( sMsg, MocaLog.eMocaLogLevel.Normal );
	 }
	
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Logs a message to the app log.</p>
	 * 
	 * @param sMsg The message to log
	 * @param eLevel  The type of message
	 */    
	 public void log( String sMsg, MocaLog.eMocaLogLevel eLevel )
	 {
		 MocaLog.getLog().logMessage( sMsg, eLevel );
	 }
	 
	 void addKillPillListener( MessagingClientListeners.KillPillListener oListener )
	 {
		 m_lstKillPillListeners.addElement( oListener );
	 }
		
	 protected void killPillReceived()
	 {
		 // Listeners run before stop(), so they execute while the queues are still up. A listener
		 // that throws a runtime exception ends the loop and stop() is not reached.
		 for( int i=0; i < m_lstKillPillListeners.size(); i++ )
		 {
				((MessagingClientListeners.KillPillListener)m_lstKillPillListeners.elementAt(i)).onKillPill();
		 }
		 
		 // A failure in stop() is logged and not passed on to the caller.
		 try
		 {
   		 log( "MocaClient received kill pill.  Stopping client" );
   		 stop();
		 }
		 catch( MoException x )
		 {
		 	log( "MocaClient killPillReceived error on call to stop - " + x.toString() );
		 }
	}
		
   
	 
	 
	/** 
	 * <b>WARNING - RESTRICTED USE API(Moca).</b>
	 * <p>Clears both of the manager's moca message queues.</p>
	 */    
	void clearMocaQueues()
	{
		m_oProcessClientQueue.deleteAllQueuedItems();
		m_oProcessServerQueue.deleteAllQueuedItems();
	}	 
	 
	 
	void encodeMocaQueues()
	{
		log( "encodeMocaQueues" );
		m_oProcessClientQueue.encodeAllQueuedItems();
		m_oProcessServerQueue.encodeAllQueuedItems();
	}	 
	 
	public void deviceLockStateChanged( boolean isDeviceForUnlock )
	{
		if( null != m_oDeviceLockStateChangedListener )
		{
			m_oDeviceLockStateChangedListener.deviceLockStateChanged( isDeviceForUnlock );
		}
	}
	
	/**
	 * Only one listener may be set, and any second call throws, even with the same listener.
	 * Passing null leaves the field null, so a later call still succeeds.
	 */
	public void setDeviceLockStateChangedListener( IDeviceLockStateChanged listener ) throws Exception
	{
		if( null != m_oDeviceLockStateChangedListener )
		{
			log( "Error in MocaClient.setDeviceLockStateChangedListener: m_oDeviceLockStateChangedListener is not null." );
			throw new Exception( "Error in MocaClient.setDeviceLockStateChangedListener: m_oDeviceLockStateChangedListener is not null." );
		}
		m_oDeviceLockStateChangedListener = listener;
	}
	
	
	 /**
	  * Vector's methods are synchronized, so adding a listener while another thread iterates does
	  * not corrupt the list.
	  */
	 protected Vector m_lstKillPillListeners    = new Vector();
	 private	 MocaProcessQueue	m_oProcessClientQueue;
	 private	 MocaProcessQueue	m_oProcessServerQueue;
    private  eConnectionStatus  m_eConnectStatus = eConnectionStatus.DISCONNECTED;
    private  boolean			   m_bPushNotificationModeEnabled = false;
    private IDeviceLockStateChanged m_oDeviceLockStateChangedListener;
    
    // FOR TEST SUPPORT ONLY
    MocaProcessQueue getProcessClientQueueForTest()
    { return m_oProcessClientQueue; }

    MocaProcessQueue getProcessServerQueueForTest()
    { return m_oProcessServerQueue; }
    
    
	void resetBackoff()
	{
		// The server queue is told to reconnect through its change handler.
		if (m_oProcessServerQueue != null)
			((MocaProcessServerQueue)m_oProcessServerQueue).onChange(
				MocaConnectionConditions.eConnectStatus.Reconnect );
	}
	
}
