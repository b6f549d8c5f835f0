package com.sybase.mo;

import com.sybase.messaging.common.AndroidContext;

import java.io.File;
import java.io.IOException;

/**
 * A queue blob whose temporary files sit under files/temp_blob/S2DQ in the app's private storage.
 * It holds the stored responses of the server queue.
 */
public class ServerQueueBlob extends QueueBlob
{
	protected static String s_sServerTempDir = null;
	private final static String SERVERQ_SUBDIR = "S2DQ";

	// static constructor
	static
	{
		// This runs once, when the class loads. AndroidContext must already hold a context by
		// then.
		s_sServerTempDir = AndroidContext.getContext().getFilesDir().getAbsolutePath();
		s_sServerTempDir += "/";
		s_sServerTempDir += "temp_blob";
		s_sServerTempDir += "/";
		s_sServerTempDir += SERVERQ_SUBDIR;

		// make sure this dir exists
		File oTempDir = new File(s_sServerTempDir);
		// The folder is needed because File.createTempFile in QueueBlob requires an existing
		// directory.
		if (! oTempDir.exists())
			oTempDir.mkdirs();
	}

	public ServerQueueBlob() throws IOException
	{
		super();
	}

	public ServerQueueBlob(String sTempFileName) throws IOException
	{
		super(sTempFileName);
	}


	@Override
	protected String getTempSubDir()
	{
		return s_sServerTempDir;
	}

	/**
	 * Deletes all the temporary persistence files from the Server blob file output directory
	 */
	public static void clearTempFiles()
	{
		File oTempDir = new File(s_sServerTempDir);

		// Every file in the folder is deleted, whether or not a stored response still names it.
		for(File oFile : oTempDir.listFiles())
		{
			oFile.delete();
		}
	}
}
