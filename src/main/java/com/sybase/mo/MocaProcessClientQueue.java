/*
 * Runs a background loop that takes queued client requests one at a time from a persistent store,
 * sends each to the server once server calls are allowed, and hands the outcome to an async
 * response object registered under the request's async object name. A failure with one of the
 * connection-type error codes leaves the request queued for another pass, with no callback. Every
 * other outcome goes to doCallback, whose returned delay either deletes the request (-1) or keeps
 * it, with its retry counter raised, and waits that many seconds before the next pass. Subclasses
 * supply queue insertion, the fetch of the next request and response parsing.
 */
package com.sybase.mo;

import com.sybase.messaging.traveler.TmSession;
import com.sybase.mo.persist.MocaProcessClientQueueStore;
import com.sybase.mo.persist.MocaProcessServerQueueStore;

/**
 * <b>MocaProcessClientQueue</b> 
 */ 
 
public abstract class MocaProcessClientQueue
         extends MocaProcessQueue
{
    /**
     * Constructor for MocaProcessClientQueue object
     * 
     * @param oMocaClient The MocaClient instance
     * @param oConn The MoConnection instance
     */
    public MocaProcessClientQueue(MocaClient oMocaClient, MoConnection oConn)
    {
        super(oMocaClient, oConn);
    }
            
    //  
    // reference to MocaProcessClientQueueStore instance
    // 
    protected MocaProcessClientQueueStore m_oMocaProcessClientQueueStore = MocaProcessClientQueueStore.getInstance();            
    
    /**
     * When set, the next request sent is treated as a failed connection.
     */             
    public static synchronized void setTestConnectFailure(boolean bVal){
       // The flag is static, so it affects every client queue; sendRequest clears it after the
       // first request it touches, so one set causes one simulated failure.
       m_bTestConnectFailure = bVal;
    }
    public static synchronized boolean getTestConnectFailure(){
       return m_bTestConnectFailure;
    }
    private static boolean m_bTestConnectFailure = false;
    
    
    /**
     * Objects are stored under getName(); doCallback later looks them up by the request's async
     * object name, so the two names must match for a callback to happen.
     */
    @Override
    public synchronized void register(MocaAsyncResponse oObject)
    {
        synchronized (m_oRegistrations)
        {
            m_oRegistrations.put(oObject.getName(), oObject);
        }        
    }
        
    
    abstract int queueAsyncInvoke(String sObjectName, String sMethodName, MoParamList oMoParamlist, String sAsyncObjectName) throws MoException; 
    
    /**
     * Signalled to wake the processing loop while it waits on an empty queue; the loop resets it
     * after each wake.
     */
    protected MoEvent m_oQueuedRecordEvent = new MoEvent(true, false);  
    
    @Override
    protected void initiateStop() throws MoException
    {
        super.initiateStop();
        // Setting the event after the base stop request lets a loop blocked in waitInfinite return
        // and see m_bStopRequested.
        m_oQueuedRecordEvent.set();	    
    }
                        
    abstract MocaProcessClientQueueStore.MocaRequest getQueuedRequest();
    
    abstract void parseMocaResponse(MocaProcessServerQueueStore.MocaResponse oResponse) throws MoException;
    
    void deleteAllQueuedRequests()
    {
        m_oMocaProcessClientQueueStore.deleteAll() ;
    }         

    @Override
    void deleteAllQueuedItems()
    {
        deleteAllQueuedRequests();
    }         

    @Override
    void encodeAllQueuedItems()
    {
        m_oMocaProcessClientQueueStore.encodeAll();
    }
    
    void deleteQueuedRequest(int iRequestID) throws MoException
    {
        //this should delete the MocaAsyncRequest record
        m_oMocaProcessClientQueueStore.delete(iRequestID);   
    }                   
    
    /**
     * Only Error is caught here because exceptions are caught per pass inside the loop; the
     * finally marks the queue STOPPED however the loop ends.
     */
    @Override
    void processTillStopped()
    {        
      try
      {
         this.log("MocaProcessClientQueue.ProcessTillStopped started.");
         processTillStoppedGuts();
         this.log("MocaProcessClientQueue.ProcessTillStopped stopped");
      }
      catch(Error e)
      {
         this.log("A catastrophic error occurred and MOCA client queue processing is shutting down.  Exception: " + e.toString());
      }
      finally
      {
         m_eState = eState.STOPPED;
      }
   }

    
   private void processTillStoppedGuts()
   {
      // Kept across passes: it is only changed when doCallback runs, so a pass that is retried
      // automatically leaves the previous value in place.
      int iRetryRequestDelay = -1;  // -1 means don't retry: >= is number of seconds to wait

      // The same request options, with this command set once, are reused for every request the
      // loop sends.
      m_oRequestOptions.setCommand(101);

      while (! m_bStopRequested)
      {
         try {
            if (iRetryRequestDelay != -1)
            {
               // The delay is in seconds, so a value of 30 waits up to 30000 ms; the wake-up event
               // can end the wait early.
               m_oWakeUpEvent.waitForEvent(iRetryRequestDelay * 1000);  // delay requested retry
               if (m_bStopRequested)  // was thread requested to stop?
                  return;
            }
            
            MocaProcessClientQueueStore.MocaRequest mr = getQueuedRequest();            
            if (mr == null)
            {
               // With nothing queued the loop blocks until a new record or a stop sets the event,
               // then resets it so the next empty check blocks again, and goes back to the stop
               // check at the loop head.
               m_oQueuedRecordEvent.waitInfinite();
               m_oQueuedRecordEvent.reset();
            }
            else
            {
               log("process client queue - processing RequestID=" + mr.getRequestID() + " ("+mr.getObjectName()+"."+mr.getMethodName()+")");

               // Waits until calls to the server are allowed, then checks for a stop after that
               // possibly long wait. The server queue may reset the shared event after a stop set
               // it, so the wait also ends on the stop flag.
               while (s_oCanCallServerEvent.waitForEvent(200) != MoEvent.eWaitResults.Ok && !m_bStopRequested);
               if (m_bStopRequested)  // figure this is a good place to check
                  return;
                  
               // Stays null when the send succeeded; doCallback and wantAutomaticRetry both treat
               // null as success.
               MoException oExceptionFromCall = null;
               try
               {
                   log("process client queue - sending request to server. RequestID=" + mr.getRequestID());         
                   sendRequest(mr.getObjectName(), mr.getMethodName());
               }
               catch(MoException ex) 
               {
                  // error in moca invoke
                  log("process client queue - error processing RequestID=" + mr.getRequestID() + "Exception: " + ex);
                  oExceptionFromCall = ex;
                  // A failed call asks the client to reconnect, and the exception is still passed
                  // on to decide between retry and callback.
                  m_oMocaClient.connectNow();
                  
               }
               
               log("Got Results from server for ReqID: " + mr.getRequestID());
               
               // a request that is retried automatically stays queued, without a callback
               if (!wantAutomaticRetry(oExceptionFromCall))
               {
                  try {
                     iRetryRequestDelay = doCallback(mr,oExceptionFromCall);
                  }
                  catch(MoException ex)
                  {
                     log("call to doCallback failed: " + ex.toString());
                  }
                    
                  // -1 also comes back when no object is registered or the callback threw before
                  // setting a delay, so those requests are deleted as well.
                  if (iRetryRequestDelay == -1)
                  {
                     try {                        
                        deleteQueuedRequest(mr.getRequestID());
                     }
                     catch(MoException ex)             
                     {
                        log("ClientQueue - failed to delete queued request: " + ex.toString());
                     }
                  }
                  else
                  {
                     // keep the request for a later retry with the retry counter incremented
                     log("ClientQueue - going to retry request in " + iRetryRequestDelay + " seconds.");
                     // The counter is raised on the in-memory record and then the store's update()
                     // is called with it.
                     mr.setRetryCounter(mr.getRetryCounter()+1);
                     m_oMocaProcessClientQueueStore.update();      
                  }
                  

                  // get rid of the parameters used in last method request
                  m_oParamList.clear();
                  
               }  // end doing final callback stuff
                  
               log("Client side processing finished for ReqID: " + mr.getRequestID());   
            }

       
         }  // try
         catch(Exception ex)
         {
            log("Caught unexpected exception: " + ex.toString());
         }
      }  // while (! StopRequested)
   }
   
   private void sendRequest(String objectName, String methodName)
   throws MoException
   {  
      execute(m_oRequestOptions,objectName, methodName);
      
      // With the test flag set, a completed call is turned into error 552 after stopping the
      // response session; wantAutomaticRetry treats 552 as retryable, so the request stays queued.
      if (getTestConnectFailure())
      {
         try{
            if(m_oResponse!=null)
            {
               TmSession oSession = m_oResponse.getTmSession();
               if(oSession!=null)
                  oSession.stopSession();
            }
         }
         catch(Exception ex) 
         {
            log("sendRequest -- Caught unexpected exception: " + ex.toString());
         }
         
         setTestConnectFailure(false);
         throw new MoException(552);
      }
   }   

   /**
    * Logs the error details, then returns true only for the listed codes; a null exception or code
    * 0 returns false without logging. For example code 552 returns true, so the request is kept
    * and no callback runs, while code 600 logs "Not going to retry" and returns false, so
    * doCallback runs.
    */
   boolean wantAutomaticRetry(MoException x)
   {
      if (x==null)
         return false; // never (really) retry when no exception occurred
      
      int iErrorCode = x.getErrorCode();
      
   
      if (0 == iErrorCode) {
         // 0 means no error
         return false;
      }
      
      String sErr = "ClientQueue error - ";
      
      sErr += "[" + iErrorCode + ","+x.getNativeErrorCode() + "] ";
      sErr += x.getDetail();
      sErr += "  ";
      sErr += x.getMessage();
      sErr += "  ";

      log(sErr, MocaLog.eMocaLogLevel.Normal);

      // connection related errors are retried
      switch (iErrorCode) {
         case 550:
         case 552:
         case 553:
         case 554:
         case 555:
         case 556:
         case 557:
         case 558:
         case 559:
         case 560:
         case 561:
         case 562:
         case 563:
         case 564:
         case 565:
         case 566:
         case 567:
         case 568:
         case 569:
         case 570:
         case 571:
         case 572:
         case 573:
         case 574:
         case 575:
         case 576:
         case 577:
         case 582:
         case 5643:
         case 6600:
         case 7132:
            return true;
      }
      
      log("ClientQueue - Not going to retry.");
      return false;
   }
   

   
   /**
    * Returns the seconds to wait before retrying the request, or -1 to delete it.
    */
   int doCallback(MocaProcessClientQueueStore.MocaRequest mr, MoException oExceptionFromServer)
   throws MoException
   {
      int iRetryRequestDelay=-1;
      log("doCallback ReqID: " + mr.getRequestID() + "  Obj: " + mr.getAsyncObjectName() + "  Meth:" + mr.getMethodName());
      
      if (oExceptionFromServer != null) {
         this.log("Error processing server request: " + oExceptionFromServer.toString());
      }
      
      MocaAsyncResponse oObject = null;
      // Without an async object name no lookup is made, and the method returns -1.
      if (mr.getAsyncObjectName() != null) {
         synchronized(m_oRegistrations) {
            oObject = (MocaAsyncResponse)m_oRegistrations.get(mr.getAsyncObjectName());         
         }
      }
         
      if (oObject == null)
      {
         this.log("A MocaAsyncObject was not registered. No callback performed. Object Name: '" +  mr.getAsyncObjectName() + "'");
         return iRetryRequestDelay;
      }
      
      try
      {
         // The object's delay is preset to -1, so an object that never sets one has its request
         // deleted.
         oObject.setRetryRequestDelay(iRetryRequestDelay);
         oObject.response(mr.getRequestID(),oExceptionFromServer, mr.getMethodName(), getParamsList());
         // The delay is read back only when the server call failed; after a success the result is
         // always -1. If response throws, the read is skipped and -1 is returned.
         if (oExceptionFromServer != null)
         {
            iRetryRequestDelay = oObject.getRetryRequestDelay();
         }
      }
      catch(Exception oCallbackEx)
      {
         this.log("Caught unhandled exception in response callback -- " + oCallbackEx.toString());
      }
      
      return iRetryRequestDelay;
   }

}
