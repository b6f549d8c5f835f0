/*
 * Satisfies the ISupObj contract with empty bodies throughout, so an instance keeps no state,
 * returns nothing and throws nothing despite the declared SupObjException.
 */
package com.sybase.supobj;

import com.sybase.mo.ISupHandler;
import com.sybase.mo.ISupObj;
import com.sybase.mo.MocaLog;
import com.sybase.mo.SupObjException;
import com.sybase.mo.eConnectionStatus;

/**
 * Implementation of ISupObj in which every callback does nothing.
 */
public class SupObject implements ISupObj {

	/**
	 * The handler passed in is not stored, so nothing here can call back through it.
	 */
	@Override
	public void setSupHandler(ISupHandler oSupHandler) {

	}

	@Override
	public void asyncMethodCallFromServer(String sHeader, byte[] abData)
			throws SupObjException {

	}

	@Override
	public void refreshAllData() throws SupObjException {

	}

	@Override
	public void pimChangeNotification(int iOperation, int iStore,
			int iCid, String sUid, String sSurrogate)
			throws SupObjException {

	}

	/**
	 * The chunk given by offset, size and page size is discarded; no file is written.
	 */
	@Override
	public void sendInitialSyncFileData(int iCid, int iPageSize,
			int iFileOffset,int iFileSize, String sDbType, String sFilePath, byte[] abData) throws SupObjException {
			
	}


	@Override
	public void handleEvent(int iMsg, int iData1, Object oArg1,
			Object oArg2) {

	}

	@Override
	public void connectionStateChanged(eConnectionStatus eCurrentStatus,
			int iConnectionType,
			int iError, String sErrorMessage) {

	}

	/**
	 * Synchronized although empty, so concurrent log calls still take this object's lock in turn.
	 */
	@Override
	synchronized public void logText(MocaLog.eMocaLogLevel iLogLevel, String sText) {

	}

	@Override
	public void release() {

	}

	/**
	 * Not invoked anywhere in this class; calling it has no effect.
	 */
	protected void handleAsyncCallForServer(int iCallId, Object header,
			Object oAppData) {

	}

	@Override
	public void connectionStateChanged(int iConnectionStatus, int iConnectionType) {

	}

	protected void handleWriteToPim(int iCid, Object oHeaderString)
			throws SupObjException {

	}

	@Override
	public void deviceLockStateChanged(boolean bForUnlock) {

	}

	/**
	 * Like the other protected hooks, it ignores its wait object and never signals it.
	 */
	protected void handleSupAppStartupNotification(int iCid,
			Object oAppName, Object oWaitObject) throws SupObjException {

	}
}
