/*
 * Runs one client session end to end under Robolectric and prints each step. It sets the Android
 * context, passes a null data password, creates the MessagingService and starts a StandInServer
 * with a Greeter handler. It then configures, registers and starts the MessagingClientLib. Once
 * the connection listener reports CONNECTED, it queues a device-to-server call whose reply reaches
 * the registered MocaAsyncResponse, then has the server send a request that the registered
 * MocaObject answers. Two latches carry the callback events to the test thread, and the finally
 * blocks shut the client down and stop the server even when an assertion fails.
 */
package com.sybase.mo.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.mo.DataEncryption;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MessagingClientListeners;
import com.sybase.mo.MessagingService;
import com.sybase.mo.MoException;
import com.sybase.mo.MoParam;
import com.sybase.mo.MoParamList;
import com.sybase.mo.MoParameterPassTypes;
import com.sybase.mo.MocaAsyncResponse;
import com.sybase.mo.MocaObject;
import com.sybase.mo.StandInServer;
import com.sybase.mo.eConnectionStatus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Example: an app's start of the library, run under Robolectric (the Android host) against the
 * stand-in server, printing what happens. Input: -Dexample.name (the async call's argument) and
 * -Dexample.message (what the server request carries).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingExample
{
	private static final String APP_ID = "ExampleApp";
	private static final String GREETER_OBJECT = "Greeter";
	private static final String GREETER_METHOD = "greet";
	private static final String RESPONSE_OBJECT = "GreeterResponse";
	private static final String APP_OBJECT = "ExampleObject";
	private static final String APP_METHOD = "shout";
	/**
	 * Used in seconds for both latch waits, and times 1000 as milliseconds for
	 * awaitServerResponse, so 30 becomes 30000.
	 */
	private static final int TIMEOUT_SECONDS = 30;
	/**
	 * A longer printed value is cut to its first 40 characters plus "...", so a 50-character value
	 * shows 40 characters and the marker.
	 */
	private static final int MAX_PRINTED_VALUE = 40;

	@Test
	public void run() throws Exception
	{
		String sName = System.getProperty("example.name", "World");
		String sMessage = System.getProperty("example.message", "ping");

		// the app's start: context, data password, the service
		AndroidContext.setContext(RuntimeEnvironment.getApplication());
		DataEncryption.setPassword(null);
		// Creating the service makes the MoTelephonyListener instance; until then
		// MoTelephonyListener.getInstance() returns null.
		Robolectric.buildService(MessagingService.class).create();

		// the server side: a handler that greets by the name it is given
		StandInServer oServer = new StandInServer();
		oServer.registerHandler(GREETER_OBJECT, new StandInServer.Handler()
		{
			public void invoke(String sMethod, MoParamList oParams) throws Exception
			{
				MoParam oReply = new MoParam();
				oReply.setName("greeting");
				oReply.setPassType(MoParameterPassTypes.PT_RETURN);
				// With the default name "World", the reply is "Hello, World", which the async
				// response below prints.
				oReply.setString("Hello, " + oParams.get("name").getString());
				oParams.addParam(oReply);
			}
		});
		int iPort = oServer.start();
		System.out.println("stand-in server on 127.0.0.1:" + iPort);

		MessagingClientLib.initInstance(APP_ID);
		MessagingClientLib oLib = MessagingClientLib.getInstance();
		oLib.setConnectionProperties("127.0.0.1", iPort, "0", "exampleUser", "123");

		// Count of one, so the first CONNECTED state releases the wait; a later CONNECTED state
		// does nothing, because countDown at zero has no effect.
		final CountDownLatch oConnected = new CountDownLatch(1);
		oLib.addConnectionStateListener(new MessagingClientListeners.ConnectionStateListener()
		{
			public void onConnectionStateChanged(eConnectionStatus eState, int iConnectionType, int iError, String sError)
			{
				System.out.println("connection state: " + eState + (iError != 0 ? " (error " + iError + ": " + sError + ")" : ""));
				if (eState == eConnectionStatus.CONNECTED)
					oConnected.countDown();
			}
		});
		oLib.addConfigurationChangeListener(new MessagingClientListeners.ConfigurationChangeListener()
		{
			public void onConfigurationChange(int iPropertyID, Object oValue)
			{
				String sValue = String.valueOf(oValue);
				if (sValue.length() > MAX_PRINTED_VALUE)
					sValue = sValue.substring(0, MAX_PRINTED_VALUE) + "...";
				System.out.println("configuration change: property " + iPropertyID + " = " + sValue);
			}
		});

		final CountDownLatch oAnswered = new CountDownLatch(1);
		// Registered under the same name that is passed as the last argument of queueAsyncInvoke
		// below.
		oLib.register(new MocaAsyncResponse(RESPONSE_OBJECT)
		{
			public void response(int iRequestID, MoException oException, String sMethodName, MoParamList oParams) throws Exception
			{
				if (oException != null)
					System.out.println("async reply " + iRequestID + " failed: " + oException);
				else
					System.out.println("async reply " + iRequestID + " (" + sMethodName + "): " + oParams.getReturnParam().getString());
				// Counts down on failure too, so the wait ends at once; a failed reply is only
				// printed and not asserted.
				oAnswered.countDown();
			}
		});
		oLib.register(new MocaObject(APP_OBJECT)
		{
			public void run(String sMethodName, MoParamList oParams) throws Exception
			{
				String sText = oParams.get("text").getString();
				System.out.println("server request received: " + sMethodName + "(text=" + sText + ")");
				MoParam oReply = new MoParam();
				oReply.setName("reply");
				oReply.setPassType(MoParameterPassTypes.PT_BY_REF);
				oReply.setString(sText.toUpperCase() + "!");
				oParams.addParam(oReply);
			}
		});

		// All listeners and objects are registered before the start, so a CONNECTED state reported
		// once the client starts reaches the latch.
		oLib.startClient();
		try
		{
			assertTrue("not CONNECTED within " + TIMEOUT_SECONDS + " s", oConnected.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));

			// the device-to-server call, queued as the library queues its own
			MoParamList oArgs = new MoParamList();
			MoParam oName = new MoParam();
			oName.setName("name");
			oName.setString(sName);
			oArgs.addParam(oName);
			int iRequestID = oLib.getMocaClient().queueAsyncInvoke(GREETER_OBJECT, GREETER_METHOD, oArgs, RESPONSE_OBJECT);
			System.out.println("queued " + GREETER_OBJECT + "." + GREETER_METHOD + "(name=" + sName + ") as request " + iRequestID);
			assertTrue("no async reply within " + TIMEOUT_SECONDS + " s", oAnswered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));

			// the server-to-device call
			MoParamList oRequest = new MoParamList();
			MoParam oText = new MoParam();
			oText.setName("text");
			oText.setString(sMessage);
			oRequest.addParam(oText);
			int iServerRequestID = oServer.queueServerRequest(APP_OBJECT, APP_METHOD, oRequest);
			System.out.println("stand-in sent " + APP_OBJECT + "." + APP_METHOD + "(text=" + sMessage + ") as request " + iServerRequestID);
			MoParamList oAnswer = oServer.awaitServerResponse(iServerRequestID, TIMEOUT_SECONDS * 1000L);
			// A null answer means no response came within the timeout, and it fails here.
			assertNotNull("no answer to the server request within " + TIMEOUT_SECONDS + " s", oAnswer);
			System.out.println("stand-in got back: reply=" + oAnswer.get("reply").getString());

			System.out.println("server version: " + oLib.getServerVersion());
			System.out.println("device id: " + oLib.getDeviceID());
			System.out.println("client version: " + oLib.getClientVersion());
		}
		finally
		{
			try
			{
				oLib.shutdownClient();
			}
			finally
			{
				oServer.stop();
				System.out.println("client shut down, stand-in stopped");
			}
		}
	}
}
