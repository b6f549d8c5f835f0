/*
 * Declares the abstract API of a named, password-protected store of values kept by name, plus its
 * static entry points, shared helpers and constants. The static methods init, createVault,
 * getVault, deleteVault and vaultExists forward to SharedDataVault, the only concrete type they
 * create or consult. Instances offer lock and unlock, password and policy changes, and byte or
 * string values stored by name. Subclasses store strings as UTF-8 bytes through encodeString and
 * decodeString, and turn binary keys into hex text and back with the hex helpers.
 */
package com.sybase.persistence;

import android.content.Context;

public abstract class DataVault
{
    /**
     * Mutable holder for password-rule settings that setPasswordPolicy takes and getPasswordPolicy
     * returns; every setter stores its value as given with no range check, so a negative length or
     * limit is kept.
     */
    public static class DVPasswordPolicy
    {
        /**
         * Each field starts from the matching PP_DEFAULT_* constant, so a new policy allows a null
         * password, has zero for every numeric setting and false for every character-class flag.
         */
        private boolean isDefaultPasswordAllowed = PP_DEFAULT_NULL_PASS_ALLOWED; /* is password allowed to be "null" */
        private int minLength = PP_DEFAULT_MIN_LENGTH; /* minimum length */
        private boolean hasDigits = PP_DEFAULT_REQUIRES_DIGIT; /* must have digits */
        private boolean hasUpper = PP_DEFAULT_REQUIRES_UPPER; /* must have upper case */
        private boolean hasLower = PP_DEFAULT_REQUIRES_LOWER; /* must have lower case */
        private boolean hasSpecial = PP_DEFAULT_REQUIRES_SPECIAL; /* must have special characters */
        private int minUniqueChars = PP_DEFAULT_MIN_UNIQUE_CHARS;    /* minimum number of unique characters */
        private int expirationDays = PP_DEFAULT_EXPIRATION_DAYS;    /* days before password expires */
        /**
         * @hide
         */
        private int lockTimeout = PP_DEFAULT_LOCK_TIMEOUT;
        /**
         * @hide
         */
        private int retryLimit = PP_DEFAULT_RETRY_LIMIT;

        /**
         *
         * @hide
         */
        public void setIsDefaultPasswordAllowed(boolean value) { isDefaultPasswordAllowed = value; }
        /**
         *
         * @hide
         */
        public boolean getIsDefaultPasswordAllowed() { return isDefaultPasswordAllowed; }
        /**
         *
         * @hide
         */
        public void setMinLength(int value) { minLength = value; }
        /**
         *
         * @hide
         */
        public int getMinLength() { return minLength; }
        /**
         *
         * @hide
         */
        public void setHasDigits(boolean value) { hasDigits = value; }
        /**
         *
         * @hide
         */
        public boolean getHasDigits() { return hasDigits; }
        /**
         *
         * @hide
         */
        public void setHasUpper(boolean value) { hasUpper = value; }
        /**
         *
         * @hide
         */
        public boolean getHasUpper() { return hasUpper; }
        /**
         *
         * @hide
         */
        public void setHasLower(boolean value) { hasLower = value; }
        /**
         *
         * @hide
         */
        public boolean getHasLower() { return hasLower; }
        /**
         *
         * @hide
         */
        public void setHasSpecial(boolean value) { hasSpecial = value; }
        /**
         *
         * @hide
         */
        public boolean getHasSpecial() { return hasSpecial; }
        /**
         *
         * @hide
         */
        public void setExpirationDays(int value) { expirationDays = value; }
        /**
         *
         * @hide
         */
        public int getExpirationDays() { return expirationDays; }
        /**
         *
         * @hide
         */
        public void setMinUniqueChars(int value) { minUniqueChars = value; }
        /**
         *
         * @hide
         */
        public int getMinUniqueChars() { return minUniqueChars; }
        /**
         *
         * @hide
         */
        public void setLockTimeout(int value) { lockTimeout = value; }
        /**
         *
         * @hide
         */
        public int getLockTimeout() { return lockTimeout; }
        /**
         *
         * @hide
         */
        public void setRetryLimit(int value) { retryLimit = value; }
        /**
         *
         * @hide
         */
        public int getRetryLimit() { return retryLimit; }
    }

    /**
     * Pairs an item name with an int type code, the element of the array getDataNames returns;
     * neither setter validates, so any int and a null name are accepted.
     */
    public static class DVDataName
    {
        private String name;
        private int type;
        /**
         *
         * @hide
         */
        public void setName(String value) { name = value;}
        /**
         *
         * @hide
         */
        public String getName(){ return name; }
        /**
         *
         * @hide
         */
        public void setType(int value) { type = value;}
        /**
         *
         * @hide
         */
        public int getType() { return type; }
    }

    /**
     * Forwards the Android Context to SharedDataVault; each static method here goes through
     * SharedDataVault in the same way.
     */
    public static void init(Context oContext) throws DataVaultException
    {
        SharedDataVault.init(oContext);
    }

    public static DataVault createVault(String sDataVaultID,
            String sPassword,
            String sSalt)
            throws DataVaultException
    {
        // The id, password and salt pass through unchanged, and the result is whatever
        // SharedDataVault.createVault returns.
        return SharedDataVault.createVault(sDataVaultID, sPassword, sSalt);
    }

    public static DataVault getVault(String sDataVaultID)
            throws DataVaultException
    {
        // Unlike the other static methods, this builds a SharedDataVault directly, with a false
        // flag and null password and salt, so no credentials are given at this point.
        return new SharedDataVault(sDataVaultID, false, null, null);
    }

    public static void deleteVault(String sVaultId)
            throws DataVaultException
    {
        SharedDataVault.deleteVault(sVaultId);
    }

    public static boolean vaultExists(String sVaultId)
            throws DataVaultException
    {
        return SharedDataVault.vaultExists(sVaultId);
    }
    
    /**
     * DataVaultException is unchecked, so these throws clauses document failures without forcing
     * callers to catch them.
     */
    public abstract void unlock(String sPassword, String sSalt) throws DataVaultException;
    public abstract void lock() throws DataVaultException;
    public abstract boolean isLocked() throws DataVaultException;
    public abstract void resetLockTimeout() throws DataVaultException;
    public abstract void changePassword(String sOldPassword, String sNewPassword) throws DataVaultException;
    /**
     * The two-argument overload takes no salts; this one lets the salt change together with the
     * password.
     */
    public abstract void changePassword(String sOldPassword, String sOldSalt, String sNewPassword, String sNewSalt)  throws DataVaultException;
    public abstract void setPasswordPolicy(DVPasswordPolicy oPolicy) throws DataVaultException;
    public abstract DVPasswordPolicy getPasswordPolicy() throws DataVaultException;
    public abstract boolean isDefaultPasswordUsed();
    public abstract void setValue(String sName, byte[] abValue) throws DataVaultException;
    public abstract byte[] getValue(String sName) throws DataVaultException;
    public abstract void setString(String sName, String sValue) throws DataVaultException;
    public abstract String getString(String sName) throws DataVaultException;
    public abstract void deleteValue(String sName) throws DataVaultException;
    public abstract DVDataName[] getDataNames() throws DataVaultException;
    public abstract void setLockTimeout(int iTimeout) throws DataVaultException;
    public abstract int getLockTimeout() throws DataVaultException;
    public abstract void setRetryLimit(int iLimit) throws DataVaultException;
    /**
     * Package-private, so only code in com.sybase.persistence can call or implement it.
     */
    abstract long testWrapperFunction(int functionNumber, long lValue);

    public abstract int getRetryLimit() throws DataVaultException;
    
    /**
     * Null maps to null, so an absent value survives the round trip; an
     * UnsupportedEncodingException, which a standard Java platform never raises for UTF-8, would
     * surface as CONVERSION_ERROR.
     */
    protected byte[] encodeString(String sValue) throws DataVaultException
    {
        try {
            return (sValue == null ? null : sValue.getBytes(DV_STRING_ENCODING));
        } catch (java.io.UnsupportedEncodingException x) {
            throw new DataVaultException(x.toString(), DataVaultException.CONVERSION_ERROR);
        }
    }
    
    /**
     * Inverse of encodeString: null stays null and any other array is read as UTF-8, so ordinary
     * text comes back unchanged.
     */
    protected String decodeString(byte[] abBytes) throws DataVaultException
    {
        try {
            return (abBytes == null ? null : new String(abBytes, DV_STRING_ENCODING));
        } catch (java.io.UnsupportedEncodingException x) {
            throw new DataVaultException(x.toString(), DataVaultException.CONVERSION_ERROR);
        }
    }
    
    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so the result is always
     * twice the array length; an empty array gives an empty string, and null is rejected with
     * INVALID_ARG.
     */
    protected static String byteArrayToHexString(byte[] abBytes)
    {
        char hex[] = 
        {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        int iLen;
        int k;
        int j;
        StringBuffer sb;
        
        if (abBytes == null) 
        {
            throw new DataVaultException(ERR_MSG_BAD_PARAMETER, DataVaultException.INVALID_ARG);
        }
        
        iLen = abBytes.length;
        
        sb = new StringBuffer(iLen * 2);
                
        for(k = 0; k < iLen; k++) 
        {
            // Masking with 0xff undoes sign extension: byte 0xA5 is -91 as an int, -91 & 0xff is
            // 165, 165 >> 4 is 10 giving 'a', and 165 & 0x0f is 5 giving '5', so the pair is "a5".
            j = (int)abBytes[k] & 0xff;
            sb.append(hex[j >> 4]);
            sb.append(hex[j & 0x0f]);
        }
        
        return sb.toString();
    }
    
    /**
     * Reverses byteArrayToHexString by parsing each two-character pair in base 16; the input must
     * have even length and hold only hex digits in either case, null is rejected with INVALID_ARG,
     * and an empty string gives an empty array.
     */
    protected static byte[] hexStringToByteArray(String sHex)
    {
        byte[] abRet;
        int iLen;
        int i;
        StringBuffer sb;
        
        if (sHex == null) 
        {
            throw new DataVaultException(ERR_MSG_BAD_PARAMETER, DataVaultException.INVALID_ARG);
        }
        
        iLen = sHex.length();
        
        // Integer division sizes the result, so a 6-character string gives 3 bytes; with an odd
        // length the last pass reads charAt(iLen) and throws StringIndexOutOfBoundsException.
        abRet = new byte[iLen / 2];
        // One two-character buffer is reused for every pair, so no substring is built per byte.
        sb = new StringBuffer(2);
        sb.setLength(2);
                
        for(i = 0; i < iLen; i+=2) 
        {
            sb.setCharAt(0, sHex.charAt(i));
            sb.setCharAt(1, sHex.charAt(i + 1));
            // parseInt gives 0 to 255 per pair and the byte cast wraps values above 127, so "a5"
            // gives 165, stored as -91, the same byte the encoder read; a non-hex pair throws
            // NumberFormatException.
            abRet[i / 2] = (byte)Integer.parseInt(sb.toString(), 16);
        }
        
        return abRet;
    }
    
    /**
     * A hash key is just the lowercase hex text of the bytes, so hashKeyToByteArray returns
     * exactly the bytes that went in.
     */
    protected static String byteArrayToHashKey(byte[] abBytes)
    {
        return DataVault.byteArrayToHexString(abBytes);
    }

    protected static byte[] hashKeyToByteArray(String sKey)
    {
        return hexStringToByteArray(sKey);
    }
    
   
    
    protected static final byte[] PASSWORD_CHECK_VALUE = "{32106045-CE45-4c9f-A0D4-DB645755D697}".getBytes();
    protected static final String PASSWORD_FOR_RETRY_COUNTS =
        "{DDB45DB3-2637-4dd1-9031-00113148FE44}";
    protected static final String SALT_FOR_RETRY_COUNTS =
        "{C33149A9-AF63-4ba9-838B-4D2AB4775BAA}";
    protected static final byte[] m_abInitializationVectorStart =
    {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };


    /**
     * Fixed item names that subclasses read and write; the group starting at
     * NAME_PASSWORD_POLICY_ENABLED has one name per character-rule, length or null-password
     * setting of DVPasswordPolicy, plus an enabled flag.
     */
    protected static final String NAME_LAST_UNLOCK_TIME = "LastUnlockTime";
    protected static final String NAME_RETRY_LIMIT = "RetryLimit";
    protected static final String NAME_RETRY_COUNT = "RetryCount";
    protected static final String NAME_LOCK_TIMEOUT = "LockTimeout";
    protected static final String NAME_CHECK_VALUE = "CheckValue";
    protected static final String NAME_PASSWORD_TIMEOUT = "PasswordTimeout";
    protected static final String NAME_LAST_PASSWORD_RESET_TIME = "LastPasswordResetTime";
    protected static final String NAME_VERSION_NUMBER = "VersionNumber";

    protected static final String NAME_PASSWORD_POLICY_ENABLED = "PasswordPolicyEnabled";
    protected static final String NAME_DEFAULT_PASSWORD_ALLOWED = "DefaultPasswordAllowed";
    protected static final String NAME_MIN_LENGTH = "MinLength";
    protected static final String NAME_HAS_DIGITS = "HasDigits";
    protected static final String NAME_HAS_UPPER = "HasUpper";
    protected static final String NAME_HAS_LOWER = "HasLower";
    protected static final String NAME_HAS_SPECIAL = "HasSpecial";
    protected static final String NAME_MIN_UNIQUE_CHARS = "MinUniqueChars";

    /**
     * Messages passed to DataVaultException; each throw site picks the error code separately, as
     * the hex helpers pair ERR_MSG_BAD_PARAMETER with INVALID_ARG.
     */
    protected static final String ERR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";
    protected static final String ERR_MSG_VAULT_IS_LOCKED = "Vault is locked";
    protected static final String ERR_MSG_KEY_CHANGE_LOCKED = "Credentials have changed. Vault is now locked.";
    protected static final String ERR_MSG_VAULT_DOES_NOT_EXIST = "Vault does not exist";
    protected static final String ERR_MSG_VAULT_DELETED = "Vault deleted";
    protected static final String ERR_MSG_VAULT_EXISTS = "Vault already exists";
    protected static final String ERR_MSG_BAD_NAME = "Name argument may not be empty or null";
    protected static final String ERR_MSG_BAD_VALUE = "Numeric argument may not be negative";
    protected static final String ERR_MSG_CONTENT_PROVIDER_NOT_INSTALLED = "Content provider not installed";
    protected static final String ERR_MSG_BAD_PARAMETER = "Invalid parameter";
    protected static final String ERR_MSG_BAD_CONTEXT = "Context not initialized";
    protected static final String ERR_MSG_INCOMPATIBLE_PASSWORD = "Password Violates set password policy";
    protected static final String ERR_MSG_VAULT_PASSWORD_EXPIRED = "Your password has expired. Please change your password";
    protected static final String ERR_MSG_PASSWORD_EXPIRED = "Password has expired.";
    protected static final String ERR_MSG_TYPE_NOT_STRING = "Value is not of the requested type";



    /**
     * These seed every new DVPasswordPolicy, so changing one changes the starting value of that
     * field for every policy built afterwards.
     */
    protected static final boolean PP_DEFAULT_NULL_PASS_ALLOWED = true;
    protected static final int PP_DEFAULT_MIN_LENGTH = 0;
    protected static final boolean PP_DEFAULT_REQUIRES_DIGIT = false;
    protected static final boolean PP_DEFAULT_REQUIRES_UPPER = false;
    protected static final boolean PP_DEFAULT_REQUIRES_LOWER = false;
    protected static final boolean PP_DEFAULT_REQUIRES_SPECIAL = false;
    protected static final int PP_DEFAULT_EXPIRATION_DAYS = 0;
    protected static final int PP_DEFAULT_MIN_UNIQUE_CHARS = 0;
    /**
     * @hide
     */
    protected static final int PP_DEFAULT_LOCK_TIMEOUT = 0;
    /**
     * @hide
     */
    protected static final int PP_DEFAULT_RETRY_LIMIT = 0;

    protected static final int DEFAULT_VERSION_NUMBER = 1;
    protected static final int DEFAULT_LOCK_TIMEOUT = 0;
    protected static final int DEFAULT_LAST_UNLOCK = 0;
    protected static final int DEFAULT_LAST_PASSWORD_RESET = 0;
    protected static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * One charset shared by encodeString and decodeString, so both directions agree.
     */
    protected static final String DV_STRING_ENCODING = "UTF-8";
    /**
     * Data-type codes; the config code is protected, the other three are public.
     */
    public static final int DV_DATA_TYPE_UNKNOWN = 0;
    protected static final int DV_DATA_TYPE_CONFIG = 1;
    public static final int DV_DATA_TYPE_STRING = 2;
    public static final int DV_DATA_TYPE_BINARY = 3;
}
