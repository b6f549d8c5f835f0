package com.sybase.mo;

/**
 * Static shortcut that reaches the client application through the MessagingClientLib singleton.
 */
public class AppAccess 
{
    /**
     * Logs client event with specified code.
     * 
     * @param iEventCode event code
     */
    public static void logClientEvent(int iEventCode) {
        // Depends on the singleton and its client app both being available; if either is null,
        // this call throws a NullPointerException.
        MessagingClientLib.getInstance().getClientApp().logClientEvent(iEventCode);
    }
}
