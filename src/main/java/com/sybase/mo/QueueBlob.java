package com.sybase.mo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A queued message's parameter data, kept in a temporary file under the subclass's folder.
 * The file name alone is what the queue databases store in their DATA column.
 */
public abstract class QueueBlob
{
	private final static String TEMP_FILE_PREFIX = "blob";

	/**
	 * Creates an empty blob in a new temporary file.
	 */
	public QueueBlob() throws IOException
	{
		// createTempFile picks a unique name, so blobs never overwrite each other. The folder must
		// already exist, or this throws IOException.
		m_oFile = File.createTempFile(TEMP_FILE_PREFIX, null, new File(getTempSubDir()));
	}

	/**
	 * Creates a blob in a new temporary file holding the given data.
	 */
	public QueueBlob(byte[] abData) throws IOException
	{
		// The stream is closed even if the write fails.
		this();
		OutputStream os = openDataOutputStream();
		try
		{
			os.write(abData);
		}
		finally
		{
			os.close();
		}
	}

	/**
	 * Attaches to an existing temporary file, by the name returned from getTempFileName().
	 */
	public QueueBlob(String sTempFileName)
	{
		// This only builds the path and neither checks nor creates the file. A wrong name shows up
		// only when a stream is opened.
		m_oFile = new File(getTempSubDir(), sTempFileName);
	}

	/**
	 * @return The folder holding this kind of blob's temporary files.
	 */
	protected abstract String getTempSubDir();

	/**
	 * Opens a stream that writes the blob's data, replacing any data it had. The caller closes it.
	 */
	public OutputStream openDataOutputStream() throws IOException
	{
		// The stream is buffered, so data reaches the file only when it is flushed or closed.
		return new BufferedOutputStream(new FileOutputStream(m_oFile));
	}

	/**
	 * Opens a stream that reads the blob's data. The caller closes it.
	 */
	public InputStream openDataInputStream() throws IOException
	{
		return new BufferedInputStream(new FileInputStream(m_oFile));
	}

	/**
	 * @return The temporary file's name within getTempSubDir().
	 */
	public String getTempFileName()
	{
		return m_oFile.getName();
	}

	/**
	 * Deletes the temporary file.
	 */
	public void delete()
	{
		// This does nothing if the file is already gone.
		m_oFile.delete();
	}

	private File m_oFile;
}
