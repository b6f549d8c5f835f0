/*
 * Stands in for the push registrar library, which no package registry serves. It holds only the
 * four static members GCMReceiver calls. The registration result comes back as the broadcast
 * com.google.android.c2dm.intent.REGISTRATION, which GCMReceiver handles.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class GCMRegistrar
{
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String EXTRA_APP = "app";
	private static final String EXTRA_SENDER = "sender";

	private GCMRegistrar()
	{
	}

	/**
	 * @throws UnsupportedOperationException if package com.google.android.gsf is not installed
	 */
	public static void checkDevice(Context oContext)
	{
		try
		{
			oContext.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException if the application declares no receiver for the RECEIVE or
	 *         the REGISTRATION intent
	 */
	public static void checkManifest(Context oContext)
	{
		// Only checks that some receiver handles each action; the library also requires the
		// C2D_MESSAGE permission and receivers guarded by the c2dm SEND permission.
		String[] asActions = { INTENT_RECEIVE, INTENT_REGISTRATION };
		PackageManager oPackageManager = oContext.getPackageManager();
		for (int i = 0; i < asActions.length; i++)
		{
			Intent oIntent = new Intent(asActions[i]);
			oIntent.setPackage(oContext.getPackageName());
			if (oPackageManager.queryBroadcastReceivers(oIntent, 0).isEmpty())
			{
				throw new IllegalStateException("No receiver for action " + asActions[i]);
			}
		}
	}

	/**
	 * Asks the push service to register the application for the given sender ids.
	 */
	public static void register(Context oContext, String... asSenderIds)
	{
		Intent oIntent = newServiceIntent(oContext, INTENT_REGISTER);
		oIntent.putExtra(EXTRA_SENDER, String.join(",", asSenderIds));
		oContext.startService(oIntent);
	}

	/**
	 * Asks the push service to unregister the application.
	 */
	public static void unregister(Context oContext)
	{
		oContext.startService(newServiceIntent(oContext, INTENT_UNREGISTER));
	}

	private static Intent newServiceIntent(Context oContext, String sAction)
	{
		Intent oIntent = new Intent(sAction);
		oIntent.setPackage(GSF_PACKAGE);
		oIntent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(oContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return oIntent;
	}
}
