package com.sybase.mo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Android service the client needs running: it creates the MoTelephonyListener that passes
 * data-connection changes on, and keeps Listener.isLowStorage from the device storage low/ok
 * broadcasts.
 */
public class MessagingService extends Service
{
	/**
	 * Passes the telephony data-connection state changes on to each added Listener. It is made
	 * by the service on the main thread.
	 */
	public static class MoTelephonyListener extends PhoneStateListener
	{
		/**
		 * Gets told of data-connection state changes and holds the device's low storage flag.
		 */
		public static class Listener
		{
			/**
			 * True between the device storage low and storage ok broadcasts.
			 */
			public static volatile boolean isLowStorage = false;

			/**
			 * @param iState A TelephonyManager.DATA_* state.
			 */
			public void onDataConnectionStateChanged(int iState)
			{
			}
		}

		/**
		 * Private, so only the service's onCreate makes the instance, and getInstance() always
		 * hands out that one shared object.
		 */
		private MoTelephonyListener()
		{
		}

		/**
		 * @return The listener, or null until the service has been created.
		 */
		public static MoTelephonyListener getInstance()
		{
			return s_oInstance;
		}

		/**
		 * Adding the same listener twice delivers each change to it twice. removeListener then
		 * drops only one of the copies.
		 */
		public void addListener(Listener oListener)
		{
			m_lstListeners.add(oListener);
		}

		public void removeListener(Listener oListener)
		{
			m_lstListeners.remove(oListener);
		}

		@Override
		public void onDataConnectionStateChanged(int iState)
		{
			// The list is copy-on-write, so listeners can be added or removed from other threads
			// during this loop. The loop works on a snapshot.
			for (Listener oListener : m_lstListeners)
			{
				oListener.onDataConnectionStateChanged(iState);
			}
		}

		private static volatile MoTelephonyListener s_oInstance = null;
		private final CopyOnWriteArrayList<Listener> m_lstListeners = new CopyOnWriteArrayList<Listener>();
	}

	/**
	 * Sets the low storage flag from the storage broadcasts.
	 */
	private static class StorageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context oContext, Intent oIntent)
		{
			// Only the storage low and storage ok actions are registered, so any action other than
			// storage low clears the flag.
			MoTelephonyListener.Listener.isLowStorage = Intent.ACTION_DEVICE_STORAGE_LOW.equals(oIntent.getAction());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Kept across service restarts, so the listeners added to it stay.
		if (MoTelephonyListener.s_oInstance == null)
			MoTelephonyListener.s_oInstance = new MoTelephonyListener();

		TelephonyManager oMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		oMgr.listen(MoTelephonyListener.s_oInstance, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		IntentFilter oFilter = new IntentFilter();
		oFilter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		oFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		registerReceiver(m_oStorageReceiver, oFilter);
	}

	@Override
	public void onDestroy()
	{
		// Must pair with the registerReceiver in onCreate. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(m_oStorageReceiver);

		TelephonyManager oMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Stops the telephony callbacks but keeps the instance and its listeners for the next
		// onCreate.
		oMgr.listen(MoTelephonyListener.s_oInstance, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent oIntent)
	{
		// The service can only be started, not bound.
		return null;
	}

	private final StorageReceiver m_oStorageReceiver = new StorageReceiver();
}
