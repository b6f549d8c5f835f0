package com.sybase.mo;

/**
 * MoEvent provides a simple way for multiple threads to be synchronized.
 * 
 * MoEvent uses the synchronized and wait, notify and notifyAll methods of Object. 
 * 
 */

public class MoEvent {
	/**
	 * The event has the following states: waiting, set, and reset.
	 * When an event is in the set (signaled) state, waiting threads do not wait. 
	 * Events created with manual reset stay set when a waiting thread is released; 
	 * other events return to the reset state when a waiting thread is released.
	 *
	 * Note that it is not recommended to use the MoEvent class for a critical timeout. Java uses pseudo-real time rather than real time.
	 * Pseudo-real time means that a user can never expect a exactly the amount of specified time as the sleeping time.
	 * In addition, the resume from sleeping depends on the scheduler.
	 */

	// define constants used to specify the length of time
	// waitForEvent can wait before returning.
	/** 
	 * Indicates that the waitForEvent method should wait indefinitely before returning. 
	 * The waitForEvent method will not return until it is notified.
	 */
	public static final int INFINITE_TIMEOUT = -1; 

	/**
	 * eWaitResults specifies the method's status.
	 *  
	 */
	public static class eWaitResults {
	    /**
	     * The event was set in time.
	     */
		public static final eWaitResults Ok = new eWaitResults(0, "Ok"); 
		/**
		 * Time-out occurred before the event.
		 */
		public static final eWaitResults TimedOut = new eWaitResults(1, "TimedOut"); 
		/**
	     * Error occurred waiting for a synchronized block
	     */
		public static final eWaitResults Error = new eWaitResults(2, "Error"); 
		/**
		 * Wait was interrupted.
		 */
		public static final eWaitResults Interrupted = new eWaitResults(3, "Interrupted"); 

		
		private int m_iVal;
		private String m_sName;
	      
		private eWaitResults(int iVal, String sName) {
			m_iVal = iVal;
			m_sName = sName;
		}
	       
		public final int toInt() {
			return m_iVal;
		}

		/**
		 * Any unknown integer maps to Ok.
		 */
		public final static eWaitResults fromInt(int iVal) {
			switch (iVal) {
			case 0: return Ok;
			case 1: return TimedOut;
			case 2: return Error;
			case 3: return Interrupted;
			default: return Ok;
			}
		}

		// returns the name of the enum as a String
		public String toString() {
			return m_sName;
		}
	}
	
    /**
     * Constructor. 
     * 
     * @param bManualReset True if the MoEvent should not
     *        automatically reset to the non-signaled state when a thread is released by
     *        the event.
     * 
     * @param bInitiallySet True if the MoEvent is signaled
     *        initially.
     */
	public MoEvent(boolean bManualReset, boolean bInitiallySet) {
	    m_bSignaled = bInitiallySet;
      	m_bManualReset = bManualReset;
	}
	
    /**
     * Waits for event or until timeout. 
     * 
     * Time greater than 0 implies time in milliseconds.
     * 
     * Waits for the MoEvent to be signaled, the waiting thread to be interrupted by another thread, or a time-out occurs, depending on the time-out value.
     * The method is synchronized and returns immediately if the MoEvent is initially set. 
     * 
     * If a thread waits on a reset event:
     * <ul>
     * <li> The thread waits until the MoEvent is signaled, the thread is interrupted, or a timeout has elapsed, depending on the time-out value. 
     * <li> The MoEvent is automatically reset when a waiting thread is released, unless the MoEvent is manually reset. 
     * <li> If more than one thread was waiting for the MoEvent, only one thread is notified as signaled. That thread resets the MoEvent.
     * </ul> 
     * 
     * <p> returns the status of the wait: Ok, TimedOut, Error or Interrupted      
     * <p> Caution: The wait loop must be separated from the timeout for critical timeouts.
     * 
     *  <p> NOTE: Do not use this function to wait for critical timeouts.  See class description for information about
     *  limitations of using Java to wait for events.   
     *       
     * @param lSleepMilliseconds the timeout in milliseconds.
     * 
     * @return value specifying the status of the wait
     */

	public eWaitResults waitForEvent(long lSleepMilliseconds) {
		try {
    		synchronized (m_oEvt) {
    			// An event that is already signaled returns Ok at once; an auto-reset event is
    			// cleared, as after a wait.
    			if(m_bSignaled == true) {
    				if(m_bManualReset == false) {
    					m_bSignaled = false;
    				}
    				return eWaitResults.Ok;
    			} else {
    				// A timeout of 0 only polls the current state and never waits.
    				if(lSleepMilliseconds == 0) {
    	    			return eWaitResults.TimedOut;
    				} else {					
    	   				try {
    	   					long lStart = System.currentTimeMillis();

    	   					// Object.wait(0) waits with no time limit, so INFINITE_TIMEOUT (-1) is
    	   					// mapped to 0. Other negative values make wait throw, and the outer
    	   					// catch turns that into Error.
    	   					m_oEvt.wait(lSleepMilliseconds == INFINITE_TIMEOUT ? 0 : lSleepMilliseconds);

    	   					// Once the full timeout has elapsed, the result is TimedOut even if
    	   					// the event was set at the same moment.
    	   					if (lSleepMilliseconds > 0 && (System.currentTimeMillis() - lStart) >= lSleepMilliseconds) {
    	   						return eWaitResults.TimedOut; // exit if we timed out
    	   					}

    	   					if(m_bSignaled == false) {
    	   						if(lSleepMilliseconds == INFINITE_TIMEOUT) {
   	   								// A wakeup without a signal waits again by recursion. Each
   	   								// recursion adds a stack frame.
   	   								return waitForEvent(INFINITE_TIMEOUT); // re-wait infinitely (spurious wakeup)
    	   						} else {
    		   						// For example, with a 1000 ms timeout and 300 ms already
    		   						// elapsed, the next wait is for the remaining 700 ms.
    		   						long lTimeToSleep = lSleepMilliseconds - (System.currentTimeMillis() - lStart); // time to sleep is the remaining time of the timeout
    	   							if(lTimeToSleep > 0) {
    		   	   						return waitForEvent(lTimeToSleep); // re-wait only the remaining time left on the time out												
       	   							} else {
       	   								return eWaitResults.TimedOut; // if there's no time left that's because we timed out.
    	   							}
    	   						}
    	   					} else {
    	   						// Auto-reset events clear the signal here under the lock, so only
    	   						// one waiter consumes each set.
    	   						if(m_bManualReset == false) {
    	   							// This is not a manual reset (the default).  So, clear the signal.
    	   							m_bSignaled = false;
    	   						}
    	   						return eWaitResults.Ok; // success, the event is signalled
    	   					}
    	   				} catch (InterruptedException ex) {
    						return eWaitResults.Interrupted;
    	   				}
    				}
    			}
    		}
    	} catch (Exception x) {
    		// Any other exception, such as the IllegalArgumentException from a negative wait time,
    		// is reported as Error.
    		return eWaitResults.Error;
    	}
	}
	
	public eWaitResults waitInfinite() {
		return waitForEvent(INFINITE_TIMEOUT); 
	}
	
	
    /**
     * Sets the MoEvent to the signaled state. 
     * The method is synchronized. If the threads use the same object lock, set and wait are mutually exclusive.
     * <p>
     * If the event is a manual-reset event, the wait methods of all threads waiting on the event are released. 
     * If the event is an auto-reset event, the wait method of one blocked thread is released. 
     * <p> 
     * The method notifies each waiting thread of an event.
     */
	
	 public void set() {
	  	synchronized (m_oEvt) {
	   		m_bSignaled = true;
	   		// A manual-reset event wakes every waiter because the signal stays set for all of
	   		// them. An auto-reset event wakes one, since the first waiter to run clears it.
	   		if(m_bManualReset == true) {
	   			m_oEvt.notifyAll();
	   		} else {
	   			m_oEvt.notify();
	   		}		
	  	}
	 }
	

    /**
     * Sets the state of the event to non-signaled, causing most threads to block.
     * The method is synchronized. 
     * <p>
     * The method is used to control the order in which threads blocked on an event are granted access to a resource or critical section.
     */

	 public void reset() {
		synchronized (m_oEvt) {
		  	m_bSignaled = false;
		}
	 }


    /**
     * Returns whether the MoEvent is signalled or not
     *
     * @return boolean if the MoEvent is signalled
     */

	 public boolean isSet() {
		 synchronized (m_oEvt) {
			 return m_bSignaled;
		 }
	 }


	 /**
	  * This private lock object guards m_bSignaled; every read and write of that field happens
	  * inside synchronized blocks on it.
	  */
	 private Object m_oEvt = new Object();
	 private boolean m_bSignaled;
	 private boolean m_bManualReset;
}
