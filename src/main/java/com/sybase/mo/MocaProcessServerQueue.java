/*
 * Runs the server-to-device side of the connection on a background thread that the base class
 * start launches. Each loop pass makes sure the link is up (waiting out a retry delay, then
 * sending an echo). It then posts the batch of stored responses and blocks until the server
 * returns its next request, which is dispatched by object name to a registered MocaObject. The
 * result is streamed into MocaResponses so it is resent with each post until the server moves on.
 * onChange, connectNow and initiateStop all wake the loop through m_oWakeUpEvent; m_oParamList is
 * reused for both the incoming request and the outgoing response.
 */
package com.sybase.mo;

import com.sybase.messaging.common.PlatformUtils;
import com.sybase.mo.persist.MocaProcessServerQueueStore;

import java.util.Vector;

public final class MocaProcessServerQueue extends MocaProcessQueue implements MocaConnectionConditions.ConnectionConditionChangeListener {

	/**
	 * Holds the three values awaitServerRequest extracts from the parameter list before dispatch.
	 */
	private static class ServerRequest
	{
		public int m_iRequestID;
		public String m_sObjectName;
		public String m_sMethodName;
	}
	
	/**
	 * Client timeouts in seconds for the blocking post; the constructor picks one per platform and
	 * push mode.
	 */
	public static final int ANDROID_S2D_TIMEOUT = 600;	// 10 minutes
	public static final int ANDROID_S2D_GCM_TIMEOUT = 120;//2 minutes. 
	public static final int BLACKBERRY_S2D_TIMEOUT = 180;//3 minutes
	
	public MocaProcessServerQueue( MocaClient oMocaClient, MoConnection oConn )
	{
		super( oMocaClient, oConn );
		
		m_oResponses = new MocaResponses( this );
		// On Android, push notification mode gets the shorter 120 seconds and other modes 600;
		// every other platform gets 180.
		if (PlatformUtils.isAndroid())
		{
		    if( m_oMocaClient.isPushNotificationModeEnabled() )
		    {
		        m_oRequestOptions.setClientTimeout( ANDROID_S2D_GCM_TIMEOUT );
		    }
		    else
		    {
		        m_oRequestOptions.setClientTimeout( ANDROID_S2D_TIMEOUT );
		    }
		}
		else
		{
			m_oRequestOptions.setClientTimeout( BLACKBERRY_S2D_TIMEOUT );
		}
		m_oRequestOptions.setCommand( 134 );
		// The conditions object is given this queue, which implements its change listener, so
		// status changes come back through onChange.
		m_oConnectionConditions = new MocaConnectionConditions(this);
	}
	
    /**
     * Registrations are keyed by name, so a second object with the same name replaces the first;
     * the lock is shared with the lookup in invokeObject, which runs on the queue thread.
     */
    public void register( MocaObject oServerObj ){
		synchronized( m_oRegistrations ) {
			m_oRegistrations.put( oServerObj.getName(), oServerObj );
		}
    }

    /**
     * Setting the wake event cuts short either the timed retry wait or the infinite push-mode wait
     * in processTillStoppedGuts.
     */
    public void connectNow()
	{
		m_oWakeUpEvent.set();
	}
    /**
     * Any status other than ReadyToConnect cancels the outstanding post and resets the backoff
     * timer before waking the loop, so the next pass recomputes its delay.
     */
    public void onChange( MocaConnectionConditions.eConnectStatus eConnStatus )
    {
        log( "MocaProcessServerQueue.onChange: " + eConnStatus.toString() );
        if( eConnStatus == MocaConnectionConditions.eConnectStatus.ReadyToConnect )
        {
            connectNow();
        }
        else
        {
            stopOutstandingRequest();			
	        m_oConnectionConditions.resetBackoffTimer();
	        connectNow();
        }
    }

	/**
	 * Runs on the queue thread; the finally block sets STOPPED, which waitForStop polls for, even
	 * when an Error escapes. The status goes to DISCONNECTED only on a normal return, and thrown
	 * problems are logged, not rethrown.
	 */
	void processTillStopped()
    {
        try {
            log( "MocaProcessServerQueue.ProcessTillStopped started." );
		    processTillStoppedGuts();
		    log( "MocaProcessServerQueue.ProcessTillStopped stopped" );

    		m_oMocaClient.setConnectStatus( eConnectionStatus.DISCONNECTED, 0, null );
        }
        catch( Error e )
        {
            log( "A catastrophic error occurred and MOCA server queue processing is " +
                 "shutting down.  Exception: " + e.toString() );
        }
        catch( Exception e )
        {
            log( "A catastrophic error occurred and MOCA server queue processing is " +
                 "shutting down.  Exception: " + e.toString() );
        }
        finally {
            m_eState = MocaProcessQueue.eState.STOPPED;
        }
    }

    /**
     * Loops until a stop request or error 583 breaks out: an optional push-mode wait, then
     * reconnection when not connected, then one server request per pass.
     */
    private void processTillStoppedGuts()
    {
        boolean bGotTimeout = false;

        MocaConnectionConditions.DelayAndReason oDelayReason;
        // The loop starts with the backoff state of a successful attempt, before any connect has
        // been tried.
        m_oConnectionConditions.lastConnectAttemptSucceeded();

        for(;;)
	    {
            // bGotTimeout is set only after a 571 timeout in push mode, so this infinite wait
            // replaces timed retries until something sets the wake event.
            if (this.m_oMocaClient.isPushNotificationModeEnabled() && bGotTimeout )
            {
                // The connection timed out while push notifications are enabled.
                // Skip delayed retries and just wait forever for a push or a stop signal
                this.log("waiting forever due to BB/GCM PushMode for BB/GCM push");
    	        m_oMocaClient.setConnectStatus( eConnectionStatus.WAITING_FOR_NOTIFICATION, 0, null );
                if ( MoEvent.eWaitResults.Ok == m_oWakeUpEvent.waitInfinite() ) // non-timed wait
	    	    {
	                bGotTimeout = false;
	                if( ! m_bStopRequested )
	                {
	                    this.log("woke while in infinite wait due to BB/GCM PushMode");
	                    
	                }
    		        // The event is cleared after waking so the next wait blocks again instead of
    		        // returning at once.
    		        m_oWakeUpEvent.reset();
	    	    }
            }

	        if (m_bStopRequested)
        		break;

	        //clear if we are low storage reset if we are not 
        	this.m_oConnectionConditions.checkLowStorageStatus();
	
	        // While disconnected, other threads are blocked from calling the server and the batch
	        // is emptied; the stored responses stay in the store.
	        if( m_oMocaClient.getConnectStatus() != eConnectionStatus.CONNECTED )
	        {
	            // no threads can call into the client and execute a S2D command now that we are disconnected
	        	s_oCanCallServerEvent.reset();

	    		m_oResponses.startNewBatch(); 

                oDelayReason = m_oConnectionConditions.getRetryConnectionDelay();
                MoException oErrorInfo = oDelayReason.getErrorInfo();

                // Worked case: a delay of 30 with some reason R first reports R with 30; since 30
                // exceeds 20 and R is not WAITING_TO_CONNECT, the status is then replaced by
                // WAITING_TO_CONNECT. A delay of 10 reports only R, and a delay of 0 changes no
                // status and skips the wait.
                if( 0 < oDelayReason.m_iDelay ) 
    	        {
	    		    m_oMocaClient.setConnectStatus( oDelayReason.m_eReason, oDelayReason.m_iDelay, oErrorInfo );
    	        }

				if( 20 < oDelayReason.m_iDelay )
				{
					if( oDelayReason.m_eReason != eConnectionStatus.WAITING_TO_CONNECT )	
					{
						m_oMocaClient.setConnectStatus(eConnectionStatus.WAITING_TO_CONNECT, oDelayReason.m_iDelay, oErrorInfo);
					}
				}
                
                if( 0 < oDelayReason.m_iDelay )
                {
	        	    log( "ProcessTillStopped: About to wait for "+oDelayReason.m_iDelay+" seconds" );
			
	                // The delay is in seconds, so 30 becomes a 30000 ms wait. On a stop request
	                // the event is left set and the check below exits.
	                if( MoEvent.eWaitResults.Ok == m_oWakeUpEvent.waitForEvent(oDelayReason.m_iDelay  * 1000 ) )
	                { // woken up by the event
	        	    	if( ! m_bStopRequested )
	        	    	{
		                    m_oWakeUpEvent.reset();
	                	}
	                }
                }
			
                if (m_bStopRequested)
	                break;

	            // When conditions forbid connecting, the next pass computes a fresh delay.
	            if( ! m_oConnectionConditions.attemptConnect() )
	            {
	                continue;				
	            }
	            //else attempt to connect

	            MoInternalCalls oIC = new MoInternalCalls( m_oConnection );
	           	try
	            {
                    log("Attempting Connect.");
		        	// The echo is the connect test; only after it succeeds are other threads
		        	// allowed to call the server again.
		        	oIC.echo();  
		            //success     
		            m_oMocaClient.setConnectStatus( eConnectionStatus.CONNECTED, 0, null );
                    m_oConnectionConditions.lastConnectAttemptSucceeded();
                    log( "Connected." );
                    s_oCanCallServerEvent.set();
	            }
	            catch (MoException moEx)
	            {
	            	log("Connect failed: " + moEx.toString());
		            m_oMocaClient.onConnectError( moEx );
		            m_oConnectionConditions.lastConnectAttemptFailed();
		            m_oMocaClient.setConnectStatus(eConnectionStatus.DISCONNECTED, 0, moEx );
                    // Error 583 hands over to killPillReceived and ends the loop; any other
                    // failure retries on the next pass.
                    if( moEx.getErrorCode() == 583 )
                    {
                    	m_oMocaClient.killPillReceived();
                    	break;
                    }
                    continue;
	            }
  	        }
	        
	        if (m_bStopRequested)
        		break;
	        
        	try
        	{
	        	processServerRequestOfClient();
        	}
            catch( MoException moEx )
            {
                // 571 means the post timed out without a request; the batch is dropped, and in
                // push mode the next pass waits for a wake-up instead of posting again.
                if( moEx.getErrorCode() == 571 )
                {
                	// We have timed out waiting for a request.  This is normal behavior.
                	log( "processTillStoppedGuts -- Post to server timed out (this is normal)" );
	        		m_oResponses.startNewBatch(); 
                	if( m_oMocaClient.isPushNotificationModeEnabled() )
            		{
            		    log( "connection timed out and in BB/GCM PushMode.  Wait for a BB/GCM push" );
            		    bGotTimeout = true;
            		}
                    continue;
                }
                else
                {
            		log("processTillStoppedGuts caught exception: " + moEx.toString());

	        		// 516 and 6600 while stopping come from stopOutstandingRequest cancelling the
	        		// post, so DISCONNECTED is reported without the error.
	        		if( this.m_bStopRequested && ( ( moEx.getErrorCode() == 516) || ( moEx.getErrorCode() == 6600 ) ) ) 
	        		{
	        			log("Previous " + moEx.getErrorCode() + " error has been ignored due to stopping");
	        			// Reset the error message to "Disconnected". 
		                m_oMocaClient.setConnectStatus(	eConnectionStatus.DISCONNECTED, 0, null );
	        		}
	        		else
	        		{
	            		m_oMocaClient.setConnectStatus( eConnectionStatus.DISCONNECTED, 0, moEx );
	        		}
	                
	        		// clear the CanCallServer flag so a future connect attempt can occur
	                s_oCanCallServerEvent.reset();
	                if (this.m_bStopRequested)
	            		break;

	                //Get the errorcode and do stuff...
                	int iErr = moEx.getErrorCode();
                	// 6600 is not passed to onConnectError; instead requests are allowed again and
                	// any pending wake is cleared. Because the status is now DISCONNECTED, the
                	// next pass goes through the reconnect branch.
                	if (iErr != 6600)
                	{
	    	            m_oMocaClient.onConnectError( moEx );
                	}
                	else
                	{
                		allowRequests();
                		m_oWakeUpEvent.reset();
                	}

                    log("Connection failed: " + moEx.toString());
                }
	        }
	    }
    }

    /**
     * A request ID that already has a stored response is not run again; findMocaResponse puts that
     * stored response back into the batch so it is resent, and the method runs once per ID.
     */
    private void processServerRequestOfClient() throws MoException
    {
        ServerRequest oSR = awaitServerRequest();
        log( "Got request from server - RequestID = " + oSR.m_iRequestID );

		if( false == m_oResponses.findMocaResponse( oSR.m_iRequestID ) )
        {
            invokeObject( oSR.m_iRequestID, oSR.m_sObjectName, oSR.m_sMethodName );
        }
        else
        {
        	log( "Found results from previous MOCA request for RequestID =  " + oSR.m_iRequestID );
        }
    }

	/**
	 * Moves the request-ID parameter to the end of the list as PT_REQUEST_ID carrying iRequestID,
	 * so the stored response identifies which request it answers; a new MoParam is made if none
	 * exists.
	 */
	private void prepareResponse( int iRequestID ) throws MoParamException
	{
		MoParam oRequestID;
		try
		{
			// Use current MOServer paramter
			oRequestID = m_oParamList.getRequestIDParam();
			// Get rid of Request parameter from M_Params... we are going to reuse it to get the response.
			m_oParamList.removeParam( oRequestID );
		}
		catch( MoParamException ex )
		{
			// Not present for some reason... just make a new one.
			oRequestID = new MoParam();
		}

		oRequestID.setPassType( MoParameterPassTypes.PT_REQUEST_ID );
		oRequestID.setInt( iRequestID );
		m_oParamList.addParam( oRequestID );
	}
	
	/**
	 * m_oParamList is both the method's input and its output. Failures become error parameters
	 * through putExceptionInParams, which clears the list first, so the server still gets a
	 * response for the ID.
	 */
	void invokeObject( int iRequestID, String sObjectName, String sMethodName ) throws MoException
	{
		// Server has requested existing connection to initiate work... 
		// OK, let's do it!
		log( "Invoking ReqID: " + iRequestID + "  Obj: " + sObjectName + "  Meth:" + sMethodName );

		MocaObject oObject = null;
		synchronized( m_oRegistrations )
		{
			// Look up registered method
			oObject= (MocaObject)m_oRegistrations.get( sObjectName );
		}
		
		// An unknown object name is answered with error 5616 rather than thrown.
		if( oObject == null )
		{
			// No such client or method. Tell Non-Java server that we don't
			// understand what it wants us to do.
			MoException ex = new MoException( 5616, 0 /*errorcode*/, "Object Name: '" + sObjectName + "'. This may not be an error since all clients do not register all objects", "" );
			log( ex.toString() );
			putExceptionInParams( ex );
		}
		else
		{
			try
			{
				// We have client that handles it. This could throw an exception.
				oObject.run(sMethodName,m_oParamList);

			}
			catch( MoException ex )
			{
				putExceptionInParams( ex );
                log( "Unhandled MocaObject exception.  After running Obj: " + sObjectName + "  Meth: " + sMethodName + " Exception: " + ex.toString() );
			}
			catch( Exception exRun )
			{
				// Exceptions other than MoException are wrapped as 5636 so they fit the
				// error-parameter format.
				MoException ex = new MoException( 5636, 0 /*ErrorCode*/, "Unhandled Application Exception: " + exRun.toString() );
				putExceptionInParams( ex );
                log( "Unhandled MocaObject exception.  After running Obj: " + sObjectName + "  Meth: " + sMethodName + " Exception: " + ex.toString() );
			}
		}

		prepareResponse( iRequestID );

		// Store our response so it is sent to the server with the next batch.
		if( false == m_bTestMocaInvokeFailureHook )
		{
			m_oResponses.storeMocaResponse( iRequestID ); 
			log( "Done processing and storing results for RequestID = " + iRequestID );
		}
	}
	
	void setTimeoutSeconds( int iSeconds )
	{
		m_oRequestOptions.setClientTimeout( iSeconds );
	}

	/**
	 * If a streamed response still has batched commands, the next one is parsed without a new
	 * post. Otherwise the next stored response is loaded and execute posts, blocking until a
	 * request or a 571 timeout. A request missing its ID, object name or method name fails with
	 * 5653, 5651 or 5652 respectively.
	 */
	private ServerRequest awaitServerRequest() throws MoException
	{
		boolean bRanExecute = false;
		ServerRequest oSR = new ServerRequest();
		try
		{
			m_oParamList.clear();
			if( moreBatchedCommands() )
			{
				parseStreamedResponse( m_oRequestOptions );
			}
			else
			{
				if( m_oTestGuaranteedDeliveryHook != null )
				{
					m_oTestGuaranteedDeliveryHook.doTestStuff();
				}
				// The parameter count is captured before loadUpNextBatchedCommand removes an entry
				// from the batch.
				m_iParamCountForAwaitRequest = m_oResponses.countBatchedParameters();
				loadUpNextBatchedCommand();
				execute( m_oRequestOptions, "", "" );
				bRanExecute = true;
			}

			MoParam oParam = m_oParamList.getRequestIDParam();
			if( null == oParam )
			{
				MoException ex = new MoException( 5653 );
				log( "Invalid request received from the server. " + ex.toString() );
				throw ex;
			}
			oSR.m_iRequestID = oParam.getInt();

			// A fresh request from the server that has no stored response means old responses are no longer needed
			if( bRanExecute && !m_oResponses.findMocaResponse( oSR.m_iRequestID ) )
			{
				m_oResponses.deleteAllMocaResponses();
			}

			oParam = m_oParamList.getObjectNameParam();
			if( null == oParam )
			{
				MoException ex = new MoException( 5651 );
				log( "Invalid request received from the server. " + ex.toString() );
				throw ex;
			}
			oSR.m_sObjectName = oParam.getString();

			oParam = m_oParamList.getMethodNameParam();
			if( null == oParam )
			{
				MoException ex = new MoException( 5652 );
				log( "Invalid request received from the server. " + ex.toString() );
				throw ex;
			}
			oSR.m_sMethodName = oParam.getString();

			if( bRanExecute )
			{
				// This also drops IDs that the findMocaResponse check just appended;
				// processServerRequestOfClient re-adds a stored ID when it checks again.
				m_oResponses.startNewBatch();
			}
			return oSR;
		}
		catch( MoException ex )
		{
			// Timeouts (571) are routine, so only other errors are logged here.
			if( ex.getErrorCode() != 571 )
			{
				log( "Caught Exception in AwaitingServerRequest.  Error: " + ex.toString() );
			}
			throw ex;
		}
	}

	/**
	 * Any failure while loading the stored response is logged and swallowed. Its ID has already
	 * left the batch, so the post goes ahead without it.
	 */
	protected boolean loadUpNextBatchedCommand()
	{
		try
		{
			return m_oResponses.getNextMocaResponseToSend();
		}
		catch (Exception ex)
		{
			// we don't have a valid MocaResponse available
			// we'll have to start processing the next batch without sending this one
			log("loadUpNextBatchedCommand problem.  Data loss occurred due to invalid MocaResponse object: " + ex.toString());
		   	
		}
		return false;
	}
	public boolean isLowStorage()
	{
		return m_oConnectionConditions.checkLowStorageStatus().isInLowStorage();
	}
	/**
	 * The conditions are started and the can-call event is cleared before the base start launches
	 * the thread, so server calls wait for the first echo.
	 */
	public void start() throws MoException 
	{
		m_oConnectionConditions.start();
		// start on a clean slate,  the server needs to have an echo sent to know if a connection should be attempted.
		s_oCanCallServerEvent.reset();   
		super.start();
	}
	/**
	 * The base sets the stop flag and wakes the loop; the conditions object's quit event is then
	 * set as well.
	 */
	protected void initiateStop() throws MoException 
	{ 
		super.initiateStop(); 
		m_oConnectionConditions.setQuitEvent();
	}

	// Test hook called from awaitServerRequest to check that guaranteed delivery is working
	class TestGuaranteedDeliveryHook
	{
		Vector m_oRequestsNotDelivered;
		int m_iTestState;
		int m_iCallCount;
		int m_iTestPassedCode;
		
		/**
		 * The first call does nothing. The second removes the first five batch IDs, subtracts
		 * their parameter counts and saves them. The third passes (code 1) only if the batch again
		 * starts with those same five IDs in order, else code 2; later calls set 3. It expects at
		 * least five IDs in the batch on the second call.
		 */
		void	doTestStuff()
		{
			m_iCallCount++;
			
			if( m_iCallCount == 1 ) {}
			else if( m_iCallCount == 2 )
			{
				m_oRequestsNotDelivered = new Vector( 5 );

				for( int i=0; i<5; i++ )
				{
					Object o = m_oResponses.m_oRequestIDsInBatch.elementAt( 0 );

					m_oResponses.m_oRequestIDsInBatch.removeElement( o );
					m_oRequestsNotDelivered.addElement( o );
					
					try
					{
						MocaProcessServerQueueStore.MocaResponse mr = m_oResponses.m_oMocaQueueStore.get( ( (Integer)o ).intValue() );	
						m_oResponses.m_iCountInBatch = m_oResponses.m_iCountInBatch - mr.getParamCount(); 
					}
					catch (MoException oEx)
					{
						log( "test failed due to exception" );
						// An emptied saved list is how a failed store lookup is recorded.
						m_oRequestsNotDelivered.removeAllElements(); // failure indicator
					}
					log( "element removed from batch as part of test: " + o );
				}
			}
			else if( m_iCallCount == 3 )
			{
				boolean bTestPassed = true;
				for( int i=0; i<5; i++ )
				{
					Integer iFirst = (Integer)m_oResponses.m_oRequestIDsInBatch.elementAt( i );
					Integer iSecond = (Integer)m_oRequestsNotDelivered.elementAt( i );
					
					if( iFirst.intValue() != iSecond.intValue() )
						bTestPassed = false;
				}

				if( bTestPassed )
				{
					m_iTestPassedCode = 1;
				}
				else
				{
					m_iTestPassedCode = 2;
				}

			}
			else
				m_iTestPassedCode = 3; // test problem?
		}
	} // class TestGuaranteedDeliveryHook

	MocaResponses m_oResponses;
	TestGuaranteedDeliveryHook m_oTestGuaranteedDeliveryHook;
	/**
	 * Both hooks required by the base class delegate to MocaResponses; encodeAll does nothing.
	 */
	void deleteAllQueuedItems() { m_oResponses.deleteAllMocaResponses(); }
	void encodeAllQueuedItems() { m_oResponses.encodeAll(); }

	boolean m_bTestMocaInvokeFailureHook = false; // test hook
	protected MocaConnectionConditions m_oConnectionConditions;
	
}
