/*
 * Fills a parameter list with trace files and with the user name and device ID, in answer to the
 * GetTraceFiles method. Each trace file takes one numbered slot, which is a pair of name and
 * content parameters. createParamsForSendTraceFiles declares the slot parameters, and run
 * dispatches the request to updateParamsForGetTraceFiles. That method tries a fixed order of log
 * files, then any extra files registered through addTraceFileForUpload. Those extra files live in
 * a static Vector shared by every instance, so a file added at any time is offered in every later
 * request.
 */
package com.sybase.mo;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.persist.Property;

import java.io.IOException;
import java.util.Vector;

public final class FileTransfer extends MocaObject 
{    
	/**
	 * Constructor
	 * @param sInstance	The instance name of this object instance
	 */
	public FileTransfer(String sInstance)
	{
		super(sInstance);
	}
    
    /**
     * Runs a command on this object
     * @param sMethodName The method name to execute
     * @param oParams Returns the parameters that need to be passed back to the caller
     */
    public void run(String sMethodName, MoParamList oParams) throws Exception
    {
    	// Any exception raised while dispatching or packing files is logged at Normal level and
    	// not rethrown, so the caller gets no exception from this body.
    	try
    	{
    		// Method names match without regard to case; any other name is only logged.
    		if (sMethodName.equalsIgnoreCase(MOCA_FILETRANSFER_GET_TRACE_FILES))
    		{
    			MessagingClientLib.getInstance().getClientApp().logClientEvent(24);

    			updateParamsForGetTraceFiles(oParams);
    		}
    		else{
    			MocaLog.getLog().logMessage("Unknown FileTransfer method " + sMethodName + " invoked", MocaLog.eMocaLogLevel.Normal);               
    		}
    	}
    	catch (Exception e)
    	{
    		MocaLog.getLog().logMessage(e.getMessage(), MocaLog.eMocaLogLevel.Normal);
    	}
    }  

    /**
     * Writes one file into the slot numbered iCurIdx[0] and advances that counter only on success.
     * A missing file, or an IOException while checking for it, returns false and leaves the slot
     * free for the next file. The directory is joined to the name with no separator added, so it
     * must already end with one.
     */
    private static boolean sendTraceFile(int [] iCurIdx, MoParamList oParams, String sDir, String sFileName) throws MoParamException
    {
        try
        {
        	if (!PlatformUtils.fileExists(sDir + sFileName))
            {
                return false;
            }                
        }
        catch (IOException e)
        {
            return false;
        }
        

        // For slot 3 these are "TraceFileName3" and "TraceFile3", the same names
        // createParamsForSendTraceFiles declared.
        String sNameParam = MOCA_FILETRANSFER_TRACE_FILE_NAME_BASE + String.valueOf(iCurIdx[0]);
        String sFileParam = MOCA_FILETRANSFER_TRACE_FILE_BASE + String.valueOf(iCurIdx[0]);

        MoParam oNameParam = oParams.getParamByName(sNameParam);
        MoParam oFileParam = oParams.getParamByName(sFileParam);

        oNameParam.setString(sFileName);

        // The whole file is read into memory and stored in the binary parameter.
        byte[] buf = PlatformUtils.getFileAsBytes(sDir + sFileName);

        oFileParam.setByteArray(buf);

        iCurIdx[0]++;
        
        return true;
    }
    
    /**
     * Declares the empty parameters a trace file response needs: DeviceName, UserName, and for
     * each slot i from 1 up, TraceFileName plus i as a string and TraceFile plus i as binary. With
     * a slot count of 10 this makes 22 parameters.
     */
    static void createParamsForSendTraceFiles(MoObject oMoObj) throws MoException
    {
        int iFileSlotNum = MOCA_FILE_TRANSFER_NUM_FILE_SLOTS;

        String sDeviceName = "";
        String sUserName = "";

        oMoObj.createParam(MOCA_FILETRANSFER_DEVICE_NAME, MoDataTypes.DT_STRING, false, sDeviceName);
        oMoObj.createParam(MOCA_FILETRANSFER_USER_NAME, MoDataTypes.DT_STRING, false, sUserName);
        
        for (int i = 1; i <= iFileSlotNum; i++)
        {
            String sParamName = MOCA_FILETRANSFER_TRACE_FILE_NAME_BASE;
            
            sParamName = sParamName + String.valueOf(i);
            oMoObj.createParam(sParamName, MoDataTypes.DT_STRING, false, "");

            sParamName = MOCA_FILETRANSFER_TRACE_FILE_BASE;
            sParamName = sParamName + String.valueOf(i);

            byte[] abEmpty = null;
            oMoObj.createParam(sParamName, MoDataTypes.DT_BINARY, false, abEmpty);
        }
    }
    
    /**
     * Reads the slot count the caller asked for from the TraceFileSlots parameter. If that
     * parameter is absent, nothing is filled, not even the user and device names.
     */
    static void updateParamsForGetTraceFiles(MoParamList oParams) throws MoException
    {
        MoParam oParam = oParams.getParamByName(MOCA_FILETRANSFER_TRACE_FILE_SLOTS);
        if (null == oParam)
            return;
        
        int iNumSlots = oParam.getInt();
        
        updateParamsForGetTraceFiles(oParams, iNumSlots);        	
    }
    
    /**
     * Fills slots in a fixed priority: the current log, its .bak backup, the host service log, its
     * .bak, then registered files in the order they were added. A missing file does not use up a
     * slot. For example, with 3 slots and neither .bak file present, slot 1 gets the current log,
     * slot 2 the host service log, and slot 3 the first registered file that exists.
     */
    static void updateParamsForGetTraceFiles(MoParamList oParams, int iNumSlots) throws MoException
    {
        // A one-element array, so that sendTraceFile can advance the shared slot number in place.
        int [] iCurIdx = new int[1];
        iCurIdx[0] = 1;
                    
        // Send current file in root
        if (iCurIdx[0] <= iNumSlots)
			sendTraceFile(iCurIdx, oParams, MocaLog.getMocaLogDir(), MocaLog.getMocaLogSimpleFileName());

        // Send backup file in root
		if (iCurIdx[0] <= iNumSlots)
			sendTraceFile(iCurIdx, oParams, MocaLog.getMocaLogDir(), MocaLog.getMocaLogSimpleFileName() + ".bak");

        // Send current file in ampsvc data dir
		if (iCurIdx[0] <= iNumSlots)
			sendTraceFile(iCurIdx, oParams, MocaLog.getAmpHostLogDir(), MocaLog.getAmpHostLogSimpleFileName());

        // Send backup file in ampsvc data dir
		if (iCurIdx[0] <= iNumSlots)
			sendTraceFile(iCurIdx, oParams, MocaLog.getAmpHostLogDir(), MocaLog.getAmpHostLogSimpleFileName() + ".bak");

		// If no file was ever registered, the list is still null and the loop is skipped.
		int iSize = (null == m_oAppFiles) ? 0 : m_oAppFiles.size();
        for(int i=0; i<iSize; i++)
		{
	        // Send app specific file
			if (iCurIdx[0] <= iNumSlots)
			{
	            MyFile oFile = (MyFile) m_oAppFiles.elementAt(i);
	            String sDir = oFile.getDirectory();
	            String sName = oFile.getName();
	            
	            // An entry with a null directory or name is logged and skipped without using a
	            // slot.
	            if(sDir != null && sName != null)
	            {
	                sendTraceFile(iCurIdx, oParams, sDir, sName);
	            }
	            else
	            {
	                MocaLog.getLog().logMessage("FileTransfer: Bad file or path in trace files", MocaLog.eMocaLogLevel.Normal);
	            }        				
			}
			else 
			{
				MocaLog.getLog().logMessage("FileTransfer: Max trace file limit exceeded: " + Integer.toString(iNumSlots), MocaLog.eMocaLogLevel.Normal);					            
			}
		}
		
		ClientConfig oConfig = new ClientConfig();
		// Security user name property
		Property oProp = oConfig.getProperty(PropertyID.CONNECTION_USER_NAME, true);
		// If the user name property is absent, an empty string is sent.
		String sUserName = (null == oProp) ? "" : (String) oProp.getValue(); 
		
		// Both params are assumed to exist; the "<=" test above fills slots 1 to iNumSlots, e.g.
		// 10 slots carry up to 10 files.
		MoParam oParam = oParams.getParamByName(MOCA_FILETRANSFER_USER_NAME);			
		oParam.setString(sUserName);
		
		oParam = oParams.getParamByName(MOCA_FILETRANSFER_DEVICE_NAME);
		oParam.setString(MoDeviceInfo.getDeviceIdAsString());
    }
    
    /**
     * Registers an extra file to send with every later trace request. Only the directory is
     * checked here; a file that does not exist is skipped at send time, and the same file added
     * twice fills two slots. If the directory cannot be reached, this is logged and an IOException
     * is thrown without adding anything.
     */
    static void addTraceFileForUpload(String sDirectory, String sFileName) throws IOException
    {
        MocaLog.getLog().logMessage("FileTransfer: addTraceFileForUpload: " + sDirectory + sFileName, MocaLog.eMocaLogLevel.Normal);
        
    	if(!PlatformUtils.folderExists(sDirectory, false))
    	{
            MocaLog.getLog().logMessage("FileTransfer: Bad file or path in trace files", MocaLog.eMocaLogLevel.Normal);
            throw new IOException("Cannot access directory: " + sDirectory);    
    	}
    	
    	if (null == m_oAppFiles)
    	{
    		// The list is created on first use; until then m_oAppFiles stays null.
    		m_oAppFiles = new Vector(1);
    	}
    	
        m_oAppFiles.addElement(new MyFile(sDirectory, sFileName));
    }

    private static class MyFile
    {
        String m_sName;
        String m_sDirectory;
        
        MyFile(String sDirectory, String sName)
        {
            m_sDirectory = sDirectory;
            m_sName = sName;
        }
        
        String getName()
        {
            return m_sName;
        }
        String getDirectory()
        {
            return m_sDirectory;
        }
    }
    
    
    /**
     * Static, so registered files are shared by all instances; nothing in this class removes
     * entries.
     */
    private static Vector m_oAppFiles = null;
    
    public static String MOCA_FILETRANSFER_OBJECT = "RobieFileTransfer";
    private static String MOCA_FILETRANSFER_GET_TRACE_FILES = "GetTraceFiles";
    private static String MOCA_FILETRANSFER_TRACE_FILE_BASE = "TraceFile";
    private static String MOCA_FILETRANSFER_TRACE_FILE_NAME_BASE = "TraceFileName";
    private static String MOCA_FILETRANSFER_TRACE_FILE_SLOTS = "TraceFileSlots";
    private static String MOCA_FILETRANSFER_USER_NAME = "UserName";
    private static String MOCA_FILETRANSFER_DEVICE_NAME = "DeviceName";
    
    /**
     * Used only when declaring parameters; the number of slots actually filled comes from the
     * request's TraceFileSlots value.
     */
    public static int MOCA_FILE_TRANSFER_NUM_FILE_SLOTS = 10;
}
