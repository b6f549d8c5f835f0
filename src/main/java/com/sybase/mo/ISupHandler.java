package com.sybase.mo;

/**
 * Implemented by the SUP MO Listener to process callbacks from native code.
 */
public interface ISupHandler
{
	// Operation types for writeToPim
	public static final int Operation_New = 1;
	/**
	 * Operation codes passed as iOperationType to writeToPim.
	 */
	public static final int Operation_Update = 2;
	public static final int Operation_Delete = 3;

	// PIM stores for writeToPim
	public static final int PimStore_Unknown = 0;
	/**
	 * Store codes passed as iPimStore; 0 means the store is not known.
	 */
	public static final int PimStore_Calendar = 1;
	public static final int PimStore_Contact = 2;
	public static final int PimStore_Task = 3;

	void logText(int iType, String sText);
	
	void queueAsyncMethodCallForServer(String functionName, byte[] data) throws MoException;

	/**
	 * Callback for writing a PIM item change, using the operation and store codes above.
	 */
	void writeToPim(int iOperationType, int iPimStore, int iPimItemId, String sKey, String sValue);
}
