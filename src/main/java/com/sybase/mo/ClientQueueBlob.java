/*
 * Supplies queue blobs whose temporary files live in one directory under the app's files
 * directory, built once when the class loads. The constructors pass straight to QueueBlob, and
 * getTempSubDir gives it that directory.
 */
package com.sybase.mo;

import com.sybase.messaging.common.AndroidContext;

import java.io.File;
import java.io.IOException;

public class ClientQueueBlob extends QueueBlob
{
	protected static String s_sClientTempDir = null;
	private final static String CLIENTQ_SUBDIR = "D2SQ";

    // static constructor
    static
    {
        // The path comes out as <filesDir>/temp_blob/D2SQ, so AndroidContext must hold a context
        // before this class first loads.
        s_sClientTempDir = AndroidContext.getContext().getFilesDir().getAbsolutePath();
        s_sClientTempDir += "/";
        s_sClientTempDir += "temp_blob";
        s_sClientTempDir += "/";
        s_sClientTempDir += CLIENTQ_SUBDIR;

        // make sure this dir exists
        File oTempDir = new File(s_sClientTempDir);
        if (! oTempDir.exists())
            oTempDir.mkdirs();
    }

	public ClientQueueBlob() throws IOException
	{
		super();
	}

	public ClientQueueBlob(byte[]abData) throws IOException
	{
		super(abData);
	}

    public ClientQueueBlob(String sTempFileName) throws IOException
	{
		super(sTempFileName);
	}


	@Override
	protected String getTempSubDir()
	{
		return s_sClientTempDir;
	}
	
    /**
     * Deletes all the temporary persistence files from the Client blob file output directory
     */
    public static void clearTempFiles()
    {
    	File oTempDir = new File(s_sClientTempDir);

    	// Only direct entries are removed; File.delete fails on a non-empty subdirectory, leaving
    	// it in place.
    	for(File oFile : oTempDir.listFiles())
    	{
    		oFile.delete();
    	}
    }
}
