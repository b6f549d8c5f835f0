package com.sybase.mo;

import java.util.Hashtable;

abstract public class MocaProcessQueue extends MoObject {
	
	public static class eState
	{
		
		private eState( int eStatus )
		{
			m_eState = eStatus;
		}
		
		public final String toString()
		{
			// Codes other than 1 and 2 cannot occur, because the constructor is private and only
			// STARTED and STOPPED are built.
			switch( m_eState )
			{
				case 1: return "STARTED"; 
				case 2: return "STOPPED";
				default: return "invalid state"; 
			}
		}
		
		private final int m_eState;

		/**
		 * States are compared by identity (==), so these two instances must be the only ones.
		 */
		public static final eState STARTED = new eState( 1 );
		public static final eState STOPPED = new eState( 2 );
	}

	public MocaProcessQueue( MocaClient oMocaClient, MoConnection oConn )
	{
		super( oConn );
		
		// Create registrations HashTable
		m_oRegistrations = new Hashtable();
		
		m_oConnection = oConn;
		m_oMocaClient = oMocaClient;
		
		m_oRequestOptions = new MoRequestOptions();
	}

	public void register( MocaAsyncResponse oResponse ) {}
	public boolean isLowStorage() 
	{	
		return false;
	}
	public void register( MocaObject oClientObj )	{}
	boolean isStopped() { return m_eState == eState.STOPPED; }
	public void start() throws MoException {
		// Starting twice is refused with 5621 so a second processing thread is never spawned for
		// the same queue.
		if( m_eState == eState.STARTED )
		{
			throw new MoException( 5621 );
		}
        
		// The state is set before the thread starts, so isStopped() and waitForStop() see STARTED
		// at once.
		m_eState = eState.STARTED;
		// The wake-up event is cleared so a set() left over from a previous stop does not end the
		// first wait of the new loop.
		m_oWakeUpEvent.reset();
		allowRequests();
        // The stop flag is cleared before the thread runs; otherwise the loop could exit on its
        // first check.
        m_bStopRequested = false;
        MocaProcessQueueThread oThread = new MocaProcessQueueThread(this);
        oThread.start();
        log( "MocaProcessQueue.start -- queue processing started" );
	}
	abstract void processTillStopped();
	abstract void deleteAllQueuedItems();
	abstract void encodeAllQueuedItems();
	public void log(String sMsg)
	{
		m_oMocaClient.log(sMsg,MocaLog.eMocaLogLevel.Normal);
	}
	public void log(String sMsg, MocaLog.eMocaLogLevel eLevel)
	{
		m_oMocaClient.log(sMsg,eLevel);
	}
	public void connectNow() {}
    private static class MocaProcessQueueThread extends Thread
    {
        private MocaProcessQueue m_oObj;
        private MocaProcessQueueThread( MocaProcessQueue oQueue )
        {
            m_oObj = oQueue;
        }
        public void run()
        {
            m_oObj.processTillStopped();
        }
    }

	/**
	 * Only sets the flag and wakes waiters; the processing thread itself moves the state to
	 * STOPPED. Throws 5622 if the queue is not started.
	 */
	protected void initiateStop() throws MoException
	{
		if( m_eState == eState.STARTED )
		{
			m_bStopRequested = true;
			
			// Cancel any outstanding postData request

			stopOutstandingRequest();

			// Wakeup processing loop to cause whatever it is waiting for to return (via MoSemaphores).
			// Loop will see stopRequested flag and exit loop.

			m_oWakeUpEvent.set();
			// The shared static event is set too, so threads waiting to call the server return
			// instead of blocking past the stop.
			s_oCanCallServerEvent.set();
		}
		else
		{
			throw new MoException( 5622 );
		}
	}
	/**
	 * Polls every 200 ms up to 1000 times, so it waits at most about 200 seconds before throwing
	 * 5658. Does nothing if the queue is not started, or when called on the queue's own thread
	 * (a kill pill stops the client from it), which could only wait for itself.
	 */
	void waitForStop() throws MoException
	{
		if( m_eState == eState.STARTED && !( Thread.currentThread() instanceof MocaProcessQueueThread && ((MocaProcessQueueThread)Thread.currentThread()).m_oObj == this ) )
		{
			log("Stopping (CmocaProcessQueue)");
			try {
				for (int i=0;i<1000 && m_eState != eState.STOPPED;i++)
					Thread.sleep(200);
			} catch (InterruptedException e){
				log("waitForStop was interrupted - " + e.toString());
			}
			
			if ( m_eState != eState.STOPPED )
			{
				log("Failed to stop CmocaProcessQueue");
				throw new MoException( 5658 );
			}
			log("CmocaProcessQueue( CmocaProcessServerQueue or CmocaProcessClientQueue ) Stopped");
		}
	}
	/**
	 * Replaces the whole parameter list with the error fields, so any partial results of the call
	 * are discarded.
	 */
	protected void putExceptionInParams(MoException oEx)
	 {
	 	// Create, then populate. 
		m_oParamList.clear();
		
		// should not get exceptions while creating parameters
		try
		{
			createParam( MoConstants.ERROR_PARAM_ERROR_CODE, MoDataTypes.DT_INT, true, oEx.getErrorCode() );
			createParam( MoConstants.ERROR_PARAM_NATIVE_ERROR_CODE, MoDataTypes.DT_INT, true, oEx.getNativeErrorCode() );
			createParam( MoConstants.ERROR_PARAM_MESSAGE, MoDataTypes.DT_STRING, true, oEx.getMessage() );
			createParam( MoConstants.ERROR_PARAM_DETAIL, MoDataTypes.DT_STRING, true, oEx.getDetail() );
		
			// Unused, but in parameter list returned by server.  
			createParam( MoConstants.ERROR_PARAM_SOURCE, MoDataTypes.DT_STRING, true, "" );
		}
		catch (MoException oEx2)
		{
			MocaLog.getLog().logMessage("putExceptionInParams raised an exception - " + oEx2.getMessage(), MocaLog.eMocaLogLevel.Everything);
		}
	 }
	protected volatile eState m_eState = eState.STOPPED;	
	protected volatile boolean m_bStopRequested = false;
	/**
	 * The same constructor arguments are used for the static server event, which is reset and set
	 * explicitly throughout.
	 */
	MoEvent m_oWakeUpEvent = new MoEvent (true,false); 
	protected static MoEvent s_oCanCallServerEvent = new MoEvent (true,false);
	protected Hashtable m_oRegistrations;
	protected MocaClient m_oMocaClient;
	protected MoConnection m_oConnection;
	protected MoRequestOptions m_oRequestOptions;
	
}
