package com.sybase.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PrivateDataVault is a DataVault implementation that keeps its items AES-encrypted (CFB mode,
 * no padding) in the DATA_VAULT table of the private vault database. A database may hold
 * several vaults, each identified by a String ID.
 * <p>
 * The encryption key is the SHA-256 digest of a password and a salt. If either of them is
 * null or empty, a value computed from the vault ID is used in its place.
 * <p>
 * Password policies may be set on a vault using the setPasswordPolicy method. One of the policies
 * available is the RetryLimit. If it is set to a non-zero value, every invalid attempt to unlock
 * the vault increments a counter stored in the database, and the counter is reset to zero on a
 * successful unlock. Once the number of failed attempts reaches the retry limit, the vault is
 * deleted.
 */
public class PrivateDataVault extends DataVault
{
    //
    // Static methods
    //
    /**
     * Initializes the static PrivateDataVault class, providing a 
     * valid context to be used for backend data storage calls.
     * @param oContext Application context in which the call is made.
     * @throws DataVaultException Initialization or cryptography error.
     * @see createVault(), getVault()
     */
    public static void init(Context oContext) throws DataVaultException
    {        
        // init must run before any vault call. Every database path goes through checkContext,
        // which throws INVALID_ARG while s_oContext is null.
        if (oContext == null)
            throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);

        synchronized (s_oLock)
        {
            s_oContext = oContext;
            
            try
            {
                // One cipher and one digest are shared by every vault. Neither object may be used
                // from two threads at once, so every path to encrypt, decrypt or getAESKeyForVault
                // runs under s_oLock. Calling init again replaces both objects and the context.
                s_oAESCipher = Cipher.getInstance("AES/CFB/NoPadding");                
                s_oMessageDigest = MessageDigest.getInstance("SHA256");
            }
            catch (Exception x)
            {
                // Any lookup failure, such as an unavailable algorithm, surfaces as INVALID_ARG.
                throw new DataVaultException(x.getMessage(), DataVaultException.INVALID_ARG);    
            }
        }
    }
    
    /**
     * Create a new PrivateDataVault and associate it with a new persistent, 
     * encrypted data vault. The PrivateDataVault is empty when first created with no password policy 
     * restrictions placed on it.  The returned DataVault will be unlocked.
     * @param sDataVaultID Unique identifier for this vault.
     * @param sPassword User-defined password for vault access.
     * @param sSalt User-defined salt to improve password security.
     * @return A new PrivateDataVault instance is returned, referring to a 
     *    corresponding persistent, encrypted store.
     * @throws DataVaultException Vault currently exists or invalid parameters.
     * @see getVault()
     * @see unlock()                  
     */
    public static PrivateDataVault createVault(String sDataVaultID, String sPassword, String sSalt) throws DataVaultException
    {        
        // The constructor leaves m_oCurrentKey set, so the returned vault is already unlocked.
        return new PrivateDataVault(sDataVaultID, true, sPassword, sSalt);
    }
    
    /**
     * A factory method used to create a new instance of a PrivateDataVault which refers 
     * to an existing persistent, encrypted data vault.  The information is deleted upon unlocking it 
     * incorrectly a number of times equal to the current retry limit policy 
     * which may be set using the function setPasswordPolicy.
     * @param sDataVaultID The unique identifier for this vault.
     * @return A new PrivateDataVault instance is returned, referring to a corresponding
     *         persistent, encrypted store.  It is locked until unlock is called.
     * @throws DataVaultException Vault does not exist or invalid parameters. 
     * @see init()
     * @see createVault()
     */
    public static PrivateDataVault getVault(String sDataVaultID) throws DataVaultException
    {
        // With bCreate false the password and salt are not used. m_oCurrentKey stays null, so the
        // instance starts locked.
        return new PrivateDataVault(sDataVaultID, false, null, null);
    }
    
    /**
     * A static method used to delete an existing persistent PrivateDataVault store.
     * If no such vault exists, this method does nothing; no exception is thrown.
     * @param sVaultId ID of the vault to delete.
     * @throws DataVaultException Invalid parameter or context not initialized.
     */
    public static void deleteVault(String sVaultId) throws DataVaultException
    {
        if (sVaultId == null)
            throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
    
        synchronized(s_oLock)
        {
            checkContext();            
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            // Removes every row of the vault, data and configuration alike, including the check
            // value and the retry counter. Any instance for this ID then fails checkDeleted with
            // DOES_NOT_EXIST.
            oDb.getDb().delete("DATA_VAULT", "vault_id = ?", new String[] { sVaultId } );
        }
    }
    
    /**
     * A static method used to query whether a PrivateDataVault currently exists. It can be called 
     * before the call to createVault() or getVault().
     * @param sVaultId ID of the vault to query for existence.
     * @return True if the vault exists and false otherwise.
     * @throws DataVaultException Invalid parameter or context not initialized.
     */
    public static boolean vaultExists(String sVaultId) throws DataVaultException
    {
        if (sVaultId == null)
            throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
    
        synchronized(s_oLock)
        {
            checkContext();
            boolean bContinue = false;
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            // Any row for the ID counts, whether data or configuration.
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "vault_id" }, "vault_id = ? ", new String[] { sVaultId }, null, null, null);
                
            try
            {
                bContinue = oCurs.moveToFirst();                                
            }            
            finally
            {
                oCurs.close();
            }
            
            
            return bContinue;        
        }
    }
    
    /**
     * Checks whether the com.sybase.dataprovider package is installed.
     * @param oContext The context used to access the package manager.
     * @return True if the package is installed, false otherwise.
     */
    public static boolean isContentProviderInstalled(Context oContext)
    {
        synchronized(s_oLock)
        {
            try
            {
                PackageManager oPackageManager = oContext.getPackageManager();
                oPackageManager.getPackageInfo("com.sybase.dataprovider", 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException x) { }
            
            return false;
        }
    }
            
    //
    // Instance methods
    //
    
    /**
     * Unlocks this vault with the given password and salt combination. The vault must be unlocked
     * before accessing its data. The password must not have expired and must satisfy the
     * current password policy.
     * @param sPassword User-defined password for vault access.
     * @param sSalt User-defined salt to improve password security.
     * @throws DataVaultException Invalid credentials, expired password or password policy violation.
     * @see vaultExists()
     */
    public void unlock(String sPassword, String sSalt) throws DataVaultException
    {
    	final boolean bHardUnlock = true;
        internalUnlock(sPassword, sSalt, bHardUnlock);
    }
    
    /**
     * Locks the vault. After lock is called, the vault will remain locked until one of the unlock
     * semantics is invoked. After relocking the vault, subsequent calls that access secured content
     * will generate locked vault exceptions.
     * @exception DataVaultException Backend encryption or storage exception or internal error.
     * @see unlock(), isLocked()
     */
    public void lock() throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {        
            // With the key gone, every later encrypt or decrypt with m_oCurrentKey throws until an
            // unlock sets it again.
            m_oCurrentKey = null;
        }
    }
    
    /**
     * Returns whether the DataVault is currently locked. If the lock timeout expires or lock()
     * or setPasswordPolicy is called, then the internal encryption key will
     * be nulled out and this method will return true until another unlock is performed.  
     * @return True iff the vault is currently locked and protected. 
     * @throws DataVaultException Backend encryption or storage exception or internal error.
     */
    public boolean isLocked() throws DataVaultException
    {
        checkDeleted();

        synchronized(s_oLock)
        {        
            //For efficiency, we can check if the m_oCurrentKey is null directly
            if (m_oCurrentKey == null)                
                return true;
    
            // m_oEncryptedPasswordCheckValue is set only in the constructor and in changePassword.
            if (isKeyValid(m_oCurrentKey) == false)
            {
                m_oCurrentKey = null;
                throw new DataVaultException("Credentials have changed. Vault is now locked.", DataVaultException.LOCKED);
            }
            
            // hasTimeoutElapsed reads its settings with bCheckUnlocked false. Reading them through
            // checkUnlocked would call isLocked again and recurse without end.
            if (hasTimeoutElapsed())
            {
                lock();
                return true;
            }
            
            return false;
        }                
    }
    
    /**
     * Resets the lock timeout to now when the vault is still being used. Unlocking a
     * vault initializes this timeout to now. Ideally when the user types a key, changes an item
     * in a vault, or any other activity that might justify renewing the timed lock, this method 
     * may be called to reset the timeout (set the timeout value with setLockTimeout method).
     * @throws DataVaultException Vault locked.
     */
    public void resetLockTimeout() throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {                        
            checkUnlocked();
            // hasTimeoutElapsed measures from LastUnlockTime, so this restarts the lock timer.
            setLastUnlockTime();
        }
    }
    //Resets the password timeout to now.
    protected void resetPasswordTimeout() throws DataVaultException
    {
        checkDeleted();
    
        synchronized(s_oLock)
        {                        
            checkUnlocked();
            setLastPasswordResetTime();
        }
    }
    
    /**
     * Change the password used for this vault. The vault must be unlocked, otherwise an
     * exception is thrown. The new password must satisfy the current password policy.
     * @param sPassword User-defined password for vault access.
     * @param sSalt User-defined salt to improve password security.
     * @throws DataVaultException Locked vault, password policy violation, backend encryption or storage exception
     * @see unlock()
     * @see setPasswordPolicy()
     */
    public void changePassword(String sPassword, String sSalt) throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {    
            checkUnlocked();
    
            final boolean bCheckUnlocked = false;
            // The new credentials are checked against the stored policy before anything is
            // rewritten. A violation leaves the old key and all rows untouched.
            checkPasswordCompatibility(sPassword, sSalt, bCheckUnlocked);
    
            //Everything encrypted with the old key is decrypted and re-encrypted
            // with the new one.
            
            SecretKey oOldKey = m_oCurrentKey;
            // From here on m_oCurrentKey is the new key. Every existing row must still be
            // decrypted with oOldKey.
            m_oCurrentKey = getAESKeyForVault(sPassword, sSalt, m_sDataVaultID);
            checkContext();
            
            Vector<String> lstOldHashKeys = new Vector<String>();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            // Item keys are collected and the cursor closed before any row is deleted or inserted,
            // so the loop below never changes the table under an open cursor.
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_key" }, "vault_id = ? and is_config <> 1", new String[] { m_sDataVaultID }, null, null, null);                
            try
            {        
                for (boolean bFound = oCurs.moveToFirst(); bFound; bFound = oCurs.moveToNext())            
                    lstOldHashKeys.add(oCurs.getString(0));     //key
            }            
            finally
            {
                oCurs.close();
            }
            
            //Transcode all user data
            for (int i = 0; i < lstOldHashKeys.size(); i++)
            {
                //Decrypt the hash key with the old key to recover the plain item name
                String sOldHashKey = lstOldHashKeys.elementAt(i);
                // The stored key is the item name encrypted with oOldKey, so decrypting it
                // recovers the plain name needed to build the new key.
                String sOrigKey = decodeString(decrypt(hashKeyToByteArray(sOldHashKey), oOldKey));   //Name of the plain text value, not encrypted.
                
                byte[] abValue = null;
                // iType carries the stored data type into the new row, so re-keying never changes
                // an item's type.
                int iType = 0;
                
                oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_value", "is_config" }, "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sOldHashKey }, null, null, null);                
                try
                {        
                    if (oCurs.moveToFirst())
                    {
                        abValue = oCurs.getBlob(0);                
                        iType = oCurs.getInt(1);
                    }
                }            
                finally
                {
                    oCurs.close();
                }                    
                
                //Delete the old key
                oDb.getDb().delete("DATA_VAULT", "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sOldHashKey });
    
                // A row whose value is null, or that is no longer found, stays deleted and is not
                // re-created.
                if (abValue != null)
                {
                    //Item name re-encrypted with the new key.
                    String sNewKey = byteArrayToHashKey(encrypt(encodeString(sOrigKey), m_oCurrentKey));                                
                    
                    //New value decrypted with the old key and re-encrypted with the new.
                    byte[] abNewBlob = encrypt(decrypt(abValue, oOldKey), m_oCurrentKey);
                    
                    // Clears any row already stored under the new name, so the insert never leaves
                    // two rows for one item. When old and new keys are equal, this is the name
                    // just deleted and the row is simply rewritten.
                    oDb.getDb().delete("DATA_VAULT", "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sNewKey });
                    ContentValues cv = new ContentValues();
                    cv.put("item_value", abNewBlob);
                    cv.put("vault_id", m_sDataVaultID);
                    cv.put("item_key", sNewKey);
                    cv.put("is_config", iType);
                    long lRowId = oDb.getDb().insert("DATA_VAULT", null, cv);       
                    if (lRowId == -1)  //Database closed or storage error.
                        throw new DataVaultException("Error inserting row into DB", DataVaultException.IO_WRITE_ERROR);            
                }        
            }                    
            
            //Transcode all configuration variables not encrypted with the retry key.
            reKeyConfigValue("LastUnlockTime", oOldKey, m_oCurrentKey);
            // RetryLimit and RetryCount are not in this list. They are encrypted with m_oRetryKey,
            // which no password change affects.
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
    
            //Update the password check value, stored under the "CheckValue" entry
            // whose name is encrypted with the retry key.
            m_oEncryptedPasswordCheckValue = encrypt(PASSWORD_CHECK_VALUE, m_oCurrentKey);
            // Only the value changes here. The entry's name stays under m_oRetryKey, so the
            // constructor can still find the check value without knowing the password.
            setConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)), m_oEncryptedPasswordCheckValue);
    
            // Both timers restart, overwriting the re-keyed copies: the new password gets a full
            // lock timeout and a full expiration period.
            setLastUnlockTime();
            setLastPasswordResetTime();
        }
    }
    
    /**
     * Change the password used for this vault. The current credentials must be correct
     * or an exception is thrown, and the method leaves the current password and salt unchanged. 
     * All fields in DVPasswordPolicy are checked against the new password. If any new field fails, 
     * the whole call fails.
     * @param sCurrentPassword User-defined password for vault access.
     * @param sCurrentSalt User-defined salt for password access security.
     * @param sNewPassword User-defined password for vault access.
     * @param sNewSalt User-defined salt for password access security.
     * @throws DataVaultException Backend encryption or storage exception.
     */
    public void changePassword(String sCurrentPassword, String sCurrentSalt, String sNewPassword, String sNewSalt) throws DataVaultException
    {    
        // A soft unlock skips the expiration and policy checks, so an expired password, or one
        // that breaks a newer policy, can still be replaced. Wrong current credentials still count
        // toward the retry limit and throw before anything changes.
        final boolean bHardUnlock = false;
        internalUnlock(sCurrentPassword, sCurrentSalt, bHardUnlock);        
        changePassword(sNewPassword, sNewSalt);        
    }
    
    /**
     * Sets the PasswordPolicy for the PrivateDataVault. The vault is locked afterwards.
     * @param oPasswordPolicy The DVPasswordPolicy instance with defined rules of a
     *                        "good" password.
     * @exception DataVaultException Locked vault error or storage error. 
     */
    public void setPasswordPolicy(DVPasswordPolicy oPasswordPolicy) throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {                            
            checkUnlocked();
        
            //Validate the new policy as best as we can.
            if (oPasswordPolicy == null)
                oPasswordPolicy = new DVPasswordPolicy();
                
            // Zero in a numeric field turns that rule off; only negative values are rejected.
            if (oPasswordPolicy.getMinLength() < 0) throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
            if (oPasswordPolicy.getExpirationDays() < 0) throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
            if (oPasswordPolicy.getMinUniqueChars() < 0) throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
            if (oPasswordPolicy.getLockTimeout() < 0) throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
            if (oPasswordPolicy.getRetryLimit() < 0) throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
    
            // Every field is written even if unchanged, so the stored policy always matches the
            // one passed.
            setConfigBool("DefaultPasswordAllowed", oPasswordPolicy.getIsDefaultPasswordAllowed(), m_oCurrentKey);
            setConfigLong("MinLength", oPasswordPolicy.getMinLength(), m_oCurrentKey);
            setConfigBool("HasDigits", oPasswordPolicy.getHasDigits(), m_oCurrentKey);
            setConfigBool("HasUpper", oPasswordPolicy.getHasUpper(), m_oCurrentKey);
            setConfigBool("HasLower", oPasswordPolicy.getHasLower(), m_oCurrentKey);
            setConfigBool("HasSpecial", oPasswordPolicy.getHasSpecial(), m_oCurrentKey);
            setConfigLong("PasswordTimeout", oPasswordPolicy.getExpirationDays(), m_oCurrentKey);
            setConfigLong("MinUniqueChars", oPasswordPolicy.getMinUniqueChars(), m_oCurrentKey);
            setConfigLong("LockTimeout", oPasswordPolicy.getLockTimeout(), m_oCurrentKey);
            // RetryLimit is encrypted with m_oRetryKey so a failed unlock, which holds no current
            // key, can still read it.
            setConfigLong("RetryLimit", oPasswordPolicy.getRetryLimit(), m_oRetryKey);
            
            //Lock the vault so the credentials are checked again
            // under the new rules on the next unlock. 
            lock();    
        }
    }
    
    /**
     * Returns the PasswordPolicy for the PrivateDataVault that was previously set.
     * @return the DVPasswordPolicy instance with defined rules of a password.
     * @exception DataVaultException Locked vault error.
     */
    public DVPasswordPolicy getPasswordPolicy() throws DataVaultException
    {
        final boolean bCheckUnlocked = true;
        // The policy is stored encrypted with the current key, so reading it needs an unlocked
        // vault.
        return internalGetPasswordPolicy(bCheckUnlocked);
    }
            
    /**
     * Queries the state of the vault for the default password being used. This method may
     * be called at any time and does not require the vault to be unlocked to work.
     * @return True if and only if the default password is used.
     */
    public boolean isDefaultPasswordUsed()
    {
        checkDeleted();
    
        synchronized(s_oLock)
        {            
            //The default password is in use if the key derived from the vault ID alone
            // decrypts the password check value.
            return isKeyValid(getAESKeyForVault(null, null, m_sDataVaultID));                
        }
    }     
    
    /**
     * Sets a byte[] property. A null value deletes the property.
     * @param sName Name of the property.
     * @param abValue Byte array containing the new value of the property. 
     * @throws DataVaultException If a backend encryption or storage error occurs.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public void setValue(String sName, byte[] abValue) throws DataVaultException
    {
        // Version 0 vaults store every item as DV_DATA_TYPE_UNKNOWN; newly created vaults are
        // version 2.
        if (getVersionNumber() > 0)
            internalSetValue( sName, abValue, DV_DATA_TYPE_BINARY);
        else
            internalSetValue( sName, abValue, DV_DATA_TYPE_UNKNOWN);
    }
    
    /**
     * Retrieves the byte[] property. Null is returned if there is no property.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public byte[] getValue(String sName) throws DataVaultException
    {
        return internalGetValue(sName, DV_DATA_TYPE_BINARY);                       
    }
    
    /**
     * Sets a String property.
     * @param sValue String containing the new value of the property. 
     * @throws DataVaultException If a backend encryption or storage exception occurs.
     * @exception DataVaultException Locked vault error or invalid parameters.
     *
     */
    public void setString(String sName, String sValue) throws DataVaultException
    {
        if (getVersionNumber() > 0)
            internalSetValue( sName, encodeString(sValue), DV_DATA_TYPE_STRING);
        else
            internalSetValue( sName, encodeString(sValue), DV_DATA_TYPE_UNKNOWN);
    }
    
    /**
     * Gets a String property.
     * @return  String property associated with the specified key which has 
     *              been set in the vault. Null is returned if there is no property.
     *
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public String getString(String sName) throws DataVaultException
    {
        return decodeString(internalGetValue(sName, DV_DATA_TYPE_STRING));
    }
    
    
    /**
     * Looks up an item by its encrypted name and decrypts the value, returning null when the name
     * is not stored. Above version 1, a stored type that differs from iType throws DATA_TYPE_ERROR
     * unless either type is DV_DATA_TYPE_UNKNOWN.
     */
    private byte[] internalGetValue(String sName, int iType) throws DataVaultException
    {
    	checkDeleted();
    
        synchronized(s_oLock)
        {
            checkUnlocked();    
    
            if (sName == null || sName.length() == 0)
                throw new DataVaultException("Name argument may not be empty or null", DataVaultException.INVALID_ARG);
                
            //The stored item key is the name encrypted with the current key.
            String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));
    
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            // is_config <> 1 keeps configuration rows out, so a user name never reads a
            // configuration entry.
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_value", "is_config" }, "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sHashKey }, null, null, null);                
            try
            {        
                if (oCurs.moveToFirst() == false)
                    return null;
        
                byte[] abVal = oCurs.getBlob(0);    //value
                // Stores of version 1 or older skip the type check.
                if (abVal != null && getVersionNumber() > 1)
                {
                    int iThisType = oCurs.getInt(1);
                    //For genericized gets, type is unset. Otherwise, the types must match or a type exception is thrown.
                    if (iType != DV_DATA_TYPE_UNKNOWN &&
                        iThisType != DV_DATA_TYPE_UNKNOWN &&
                        iType != iThisType)
                    {
                        throw new DataVaultException("Name argument may not be empty or null", DataVaultException.DATA_TYPE_ERROR);        
                    }
                }
                
                return decrypt(abVal, m_oCurrentKey);                
            }            
            finally
            {
                oCurs.close();
            }        
        }
    }
    
    private int getType(String sName) throws DataVaultException
    {
        synchronized(s_oLock)
        {
            checkUnlocked();    
    
            String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "is_config" }, "vault_id = ? and item_key = ?", new String[] { m_sDataVaultID, sHashKey }, null, null, null);                
            try
            {        
                if (oCurs.moveToFirst() == false)
                    return 0;
        
                return oCurs.getInt(0);
            }            
            finally
            {
                oCurs.close();
            }        
        }        
    }
    
    /**
     * Deletes a property indicated by sName.
     * @param sName Name of the property.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public void deleteValue(String sName) throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {        
            checkUnlocked();
            // A null value deletes the row; the type argument is then not used.
            setValue(sName, null);
        }        
    }
    
    /**
     * Returns an array instances of the DVDataName class corresponding to the unencrypted
     * list of data names and types contained in the DATA_VAULT table for a given vault ID.
     * 
     * @return The list of data names and types.
     * @throws DataVaultException Locked vault error or invalid call.
     */
    public DVDataName[] getDataNames() throws DataVaultException
    {
        Vector<DVDataName> oVector = new Vector<DVDataName>();

        checkDeleted();

        synchronized(s_oLock)
        {                
            checkUnlocked();
    
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            // Configuration rows are excluded, and each listed name is decrypted with the current
            // key.
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_key", "is_config" }, "vault_id = ? and is_config <> 1", new String[] { m_sDataVaultID }, null, null, null);                
    
            try
            {        
                boolean bNext = oCurs.moveToFirst(); 
                while (bNext)
                {
                    String sVal = oCurs.getString(0);
        
                    DVDataName dvDataName = new DVDataName();
                    dvDataName.setName("");
                    
                    // A row with a null item key is listed with an empty name rather than skipped.
                    if (sVal != null)
                        dvDataName.setName(decodeString(decrypt(hashKeyToByteArray(sVal), m_oCurrentKey)));
                        
                    dvDataName.setType(oCurs.getInt(1));
                    oVector.add(dvDataName);
                    
                    bNext = oCurs.moveToNext();
                }            
            }
            finally
            {
                oCurs.close();
            }
        }

        DVDataName[] oReturnArray = new DVDataName[oVector.size()];
        oVector.toArray(oReturnArray); 
        return  oReturnArray; 
    }
    
    /**
     * Sets a lock timer. If this method is called with a zero value, then the vault is never
     * locked by the timeout.  This is the default.
     * @param iTimeoutSeconds Time to the lock timeout in seconds.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public void setLockTimeout(int iTimeoutSeconds) throws DataVaultException
    {
        checkDeleted();
    
        if (iTimeoutSeconds < 0)
            throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
                    
        checkUnlocked();
        // Stored in seconds: 300 locks the vault after five minutes without an unlock or reset.
        setConfigLong("LockTimeout", iTimeoutSeconds, m_oCurrentKey);
    }
    
    /**
     * Gets current version of the lock timeout.
     * @return Integer value of the timeout or 0 if the timeout is disabled.
     * @exception DataVaultException Locked vault error.
     */
    public int getLockTimeout() throws DataVaultException
    {
        return (int)getConfigLong("LockTimeout", 0, m_oCurrentKey, true);
    }
    
    /**
     * Set the password timeout.
     * @param iTimeoutDays Time until the password expires, in days.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    private void setPasswordTimeout(int iTimeoutDays) throws DataVaultException
    {
        if (iTimeoutDays < 0)
            throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
                
        checkUnlocked();
        setConfigLong("PasswordTimeout", iTimeoutDays, m_oCurrentKey);
    }

    /**
     * Get the password expiration timeout.
     * @return Integer value of the timeout or 0 if the timeout is disabled.
     * @exception DataVaultException Locked vault error.
     */   
    private int getPasswordTimeout() throws DataVaultException
    {
        return (int)getConfigLong("PasswordTimeout", 0, m_oCurrentKey, true);
    }
    
    /**
     * Set the retry limit for failed login attempts. If an unlock fails as many as iLimit-attempts, 
     * then the vault is deleted. The default of 0 indicates that retry attempts are unrestricted, no
     * deletion will ever occur and it is up to the application to implement their own retry 
     * semantics.
     * @param iLimit Retry limit.
     * @exception DataVaultException Locked vault error or invalid parameters.
     */
    public void setRetryLimit(int iLimit) throws DataVaultException
    {
        checkDeleted();
    
        if (iLimit < 0)
            throw new DataVaultException("Numeric argument may not be negative", DataVaultException.INVALID_ARG);
                    
        checkUnlocked();
        // Stored under m_oRetryKey, so internalUnlock can read it while no current key exists.
        setConfigLong("RetryLimit", iLimit, m_oRetryKey);
    }
    
    /**
     * Gets current version of the retry limit.
     * @return Integer value of the retry limit or 0 if the limit is disabled.
     * @exception DataVaultException Locked vault error.
     */
    public int getRetryLimit() throws DataVaultException
    {
        return (int)getConfigLong("RetryLimit", 0, m_oRetryKey, true);
    }
    
    /**
     * Derives the key and verifies it against the stored check value. On failure it enforces the
     * retry limit; for a hard unlock it also checks expiration and policy. Every failure leaves
     * m_oCurrentKey null.
     */
    private void internalUnlock(String sPassword, String sSalt, boolean bHardUnlock) throws DataVaultException
    {    
        checkDeleted();
        
        synchronized(s_oLock)
        {
            //Simply acquire the key.
            m_oCurrentKey = getAESKeyForVault(sPassword, sSalt, m_sDataVaultID);
            

            //A simple comparison of the encrypted check value can be tested. If this is not
            // found to be true, then the login/password combination is invalid.            
            if (isKeyValid(m_oCurrentKey) == false)
            {
                m_oCurrentKey = null;            
                
                //Since the key is invalid, check if there is a retry limit for the vault. If so, we
                // must increment the retry counter and compare against the retry limit and, if it is
                // reached, then delete the vault.
                
                int iRetryLimit = (int)getConfigLong("RetryLimit", 0, m_oRetryKey, false);
                // RetryCount is also encrypted with m_oRetryKey, so it can be read and written
                // while no user key is held.
                int iCurRetryCount = getRetryCount() + 1;
                
                // Deletion happens on the failure that reaches the limit. With a limit of 3,
                // failures one and two store counts 1 and 2, and the third deletes the vault. A
                // limit of 0 never deletes.
                if (iRetryLimit > 0 && iCurRetryCount >= iRetryLimit)
                {
                    //The vault has been tried too many times. Delete it.
                    deleteVault(m_sDataVaultID);
                }
                else
                {
                    //Otherwise, record the failed attempt.
                    setRetryCount(iCurRetryCount);
                }
                                   
                // Thrown after a deletion too: the caller sees INVALID_PASSWORD, and later calls
                // on this instance see DOES_NOT_EXIST.
                throw new DataVaultException("Invalid Credentials", DataVaultException.INVALID_PASSWORD);                
            }
            
            if (bHardUnlock)
            {
                //Check the password expiration 
                final boolean bCheckUnlocked = false;
                try
                {
                    // Runs only after m_oCurrentKey is set, since the expiration settings and the
                    // policy are encrypted with it.
                    checkPasswordExpiration();
                    //The stored password must also satisfy the password policy that is
                    // currently set, which may have become stricter since it was chosen.
                    checkPasswordCompatibility(sPassword, sSalt, bCheckUnlocked);
                }
                catch (DataVaultException dvx)
                {
                    // The credentials were correct, so the failed-attempt counter is cleared even
                    // though the unlock is refused.
                    setRetryCount(0);
                    m_oCurrentKey = null;
                    throw dvx;
                }
            }  
        
            //Reset retry count and last unlock time for login.
            setRetryCount(0);
            // The lock timeout is measured from this moment.
            setLastUnlockTime();
        }
    }
    
    private void internalSetValue(String sName, byte[] abValue, int iType) throws DataVaultException
    {
        checkDeleted();
    
        synchronized(s_oLock)
        {
            checkUnlocked();    
    
            if (sName == null || sName.length() == 0)
                throw new DataVaultException("Name argument may not be empty or null", DataVaultException.INVALID_ARG);
    
            //The stored item key is the name encrypted with the current key.
            String sHashKey = byteArrayToHashKey(encrypt(encodeString(sName), m_oCurrentKey));
    
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            if (abValue == null)
            {
                // Deleting a name that is not stored changes nothing.
                oDb.getDb().delete("DATA_VAULT", "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sHashKey });
            }
            else //Update or put depending on whether the value exists to be overwritten or not.
            {                
                ContentValues cv = new ContentValues();
                cv.put("item_value", encrypt(abValue, m_oCurrentKey));
                // Only item_value is updated, so an existing item keeps the type written when it
                // was first inserted.
                if (0 == oDb.getDb().update("DATA_VAULT", cv, "vault_id = ? and item_key = ? and is_config <> 1", new String[] { m_sDataVaultID, sHashKey } ))
                {        
                    //This record doesn't exist, so make one.
                    cv.put("vault_id", m_sDataVaultID);
                    cv.put("item_key", sHashKey);
                    // For user items is_config holds the data type. A type equal to 1 would make
                    // the row look like configuration and hide it from every item query.
                    cv.put("is_config", iType);
                    long lRowId = oDb.getDb().insert("DATA_VAULT", null, cv);
                    if (lRowId == -1)  //Database closed or storage error.
                        throw new DataVaultException("Error inserting row into DB", DataVaultException.IO_WRITE_ERROR);            
                }
            }    
        }        
    }

    /**
     * Reads the entry under its name encrypted with oOrigKey, clears it, then stores the
     * re-encrypted value under its name encrypted with oDestKey. Clearing first matters when both
     * keys are equal: the two names then match, and the last write leaves the re-encrypted value
     * rather than null.
     */
    private void reKeyConfigValue(String sConfigName, SecretKey oOrigKey, SecretKey oDestKey) throws DataVaultException
    {
        String sOrigHashKey = byteArrayToHashKey(encrypt(encodeString(sConfigName), oOrigKey));                                    
        byte[] abValue = getConfigBlob(sOrigHashKey);
        // Clearing writes a null value instead of deleting the row, and inserts a null row when
        // none existed. getConfigLong treats a null value like a missing one, because decrypt
        // returns null for null input and the default is kept.
        setConfigBlob(sOrigHashKey, null);
    
        if (abValue != null)
        {
            byte[] abNewValue = encrypt(decrypt(abValue, oOrigKey), oDestKey);
            setConfigBlob(byteArrayToHashKey(encrypt(encodeString(sConfigName), oDestKey)), abNewValue);
        }
    }

    
    /**
     * A field that is not stored takes its default: the default password is allowed and every
     * other rule is off.
     */
    private DVPasswordPolicy internalGetPasswordPolicy(boolean bCheckUnlocked) throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {
            if (bCheckUnlocked)                            
                checkUnlocked();
            
            // The unlock check, when wanted, is done once above rather than once per field.
            final boolean bCheckUnlockEachTime = false;
            
            DVPasswordPolicy oPasswordPolicy = new DVPasswordPolicy();
            oPasswordPolicy.setIsDefaultPasswordAllowed(getConfigBool("DefaultPasswordAllowed", true, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setMinLength((int)getConfigLong("MinLength", 0, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setHasDigits(getConfigBool("HasDigits", false, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setHasUpper(getConfigBool("HasUpper", false, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setHasLower(getConfigBool("HasLower", false, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setHasSpecial(getConfigBool("HasSpecial", false, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setExpirationDays((int)getConfigLong("PasswordTimeout", 0, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setMinUniqueChars((int)getConfigLong("MinUniqueChars", 0, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setLockTimeout((int)getConfigLong("LockTimeout", 0, m_oCurrentKey, bCheckUnlockEachTime));
            oPasswordPolicy.setRetryLimit((int)getConfigLong("RetryLimit", 0, m_oRetryKey, bCheckUnlockEachTime));
            return oPasswordPolicy;
        }
    }
            
    //Internal parameter tracking
    private void setRetryCount(int iCount) throws DataVaultException { setConfigLong("RetryCount", iCount, m_oRetryKey); }
    private int getRetryCount() throws DataVaultException { return (int)getConfigLong("RetryCount", 0, m_oRetryKey, false); }
    /**
     * Times are milliseconds since the epoch, as returned by Date.getTime.
     */
    private void setLastUnlockTime() throws DataVaultException { setConfigLong("LastUnlockTime", new Date().getTime(), m_oCurrentKey); }
    private long getLastUnlockTime() throws DataVaultException { return getConfigLong("LastUnlockTime", 0, m_oCurrentKey, true); }
    private void setLastPasswordResetTime() throws DataVaultException { setConfigLong("LastPasswordResetTime", new Date().getTime(), m_oCurrentKey); }
    private long getLastPasswordResetTime() throws DataVaultException { return getConfigLong("LastPasswordResetTime", 0, m_oCurrentKey, true); }
    /**
     * Reading the version requires an unlocked vault, so setValue and setString throw LOCKED
     * before touching storage when the vault is locked.
     */
    private int getVersionNumber() throws DataVaultException { return (int) getConfigLong("VersionNumber", DEFAULT_VERSION_NUMBER, m_oCurrentKey, true); }
    private void setVersionNumber(int iValue) throws DataVaultException {  setConfigLong("VersionNumber", iValue, m_oCurrentKey); }
    
    @Override
    long testWrapperFunction(int functionNumber, long lValue) 
    {
        // Function 1 writes lValue as LastPasswordResetTime, 2 reads it back, and 3 sets the
        // version to 0. Any other number does nothing, and every call except 2 returns 0.
        if (functionNumber == 1)
            setConfigLong("LastPasswordResetTime", lValue, m_oCurrentKey);
        else if (functionNumber == 2)
            return getLastPasswordResetTime();
        else if (functionNumber == 3)
            setVersionNumber(0);
        return 0;
    }

    private void checkDeleted() throws DataVaultException
    {
        // Each call costs a database query. A vault counts as deleted once no row for its ID
        // remains.
        if (vaultExists(m_sDataVaultID) == false)
            throw new DataVaultException("Vault deleted", DataVaultException.DOES_NOT_EXIST);
    }

    //Configuration values are stored with is_config = 1; both name and value are encrypted with the given key.
    private void setConfigLong(String sKey, long lValue, SecretKey oEncryptionKey) throws DataVaultException
    {
        checkDeleted();

        synchronized(s_oLock)
        {
            // The name is encrypted with the same key as the value, so an entry written under
            // m_oRetryKey is invisible to reads with m_oCurrentKey, and the reverse.
            sKey = byteArrayToHashKey(encrypt(encodeString(sKey), oEncryptionKey));                                    
            
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            
            ContentValues cv = new ContentValues();
            // The value is stored as the decimal text of the number: 300 is encrypted as the three
            // bytes "300".
            cv.put("item_value", encrypt(Long.toString(lValue).getBytes(), oEncryptionKey));               
            if (0 == oDb.getDb().update("DATA_VAULT", cv, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey } ))
            {        
                //This record doesn't exist, so make one.
                cv.put("vault_id", m_sDataVaultID);
                cv.put("item_key", sKey);
                // Reads select is_config = 1, so DV_DATA_TYPE_CONFIG must equal 1 for these rows
                // to be found again.
                cv.put("is_config", DV_DATA_TYPE_CONFIG);
                oDb.getDb().insert("DATA_VAULT", null, cv);              
            }
        }
    }
    
    private long getConfigLong(String sKey, long lDefault, SecretKey oEncryptionKey, boolean bCheckUnlocked) throws DataVaultException
    {
        checkDeleted();
        
        synchronized(s_oLock)
        {
            if (bCheckUnlocked)
                checkUnlocked();
    
            long lRet = lDefault;        
            // With a null key the default is returned without touching the database.
            if (oEncryptionKey != null)
            {
                sKey = byteArrayToHashKey(encrypt(encodeString(sKey), oEncryptionKey));                                    
                
                checkContext();
                PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
                Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_value" }, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey }, null, null, null);                    
                try
                {            
                    if (oCurs.moveToFirst())
                    {
                        byte[] abCrypt = oCurs.getBlob(0);
                        byte[] abVal = decrypt(abCrypt, oEncryptionKey);
                        // Text that is not a decimal long throws NumberFormatException, which is
                        // not a DataVaultException.
                        if (abVal != null)
                            lRet = Long.parseLong(new String(abVal));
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
    
    /**
     * Booleans are stored as 1 or 0.
     */
    private void setConfigBool(String sKey, boolean bValue, SecretKey oEncryptionKey) throws DataVaultException
    {
        long lValue = 0;
        if (bValue)
            lValue = 1;
        
        setConfigLong(sKey, lValue, oEncryptionKey);
    }
    
    private boolean getConfigBool(String sKey, boolean bDefault, SecretKey oEncryptionKey, boolean bCheckUnlocked) throws DataVaultException
    {
        long lDefault = 0;
        if (bDefault)
            lDefault = 1;
    
        long lValue = getConfigLong(sKey, lDefault, oEncryptionKey, bCheckUnlocked);
        
        // Any non-zero stored number reads as true.
        boolean bRet = true;
        if (lValue == 0)
            bRet = false;
            
        return bRet;
    }
    
    /**
     * sKey must already be an encrypted name, and abValue is stored exactly as given; callers
     * encrypt both.
     */
    private void setConfigBlob(String sKey, byte[] abValue) throws DataVaultException
    {
        synchronized(s_oLock)
        {                        
            checkContext();
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            
            ContentValues cv = new ContentValues();
            cv.put("item_value", abValue);               
            if (0 == oDb.getDb().update("DATA_VAULT", cv, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey } ))
            {        
                //This record doesn't exist, so make one.
                cv.put("vault_id", m_sDataVaultID);
                cv.put("item_key", sKey);
                cv.put("is_config", DV_DATA_TYPE_CONFIG);
                oDb.getDb().insert("DATA_VAULT", null, cv);              
            }            
        }
    }
    
    /**
     * Returns the stored bytes still encrypted, or null when no row exists or the value is null.
     */
    private byte[] getConfigBlob(String sKey) throws DataVaultException
    {
        synchronized(s_oLock)
        {                    
            checkContext();        
            PrivateVaultDatabase oDb = PrivateVaultDatabase.getInstance(s_oContext);
            Cursor oCurs = oDb.getDb().query("DATA_VAULT", new String[] { "item_value" }, "vault_id = ? and item_key = ? and is_config = 1", new String[] { m_sDataVaultID, sKey }, null, null, null); 
                    
            try
            {                
                if (oCurs.moveToFirst() == false)
                    return null;
                    
                return oCurs.getBlob(0);
            }                
            finally
            {
                oCurs.close();
            }            
        }
    }
    
    private boolean hasTimeoutElapsed() throws DataVaultException
    {        
        int iLockTimeout = (int)getConfigLong("LockTimeout", 0, m_oCurrentKey, false);
    
        if (iLockTimeout > 0)            
        {        
            long lNow = new Date().getTime();
            long lLastUnlock = getConfigLong("LastUnlockTime", 0, m_oCurrentKey, false);
            
            // A last unlock in the future means the clock moved back. Treating that as expired
            // keeps a clock change from extending the unlocked period.
            if (lLastUnlock > lNow)
            {
                //Clock back in time.
                lock();    
                return true;
            }
    
            // The timeout is in seconds and the times are in milliseconds. A 300 s timeout expires
            // once more than 300000 ms have passed; exactly 300000 ms does not expire.
            if (lNow - lLastUnlock > 1000L * iLockTimeout)            
            {
                lock();    //If the timeout has expired, the vault should be locked.
                return true;
            }
        }        
    
        return false;
    }
            
    /**
     * Throws LOCKED when locked or timed out. isLocked may itself throw LOCKED when the key no
     * longer decrypts the check value.
     */
    private void checkUnlocked() throws DataVaultException
    {
        if (isLocked())
            throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);
    }
    
    private void checkPasswordExpiration() throws DataVaultException
    {        
        if (hasPasswordExpired())
            throw new DataVaultException("Password has expired.", DataVaultException.PASSWORD_EXPIRED);
    }

    /**
     * Checks a candidate password against the stored policy. A null or empty password passes with
     * no checks when the policy allows the default password, since the default key is then used.
     */
    private void checkPasswordCompatibility(String sPassword, String sSalt, boolean bCheckUnlocked) throws DataVaultException
    {
        DVPasswordPolicy oPasswordPolicy = internalGetPasswordPolicy(bCheckUnlocked);
        
        if (oPasswordPolicy.getIsDefaultPasswordAllowed() == false &&
            (sPassword == null || "".equals(sPassword) || "".equals(sSalt) || "".equals(sSalt)))
        {
            throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRED);            
        }
        else if (oPasswordPolicy.getIsDefaultPasswordAllowed() == false ||
                (sPassword != null && !"".equals(sPassword)))
        {            
        	// Reached only with a non-empty password: when the default is not allowed, the first
        	// branch already rejected null and empty passwords.
        	int iLength = sPassword.length();
            boolean bHasDigits = false; 
            boolean bHasUpper  = false; 
            boolean bHasLower  = false;  
            boolean bHasSpecial= false;
            int iUniqueCharCount = 0;
            
            for (int i = 0; i < sPassword.length(); i++)
            {
                char c = sPassword.charAt(i);
                // Only ASCII digits and letters are classified. Every other character, including
                // spaces and non-ASCII letters, counts as special.
                if (c >= '0' && c <= '9')
                    bHasDigits = true;
                else if (c >= 'A' && c <= 'Z')
                    bHasUpper = true;
                else if (c >= 'a' && c <= 'z')
                    bHasLower = true;
                else
                    bHasSpecial = true;
                    
                // A character is counted only at its first occurrence: "aabc" has 3 unique
                // characters and "Pass1" has 4.
                String sPasswordSubstring = sPassword.substring(0, i);  //Exclusive
                if (sPasswordSubstring.indexOf(c) == -1)
                    iUniqueCharCount++;
                
            }
            
            // Rules are checked in this order, so the exception reports only the first rule that
            // fails.
            if (oPasswordPolicy.getMinLength() > 0 && iLength < oPasswordPolicy.getMinLength())
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_UNDER_MIN_LENGTH);
            
            if (oPasswordPolicy.getHasDigits() && bHasDigits == false)
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_DIGIT);   
            
            if (oPasswordPolicy.getHasUpper() && bHasUpper == false)
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_UPPER);
            
            if (oPasswordPolicy.getHasLower() && bHasLower == false)
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_LOWER);            
                
            if (oPasswordPolicy.getHasSpecial() && bHasSpecial == false)
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_REQUIRES_SPECIAL);
            
            if (oPasswordPolicy.getMinUniqueChars() > 0 && iUniqueCharCount < oPasswordPolicy.getMinUniqueChars())
                throw new DataVaultException("Password Violates set password policy", DataVaultException.PASSWORD_UNDER_MIN_UNIQUE);                    
        }        
    }    
    
    private static void checkContext() throws DataVaultException
    {
        if (s_oContext == null)
            throw new DataVaultException("Context not initialized", DataVaultException.INVALID_ARG);        
    }

    /**
     * Creating a vault writes the check value, version 2 and both timestamps. Opening one only
     * loads the check value and leaves the vault locked.
     */
    private PrivateDataVault(String sDataVaultID, boolean bCreate, String sPassword, String sSalt) throws DataVaultException
    {    
        if (sDataVaultID == null || sDataVaultID.length() == 0)
            throw new DataVaultException("Invalid parameter", DataVaultException.INVALID_ARG);
    
        synchronized(s_oLock)
        {
            checkContext();    
            m_sDataVaultID = sDataVaultID;
    
            //The retry key is derived from fixed credentials combined with the vault ID, so it
            // is available without the user's password.
            m_oRetryKey = getAESKeyForVault(sDataVaultID + "{DDB45DB3-2637-4dd1-9031-00113148FE44}", "{C33149A9-AF63-4ba9-838B-4D2AB4775BAA}", m_sDataVaultID);
            // The presence of the check value is what marks the vault as existing here. Its name
            // is found with m_oRetryKey alone.
            m_oEncryptedPasswordCheckValue = getConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)));
            
            if (null == m_oEncryptedPasswordCheckValue)    //This vault doesn't exist yet.
            {
                if (bCreate == false)
                    throw new DataVaultException("Vault does not exist", DataVaultException.DOES_NOT_EXIST);
                
                //No password check value is found, so derive the AES key
                // from the given password and compute that value.
                m_oCurrentKey = getAESKeyForVault(sPassword, sSalt, m_sDataVaultID);
                
                //The check value is encrypted with the vault key and stored under the
                // "CheckValue" name encrypted with the retry key.
                m_oEncryptedPasswordCheckValue = encrypt(PASSWORD_CHECK_VALUE, m_oCurrentKey);
                setConfigBlob(byteArrayToHashKey(encrypt(encodeString("CheckValue"), m_oRetryKey)), m_oEncryptedPasswordCheckValue);
                // Version 2 enables typed storage in setValue and setString and the type check in
                // internalGetValue.
                setConfigLong("VersionNumber", 2, m_oCurrentKey);
    
                setLastPasswordResetTime();
                
                //Reset the unlocktime and start tracking the lock timeout as of now.
                setLastUnlockTime();
            }
            else if (bCreate)
                throw new DataVaultException("Vault already exists", DataVaultException.ALREADY_EXISTS);        
        }
    }
    
    /**
     * The key is the 32-byte SHA-256 digest of the UTF-8 password bytes followed by the salt
     * bytes, used directly as an AES-256 key. Null or empty inputs are replaced by values built
     * from the vault ID, so each vault has its own default key.
     */
    private static SecretKeySpec getAESKeyForVault(String sPassword, String sSalt, String sVaultID) throws DataVaultException 
    {
        if (sPassword == null || "".equals(sPassword))
            sPassword = autoComputePassword(sVaultID);
            
        if (sSalt == null || "".equals(sSalt))
            sSalt = autoComputeSalt(sVaultID);
    
        // The digest object is shared by all vaults. Reset clears any leftover state, and callers
        // hold s_oLock.
        s_oMessageDigest.reset();
        try
        {
            s_oMessageDigest.update(sPassword.getBytes("UTF-8"));
            s_oMessageDigest.update(sSalt.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException x)
        {
            // UTF-8 support is required of every Java platform, so this branch runs only if that
            // encoding is unavailable.
            s_oMessageDigest.update(sPassword.getBytes());
            s_oMessageDigest.update(sSalt.getBytes());
        }
    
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

    /**
     * The key is checked before the plaintext, so a locked vault throws LOCKED even for null
     * input. Null plaintext returns null, and CFB with no padding returns exactly as many bytes as
     * it is given.
     */
    private static byte[] encrypt(byte[] abPlainText, SecretKey oKey) throws DataVaultException
    {        
        if (oKey == null)
            throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);
    
        if (abPlainText == null)
            return null;
    
        try 
        {
            // Every call uses m_abInitializationVectorStart as the IV. All name lookups rely on
            // encrypt returning the same bytes for the same name and key, because rows are found
            // by comparing the encrypted name exactly.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(m_abInitializationVectorStart);         
            s_oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
            return s_oAESCipher.doFinal(abPlainText);
        }
        catch (Exception e)
        {
            // Any cipher failure surfaces as IO_WRITE_ERROR with the provider's message.
            throw new DataVaultException(e.getMessage(), DataVaultException.IO_WRITE_ERROR);
        }
    }
    
    /**
     * A wrong key does not raise an error here. CFB decryption with another key just yields
     * different bytes, so the byte comparison is the whole test.
     */
    private boolean isKeyValid(SecretKey oAESKey) throws DataVaultException
    {
        //The key is valid if it decrypts the stored check value back to PASSWORD_CHECK_VALUE.
        return Arrays.equals(decrypt(m_oEncryptedPasswordCheckValue, oAESKey), PASSWORD_CHECK_VALUE);
    }
    
    private boolean hasPasswordExpired() throws DataVaultException
    {
    	int iPasswordTimeoutDays = (int)getConfigLong("PasswordTimeout", 0, m_oCurrentKey, false);
    
        if (iPasswordTimeoutDays > 0)            
        {        
            long lNow = new Date().getTime();
            long lLastPasswordReset = getConfigLong("LastPasswordResetTime", 0, m_oCurrentKey, false);
            
            //Lock the vault if the system clock is changed to
            // an earlier time after the most recent password change.
            if (lLastPasswordReset > lNow)
            {
                //Clock back in time.
                lock();
                // The clock-back case both locks the vault and reports the password as expired.
                return true;
            }
            
            int secondToMillseconds = 1000;
            int minuteToSeconds = 60;
            int hourToMinutes = 60;
            int dayToHours = 24;
            // Days become milliseconds in long arithmetic. 90 days is 7,776,000,000 ms, beyond int
            // range, which is why the first factor is cast to long.
            if (lNow - lLastPasswordReset > ((long) iPasswordTimeoutDays * dayToHours * hourToMinutes * minuteToSeconds * secondToMillseconds)) //timed out
                        return true;
        }        
        
        return false;
    }
    
    private static byte[] decrypt(byte[] abCipherText, SecretKey oKey) throws DataVaultException
    {
        try
        {
            if (oKey == null)
                throw new DataVaultException("Vault is locked", DataVaultException.LOCKED);            
    
            if (abCipherText == null)
                return null;
    
            IvParameterSpec ivParameterSpec = new IvParameterSpec(m_abInitializationVectorStart);                    
            s_oAESCipher.init(Cipher.DECRYPT_MODE, oKey, ivParameterSpec);    
            return s_oAESCipher.doFinal(abCipherText);            
        }
        catch (Exception e)
        {
            throw new DataVaultException(e.getMessage(), DataVaultException.IO_READ_ERROR);
        }
    }    
    
    //Serializes access to the shared cipher, message digest and database.
    private static Object s_oLock = new Object();
    private static Context s_oContext = null;    
    private static Cipher s_oAESCipher = null;
    private static MessageDigest s_oMessageDigest = null;
    
    //PROPERTIES
    private byte[] m_oEncryptedPasswordCheckValue = null;    
    private String m_sDataVaultID = null;
    /**
     * Null means locked.
     */
    private SecretKey m_oCurrentKey = null;
    /**
     * Set in the constructor from the vault ID alone, so it is the same for every instance of one
     * vault and never changes.
     */
    private SecretKey m_oRetryKey = null;
                            
} //class PrivateDataVault
