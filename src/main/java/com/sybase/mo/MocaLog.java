package com.sybase.mo;

import android.content.Context;
import android.util.Log;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.SharedUtils;
import com.sybase.messaging.common.persist.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * <b>MocaLog</b> 
 */
public class MocaLog
{
   /** Default maximum log file size in bytes */
   public static final int DEFAULT_MAX_LOG_SIZE = 1024 * 1024;
   
   /**
    * A typed enumeration. Larger values are more verbose, and a message is written when its level
    * is at or below the configured level.
    */
   public static class eMocaLogLevel
   {
      public static final eMocaLogLevel NotInitialized  = new eMocaLogLevel(0,"NotInitialized");
      public static final eMocaLogLevel Normal          = new eMocaLogLevel(1,"Normal");
      public static final eMocaLogLevel Detailed        = new eMocaLogLevel(2,"Detailed");
      public static final eMocaLogLevel Traveler        = new eMocaLogLevel(3,"Traveler");
      public static final eMocaLogLevel Everything      = new eMocaLogLevel(4,"Everything");
      
      private int m_iVal;
      private String m_sName;
      
      private eMocaLogLevel(int iVal,String sName)
      {
         m_iVal=iVal;
         m_sName=sName;
      }
      
      public final int toInt() {
         return m_iVal;
      }

      /**
       * Unknown values map to NotInitialized, which the constructor treats as "nothing stored".
       */
      public static final eMocaLogLevel fromInt(int iVal) {
         switch (iVal) {
         case 0:
            return NotInitialized;
         case 1:
            return Normal;
         case 2:
            return Detailed;
         case 3:
            return Traveler;
         case 4:
            return Everything;
         default:
            return NotInitialized;
         }
      }
      
      @Override
      public String toString() {
         return m_sName;
      }
      
   }//class
   
   public static synchronized MocaLog getMocaLog() {
      return getLog(MocaLog.MOCALOG_INSTANCE);
   }
   
   public static synchronized MocaLog getAmpHostLog() {
      return getLog(MocaLog.AMPHOSTLOG_INSTANCE);
   }
   
   /**
    * Any value other than AMPHOSTLOG_INSTANCE gives the MocaLog singleton. The instance is created
    * lazily and reused until reset.
    */
   public static synchronized MocaLog getLog(int iInstance) {
      if (iInstance == MocaLog.AMPHOSTLOG_INSTANCE)
      {
         if (s_oAmpHostLog == null)
         {
            s_oAmpHostLog = new MocaLog(AMPHOSTLOG_INSTANCE);
         }
         return s_oAmpHostLog;
      }
      else
      {
         if (s_oMocaLog == null)
         {
            s_oMocaLog = new MocaLog(MOCALOG_INSTANCE);
         }
         return s_oMocaLog;
      }
   }

   public static synchronized MocaLog getLog() { return getMocaLog(); }
   
   public static synchronized void resetAll() {
      resetAmpHostLog();
      resetMocaLog();
   }   
   
   public static synchronized void resetMocaLog() {
      s_oMocaLog = null;
   }
   
   public static synchronized void resetAmpHostLog() {
      s_oAmpHostLog = null;
   }   
   
   public static synchronized void reset(int iInstance) {
      if (iInstance == AMPHOSTLOG_INSTANCE)
         resetAmpHostLog();
      else if (iInstance == MOCALOG_INSTANCE)
         resetMocaLog();
   }   

   public static synchronized void clearMocaLog() throws IOException {
      clear(MOCALOG_INSTANCE);
   }
   
   public static synchronized void clearAmpHostLog() throws IOException {
      clear(AMPHOSTLOG_INSTANCE);
   }
   
   public static synchronized void clearAll() throws IOException {
      clearMocaLog();
      clearAmpHostLog();
   }   
   
   /**
    * reset() drops the singleton so the next getLog builds a new one. That new instance writes its
    * startup lines again into the new file.
    */
   public static synchronized void clear(int iInstance) throws IOException {
      
      if (s_oContext == null)
         throw new IOException("Application context not set");
      
      reset(iInstance);
      // deleteFile returns false when the file is missing, so clearing an absent log is not an
      // error.
      MocaLog.s_oContext.deleteFile(getSimpleFileName(iInstance));
      // if there is a backup copy, delete it too
      MocaLog.s_oContext.deleteFile(getSimpleFileName(iInstance) + ".bak");
   }
   
   public synchronized void copyLog(String sNewName) throws IOException {
      
      if (s_oContext == null)
         throw new IOException("Application context not set");
      
      FileInputStream isIn = null;
      FileOutputStream osOut = null;
      
      try {
         isIn = MocaLog.s_oContext.openFileInput(this.getInstanceSimpleFileName());
         osOut = MocaLog.s_oContext.openFileOutput(sNewName, Context.MODE_PRIVATE);
         
         byte[] abBuffer = new byte[1024]; 
         int iBytesRead = 0;
         do
         {
            iBytesRead = isIn.read(abBuffer);
            if (iBytesRead>0) {
               osOut.write(abBuffer,0,iBytesRead);
            }
         } while (iBytesRead >= abBuffer.length);
      } finally {
         if (isIn != null)
            isIn.close();
         if (osOut != null)
            osOut.close();
      }
   }
   
   public synchronized void copyLogToSdCard(String sNewName) throws IOException {
      
      if (s_oContext == null)
         throw new IOException("Application context not set");
      
      FileInputStream isIn = null;
      FileOutputStream osOut = null;
      
      try {
         isIn = MocaLog.s_oContext.openFileInput(this.getInstanceSimpleFileName());
         
         String sNewFile = PlatformUtils.getSDPathRoot() + sNewName;
         File oNewFile = new File(sNewFile);
         // Any existing destination file is deleted so the copy starts empty.
         oNewFile.delete();
         if(!oNewFile.exists())
            oNewFile.createNewFile();
         osOut = new FileOutputStream(oNewFile);
         
         byte[] abBuffer = new byte[1024]; 
         int iBytesRead = 0;
         do
         {
            iBytesRead = isIn.read(abBuffer);
            if (iBytesRead>0) {
               osOut.write(abBuffer,0,iBytesRead);
            }
         } while (iBytesRead >= abBuffer.length);
      } finally {
         if (isIn != null)
            isIn.close();
         if (osOut != null)
            osOut.close();
      }
   }   
   
   public synchronized void logMessage(Exception e, eMocaLogLevel eLevel)
   {
      logMessage("", e, eLevel);
   }
   
   public synchronized void logMessage(String sMsg, Exception e, eMocaLogLevel eLevel)
   {
      // Leaves early before the stack trace is formatted when the message would be filtered out
      // anyway.
      if (m_bEnabled && (eLevel.toInt() <= m_eLogLevel.toInt()))
      {
         StringWriter oStringWriter = new StringWriter();
         PrintWriter oPrintWriter = new PrintWriter(oStringWriter);
         if (e != null) 
         {
            if (!sMsg.equals(""))
            {
               sMsg = sMsg + "\n";
            }
            e.printStackTrace(oPrintWriter);
         }
         // With a null exception and an empty message the combined text is empty; the method
         // that does the writing skips it.
         logMessage(sMsg + oStringWriter.toString(), eLevel);
      }
   }
   
   public synchronized void logMessage(String sMsg, eMocaLogLevel eLevel)
   {
      // The context is set by the constructor, so this only fires if the static context is still
      // null, e.g. AndroidContext returned null.
      if (s_oContext == null)
      {
         System.err.println("logMessage was called without calling setContext() first"); 
         Log.e("MocaLog", "logMessage was called without calling setContext() first");
         return;
      }

      // An empty message, literal or built at runtime, is skipped.
      if (m_bEnabled && (!"".equals(sMsg)) && (eLevel.toInt() <= m_eLogLevel.toInt()))
      {
         // Grab the time string, remove the date, and add the thread id
         String sNow = getCurrentTimestamp();
         // The timestamp is yyyyMMdd'T'HHmmss, so its last 9 characters are "'T'HHmmss", e.g.
         // "20240101T134501" gives "T134501" preceded by the date's last two digits; the line
         // starts with those, then the short thread id.
         String sFormattedMsg = sNow.substring(sNow.length() - 9) + ", T" + getMappedThreadId() + ", " + sMsg;
         
         try {
            // check file size - if it's too big, roll it over.
            String sLogFileName = getInstanceFileName();
            
            File oLogFile = new File(sLogFileName);
            long lCurSize = 0;
            if (oLogFile.exists())
               lCurSize = oLogFile.length();
            
            // Rollover happens only once the file is already larger than the limit, so a file can
            // exceed m_lMaxFileSize by one message before it is moved to ".bak". Any older backup
            // is deleted first, so at most one backup is kept.
            if (m_lMaxFileSize < lCurSize)  // If the max file size is reached, then, copy the current file to back up and reset a new file
            {
               final String sBackupLog = sLogFileName + ".bak";
               File oBak = new File(sBackupLog);
               if (oBak.exists())
                  oBak.delete();
               oLogFile.renameTo(new File(sLogFileName + ".bak"));
            }
         
            FileOutputStream oOutStream = null;
            PrintStream oPrintStream = null;
            
            try
            {
               // The size check uses the full path from getFilesDir() and the write uses the
               // simple name through openFileOutput; both point at the same file only while the
               // log directory is the app files directory.
               oOutStream = MocaLog.s_oContext.openFileOutput(getInstanceSimpleFileName(),Context.MODE_APPEND);
               oPrintStream = new PrintStream(oOutStream);
               oPrintStream.println(sFormattedMsg);
               android.util.Log.i("MocaLog", sFormattedMsg);        
            }
            finally
            {
               if (oPrintStream != null)
                  oPrintStream.close();
               
               if (oOutStream != null)
               {
                   oOutStream.flush();
                   oOutStream.close();
               }
            }
         }
         catch(IOException x)
         {
            System.err.println(x.getMessage());
         }
      }
   }   

   /**
    * Returns the full path to the MocaLog file
    * 
    * @return the full path to the MocaLog file
    */
   public static synchronized String getMocaLogFileName() {
      return getMocaLogDir() + m_sSimpleMocaLogFileName;
   }

   /**
    * Returns the full path to the AmpHostLog file
    * 
    * @return the full path to the AmpHostLog file
    */
   public static synchronized String getAmpHostLogFileName() {
      return getAmpHostLogDir() + m_sSimpleAmpHostLogFileName;
   }

   /**
    * Returns the full path to the MocaLog directory
    * 
    * @return the full path to the MocaLog directory
    */
   public static synchronized String getMocaLogDir() {
      return AndroidContext.getContext().getFilesDir().getPath() + "/";
   }

   /**
    * Returns the MocaLog file name
    * 
    * @return the MocaLog file name
    */
   public static synchronized String getMocaLogSimpleFileName() {
      return m_sSimpleMocaLogFileName;
   }

   /**
    * Returns the full path to the AmpHostLog directory
    * 
    * @return full path to the AmpHostLog directory
    */
   public static synchronized String getAmpHostLogDir() {
      return getMocaLogDir();
   }

   /**
    * Returns the AmpHostLog simple file name
    * 
    * @return the AmpHostLog simple file name
    */
   public static synchronized String getAmpHostLogSimpleFileName() {
      return m_sSimpleAmpHostLogFileName;
   }
   
   public static synchronized String getSimpleFileName(int iInstance) {
      if (iInstance == AMPHOSTLOG_INSTANCE)
         return getAmpHostLogSimpleFileName();
      else
         return getMocaLogSimpleFileName();
   }
   
   public static synchronized String getFileName(int iInstance) {
      if (iInstance == AMPHOSTLOG_INSTANCE)
         return getAmpHostLogFileName();
      else
         return getMocaLogFileName();
   }
   
   /**
    * Returns the simple file name of this log instance
    */
   public synchronized String getInstanceSimpleFileName() {
      return getSimpleFileName(m_iLogInstance);
   }   
   
   /**
    * Returns the full path of this log instance's file
    */
   public synchronized String getInstanceFileName() {
      return getFileName(m_iLogInstance);
   }   

   private MocaLog(int iInstance)
   {
      // Every construction overwrites the shared static context, for both log instances.
      s_oContext = AndroidContext.getContext();
     
      m_iLogInstance = iInstance;
      
      // Read preferences file
      ClientConfig oConfig = new ClientConfig();
      Property oProp;
      // Property 1302 holds the stored log level; a missing or zero value keeps the default
      // Everything.
      oProp = oConfig.getProperty(PropertyID.ADVANCED_MOCA_TRACE_LEVEL, true);
      if ( oProp != null ) {
         eMocaLogLevel eStoredLevel = eMocaLogLevel.fromInt((Integer)oProp.getValue());
         if ( eStoredLevel != eMocaLogLevel.NotInitialized )
         {
            // Only set if a level has been stored
            m_eLogLevel = eStoredLevel;
         }
      }
   
      oProp = oConfig.getProperty(PropertyID.ADVANCED_MOCA_TRACE_SIZE, true);
      if ( oProp != null ) {
         // Property 1303 is in kilobytes, e.g. 512 gives 524288 bytes.
         m_lMaxFileSize = (Integer)oProp.getValue() * 1024;
      }
      if ( m_bEnabled )
      {
         String sNow;
         // This reads 1302 again without a null check; a property that was never stored still
         // gives its default.
         int iLoggingLevel = (Integer)oConfig.getProperty(PropertyID.ADVANCED_MOCA_TRACE_LEVEL, true).getValue();
      
         sNow = getCurrentTimestamp();
         // These calls run inside the constructor, before the static getter assigns the instance,
         // and each one may call getMappedThreadId and write the file.
         logMessage("Starting Log. Platform Android. Current time: " + sNow, eMocaLogLevel.Normal);
         logMessage("MocaLog Logging Level: " + iLoggingLevel, eMocaLogLevel.Normal);
         logMessage("AppId: " + SharedUtils.getEscapedSupAppId(), eMocaLogLevel.Normal);
         logMessage("iMo Version Number: " + VersionInfo.PRODUCT_VERSION, eMocaLogLevel.Normal);
      } // if enabled
   }
   
   /**
    * Retrieves the current time as a String
    * @return Timestamp as a String
    */
   public static String getCurrentTimestamp()
   {
      SimpleDateFormat oFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
      return oFormatter.format(new Date());
   }   


   /**
    * Retrieves the max size to which the log will grow.
    * @return maximum file size for log file in bytes
    */
   protected synchronized long getMocaLogMaxSize()
   {
      return m_lMaxFileSize;
   }
   
   /**
    * Sets the max size to which the log will grow.
    * @param lNewSize - new maximum file size for log file in bytes
    */   
   protected synchronized void setMocaLogMaxSize(long lNewSize)
   {
      m_lMaxFileSize = lNewSize;
   }

   /**
    * Retrieves the current value (eMocaLogLevel) of MocaLogLevel; this
    * value determines which messages will be logged.
    * @return the current value of MocaLogLevel (eMocaLogLevel)
    */
   public synchronized eMocaLogLevel getMocaLogLevel()
   {
      return m_eLogLevel;
   }
   
   /**
    * Sets the value (eMocaLogLevel) for MocaLogLevel; this
    * value determines which messages will be logged.
    * @param eNewLevel - new eMocaLogLevel
    */
   protected synchronized void setMocaLogLevel(eMocaLogLevel eNewLevel)
   {
      m_eLogLevel = eNewLevel;
   }
   
   /**
    * Retrieves the value (boolean) of MocaLogEnabled; this
    * value determines if log messages will be written.
    * @return the value of MocaLogEnabled (boolean)
    */
   protected synchronized boolean getMocaLogEnabled()
   {
      return m_bEnabled;
   }
   
   /**
    * Sets the value (boolean) for MocaLogEnabled; this
    * value determines if log messages will be written
    * @param bEnabled - boolean
    */
   protected synchronized void setMocaLogEnabled(boolean bEnabled)
   {
      m_bEnabled = bEnabled;
   }   
   
   /**
    * Gives each distinct Thread.toString() a small number starting at 1, so log lines stay short.
    * Threads with identical toString() share an id, and entries are never removed.
    */
   protected synchronized int getMappedThreadId()
   {
      String sThreadInfo = Thread.currentThread().toString();
      Integer oThreadId = m_oHashThreadIds.get(sThreadInfo);
      if (null==oThreadId)
      {
         int iNewThreadId = m_iNextThreadId;
         m_iNextThreadId++;
         m_oHashThreadIds.put(sThreadInfo,new Integer(iNewThreadId));
         
         String sMsg = "ThreadID = " 
                       + sThreadInfo 
                       + " maps to short thread id " 
                       + iNewThreadId;
         // Calls logMessage from inside the thread id lookup. The recursion stops because the id
         // is stored before this call.
         this.logMessage(sMsg, eMocaLogLevel.Normal);

         return iNewThreadId;
      }
      else
      {
         return oThreadId.intValue();
      }
   }
   
   protected static MocaLog s_oMocaLog = null;
   protected static MocaLog s_oAmpHostLog = null;
   protected int m_iLogInstance = MOCALOG_INSTANCE;
   public static final int MOCALOG_INSTANCE = 0;
   public static final int AMPHOSTLOG_INSTANCE = 1;
   
   protected Hashtable<String, Integer> m_oHashThreadIds = new Hashtable<String, Integer>();
   protected int m_iNextThreadId = 1;
   
   protected static Context s_oContext = null;
   
   protected static String m_sSimpleMocaLogFileName = "mocalog.txt";
   
   protected static String m_sSimpleAmpHostLogFileName = "AMPHostLog.txt";
   
   protected eMocaLogLevel m_eLogLevel = eMocaLogLevel.Everything;
   protected long m_lMaxFileSize = DEFAULT_MAX_LOG_SIZE;
   protected boolean m_bEnabled = true;
   
   
}
