package com.sybase.mo;

/**
 * Implemented by the SUP MO to support SUP specific callbacks from native code
 */
public interface ISupObj
{
	// values for connection type in connectionStateChanged
	public static final int SUPDLL_CONNECTION_TYPE_ALWAYS_ON = 1;
	/**
	 * Connection type codes passed as iConnectionType to connectionStateChanged.
	 */
	public static final int SUPDLL_CONNECTION_TYPE_SMS = 2;
	public static final int SUPDLL_CONNECTION_TYPE_SCHEDULED_SYNC = 3;
	public static final int SUPDLL_CONNECTION_TYPE_MANUAL_SYNC = 4;
	public static final int SUPDLL_CONNECTION_TYPE_SMS_AND_SCHEDULED_SYNC = 5;


	// set handler
	void setSupHandler(ISupHandler oSupListener);
	
	// async server method callback
	void asyncMethodCallFromServer(String sFunctionName, byte [] abData) throws SupObjException;
	
	// Connection state changed
	void connectionStateChanged(eConnectionStatus eState, int iConnectionType, 
								int iErrorCode, String sErrorText) throws SupObjException;
	
	// Connection state changed, as int codes
	void connectionStateChanged(int iConnectionStatus, int iConnectionType);
	
	// log text at the given level
	void logText(MocaLog.eMocaLogLevel eLogLevel, String sText);
	
	// PIM data notifications
	void pimChangeNotification(int iMocaObjectId, 
			int iOperationType, 
			int iPimItemId, 
			String sKey, 
			String sValue) throws SupObjException;
	
	// Generic SUP event
	void handleEvent(int iEventType, int iEventId, Object oArg1, Object oArg2);

	// security
	void deviceLockStateChanged(boolean bIsLocked);  
	
	
	// refresh all data
	void refreshAllData() throws SupObjException;
	
	/**
	 * Passes one file of the initial sync download, identified by download id and file id out of
	 * maxFileId.
	 */
	void sendInitialSyncFileData(int fileAttribute, int downloadID, int fileId, int maxFileId, String sFileName, String sContent, byte [] aMode) throws SupObjException;
	
	/**
	 * Releases the object; other methods are not expected to be called afterwards.
	 */
	void release();
}
