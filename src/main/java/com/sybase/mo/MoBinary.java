package com.sybase.mo;

import com.sybase.messaging.common.AndroidContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Binary value of an MO param: bytes held in memory, a device-to-server stream that is read once,
 * or a server cookie whose bytes are fetched on demand through the MO internal calls.
 */
public class MoBinary
{
	/**
	 * Bytes asked for in each GetStreamData call when a cookie binary is fetched.
	 */
	static final int COOKIE_CHUNK_SIZE = 128 * 1024;

	/**
	 * Directory under the app's files dir whose top-level files are temporary; its subdirectories
	 * (the persisted queue blobs) are left alone.
	 */
	static final String TEMP_SUBDIR = "temp_blob";

	/**
	 * @param abData the bytes; null is taken as empty
	 */
	public MoBinary(byte[] abData)
	{
		// Null becomes empty, so for this form getBytes never returns null and getSize returns 0.
		m_abData = (abData != null) ? abData : new byte[0];
	}

	/**
	 * @param oStream the device-to-server stream, read once when the param is sent
	 */
	public MoBinary(InputStream oStream)
	{
		m_oD2sStream = oStream;
	}

	/**
	 * @param sCookie server cookie naming the data
	 * @param oConnection connection the data is fetched through
	 */
	MoBinary(String sCookie, MoConnection oConnection)
	{
		m_sCookie = sCookie;
		m_oConnection = oConnection;
	}

	/**
	 * Returns the bytes. A stream is drained into memory, and a cookie is fetched from the server
	 * and released, on the first call.
	 */
	public byte[] getBytes() throws MoException
	{
		// A null m_abData means the bytes are not loaded yet. After the first successful call, the
		// stream or cookie is never used again.
		if (m_abData == null)
		{
			if (m_oD2sStream != null)
			{
				// Drains the stream. getD2sStream still returns the same stream object, now read
				// through.
				m_abData = readAll(m_oD2sStream);
			}
			else
			{
				m_abData = fetchCookieData();
			}
		}
		return m_abData;
	}

	public int getSize() throws MoException
	{
		return getBytes().length;
	}

	/**
	 * @return the device-to-server stream, or null when this binary is not stream-backed
	 */
	public InputStream getD2sStream()
	{
		return m_oD2sStream;
	}

	/**
	 * @return a new unique id for the fragments of one D2S stream; it holds no '^'
	 */
	public static String getUidForD2sFragment()
	{
		// A random UUID string holds only hex digits and '-', so it can never contain '^'.
		return UUID.randomUUID().toString();
	}

	/**
	 * Deletes the temporary files an earlier run left in files/temp_blob. Errors are ignored.
	 */
	public void cleanOldFiles()
	{
		try
		{
			// If no context is set, getContext() returns null. The NullPointerException is caught
			// and logged below, and nothing is deleted.
			File oTempDir = new File(AndroidContext.getContext().getFilesDir(), TEMP_SUBDIR);
			File[] aoFiles = oTempDir.listFiles();
			if (aoFiles != null)
			{
				for (File oFile : aoFiles)
				{
					if (oFile.isFile())
						oFile.delete();
				}
			}
		}
		catch (Exception x)
		{
			MocaLog.getLog().logMessage("MoBinary.cleanOldFiles: " + x.toString(), MocaLog.eMocaLogLevel.Detailed);
		}
	}

	private static byte[] readAll(InputStream oStream) throws MoException
	{
		try
		{
			ByteArrayOutputStream osBytes = new ByteArrayOutputStream();
			byte[] abBuf = new byte[8192];
			int iRead;
			while ((iRead = oStream.read(abBuf)) > 0)
			{
				osBytes.write(abBuf, 0, iRead);
			}
			return osBytes.toByteArray();
		}
		catch (IOException x)
		{
			throw new MoException(7132, 0, x.getMessage());
		}
	}

	/**
	 * Fetches the cookie's data in chunks from byte index 0 until a short chunk comes back, then
	 * releases the cookie on the server.
	 */
	private byte[] fetchCookieData() throws MoException
	{
		MoInternalCalls oCalls = new MoInternalCalls(m_oConnection);
		ByteArrayOutputStream osBytes = new ByteArrayOutputStream();
		int iReceived;
		do
		{
			// The offset is the count of bytes received so far. For 300 KiB of data, the requests
			// are at 0, 131072 and 262144; the third returns 45056, which is below the chunk size
			// and ends the loop.
			iReceived = oCalls.getStreamData(m_sCookie, osBytes.size(), COOKIE_CHUNK_SIZE);
			if (iReceived > 0)
			{
				byte[] abChunk = oCalls.getParam(MoInternalCalls.MO_INTERNAL_FIELD_BINARY_STREAM_RETURN_DATA).getBinary().getBytes();
				osBytes.write(abChunk, 0, abChunk.length);
			}
		} while (iReceived >= COOKIE_CHUNK_SIZE);
		// If getStreamData throws, m_abData stays null, so the next getBytes fetches again from
		// offset 0.
		oCalls.releaseCookie(m_sCookie);
		return osBytes.toByteArray();
	}

	private byte[] m_abData = null;
	private InputStream m_oD2sStream = null;
	private String m_sCookie = null;
	private MoConnection m_oConnection = null;
}
