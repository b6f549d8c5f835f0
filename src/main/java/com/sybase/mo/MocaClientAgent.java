/*
 * Handles method calls the server makes on the agent object. run picks the action by method name:
 * "Init" logs a client event and runs InitClient, "Restart" does nothing, and any other name is
 * reported as a client error. InitClient clears non-persistent config and the app's Moca queues,
 * requests server settings, forces a connection settings exchange, and then notifies the
 * registered initialize listeners. On a kill pill the agent clears the Moca log and resets the app
 * log.
 */
package com.sybase.mo;

import com.sybase.messaging.common.ClientConfig;

import java.util.Vector;

/**
 *
 * MocaClientAgent will be used to handle requests from the Moca Server
 * related to the state of the client device and app.
 * 
 */
public class MocaClientAgent extends MocaObject implements MessagingClientListeners.KillPillListener
{  	
	// For listening in for refresh messages
	 public interface ClientRefreshListener
	 {
			public void onClientRefreshMessage();
	 }

	 public static String    MOCA_CLIENT_OBJECT_NAME  = "MocaClientAgent";
    public static String    SA_INIT_METHOD           = "Init";
    public static String    SA_RESTART_METHOD        = "Restart";
    public static String    MOCA_PROP_CHANGE         = "PropChange";

	private ClientApp m_oClientApp;

    MocaClientAgent( ClientApp oClientApp )
    	throws Exception
    { 
   	// Passes MOCA_CLIENT_OBJECT_NAME to MocaObject as this agent's name.
   	super( MOCA_CLIENT_OBJECT_NAME );   // MocaObject name
   	m_oClientApp = oClientApp;
    }

    
    // IMPLEMENTING PUBLIC API
    public void InitClient()
    throws MoException
    {
    	m_oClientApp.logClientEvent( 5 );

    	// Clear out all non-persisted settings
    	try{
	    	ClientConfig oConfig = m_oClientApp.getConfig();
	    	oConfig.clearNonPersistentConfig();
	    	
	    	m_oClientApp.clearMocaQueues();  	
	        
	    	SettingsExchange oExch = m_oClientApp.getSettingsExchange();
	    	if( oExch != null )
	    		oExch.requestServerSettings();
    	}
    	catch(MoException e){
    		// An exception here skips the rest of the try block but is only logged, so the forced
    		// exchange and the listener calls below still run.
    		MocaLog.getLog().logMessage("MocaClientAgent.InitClient Exception: " + e.getMessage(), MocaLog.eMocaLogLevel.Everything);
    	}
    	// Force a connection settings exchange.
   	m_oClientApp.getConfig().forceConnectionSettingsExchange();
   	
   	
	// Listeners are called in the order they were added, after the connection settings exchange
	// has been forced.
	for( int i=0; i<m_lstClientInitializeListeners.size(); i++ )
	{
	    MessagingClientListeners.ClientInitializeListener oListener = (MessagingClientListeners.ClientInitializeListener)m_lstClientInitializeListeners.elementAt(i);
	    oListener.onClientInitialize();
	}    	
	    	
    }
   	    

	protected void addClientInitializeListener( MessagingClientListeners.ClientInitializeListener oListener )
	{
		m_lstClientInitializeListeners.addElement( oListener );
	}
	  
    public void onKillPill()
    {
    	System.out.println( "MocaClientAgent.onKillPill() called" );
         try
         {
	          MocaLog.clearAll();
	          AppLog.getAppLog().clearAndReset();
          }
          catch(Exception e){
          	MocaLog.getLog().logMessage("MocaClientAgent.gotKillPill Exception: " + e.getMessage(), MocaLog.eMocaLogLevel.Everything);
          }
    }

	
    public void sendRestoreRequest()
    throws MoException
    { };




	@Override
	 public void run( String sMethodName, MoParamList oParams )
		throws Exception
	{
	  
	  MocaLog.getLog().logMessage("MocaClientAgent.Run got called with method of " + sMethodName, MocaLog.eMocaLogLevel.Detailed);
	  // Names are matched exactly and case-sensitively, and a null name would throw
	  // NullPointerException here.
	  if( sMethodName.equals( SA_INIT_METHOD ) )
	  {
		 // Log the init request to help with diagnosing the init flow
		 m_oClientApp.logClientEvent( 268 );
	     InitClient();
	  } 
     else if( sMethodName.equals( SA_RESTART_METHOD ) )
	  {
	    // Restart requests need no action here
	  }
	  else
	  {
		  // Unknown method names are logged as a client error rather than thrown, so run returns
		  // normally.
		  MessagingClientLib.getInstance().getClientApp().logClientError( MoExceptionMessages.ROBIE_CLIENT_UNKNOWN_METHOD, " " + sMethodName );
	  }
	}
	
	private Vector m_lstClientInitializeListeners = new Vector();
}
