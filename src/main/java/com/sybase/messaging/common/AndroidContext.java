package com.sybase.messaging.common;

import android.content.Context;

/**
 * Holds the Android context the library uses for files, databases, settings and services.
 * The host application sets it before using the library; until then getContext() returns null.
 */
public final class AndroidContext
{
	/**
	 * volatile, so a context set on one thread is seen by library threads without locking.
	 */
	private static volatile Context s_oContext = null;

	private AndroidContext()
	{
	}

	/**
	 * @return the context set by setContext(), or null if none was set
	 */
	public static Context getContext()
	{
		return s_oContext;
	}

	/**
	 * @param oContext the context for the library to use
	 */
	public static void setContext(Context oContext)
	{
		// A later call replaces the earlier context. Passing null makes getContext() return null
		// again.
		s_oContext = oContext;
	}
}
