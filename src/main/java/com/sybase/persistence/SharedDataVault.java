package com.sybase.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.sybase.dataprovider.DataProviderConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SharedDataVault extends DataVault
{

	/** Initialize the datavault factory
	 * 
	 * @param oContext Android Context
	 * @throws DataVaultException
	 */
	public static void init(Context oContext) throws DataVaultException
	{
		if (oContext == null)
		{
			throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
		}

		try
		{
			// Fails early with CONTENT_PROVIDER_NOT_INSTALLED if the provider package is absent.
			oContext.getPackageManager().getPackageInfo("com.sybase.dataprovider", 0);
		}
		catch (PackageManager.NameNotFoundException x)
		{
			throw new DataVaultException("Content provider not installed", DataVaultException.CONTENT_PROVIDER_NOT_INSTALLED);
		}

		synchronized (s_oLock)
		{
			s_oContext = oContext;

			try
			{
				s_oAESCipher = Cipher.getInstance("AES/CFB/NoPadding");
				s_oMessageDigest = java.security.MessageDigest.getInstance("SHA256");
				s_oContentResolver = s_oContext.getContentResolver();
			}
			catch (Exception x)
			{
				// Any failure to obtain the cipher or digest is reported as INVALID_ARG.
				throw new DataVaultException(x.getMessage(), DataVaultException.INVALID_ARG);
			}
		}
	}

	/**
	 * Create a vault
	 * 
	 * @param sDataVaultID
	 *            DataVault ID
	 * @param sPassword
	 *            Password for vault
	 * @param sSalt
	 *            Salt to apply to the password
	 * @return Returns the DataVault object
	 * @throws DataVaultException
	 */
	public static SharedDataVault createVault(String sDataVaultID, String sPassword, String sSalt) throws DataVaultException
	{
		return new SharedDataVault(sDataVaultID, true, sPassword, sSalt);
	}

	/**
	 * Get a handle for an existing DataVault
	 * 
	 * @param sDataVaultID
	 *            Name of DataVault to open
	 * @return Returns the DataVault object
	 * @throws DataVaultException
	 */
	public static SharedDataVault getVault(String sDataVaultID) throws DataVaultException
	{
		return new SharedDataVault(sDataVaultID, false, null, null);
	}

	/**
	 * Delete an existing DataVault
	 * 
	 * @param sVaultId
	 *            Name of vault to delete
	 * @throws DataVaultException
	 */
	public static void deleteVault(String sVaultId) throws DataVaultException
	{
		if (sVaultId == null)
		{
			throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
		}

		synchronized (s_oLock)
		{
			checkContext();
			// Removes every row of the vault, config included. Open handles then fail checkDeleted
			// with DOES_NOT_EXIST.
			s_oContentResolver.delete(DataProviderConstants.DATA_VAULT_CONTENT_URI, "vault_id = ?", new String[] { sVaultId });
		}
	}

	/**
	 * Check to see if a vault exists
	 * 
	 * @param sVaultId
	 * @return Returns true if the vault exists
	 * @throws DataVaultException
	 */
	public static boolean vaultExists(String sVaultId) throws DataVaultException
	{
		if (sVaultId == null)
		{
			throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
		}

		synchronized (s_oLock)
		{
			checkContext();
			// The ID is URL-encoded so it stays a single path segment. The provider answers
			// through getType, and a first character of '1' means the vault exists.
			String sExistsFix = "content://com.sybase.dataprovider.datavaultprovider/existence/" + URLEncoder.encode(sVaultId);
			String sResult = s_oContentResolver.getType(Uri.parse(sExistsFix));
			// A null type means nothing answered for the URI, which is reported as the provider
			// missing.
			if (sResult == null)
			{
				throw new DataVaultException("Content provider not installed", DataVaultException.CONTENT_PROVIDER_NOT_INSTALLED);
			}
			return (sResult.charAt(0) == '1');
		}
	}

	/**
	 * Unlock the vault and set the default timeout
	 * 
	 * @param sPassword
	 *            Password for vault
	 * @param sSalt
	 *            Salt to apply to the password
	 * @throws DataVaultException
	 */
	public void unlock(String sPassword, String sSalt) throws DataVaultException
	{
		internalUnlock(sPassword, sSalt, true);
	}

	/**
	 * Lock the vault for the session
	 * 
	 * @throws DataVaultException
	 */
	public void lock() throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			// Only the in-memory key is dropped. Stored data and the retry count are untouched.
			m_oCurrentKey = null;
		}
	}

	/**
	 * Tests whether the timeout has elapsed. If so, the vault is locked.
	 * 
	 * @return true if locked.
	 * @throws DataVaultException
	 */
	public boolean isLocked() throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			if (m_oCurrentKey == null)
			{
				return true;
			}

			// The key no longer decrypts the check value held by this object. Instead of just
			// reporting locked, the key is dropped and LOCKED is thrown.
			if (isKeyValid(m_oCurrentKey) == false)
			{
				m_oCurrentKey = null;
				throw new DataVaultException("Credentials have changed. Vault is now locked.", DataVaultException.LOCKED);
			}

			if (hasTimeoutElapsed())
			{
				lock();
				return true;
			}
		}
		return false;
	}

	/**
	 * Reset the timeout
	 * 
	 * @throws DataVaultException
	 */
	public void resetLockTimeout() throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			// Restamps the last unlock time to now, extending the lock-timeout window.
			setLastUnlockTime();
		}
	}

	/**
	 * Reset the password timeout
	 * 
	 * @throws DataVaultException
	 */
	private void resetPasswordTimeout() throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			setLastPasswordResetTime();
		}

	}

	/**
	 * Changes the password for the open DataVault
	 * 
	 * @param sNewPassword
	 *            New password
	 * @param sNewSalt
	 *            Salt to apply to the new password
	 * @throws DataVaultException
	 */
	public void changePassword(String sNewPassword, String sNewSalt) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			// bCheckUnlocked is false because checkUnlocked has already passed above.
			checkPasswordCompatibility(sNewPassword, sNewSalt, false);

			SecretKey oOldKey = m_oCurrentKey;
			// The new key is installed before any rows move. oOldKey keeps the previous key so
			// each row can be decrypted and re-encrypted.
			m_oCurrentKey = getAESKeyForVault(sNewPassword, sNewSalt, m_sDataVaultID);

			/* get list of hash keys: */
			checkContext();
			// Only data rows are collected here. Config rows are re-keyed by name below, and
			// CheckValue is rewritten separately.
			Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_key" }, "vault_id = ? and is_config <> 1", new String[] { m_sDataVaultID }, null);
			Vector<String> lstOldHashKeys = new Vector<String>();
			try
			{
				boolean bCont = oCurs.moveToFirst();
				while (bCont)
				{
					lstOldHashKeys.add(oCurs.getString(0));
					bCont = oCurs.moveToNext();
				}
			}
			finally
			{
				oCurs.close();
			}

			/* replace hash keys and hash values with new key: */
			for (int i = 0; i < lstOldHashKeys.size(); i++)
			{
				String sOldHashKey = lstOldHashKeys.elementAt(i);
				// The stored hash key is the encrypted name, so decrypting it with the old key
				// recovers the plain name needed to build the new hash key.
				String sOrigKey = decodeString(decrypt(hashKeyToByteArray(sOldHashKey), oOldKey));
				byte[] abValue = null;
				int iType = 0;

				/* get corresponding data: */
				oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_value", "is_config" }, "vault_id = ? and item_key = ? and is_config <> 1",
						new String[] { m_sDataVaultID, sOldHashKey }, null);
				try
				{
					if (oCurs.moveToFirst())
					{
						abValue = oCurs.getBlob(0);
						// On data rows, the is_config column holds the data type. It is carried
						// over unchanged at the re-insert.
						iType = oCurs.getInt(1);
					}
				}
				finally
				{
					oCurs.close();
				}

				/* delete the data: */
				s_oContentResolver.delete(DataProviderConstants.DATA_VAULT_CONTENT_URI, "vault_id = ? and item_key = ? and is_config <> 1",
						new String[] { m_sDataVaultID, sOldHashKey });

				/* re-add value with new key: */
				if (abValue != null)
				{
					/* compute key using current key: */
					String sNewKey = byteArrayToHashKey(encrypt(encodeString(sOrigKey), m_oCurrentKey));
					byte[] abNewBlob = encrypt(decrypt(abValue, oOldKey), m_oCurrentKey);

					/* attempt to delete any entry under the new key, just in case: */
					s_oContentResolver.delete(DataProviderConstants.DATA_VAULT_CONTENT_URI, "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sNewKey });

					/* re-insert key and value: */
					ContentValues cv = new ContentValues();
					cv.put("item_value", abNewBlob);
					cv.put("vault_id", m_sDataVaultID);
					cv.put("item_key", sNewKey);
					cv.put("is_config", iType);
					Uri uri = s_oContentResolver.insert(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv);
					long lRowId = ContentUris.parseId(uri);
					if (lRowId == -1)
					{
						throw new DataVaultException("Error inserting row into DB", DataVaultException.IO_WRITE_ERROR);
					}
				}
			}

			/* update config entries: */
			reKeyConfigValue("LastUnlockTime", oOldKey, m_oCurrentKey);
			reKeyConfigValue("LockTimeout", oOldKey, m_oCurrentKey);
			reKeyConfigValue("PasswordTimeout", oOldKey, m_oCurrentKey);
			reKeyConfigValue("LastPasswordResetTime", oOldKey, m_oCurrentKey);
			reKeyConfigValue("VersionNumber", oOldKey, m_oCurrentKey);
			reKeyConfigValue("PasswordPolicyEnabled", oOldKey, m_oCurrentKey);
			reKeyConfigValue("DefaultPasswordAllowed", oOldKey, m_oCurrentKey);
			reKeyConfigValue("MinLength", oOldKey, m_oCurrentKey);
			reKeyConfigValue("HasDigits", oOldKey, m_oCurrentKey);
			reKeyConfigValue("HasUpper", oOldKey, m_oCurrentKey);
			reKeyConfigValue("HasLower", oOldKey, m_oCurrentKey);
			reKeyConfigValue("HasSpecial", oOldKey, m_oCurrentKey);
			reKeyConfigValue("MinUniqueChars", oOldKey, m_oCurrentKey);

			/* re-encrypt the check value: */
			m_oEncryptedPasswordCheckValue = encrypt(PASSWORD_CHECK_VALUE, m_oCurrentKey);
			// The CheckValue row's key uses the retry key, so it keeps the same item_key and is
			// updated in place.
			setConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)), m_oEncryptedPasswordCheckValue);

			/* update unlock timeout (which we just did) and last
			 * password-change timeout: */
			setLastUnlockTime();
			setLastPasswordResetTime();
		}
	}

	/**
	 * Change the password and unlock
	 * 
	 * @param sCurrentPassword
	 * @param sCurrentSalt
	 * @param sNewPassword
	 * @param sNewSalt
	 * @throws DataVaultException
	 */
	public void changePassword(String sCurrentPassword, String sCurrentSalt, String sNewPassword, String sNewSalt) throws DataVaultException
	{
		// A soft unlock skips the expiry and policy checks, so an expired or non-conforming
		// current password can still be replaced.
		internalUnlock(sCurrentPassword, sCurrentSalt, false);
		changePassword(sNewPassword, sNewSalt);
	}

	/**
	 * Set the password policy and lock the vault.
	 * 
	 * @param oPasswordPolicy
	 * @throws DataVaultException
	 */
	public void setPasswordPolicy(DVPasswordPolicy oPasswordPolicy) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			// A null policy is treated as a default DVPasswordPolicy.
			if (oPasswordPolicy == null)
			{
				oPasswordPolicy = new DVPasswordPolicy();
			}

			// All values are validated before anything is stored, so a negative value leaves the
			// stored policy unchanged.
			if (oPasswordPolicy.getMinLength() < 0)
			{
				throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
			}

			if (oPasswordPolicy.getExpirationDays() < 0)
			{
				throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
			}

			if (oPasswordPolicy.getMinUniqueChars() < 0)
			{
				throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
			}

			if (oPasswordPolicy.getLockTimeout() < 0)
			{
				throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
			}

			if (oPasswordPolicy.getRetryLimit() < 0)
			{
				throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
			}

			setConfigBool("DefaultPasswordAllowed", oPasswordPolicy.getIsDefaultPasswordAllowed(), m_oCurrentKey);
			setConfigLong("MinLength", oPasswordPolicy.getMinLength(), m_oCurrentKey);
			setConfigBool("HasDigits", oPasswordPolicy.getHasDigits(), m_oCurrentKey);
			setConfigBool("HasUpper", oPasswordPolicy.getHasUpper(), m_oCurrentKey);
			setConfigBool("HasLower", oPasswordPolicy.getHasLower(), m_oCurrentKey);
			setConfigBool("HasSpecial", oPasswordPolicy.getHasSpecial(), m_oCurrentKey);
			setConfigLong("PasswordTimeout", oPasswordPolicy.getExpirationDays(), m_oCurrentKey);
			setConfigLong("MinUniqueChars", oPasswordPolicy.getMinUniqueChars(), m_oCurrentKey);
			setConfigLong("LockTimeout", oPasswordPolicy.getLockTimeout(), m_oCurrentKey);
			setConfigLong("RetryLimit", oPasswordPolicy.getRetryLimit(), m_oRetryKey);
			// The vault ends locked. The next hard unlock checks the password against the new
			// policy.
			lock();
		}
	}

	/**
	 * Returns the current password policy of the vault.
	 * 
	 * @return
	 * @throws DataVaultException
	 */
	public DVPasswordPolicy getPasswordPolicy() throws DataVaultException
	{
		return internalGetPasswordPolicy(true);
	}

	/**
	 * Returns true if the DataVault is using the default password
	 * 
	 * @return true if the DataVault is using the default password
	 * @throws DataVaultException
	 */
	public boolean isDefaultPasswordUsed()
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			boolean bRet = true;
			// This works while locked. It only tests whether the key derived from the vault ID
			// opens the check value.
			if (isKeyValid(getAESKeyForVault(null, null, m_sDataVaultID)) == false)
			{
				bRet = false;
			}
			return bRet;
		}
	}

	/**
	 * Store a binary value
	 * 
	 * @param sName
	 *            Name of binary value to add
	 * @param abValue
	 *            Setting this to null deletes the value
	 * @throws DataVaultException
	 */
	public void setValue(String sName, byte[] abValue) throws DataVaultException
	{
		// Vaults at version 0 store UNKNOWN, which disables the type check on read.
		// getVersionNumber requires the vault to be unlocked.
		if (this.getVersionNumber() > 0)
		{
			internalSetValue(sName, abValue, DV_DATA_TYPE_BINARY);
		}
		else
		{
			internalSetValue(sName, abValue, DV_DATA_TYPE_UNKNOWN);
		}
	}

	/**
	 * Read a binary value
	 * 
	 * @param sName
	 * @return byte array representing the value
	 * @throws DataVaultException
	 */
	public byte[] getValue(String sName) throws DataVaultException
	{
		return internalGetValue(sName, DV_DATA_TYPE_BINARY);
	}

	/**
	 * Store a string value
	 * 
	 * @param sName
	 *            Name of string to add
	 * @param sValue
	 *            Setting this to null deletes the value
	 * @throws DataVaultException
	 */
	public void setString(String sName, String sValue) throws DataVaultException
	{
		if (this.getVersionNumber() > 0)
		{
			internalSetValue(sName, encodeString(sValue), DV_DATA_TYPE_STRING);
		}
		else
		{
			internalSetValue(sName, encodeString(sValue), DV_DATA_TYPE_UNKNOWN);
		}
	}

	/**
	 * 
	 * @param sName
	 * @return a string value
	 * @throws DataVaultException
	 */
	public String getString(String sName) throws DataVaultException
	{
		return decodeString(internalGetValue(sName, DV_DATA_TYPE_STRING));
	}

	private int getType(String sName) throws DataVaultException
	{
		synchronized (s_oLock)
		{
			int iDefault = 0;
			checkUnlocked();

			String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));

			/* read blob from content provider: */
			checkContext();
			Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "is_config" }, "vault_id = ? and item_key = ?", new String[] {
					m_sDataVaultID, sHashKey }, null);
			try
			{
				if (oCurs.moveToFirst())
				{
					iDefault = oCurs.getInt(0);
				}
			}
			finally
			{
				oCurs.close();
			}

			return iDefault;
		}
	}

	/**
	 * Delete a value from the vault
	 * 
	 * @param sName
	 * @throws DataVaultException
	 */
	public void deleteValue(String sName) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			setValue(sName, null);
		}
	}

	/**
	 * Get the names of all data in the DataVault.
	 * 
	 * @return An array of DVDataName objects
	 * @throws DataVaultException
	 */
	public DVDataName[] getDataNames() throws DataVaultException
	{
		Vector<DVDataName> oVector = new Vector<DVDataName>();
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();

			/* get list of hash keys: */
			checkContext();
			Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_key", "is_config" }, "vault_id = ? and is_config <> 1",
					new String[] { m_sDataVaultID }, null);
			try
			{
				boolean bCont = oCurs.moveToFirst();
				while (bCont)
				{
					String sVal = oCurs.getString(0);
					DVDataName dvDataName = new DVDataName();
					dvDataName.setName("");
					// A row with a null item_key is reported with an empty name. The type comes
					// from the is_config column.
					if (sVal != null)
					{
						dvDataName.setName(decodeString(decrypt(hashKeyToByteArray(sVal), m_oCurrentKey)));
					}
					dvDataName.setType(oCurs.getInt(1));
					oVector.add(dvDataName);
					bCont = oCurs.moveToNext();
				}
			}
			finally
			{
				oCurs.close();
			}
		}

		DVDataName[] oReturnArray = new DVDataName[oVector.size()];
		oVector.toArray(oReturnArray);

		return oReturnArray;
	}

	/**
	 * Set the lock timeout in seconds.
	 * 
	 * @param iTimeoutSeconds
	 * @throws DataVaultException
	 */
	public void setLockTimeout(int iTimeoutSeconds) throws DataVaultException
	{
		checkDeleted();

		if (iTimeoutSeconds < 0)
		{
			throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
		}

		checkUnlocked();
		// The timeout is in seconds, and 0 disables the lock timeout.
		setConfigLong("LockTimeout", iTimeoutSeconds, m_oCurrentKey);
	}

	/**
	 * Return the lock timeout.
	 * 
	 * @return the lock timeout in seconds
	 * @throws DataVaultException
	 */
	public int getLockTimeout() throws DataVaultException
	{
		checkDeleted();
		return (int) getConfigLong("LockTimeout", 0, m_oCurrentKey, true);
	}

	/**
	 * Set the password timeout in days
	 * 
	 * @param iTimeoutDays
	 * @throws DataVaultException
	 */
	private void setPasswordTimeout(int iTimeoutDays) throws DataVaultException
	{
		if (iTimeoutDays < 0)
		{
			throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
		}

		checkUnlocked();
		setConfigLong("PasswordTimeout", iTimeoutDays, m_oCurrentKey);
	}

	/**
	 * Return the password timeout in days
	 * 
	 * @return the password timeout in days
	 * @throws DataVaultException
	 */
	private int getPasswordTimeout() throws DataVaultException
	{
		return (int) getConfigLong("PasswordTimeout", 0, m_oCurrentKey, true);
	}

	/**
	 * Set the retry limit in number of retries. 0 is no retry limit.
	 * 
	 * @param iLimit
	 * @throws DataVaultException
	 */
	public void setRetryLimit(int iLimit) throws DataVaultException
	{
		checkDeleted();

		if (iLimit < 0)
		{
			throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
		}

		checkUnlocked();
		// Stored under the retry key so unlock can read it while locked. 0 means no limit.
		setConfigLong("RetryLimit", iLimit, m_oRetryKey);
	}

	/**
	 * Get the retry limit
	 * 
	 * @return the retry limit. 0 is no retry limit.
	 * @throws DataVaultException
	 */
	public int getRetryLimit() throws DataVaultException
	{
		checkDeleted();

		return (int) getConfigLong("RetryLimit", 0, m_oRetryKey, true);
	}

	/** private function to use in place of unlock for simpler implementation */
	private void internalUnlock(String sPassword, String sSalt, boolean bHardUnlock) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			m_oCurrentKey = getAESKeyForVault(sPassword, sSalt, m_sDataVaultID);
			if (isKeyValid(m_oCurrentKey) == false)
			{
				m_oCurrentKey = null;
				/* if we've reached the retry limit, delete the vault: */
				int iRetryLimit = (int) getConfigLong("RetryLimit", 0, m_oRetryKey, false);
				int iCurRetryCount = this.getRetryCount() + 1;
				// With a limit of 3, the first and second failures store counts 1 and 2. The third
				// failure reaches 3 and deletes the vault. A limit of 0 never deletes.
				// INVALID_PASSWORD is thrown in both cases.
				if (iRetryLimit > 0 && iCurRetryCount >= iRetryLimit)
				{
					deleteVault(m_sDataVaultID);
				}
				else
				{
					setRetryCount(iCurRetryCount);
				}
				throw new DataVaultException("Invalid Credentials", DataVaultException.INVALID_PASSWORD);
			}
			if (bHardUnlock)
			{
				try
				{
					checkPasswordExpiration();
					checkPasswordCompatibility(sPassword, sSalt, false);
				}
				catch (DataVaultException e)
				{
					// The password was correct, so the failure count is cleared. The key is still
					// dropped, so the vault stays locked.
					setRetryCount(0);
					m_oCurrentKey = null;
					throw e;
				}
			}
			/* if we were successful, reset retry count and lock timeout: */
			setRetryCount(0);
			setLastUnlockTime();
		}
	}

	/** private function to use in place of setValue for simpler implementation */
	private void internalSetValue(String sName, byte[] abValue, int iType) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			if ((sName == null) || (sName.length() == 0))
			{
				throw new DataVaultException("Name argument may not be empty or null", DataVaultException.INVALID_ARG);
			}

			// A name is located by encrypting it with the current key and using the result as
			// item_key. The same name under a different password maps to a different row, so
			// changePassword must rewrite every row.
			String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));

			/* delete entry if we're just setting it to null: */
			checkContext();
			if (abValue == null)
			{
				s_oContentResolver.delete(DataProviderConstants.DATA_VAULT_CONTENT_URI, "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sHashKey });
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("item_value", encrypt(abValue, m_oCurrentKey));
				/* update entry and if none was modified, insert it instead: */
				if (0 == s_oContentResolver.update(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv, "vault_id = ? and item_key = ? and is_config <> 1",
						new String[] { m_sDataVaultID, sHashKey }))
				{
					cv.put("vault_id", m_sDataVaultID);
					cv.put("item_key", sHashKey);
					cv.put("is_config", iType);
					Uri uri = s_oContentResolver.insert(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv);
					long lRowId = ContentUris.parseId(uri);
					if (lRowId == -1)
					{
						throw new DataVaultException("Error inserting row into DB", DataVaultException.IO_WRITE_ERROR);
					}
				}
			}
		}
	}

	/** private function to use in place of getValue for simpler implementation */
	private byte[] internalGetValue(String sName, int iType) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			checkUnlocked();
			if ((sName == null) || (sName.length() == 0))
			{
				throw new DataVaultException("Name argument may not be empty or null", DataVaultException.INVALID_ARG);
			}

			String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));

			/* read blob from content provider: */
			checkContext();
			Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_value", "is_config" }, "vault_id = ? and item_key = ? and is_config <> 1",
					new String[] { m_sDataVaultID, sHashKey }, null);
			byte[] abVal = null;
			try
			{
				if (oCurs.moveToFirst())
				{
					abVal = oCurs.getBlob(0);
					// Type checking applies only from version 2 on. UNKNOWN on either side skips
					// it, and a mismatch throws DATA_TYPE_ERROR.
					if ((abVal != null) && (getVersionNumber() > 1))
					{
						int iThisType = oCurs.getInt(1);
						if ((iType != DV_DATA_TYPE_UNKNOWN) && (iThisType != DV_DATA_TYPE_UNKNOWN) && (iType != iThisType))
						{
							throw new DataVaultException("Name argument may not be empty or null", DataVaultException.DATA_TYPE_ERROR);
						}
					}
				}
				else
				{
					// A missing name yields null rather than an exception.
					return null;
				}
			}
			finally
			{
				oCurs.close();
			}

			return decrypt(abVal, m_oCurrentKey);
		}
	}

	/** private function to use in place of getPasswordPolicy for simplicity */
	private DVPasswordPolicy internalGetPasswordPolicy(boolean bCheckUnlocked) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			if (bCheckUnlocked)
			{
				checkUnlocked();
			}
			DVPasswordPolicy oPasswordPolicy = new DVPasswordPolicy();
			oPasswordPolicy.setIsDefaultPasswordAllowed(getConfigBool("DefaultPasswordAllowed", true, m_oCurrentKey, false));
			oPasswordPolicy.setMinLength((int) getConfigLong("MinLength", 0, m_oCurrentKey, false));
			oPasswordPolicy.setHasDigits(getConfigBool("HasDigits", false, m_oCurrentKey, false));
			oPasswordPolicy.setHasUpper(getConfigBool("HasUpper", false, m_oCurrentKey, false));
			oPasswordPolicy.setHasLower(getConfigBool("HasLower", false, m_oCurrentKey, false));
			oPasswordPolicy.setHasSpecial(getConfigBool("HasSpecial", false, m_oCurrentKey, false));
			oPasswordPolicy.setExpirationDays((int) getConfigLong("PasswordTimeout", 0, m_oCurrentKey, false));
			oPasswordPolicy.setMinUniqueChars((int) getConfigLong("MinUniqueChars", 0, m_oCurrentKey, false));
			oPasswordPolicy.setLockTimeout((int) getConfigLong("LockTimeout", 0, m_oCurrentKey, false));
			oPasswordPolicy.setRetryLimit((int) getConfigLong("RetryLimit", 0, m_oRetryKey, false));

			return oPasswordPolicy;
		}
	}

	/** helper for changePassword function */
	private void reKeyConfigValue(String sConfigName, SecretKey oOrigKey, SecretKey oDestKey) throws DataVaultException
	{
		String sOrigHashKey = byteArrayToHashKey(encrypt(encodeString(sConfigName), oOrigKey));
		byte[] abValue = getConfigBlob(sOrigHashKey);
		// The old row is cleared through setConfigBlob, which keeps the row with a null value.
		// getConfigLong reads a null value as absent and returns its default.
		setConfigBlob(sOrigHashKey, null);
		if (abValue != null)
		{
			byte[] abNewValue = encrypt(decrypt(abValue, oOrigKey), oDestKey);
			setConfigBlob(byteArrayToHashKey(encrypt(encodeString(sConfigName), oDestKey)), abNewValue);
		}
	}

	private void setRetryCount(int iCount) throws DataVaultException
	{
		setConfigLong("RetryCount", iCount, m_oRetryKey);
	}

	private int getRetryCount() throws DataVaultException
	{
		return (int) getConfigLong("RetryCount", 0, m_oRetryKey, false);
	}

	private void setLastUnlockTime() throws DataVaultException
	{
		setConfigLong("LastUnlockTime", new Date().getTime(), m_oCurrentKey);
	}

	private void setVersionNumber(int iValue) throws DataVaultException
	{
		setConfigLong("VersionNumber", iValue, m_oCurrentKey);
	}

	/**
	 * for use by the UnitTests only
	 * 
	 * @param functionNumber
	 *            Selector (see below)
	 * @param lValue
	 *            Function argument
	 * @return
	 */
	long testWrapperFunction(int functionNumber, long lValue)
	{
		/* 1: set last password reset time */
		/* 2: get last password reset time */
		/* 3: set version number to zero */
		if (functionNumber == 1)
		{
			setConfigLong("LastPasswordResetTime", lValue, m_oCurrentKey);
		}
		else if (functionNumber == 2)
		{
			return getLastPasswordResetTime();
		}
		else if (functionNumber == 3)
		{
			setVersionNumber(0);
		}
		return 0;
	}

	private long getLastUnlockTime() throws DataVaultException
	{
		return getConfigLong("LastUnlockTime", 0, m_oCurrentKey, true);
	}

	private void setLastPasswordResetTime() throws DataVaultException
	{
		setConfigLong("LastPasswordResetTime", new Date().getTime(), m_oCurrentKey);
	}

	private long getLastPasswordResetTime() throws DataVaultException
	{
		return getConfigLong("LastPasswordResetTime", 0, m_oCurrentKey, true);
	}

	private int getVersionNumber() throws DataVaultException
	{
		return (int) getConfigLong("VersionNumber", DEFAULT_VERSION_NUMBER, m_oCurrentKey, true);
	}

	/** Make sure vault exists, throw exception if it doesn't */
	private void checkDeleted() throws DataVaultException
	{
		// Every public call queries the provider once through this check.
		if (vaultExists(m_sDataVaultID) == false)
		{
			throw new DataVaultException("Vault deleted", DataVaultException.DOES_NOT_EXIST);
		}
	}

	private void setConfigLong(String sKey, long lValue, SecretKey oEncryptionKey) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			sKey = byteArrayToHashKey(encrypt(encodeString(sKey), oEncryptionKey));
			checkContext();

			/* update value: */
			ContentValues cv = new ContentValues();
			cv.put("item_value", encrypt(Long.toString(lValue).getBytes(), oEncryptionKey));
			// Update first, and insert only when no row matched. This keeps one row per key.
			// Values are stored as encrypted decimal text, for example 300 becomes the bytes of
			// "300".
			if (0 == s_oContentResolver.update(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey }))
			{
				/* no existing row was updated, insert it instead: */
				cv.put("vault_id", m_sDataVaultID);
				cv.put("item_key", sKey);
				// Config rows are written with DV_DATA_TYPE_CONFIG but matched with is_config = 1
				// everywhere, so the two must agree for the values to be found again.
				cv.put("is_config", DV_DATA_TYPE_CONFIG);
				s_oContentResolver.insert(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv);
			}
		}
	}

	private long getConfigLong(String sKey, long lDefault, SecretKey oEncryptionKey, boolean bCheckUnlocked) throws DataVaultException
	{
		checkDeleted();

		synchronized (s_oLock)
		{
			if (bCheckUnlocked)
			{
				checkUnlocked();
			}
			long lRet = lDefault;

			// With no key, as when m_oCurrentKey is null while locked, the default is returned
			// without a query.
			if (oEncryptionKey != null)
			{
				sKey = byteArrayToHashKey(encrypt(encodeString(sKey), oEncryptionKey));
				checkContext();

				/* get value: */
				Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_value" }, "vault_id = ? and item_key = ? and is_config = 1",
						new String[] { m_sDataVaultID, sKey }, null);
				try
				{
					if (oCurs.moveToFirst())
					{
						byte[] abCrypt = oCurs.getBlob(0);
						byte[] abVal = decrypt(abCrypt, oEncryptionKey);
						if (abVal != null)
						{
							lRet = Long.parseLong(new String(abVal));
						}
					}
				}
				finally
				{
					oCurs.close();
				}
			}

			return lRet;
		}
	}

	private void setConfigBool(String sKey, boolean bValue, SecretKey oEncryptionKey) throws DataVaultException
	{
		long lValue = 0;
		if (bValue)
		{
			lValue = 1;
		}
		setConfigLong(sKey, lValue, oEncryptionKey);
	}

	private boolean getConfigBool(String sKey, boolean bDefault, SecretKey oEncryptionKey, boolean bCheckUnlocked) throws DataVaultException
	{
		long lDefault = 0;
		if (bDefault)
		{
			lDefault = 1;
		}
		long lValue = getConfigLong(sKey, lDefault, oEncryptionKey, bCheckUnlocked);
		boolean bRet = true;
		if (lValue == 0)
		{
			bRet = false;
		}
		return bRet;
	}

	private void setConfigBlob(String sKey, byte[] abValue) throws DataVaultException
	{
		synchronized (s_oLock)
		{
			checkContext();

			/* update value: */
			ContentValues cv = new ContentValues();
			cv.put("item_value", abValue);
			if (0 == s_oContentResolver.update(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey }))
			{
				/* no existing row was updated, insert it instead: */
				cv.put("vault_id", m_sDataVaultID);
				cv.put("item_key", sKey);
				cv.put("is_config", DV_DATA_TYPE_CONFIG);
				s_oContentResolver.insert(DataProviderConstants.DATA_VAULT_CONTENT_URI, cv);
			}
		}
	}

	private byte[] getConfigBlob(String sKey) throws DataVaultException
	{
		synchronized (s_oLock)
		{
			checkContext();

			/* get value: */
			Cursor oCurs = s_oContentResolver.query(DataProviderConstants.DATA_VAULT_CONTENT_URI, new String[] { "item_value" }, "vault_id = ? and item_key = ? and is_config = 1",
					new String[] { m_sDataVaultID, sKey }, null);
			byte[] abCrypt = null;
			try
			{
				if (oCurs.moveToFirst())
				{
					abCrypt = oCurs.getBlob(0);
				}
				else
				{
					return null;
				}
			}
			finally
			{
				oCurs.close();
			}

			return abCrypt;
		}
	}

	/* Constructor called from the static factory methods */
	SharedDataVault(String sDataVaultID, boolean bCreate, String sPassword, String sSalt) throws DataVaultException
	{
		if (sDataVaultID == null || sDataVaultID.length() == 0)
		{
			throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
		}

		synchronized (s_oLock)
		{
			checkContext();
			m_sDataVaultID = sDataVaultID;
			// The retry key is derived from the vault ID alone, so it can be computed while the
			// vault is locked and does not change when the password does. CheckValue, RetryLimit
			// and RetryCount are stored under it, which is why unlock can read them before any
			// password is known and why changePassword does not re-key them.
			m_oRetryKey = getAESKeyForVault(sDataVaultID + "{DDB45DB3-2637-4dd1-9031-00113148FE44}", "{C33149A9-AF63-4ba9-838B-4D2AB4775BAA}", m_sDataVaultID);

			/* try to fetch existing value: */
			m_oEncryptedPasswordCheckValue = getConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)));

			// Whether a vault exists is decided by the presence of its CheckValue row. getVault on
			// an ID without one fails with DOES_NOT_EXIST, and createVault on an ID with one fails
			// with ALREADY_EXISTS.
			if (null == m_oEncryptedPasswordCheckValue)
			{
				/* must have just created the vault: */
				if (bCreate == false)
				{
					/* if we were trying to get existing vault, throw exception: */
					throw new DataVaultException("Vault does not exist", DataVaultException.DOES_NOT_EXIST);
				}
				else
				{
					/* set CheckValue */
					m_oCurrentKey = getAESKeyForVault(sPassword, sSalt, m_sDataVaultID);
					m_oEncryptedPasswordCheckValue = encrypt(PASSWORD_CHECK_VALUE, m_oCurrentKey);
					// CheckValue is written first, through setConfigBlob, which does not call
					// checkDeleted. The setConfigLong calls after it do call checkDeleted.
					setConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)), m_oEncryptedPasswordCheckValue);
					// New vaults start at version 2, which enables per-value type checks on read.
					setConfigLong("VersionNumber", 2, m_oCurrentKey);
					setLastPasswordResetTime();
					// A newly created vault is left unlocked with its unlock clock started.
					// getVault returns a locked handle.
					setLastUnlockTime();
				}
			}
			else if (bCreate)
			{
				throw new DataVaultException("Vault already exists", DataVaultException.ALREADY_EXISTS);
			}
		}
	}

	/* derive the AES key from password and salt, falling back to defaults computed from the vault ID */
	private static SecretKeySpec getAESKeyForVault(String sPassword, String sSalt, String sVaultID) throws DataVaultException
	{
		// A null or empty password or salt is replaced by a value derived from the vault ID.
		// isDefaultPasswordUsed tests exactly that derived key.
		if ((sPassword == null) || ("".equals(sPassword)))
		{
			sPassword = autoComputePassword(sVaultID);
		}

		if ((sSalt == null) || ("".equals(sSalt)))
		{
			sSalt = autoComputeSalt(sVaultID);
		}

		// The digest is shared static state. Callers in this class hold s_oLock, so reset, update
		// and digest are not interleaved.
		s_oMessageDigest.reset();
		try
		{
			s_oMessageDigest.update(sPassword.getBytes("UTF-8"));
			s_oMessageDigest.update(sSalt.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException x)
		{
			s_oMessageDigest.update(sPassword.getBytes());
			s_oMessageDigest.update(sSalt.getBytes());
		}
		// The key is SHA-256 over the password bytes followed by the salt bytes, giving a 32-byte
		// AES key.
		return new SecretKeySpec(s_oMessageDigest.digest(), "AES");
	}

	private static String autoComputePassword(String sDataVaultID) throws DataVaultException
	{
		return "!j2H^K)y3i&L5h@6#" + sDataVaultID;
	}

	private static String autoComputeSalt(String sDataVaultID) throws DataVaultException
	{
		return "*9yG4n#(2nXY$-3o" + sDataVaultID;
	}

	private static byte[] encrypt(byte[] abPlainText, SecretKey oKey) throws DataVaultException
	{
		if (oKey == null)
		{
			throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);
		}

		if (abPlainText == null)
		{
			return null;
		}

		try
		{
			// Lookups depend on encrypt returning the same bytes for the same input and key. That
			// holds because every call starts the cipher from the same IV. CFB with no padding
			// keeps the length, so a 5-byte name becomes a 5-byte hash key.
			IvParameterSpec ivParameterSpec = new IvParameterSpec(
				m_abInitializationVectorStart);
			// The cipher is shared static state and is re-initialised on every call. Callers hold
			// s_oLock.
			s_oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
			return s_oAESCipher.doFinal(abPlainText);
		}
		catch (Exception e)
		{
			throw new DataVaultException(e.getMessage(),
				DataVaultException.IO_WRITE_ERROR);
		}
	}

	private static byte[] decrypt(byte[] abCipherText, SecretKey oKey) throws DataVaultException
	{
		try
		{
			if (oKey == null)
			{
				throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);
			}

			if (abCipherText == null)
			{
				return null;
			}

			IvParameterSpec ivParameterSpec = new IvParameterSpec(m_abInitializationVectorStart);
			s_oAESCipher.init(Cipher.DECRYPT_MODE, oKey, ivParameterSpec);
			return s_oAESCipher.doFinal(abCipherText);
		}
		catch (Exception e)
		{
			throw new DataVaultException(e.getMessage(), DataVaultException.IO_READ_ERROR);
		}
	}

	private boolean isKeyValid(SecretKey oAESKey) throws DataVaultException
	{
		return Arrays.equals(decrypt(m_oEncryptedPasswordCheckValue, oAESKey), PASSWORD_CHECK_VALUE);
	}

	private boolean hasPasswordExpired() throws DataVaultException
	{
		/* get timeout: */
		int iPasswordTimeoutDays = (int) getConfigLong("PasswordTimeout", 0, m_oCurrentKey, false);
		// A PasswordTimeout of 0 means the password never expires.
		if (iPasswordTimeoutDays > 0)
		{
			/* get current time: */
			long lNow = new Date().getTime();

			/* get last password reset time: */
			long lLastPasswordReset = getConfigLong("LastPasswordResetTime", 0, m_oCurrentKey, false);

			/* sanity check, in case time moved backwards: */
			if (lLastPasswordReset > lNow)
			{
				lock();
				return true;
			}

			/* Check Expiration time here */
			final int secondToMillseconds = 1000;
			final int minuteToSeconds = 60;
			final int hourToMinutes = 60;
			final int dayToHours = 24;

			// The cast to long comes before the multiplications. 30 days is 30*24*60*60*1000 =
			// 2,592,000,000 ms, which exceeds Integer.MAX_VALUE.
			if (lNow - lLastPasswordReset > (long) iPasswordTimeoutDays * dayToHours
				* hourToMinutes * minuteToSeconds * secondToMillseconds)
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasTimeoutElapsed() throws DataVaultException
	{
		/* get timeout: */
		int iLockTimeout = (int) getConfigLong("LockTimeout", 0, m_oCurrentKey, false);
		// A LockTimeout of 0 means the vault never times out. 300 seconds allows 300,000 ms after
		// the last unlock.
		if (iLockTimeout > 0)
		{
			/* get current time: */
			long lNow = new Date().getTime();

			/* get last unlock time: */
			long lLastUnlock = getConfigLong("LastUnlockTime", 0, m_oCurrentKey, false);

			/* sanity check, in case time moved backwards: */
			if (lLastUnlock > lNow)
			{
				lock();
				return true;
			}

			/* is it timed out? */
			if (lNow - lLastUnlock > 1000L * iLockTimeout)
			{
				lock();
				return true;
			}
		}
		return false;
	}

	private void checkUnlocked() throws DataVaultException
	{
		if (this.isLocked())
		{
			throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);
		}
	}

	private void checkPasswordExpiration() throws DataVaultException
	{
		if (this.hasPasswordExpired())
		{
			throw new DataVaultException("Password has expired.", DataVaultException.PASSWORD_EXPIRED);
		}
	}

	private void checkPasswordCompatibility(String sPassword, String sSalt, boolean bCheckUnlocked) throws DataVaultException
	{
		DVPasswordPolicy oPasswordPolicy = internalGetPasswordPolicy(bCheckUnlocked);
		// With default passwords disallowed, a null or empty password is rejected before any
		// character rules apply.
		if (oPasswordPolicy.getIsDefaultPasswordAllowed() == false && (sPassword == null || "".equals(sPassword) || "".equals(sSalt) || "".equals(sSalt)))
		{
			throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRED);
		}

		/* the default password is allowed and being used: nothing to check */
		if (oPasswordPolicy.getIsDefaultPasswordAllowed() && (sPassword == null || "".equals(sPassword)))
		{
			return;
		}

		// sPassword is non-null here. The null case either threw above or returned as an allowed
		// default.
		int iLength = sPassword.length();
		boolean bHasDigits = false;
		boolean bHasUpper = false;
		boolean bHasLower = false;
		boolean bHasSpecial = false;
		int iUniqueCharCount = 0;
		for (int i = 0; i < sPassword.length(); i++)
		{
			char c = sPassword.charAt(i);
			if (c >= '0' && c <= '9')
			{
				bHasDigits = true;
			}
			else if (c >= 'A' && c <= 'Z')
			{
				bHasUpper = true;
			}
			else if (c >= 'a' && c <= 'z')
			{
				bHasLower = true;
			}
			else
			{
				// Only ASCII letters and digits fall into the first three classes. Any other
				// character, including spaces and non-ASCII letters, counts as special.
				bHasSpecial = true;
			}

			String sPasswordSubstring = sPassword.substring(0, i);
			// This counts a character only at its first occurrence, so "aabbc" has 3 unique
			// characters.
			if (sPasswordSubstring.indexOf(c) == -1)
			{
				iUniqueCharCount++;
			}
		}

		// Rules are checked in this order, and the first one broken decides the error code. A
		// MinLength or MinUniqueChars of 0 imposes nothing.
		if (oPasswordPolicy.getMinLength() > 0)
		{
			if (iLength < oPasswordPolicy.getMinLength())
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_UNDER_MIN_LENGTH);
			}
		}

		if (oPasswordPolicy.getHasDigits())
		{
			if (!bHasDigits)
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_DIGIT);
			}
		}

		if (oPasswordPolicy.getHasUpper())
		{
			if (!bHasUpper)
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_UPPER);
			}
		}

		if (oPasswordPolicy.getHasLower())
		{
			if (!bHasLower)
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_LOWER);
			}
		}

		if (oPasswordPolicy.getHasSpecial())
		{
			if (!bHasSpecial)
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_SPECIAL);
			}
		}

		if (oPasswordPolicy.getMinUniqueChars() > 0)
		{
			if (iUniqueCharCount < oPasswordPolicy.getMinUniqueChars())
			{
				throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_UNDER_MIN_UNIQUE);
			}
		}
	}

	/** make sure the factory has been initialized with a context */
	private static void checkContext() throws DataVaultException
	{
		if (s_oContext == null)
		{
			throw new DataVaultException("Context not initialized", DataVaultException.INVALID_ARG);
		}
	}

	private byte[] m_oEncryptedPasswordCheckValue = null;
	private String m_sDataVaultID = null;
	private SecretKey m_oCurrentKey = null;
	private SecretKey m_oRetryKey = null;
	private static Object s_oLock = new Object();
	private static ContentResolver s_oContentResolver = null;
	private static Context s_oContext = null;
	private static Cipher s_oAESCipher = null;
	private static MessageDigest s_oMessageDigest = null;

}
