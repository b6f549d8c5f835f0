/*
 * Keeps four lists of listeners and relays each of the four client events to every listener
 * registered for it, in registration order. Registration and clearing are synchronized on this
 * object; the relay methods are not, and they read the lists by index. A listener that throws is
 * logged, and delivery still continues to the listeners after it.
 */
package com.sybase.mo;

import java.util.Vector;

class ListenerManager implements 
		MessagingClientListeners.ConfigurationChangeListener, 
		MessagingClientListeners.ClientInitializeListener,
    	MessagingClientListeners.ConnectionStateListener,
    	MessagingClientListeners.KillPillListener
{
	/**
	 * A listener already in the list (by equals) is logged and ignored, so it is notified only
	 * once per event. The three add methods below follow the same rule.
	 */
	public synchronized void addConnectionStateListener(MessagingClientListeners.ConnectionStateListener oListener)
	{
		if (m_lstConnectionStateListeners.contains(oListener))
		{
			MocaLog.getLog().logMessage("addConnectionStateListener: listener already exists", 
					MocaLog.eMocaLogLevel.Detailed);
			return;
		}
		m_lstConnectionStateListeners.addElement(oListener);		
	}
	
	public synchronized void addKillPillListener(MessagingClientListeners.KillPillListener oListener)
	{
		if (m_lstKillPillListeners.contains(oListener))
		{
			MocaLog.getLog().logMessage("addKillPillListener: listener already exists", 
					MocaLog.eMocaLogLevel.Detailed);
			return;
		}
		m_lstKillPillListeners.addElement(oListener);		
	}

	public synchronized void addClientInitializeListener(MessagingClientListeners.ClientInitializeListener oListener)
	{
		if (m_lstClientInitializeListeners.contains(oListener))
		{
			MocaLog.getLog().logMessage("addClientInitializeListener: listener already exists", 
					MocaLog.eMocaLogLevel.Detailed);
			return;
		}
		m_lstClientInitializeListeners.addElement(oListener);		
	}

	public synchronized void addConfigurationChangeListener(MessagingClientListeners.ConfigurationChangeListener oListener)
	{
		if (m_lstConfigurationChangeListeners.contains(oListener))
		{
			MocaLog.getLog().logMessage("addConfigurationChangeListener: listener already exists", 
					MocaLog.eMocaLogLevel.Detailed);
			return;
		}
		m_lstConfigurationChangeListeners.addElement(oListener);		
	}

	// MessagingClientListeners.ConnectionStateListener
 	public void onConnectionStateChanged(eConnectionStatus eState, int iConnectionType, 
 			int iError, String sError)
 	{
 		// size() is read on every pass, so a listener appended during delivery is still reached in
 		// the same round.
 		for (int i = 0; i < m_lstConnectionStateListeners.size(); i++)
 		{
 			// Each call is wrapped on its own, so a failing listener only produces a log entry and
 			// the others are still called.
 			try
 			{
 				MessagingClientListeners.ConnectionStateListener oListener = 
 					(MessagingClientListeners.ConnectionStateListener) m_lstConnectionStateListeners.elementAt(i);
 				oListener.onConnectionStateChanged(eState, iConnectionType, 
 						iError, sError);
 			}
 			catch (Exception x)
 			{
				MocaLog.getLog().logMessage("ListenerManager.onConnectionStateChanged: listener exception: ", 
						x, MocaLog.eMocaLogLevel.Normal);
 			}
 		}
 	}
 	
 	// KillPillListener
 	public void onKillPill()
 	{
 		for (int i = 0; i < m_lstKillPillListeners.size(); i++)
 		{
 			try
 			{
 				MessagingClientListeners.KillPillListener oListener = 
 					(MessagingClientListeners.KillPillListener) m_lstKillPillListeners.elementAt(i);
 				oListener.onKillPill();
 			}
 			catch (Exception x)
 			{
				MocaLog.getLog().logMessage("ListenerManager.onKillPill: listener exception: ", 
						x, MocaLog.eMocaLogLevel.Normal);
 			}
 		}
 		
 	}
 	
 	// ClientInitializeListener
 	public void onClientInitialize()
 	{
 		for (int i = 0; i < m_lstClientInitializeListeners.size(); i++)
 		{
 			try
 			{
 				MessagingClientListeners.ClientInitializeListener oListener = 
 					(MessagingClientListeners.ClientInitializeListener) m_lstClientInitializeListeners.elementAt(i);
 				oListener.onClientInitialize();
 			}
 			catch (Exception x)
 			{
				MocaLog.getLog().logMessage("ListenerManager.onClientInitialize: listener exception: ", 
						x, MocaLog.eMocaLogLevel.Normal);
 			}
 		}
 	}
 	
 	// ConfigurationChangeListener
 	public void onConfigurationChange(int iPropertyID, Object oValue)
 	{
 		// The property ID and the value are passed to each listener exactly as received.
 		for (int i = 0; i < m_lstConfigurationChangeListeners.size(); i++)
 		{
 			try
 			{
 				MessagingClientListeners.ConfigurationChangeListener oListener = 
 					(MessagingClientListeners.ConfigurationChangeListener) m_lstConfigurationChangeListeners.elementAt(i);
 				oListener.onConfigurationChange(iPropertyID, oValue);
 			}
 			catch (Exception x)
 			{
				MocaLog.getLog().logMessage("ListenerManager.onConfigurationChange: listener exception: ", 
						x, MocaLog.eMocaLogLevel.Normal);
 			}
 		}
 	}
 	
 	/**
 	 * Clears all four lists under the same lock as the add methods, so no add can run in between.
 	 * Listeners must be added again afterwards to receive events.
 	 */
 	public synchronized void deleteAll()
 	{
 		m_lstConnectionStateListeners.removeAllElements();
 		m_lstKillPillListeners.removeAllElements();
 		m_lstClientInitializeListeners.removeAllElements();
 		m_lstConfigurationChangeListeners.removeAllElements();
 	}

 	/**
 	 * Each list is filled only through its own typed add method; the casts in the relay methods
 	 * depend on that.
 	 */
 	private Vector m_lstConnectionStateListeners = new Vector();
 	private Vector m_lstKillPillListeners = new Vector();
 	private Vector m_lstClientInitializeListeners = new Vector();
 	private Vector m_lstConfigurationChangeListeners = new Vector();
}
