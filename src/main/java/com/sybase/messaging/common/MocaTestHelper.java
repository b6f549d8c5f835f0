/*
 * Test hooks that put the device into a simulated low storage state and report memory figures as
 * JSON text. finishLowStorageTest saves the storage threshold from MocaConnectionConditions and
 * lowers it to just under the free space. It then writes a test file to cross that threshold and
 * reads back the storage status. On success, a background thread restores the saved threshold and
 * deletes the file a minute later. The nested MCC subclass gives access to the threshold and the
 * free-space query.
 */
package com.sybase.messaging.common;

import android.app.ActivityManager;
import android.content.Context;

import com.sybase.mo.MocaConnectionConditions;

import java.io.FileOutputStream;

public class MocaTestHelper
{
    /**
     * Saved by setDeviceToLowStorageState and read by the clearing thread, which puts this value
     * back.
     */
    private static long m_lInitialThreshold = 0;
    
    public static String beginLowStorageTest()
    {
        // not implemented; the low storage state is set up in finishLowStorageTest
        return null;
    }

    public static String finishLowStorageTest()
    {
        try
        {
            // On failure the threshold and test file are restored at once before the error is
            // reported.
            boolean isLowStorageSet = setDeviceToLowStorageState();

            if ( !isLowStorageSet )
            {
                removeDeviceFromLowStorageState();
                throw new Exception("setDeviceToLowStorageState cannot complete properly");
            }

            // schedule removing the device from low storage state
            ClearLowStorageThread CLThread = new ClearLowStorageThread();
            CLThread.start();
        }
        catch (Exception e)
        {
            System.out.println("IPC:FakeMbo: doLowStorageTest threw exception: " + e.getMessage());
            // Errors come back as {"ERROR":"<message>"}, while success returns null.
            return "{\"ERROR\":\"" + e.getMessage() + "\"}";
        }

        return null;
    }

    private static void removeDeviceFromLowStorageState()
    {
        try
        {
            MCC.setLowFileSystemThreshold(m_lInitialThreshold);

            Context oContext = AndroidContext.getContext();
            oContext.deleteFile("testIsLowStorage.dat");
        }
        catch (Exception ex)
        {
            System.out.println("Exception:" + ex.getMessage() );
        }
    }

    private static boolean setDeviceToLowStorageState()
    {
        // Save Initials
        m_lInitialThreshold = MCC.getLowFileSystemThreshold();

        // Attempt to test on low storage on emulator
        try
        {
            int iTestFileSize = 10 * 1024; // 10k

            MCC oCC = new MCC();
            long lAvailable = oCC.getFileSystemAvailableBytes();
            // Worked example: with 1,000,000 bytes free the threshold becomes 1,000,000 - 5,120 =
            // 994,880, and writing the 10,240-byte file leaves about 989,760 free, below it.
            MCC.setLowFileSystemThreshold(lAvailable - iTestFileSize / 2);

            Context oContext = AndroidContext.getContext();
            FileOutputStream os = oContext.openFileOutput("testIsLowStorage.dat",
                Context.MODE_PRIVATE);

            for (int i = 0; i < iTestFileSize; i++)
            {
                os.write((byte)i);
            }
            os.close();

            // This reports whether the lowered threshold actually took effect; false sends the
            // caller into the restore path.
            return oCC.getStorageStatus().isInLowStorage();
        }
        catch (Exception x)
        {
            System.out.println("Got unexpected Exception:" + x.getMessage());
        }
        return false;
    }

    /**
     * Gives a test one minute in the low storage state before the threshold and file are restored.
     */
    static class ClearLowStorageThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(60000L); // wait a minute before restoring the threshold
                removeDeviceFromLowStorageState();
            }
            catch (Exception ex)
            {
                System.out.println("IPC:FakeMbo: ClearLowStorageThread exception: " + ex.getMessage());
            }
        }
    }
    
    public static String memoryTest()
    {
        ActivityManager oActMan = (ActivityManager)AndroidContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        
        ActivityManager.MemoryInfo oMemInfo = new ActivityManager.MemoryInfo();
        oActMan.getMemoryInfo(oMemInfo);

        String sAvailMem = String.valueOf(oMemInfo.availMem);
        String sLowMemThreshold = String.valueOf(oMemInfo.threshold);

        // The memory figures were read before this collection, so it does not change the returned
        // values.
        System.gc();
        StringBuilder oSB = new StringBuilder("{");
        oSB.append("\"AvailableMemory\":" + sAvailMem);
        oSB.append(",");
        oSB.append("\"LowMemoryThreshold\":" + sLowMemThreshold);
        oSB.append("}");

        String sStats = oSB.toString();
        System.out.println(sStats);
        return sStats;
    }

    private static class MCC extends MocaConnectionConditions
    {
        private MCC()
        {
            super(null);
        }

        private static long getLowFileSystemThreshold()
        {
            return LOW_FILE_SYSTEM_THRESHOLD;
        }

        private static void setLowFileSystemThreshold(long lNewThreshold)
        {
            // The threshold is static, so the change affects every MocaConnectionConditions in the
            // process until it is restored.
            LOW_FILE_SYSTEM_THRESHOLD = lNewThreshold;
        }

        private long getFileSystemAvailableBytes()
        {
            return getFileSystemBytesAvailable();
        }
    }    

}
