package com.sybase.messaging.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.sybase.mo.MocaLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Wrapper class around platform specific API calls to allow easy code flow handling at the expense of extra method
 * translations.
 */
public final class PlatformUtils
{
	/** True if the device is an instance of BlackBerry. */
	private static final boolean m_bIsBlackBerry = false;

	/**
	 * Check whether device is BlackBerry.
	 *
	 * @see #m_bIsBlackBerry
	 * @return boolean True for device is BlackBerry.
	 */
	public static boolean isBlackBerry()
	{
		return m_bIsBlackBerry;
	}

	/**
	 * Check whether device is Android.
	 *
	 * @return boolean True for device is Android.
	 */
	public static boolean isAndroid()
	{
		return true;
	}

	/**
	 * Get the SDK version used by the operating system.
	 *
	 * @return int SDK int value for the release.
	 */
	public static int getAndroidOSVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Check whether device is BlackBerry 5.
	 *
	 * @return boolean Always false.
	 */
	public static boolean isBlackBerry5()
	{
		return false;
	}

	/**
	 * Check whether device is BlackBerry 6.
	 *
	 * @return boolean Always false.
	 */
	public static boolean isBlackBerry6()
	{
		return false;
	}

	/**
	 * Delete the given file.
	 *
	 * @param sFileName Complete file name.
	 * @exception IOException Thrown when file cannot be deleted.
	 */
	public static void deleteFile(final String sFileName) throws IOException
	{
		File oFile;

		oFile = new File(sFileName);
		// The result of delete() is discarded, so a missing or undeletable file does not raise
		// IOException despite the declared throws clause.
		oFile.delete();
	}

	/**
	 * To check for a folder's existence and (optionally) to create the folder if it does not exist.
	 *
	 * @param sPath File path.
	 * @param bCreate Create folder if it does not exist.
	 * @return boolean True, exists or was created.
	 */
	public static boolean folderExists(String sPath, boolean bCreate)
	{
		File oFolder;
		boolean bReturn;

		oFolder = new File(sPath);
		bReturn = oFolder.exists();
		if (bCreate && !bReturn)
		{
			// mkdir() creates only the last path element, so this returns false when a parent
			// folder is also missing.
			bReturn = oFolder.mkdir();
		}
		return bReturn;
	}

	/**
	 * Check for a file's existence.
	 *
	 * @param sFileName Complete file name.
	 * @return True if the file exists.
	 * @exception IOException Thrown when there is a problem checking the given file.
	 */
	public static boolean fileExists(String sFileName) throws IOException
	{
		File oLogFile;

		oLogFile = new File(sFileName);
		return oLogFile.exists();
	}

	/**
	 * Get the size of the given file.
	 *
	 * @param sFileName Complete file name.
	 * @return The size of the given file in bytes or zero if the file does not exist.
	 * @exception IOException Thrown when there is a problem checking the given file.
	 */
	public static long fileSize(String sFileName) throws IOException
	{
		File oLogFile;

		oLogFile = new File(sFileName);
		// File.length() already yields 0 for a missing file; the explicit exists() check keeps
		// that outcome stated here.
		return oLogFile.exists() ? oLogFile.length() : 0;
	}

	/**
	 * Create the a file input stream for the given name.
	 *
	 * @param sFullPath File path.
	 * @exception IOException Thrown when there is a problem opening the named file for reading.
	 * @return InputStream An input stream representing the file, or null if it could not be opened.
	 */
	public static InputStream getFileInputStream(String sFullPath) throws IOException
	{
		InputStream oStream;

		oStream = null;
		try
		{
			// Open failures are logged and turned into a null return, so callers must test for
			// null rather than rely on the exception.
			oStream = new FileInputStream(sFullPath);
		}
		catch (IOException ex)
		{
			MocaLog.getLog().logMessage("getFileInputStream IOException " + sFullPath,
					MocaLog.eMocaLogLevel.Everything);
		}
		return oStream;
	}

	/**
	 * Copy a file to a new file.
	 *
	 * @param sSourcePath Source file path.
	 * @param sDestPath Destination file path.
	 * @return True if the file was copied successfully.
	 */
	public static boolean copyFile(final String sSourcePath, final String sDestPath)
	{
		InputStream is = null;
		OutputStream os = null;
		boolean bRet = false;

		try
		{
			is = new FileInputStream(sSourcePath);
			os = new FileOutputStream(sDestPath);

			final byte[] abBuf = new byte[1024];
			int iReadCount;

			// read() returns -1 at end of stream; looping while the count is positive also stops
			// on a zero-length read.
			while ((iReadCount = is.read(abBuf)) > 0)
			{
				os.write(abBuf, 0, iReadCount);
			}
			bRet = true;
		}
		catch (final IOException e)
		{
			MocaLog.getLog().logMessage("PlatformUtils copyFile exception: " + e.getMessage(),
					MocaLog.eMocaLogLevel.Everything);
		}
		finally
		{
			// Both streams are closed in one try, so a failure closing the input skips closing the
			// output; any close failure reports the copy as failed.
			try
			{
				if (is != null)
				{
					is.close();
				}

				if (os != null)
				{
					os.close();
				}
			}
			catch (final IOException e)
			{
				MocaLog.getLog().logMessage("PlatformUtils copyFile exception: " + e.getMessage(),
						MocaLog.eMocaLogLevel.Everything);
				bRet = false;
			}
		}
		return bRet;
	}

	/**
	 * Read and return all the lines of text from the given file.
	 *
	 * @param sFileName Complete file name.
	 * @return Vector A vector of Strings with an entry for each line of text.
	 * @exception IOException Thrown if the file cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public static Vector getFileTextLines(String sFileName) throws IOException
	{
		FileInputStream isIn;
		Vector vRet;
		String sLastLine;

		vRet = new Vector();

		if (fileExists(sFileName))
		{
			isIn = new FileInputStream(sFileName);
			try
			{
				StringBuffer sbCurLine;
				int iRead;

				sbCurLine = new StringBuffer();
				while ((iRead = isIn.read()) != -1)
				{
					// A CR LF pair ends a line twice, so Windows line endings yield an empty
					// string between each pair of real lines.
					if (iRead == 10 || iRead == 13)
					{
						vRet.addElement(sbCurLine.toString());
						sbCurLine.setLength(0);
					}
					else
					{
						// Each byte is cast straight to a char, so only single-byte text decodes
						// correctly; multi-byte UTF-8 sequences become several chars.
						sbCurLine.append((char)iRead);
					}
				}
				sLastLine = sbCurLine.toString();
				// A trailing fragment without a line terminator is kept, but an empty one is
				// dropped so a final newline adds no blank entry.
				if (sLastLine.length() > 0)
				{
					vRet.addElement(sLastLine);
				}
			}
			finally
			{
				isIn.close();
			}
		}

		return vRet;
	}

	/**
	 * Read byte data from file.
	 *
	 * @param sFileName Complete file name.
	 * @return A byte array of all the bytes in the file.
	 */
	public static byte[] getFileAsBytes(String sFileName)
	{
		FileInputStream isIn;
		ByteArrayOutputStream os;
		byte[] abData;
		final int BUFSIZE = 100 * 1024;

		abData = null;
		os = new ByteArrayOutputStream();

		try
		{
			if (fileExists(sFileName))
			{
				isIn = new FileInputStream(sFileName);
				try
				{
					final byte[] abBuf = new byte[BUFSIZE];
					int iRead;
					iRead = 0;
					while ((iRead = isIn.read(abBuf, 0, BUFSIZE)) > 0)
					{
						os.write(abBuf, 0, iRead);
					}
				}
				finally
				{
					isIn.close();
				}
			}
		}
		catch (IOException x)
		{
			MocaLog.getLog().logMessage("getFileAsBytes IOException " + sFileName, MocaLog.eMocaLogLevel.Everything);
		}

		// On a missing file or read error this returns whatever was read so far, possibly an empty
		// array, never null.
		abData = os.toByteArray();
		return abData;
	}

	/**
	 * Read byte data from an AssetFile.
	 *
	 * @param sFileName Name of an asset file to read.
	 * @return A byte array of all the bytes in the asset file.
	 */
	public static byte[] getAssetFileAsBytes(final String sFileName)
	{
		final ByteArrayOutputStream os = new ByteArrayOutputStream();

		try
		{
			// Needs AndroidContext to hold a context before the first call; asset names are
			// relative to the APK assets folder.
			final InputStream isIn = AndroidContext.getContext().getAssets().open(sFileName);

			try
			{
				final int BUFSIZE = 100 * 1024;

				final byte[] abBuf = new byte[BUFSIZE];
				int iRead = 0;
				while ((iRead = isIn.read(abBuf, 0, BUFSIZE)) > 0)
				{
					os.write(abBuf, 0, iRead);
				}
			}
			finally
			{
				if (isIn != null)
				{
					isIn.close();
				}
			}
		}
		catch (final IOException x)
		{
			MocaLog.getLog().logMessage("getAssetFileAsBytes IOException " + sFileName,
					MocaLog.eMocaLogLevel.Everything);
		}

		return os.toByteArray();
	}

	/**
	 * Check if radio is on.
	 *
	 * @return True if the radio is powered.
	 */
	public static boolean isRadioOn()
	{
		// AIRPLANE_MODE_ON is read through Settings.System with a default of 0, so an unset value
		// counts as radio on.
		final boolean state =
				Settings.System.getInt(AndroidContext.getContext().getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
		return state;
	}

	/**
	 * Turn radio on.
	 */
	public static void turnRadioOn()
	{
		Intent oIntent;
		final Context oContext;
		final TelephonyManager oMgr;
		final ConnectivityManager oCMgr;
		int iCount;

		MocaLog.getLog().logMessage("Turning Radio ON", MocaLog.eMocaLogLevel.Detailed);
		// Writing this setting needs the app to hold the permission to write system settings; the
		// broadcast that follows tells listeners of the change.
		Settings.System.putInt(AndroidContext.getContext().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);

		oIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		oIntent.putExtra("state", 0);
		AndroidContext.getContext().sendBroadcast(oIntent);

		oContext = AndroidContext.getContext();
		oMgr = (TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE);
		oCMgr =
				(ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		final int iSleepInterval = 500;

		try
		{
			final int iMaxWait = 60;
			iCount = 0;
			// Polls up to 60 times at 500 ms, giving a wait of about 30 seconds for data to
			// connect before logging a time-out.
			while (iCount < iMaxWait)
			{
				// Success needs both a connected mobile data state and an active network, so Wi-Fi
				// alone does not end the wait.
				if (oMgr.getDataState() == TelephonyManager.DATA_CONNECTED
						&& oCMgr.getActiveNetworkInfo() != null)
				{
					MocaLog.getLog().logMessage("Turning Radio ON: Success",
							MocaLog.eMocaLogLevel.Detailed);
					return;
				}

				Thread.sleep(iSleepInterval);
				iCount++;
			}
		}
		catch (InterruptedException x)
		{
			Thread.currentThread().interrupt();
			return;
		}

		MocaLog.getLog().logMessage("Turning Radio ON: Timed Out!", MocaLog.eMocaLogLevel.Detailed);
	}

	/**
	 * Turn the radio off.
	 */
	public static void turnRadioOff()
	{
		Intent oIntent;
		final Context oContext;
		final TelephonyManager oMgr;
		final ConnectivityManager oCMgr;
		int iCount;

		MocaLog.getLog().logMessage("Turning Radio OFF", MocaLog.eMocaLogLevel.Detailed);
		Settings.System.putInt(AndroidContext.getContext().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 1);

		oIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		oIntent.putExtra("state", 1);
		AndroidContext.getContext().sendBroadcast(oIntent);

		oContext = AndroidContext.getContext();
		oMgr = (TelephonyManager)oContext.getSystemService(Context.TELEPHONY_SERVICE);
		oCMgr =
				(ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		final int iSleepInterval = 500;

		try
		{
			final int iMaxWait = 60;

			iCount = 0;
			while (iCount < iMaxWait)
			{
				// Success here needs both no mobile data connection and no active network of any
				// kind, Wi-Fi included.
				if ((oMgr.getDataState() != TelephonyManager.DATA_CONNECTED)
						&& (oCMgr.getActiveNetworkInfo() == null))
				{
					MocaLog.getLog().logMessage("Turning Radio OFF: Success",
							MocaLog.eMocaLogLevel.Detailed);
					return;
				}

				Thread.sleep(iSleepInterval);
				iCount++;
			}
		}
		catch (InterruptedException x)
		{
			Thread.currentThread().interrupt();
			return;
		}

		MocaLog.getLog().logMessage("Turning Radio OFF: Timed Out!",
				MocaLog.eMocaLogLevel.Detailed);
	}

	/**
	 * Public static method to start a service.
	 *
	 * @param oClass the Class instance for the service to be started
	 */
	public static void startService(Class oClass)
	{
		Intent oIntent;

		oIntent = new Intent(AndroidContext.getContext(), oClass);
		AndroidContext.getContext().startService(oIntent);
	}

	/**
	 * Static method to stop a service.
	 *
	 * @param oClass the Class instance for the service to be stopped
	 */
	public static void stopService(Class oClass)
	{
		Intent oIntent;

		oIntent = new Intent(AndroidContext.getContext(), oClass);
		AndroidContext.getContext().stopService(oIntent);
	}

	/**
	 * Get the number of days in the given year and month.
	 *
	 * @param iMonth 0 based month.
	 * @param iYear 4 digit year value.
	 * @return The number of days in the month.
	 */
	public static int getNumberOfDaysInMonth(int iMonth, int iYear)
	{
		Calendar cal;

		// The month is 0 based as in Calendar, so getNumberOfDaysInMonth(1, 2024) returns 29 and
		// (1, 2023) returns 28.
		cal = new GregorianCalendar(iYear, iMonth, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Get the text from a SQLite database while always returning a string.
	 *
	 * @param curs Database cursor.
	 * @param iFieldIdx Database field index.
	 * @return The string value in the requested field.
	 */
	public static String getTrimmedDBString(Cursor curs, int iFieldIdx)
	{
		String sVal;

		sVal = curs.getString(iFieldIdx);
		// A NULL column maps to an empty string so callers never receive null.
		if (sVal == null)
		{
			return "";
		}

		return sVal.trim();
	}

	/**
	 * Check for the existence of the SDCard folder.
	 *
	 * @return True if the SDCard folder exists on the device.
	 */
	public static boolean isSDCardPresent()
	{
		return Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/**
	 * Method to get the SDCard root folder.
	 *
	 * @return The absolute path of the folder.
	 */
	public static String getSDPathRoot()
	{
		// The trailing slash lets callers append a file name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * Method to get the app datafiles folder.
	 *
	 * @return The absolute path of the data folder.
	 */
	public static String getProvisioningDir()
	{
		return AndroidContext.getContext().getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * To write data to a file.
	 *
	 * @param sFilePath Path to the file.
	 * @param sContents String to write, will have a newline written after it.
	 * @exception IOException Propagate any IO exceptions encountered.
	 */
	public static void writeTextFile(final String sFilePath, final String sContents)
			throws IOException
	{
		FileOutputStream os;
		PrintStream oPrintStream;

		// The file is opened without append, so existing contents are replaced.
		os = new FileOutputStream(sFilePath);
		oPrintStream = null;
		try
		{
			oPrintStream = new PrintStream(os);
			oPrintStream.println(sContents);
		}
		finally
		{
			if (oPrintStream != null)
			{
				oPrintStream.close();
			}

			// os is never null here; closing it again after the PrintStream has closed it is
			// harmless.
			if (os != null)
			{
				os.close();
			}
		}
	}

	/**
	 * Convert a byte array to a string of hex values.
	 *
	 * @param abBytes Byte array of data.
	 * @return The data as HEX string.
	 */
	public static String byteArrayToHexString(final byte[] abBytes)
	{
		final char[] abHexChars =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		final int iLen = abBytes.length;
		final StringBuffer sb = new StringBuffer(iLen * 2);
		for (int i = 0; i < iLen; i++)
		{
			// Masking with 0xff makes the byte unsigned, so -1 gives 255 and prints as "ff" rather
			// than indexing out of range.
			final int v = abBytes[i] & 0xff;
			sb.append(abHexChars[v >> 4]);
			sb.append(abHexChars[v & 0xf]);
		}

		return sb.toString();
	}

	/**
	 * To write binary data to the specified file path. If a file with that name exists, the new data is appended to
	 * its contents.
	 *
	 * @param sFilePath Path to the file.
	 * @param baData Data to write into the file.
	 * @exception IOException Propagate any IO exceptions encountered.
	 */
	public static void writeBinaryFile(final String sFilePath, final byte[] baData)
			throws IOException
	{
		FileOutputStream oOutStream;

		// The true flag opens in append mode, so repeated calls grow the file instead of replacing
		// it.
		oOutStream = new FileOutputStream(sFilePath, true);
		try
		{
			oOutStream.write(baData);
		}
		finally
		{
			if (oOutStream != null)
			{
				oOutStream.close();
			}
		}
	}

	/**
	 * Decode the given Base64 string into a byte array.
	 *
	 * @param sBase64EncodedString The string to be decoded.
	 * @return The decoded data or null if sBase64EncodedString is null or an empty string.
	 */
	public static byte[] decodeBase64String(String sBase64EncodedString)
	{
		// Empty input returns null rather than an empty array, so callers must test for null.
		if (sBase64EncodedString == null || sBase64EncodedString.length() == 0)
		{
			return null;
		}

		return Base64.decode(sBase64EncodedString, Base64.NO_WRAP);
	}

	/**
	 * Encode the given byte array into a BASE64 string without line wrapping.
	 *
	 * @param abDataToEncode The byte array to be encoded.
	 * @return Resulting string or null if data array is empty or null.
	 */
	public static String encodeBase64String(byte[] abDataToEncode)
	{
		if (abDataToEncode == null || abDataToEncode.length == 0)
		{
			return null;
		}

		return Base64.encodeToString(abDataToEncode, Base64.NO_WRAP);
	}

	/**
	 * Encode part of the given byte array into a BASE64 string without line wrapping.
	 *
	 * @param abDataToEncode The byte array to be encoded.
	 * @param iOffset Offset of the first byte to encode.
	 * @param iLen Number of bytes to encode.
	 * @return Resulting string or null if data array is empty or null.
	 */
	public static String encodeBase64String(byte[] abDataToEncode, int iOffset, int iLen)
	{
		// Only the whole array is checked for null or empty; iOffset and iLen are passed on
		// unchecked.
		if (abDataToEncode == null || abDataToEncode.length == 0)
		{
			return null;
		}

		return Base64.encodeToString(abDataToEncode, iOffset, iLen, Base64.NO_WRAP);
	}

	/**
	 * Return an instance of an OutputStream object for Base64 encoded data.
	 *
	 * @param oOut Stream to be written to.
	 * @return A stream that Base64 encodes data and writes to the underlying stream.
	 */
	public static OutputStream getBase64OutputStream(OutputStream oOut)
	{
		return new Base64OutputStream(oOut, Base64.NO_WRAP);
	}

	/**
	 * Gets the absolute path to the directory on the file system within internal storage. Files stored in this directory
	 * are considered as "not-provisioning" files and may be deleted by the platform to free up space.
	 *
	 * @param sDirName Name of the directory.
	 * @return The absolute path of the directory.
	 */
	public static String getTempDir(String sDirName)
	{
		// getDir creates the directory if it does not exist, named with an app_ prefix under the
		// app data folder.
		File oDir = AndroidContext.getContext().getDir(sDirName, Context.MODE_PRIVATE);
		return (oDir.getAbsolutePath());
	}

	/**
	 * Formats a date using precise formatting pattern.
	 *
	 * @param oDate Date to format.
	 * @param sPattern format specifier to use.
	 * @return String representation of the date and time formatted with the specified format specifier.
	 */
	public static String formatDate(Date oDate, String sPattern)
	{
		// A new SimpleDateFormat is built per call because that class is not thread safe; the
		// default locale and time zone apply.
		return new SimpleDateFormat(sPattern).format(oDate);
	}

	/**
	 * Gets the call stack details from an exception stack.
	 *
	 * @param ex Throwable of the exception stack.
	 * @return Callstack as a string.
	 */
	public static String getExceptionCallStack(Throwable ex)
	{
		final StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
}
