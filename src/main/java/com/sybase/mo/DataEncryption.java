/*
 * Keeps app data encrypted with two levels of keys. A random hex data password is stored encrypted
 * under a key derived from the user password, and that data password yields the AES data key used
 * by the public encrypt, decrypt and stream calls. init() lazily opens a one-row SQLite table that
 * holds the salt, the encrypted data password and an encrypted test value, and makes a salt on
 * first use. setPassword must succeed before any public encrypt or decrypt call, because each one
 * checks the valid-password flag and uses the cached data key. Shared static state is guarded by
 * one lock, which the database helper also takes.
 */
package com.sybase.mo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.traveler.TmUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataEncryption
{

	/**
	 * Carries one of the ERR_ codes below, and the one-argument constructor leaves
	 * ERR_CODE_UNKNOWN.
	 */
	public static class DataEncryptionException extends Exception {
		private static final long serialVersionUID = -2278098535406023035L;

		public DataEncryptionException (String sMsg) { super(sMsg); };
		public DataEncryptionException (String sMsg, int iErrCode) { super(sMsg); m_iErrorCode = iErrCode; };
		
		public int getErrorCode () { return m_iErrorCode; }
		
		public static final int ERR_CODE_UNKNOWN = 1;
		public static final int ERR_CODE_BAD_PASSWORD = 2;
		public static final int ERR_CODE_INITIALIZATION_FAILURE = 3;
		public static final int ERR_CODE_BAD_ALGORITHM = 4;
		public static final int ERR_CODE_IO = 5;
		public static final int ERR_PASSWORD_NOT_SET = 6;
		
		private int m_iErrorCode = ERR_CODE_UNKNOWN;
	}
	
	/**
	 * Re-wraps the data password under a key from the new user password, so data encrypted with
	 * the data key stays readable, and returns false when nothing would change. A null new
	 * password gives a null key, and encrypt with a null key passes bytes through, so the data
	 * password is then stored as is.
	 */
	public static boolean changePassword (String sNewUserPassword) throws DataEncryptionException
	{
		synchronized (s_oLock) {
			init();
			
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);
			}
	
			SecretKey oNewUserKey = getNewAESKey(sNewUserPassword, s_sSalt);
			
			byte[] abStoredDataPassword = s_oMyDb.getDataPassword();
			
			// Decrypting the same blob with both keys gives equal bytes when the keys match; CFB
			// keeps the length, so equal output is taken to mean the new password derives the same
			// key.
			if (TmUtils.compareBytes(decrypt(abStoredDataPassword, s_oCurrentUserKey), decrypt(abStoredDataPassword, oNewUserKey))) {
				//
				// The passwords are the same. no-op;
				//
				return false;
			}
			//
			// Decrypt the stored data password with the current user key and re-encrypt it with
			// the new user key.
			//
			String sDataPassword = decryptString(abStoredDataPassword, s_oCurrentUserKey);
			
			s_oMyDb.setDataPassword(encrypt(sDataPassword.getBytes(), oNewUserKey));
			
			// Only the user key changes; s_oCurrentDataKey stays valid because the data password
			// itself is not changed.
			s_oCurrentUserKey = oNewUserKey;
		}

		return true;
	}
	
	/**
	 * Deletes the stored salt, data password and test value, then drops the cached salt and keys,
	 * so the next init() and setPassword start from an empty table as on first use.
	 */
	public static void clear () throws DataEncryptionException
	{
		if (null == s_oMyDb) {
			init();
		}
		
		s_oMyDb.clear();
		// the next init() makes and stores a new salt; the password must be set anew
		synchronized (s_oLock) {
			s_sSalt = null;
			s_oCurrentUserKey = null;
			s_oCurrentDataKey = null;
			s_bValidPasswordSet = false;
		}
	}
	
	/**
	 * Builds the data password from four random ints in hex. Integer.toHexString drops leading
	 * zeros, so each chunk is 1 to 8 characters and the result 4 to 32; for example 255 gives "ff"
	 * and any negative int gives 8 characters.
	 */
	private static String generateRandomHexString () 
	{
		int iNumChunks = 4;
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < iNumChunks; i++) {
			int iChunk = s_oRand.nextInt();
			
			sb.append(Integer.toHexString(iChunk));
		}
		
		return sb.toString();
	}
	
	/**
	 * Derives the user key, unwraps or on first use creates the data password, derives the data
	 * key from it with the same salt, then checks that key by decrypting the stored test value.
	 * The flag is cleared first, so a failing call leaves the class locked even after an earlier
	 * accepted password, while cached keys are replaced only once the check passes.
	 */
	public static void setPassword (String sUserPassword) throws DataEncryptionException
	{
		boolean bValid = false;
		
		synchronized (s_oLock) {
			init();
			
			s_bValidPasswordSet = false;
			
			SecretKey oUserKey = getNewAESKey(sUserPassword, s_sSalt);
			
			byte[] abStoredDataPassword = s_oMyDb.getDataPassword();
	
			if (null == abStoredDataPassword) {
				if (null != oUserKey) {
					throw new DataEncryptionException("Bad Password", DataEncryptionException.ERR_CODE_BAD_PASSWORD);
				}
	
				String sDataPassword = generateRandomHexString();
				
				abStoredDataPassword = sDataPassword.getBytes();
				s_oMyDb.setDataPassword(encrypt(abStoredDataPassword, oUserKey));
			}
					
			// With a null user key decrypt returns the bytes as given, so the stored blob is read
			// as the plain data password.
			String sDecryptedDataPassword = new String(decrypt(abStoredDataPassword, oUserKey));
			
			// The data key reuses the salt: it is SHA-256 of the hex data password bytes followed
			// by the salt bytes.
			SecretKey oDataKey = getNewAESKey(sDecryptedDataPassword, s_sSalt);
			
			byte[] abTestVal = s_oMyDb.getTestVal();
			
			if (abTestVal == null) {
				//
				// You should only set the test value when creating a new password.
				//
				if (null == sUserPassword) {
					//
					// Set a test value.
					//
					s_oMyDb.setTestVal(encrypt(s_abTestValPlainText, oDataKey));
					bValid = true;
				}
			} else {
				// A wrong key still decrypts without error in CFB mode with no padding, so the
				// comparison with the known plaintext, not an exception, is what detects a bad
				// password.
				byte[] abTestValStored = decrypt(abTestVal, oDataKey);			
				
				bValid = TmUtils.compareBytes(s_abTestValPlainText, abTestValStored);
			}
			
			if (!bValid)  {
				s_bValidPasswordSet = false;
				
				throw new DataEncryptionException("Bad Password", DataEncryptionException.ERR_CODE_BAD_PASSWORD);
			}
			
			s_oCurrentUserKey = oUserKey;
			s_oCurrentDataKey = oDataKey;

			s_bValidPasswordSet = true;
		}
	}
	
	/**
	 * True only after setPassword has passed the test-value check, until a later setPassword,
	 * clear or resetForTesting resets it.
	 */
	public static boolean isPasswordSet () 
	{
		synchronized (s_oLock) {
			return s_bValidPasswordSet;
		}
	}
	
	/**
	 * Output is a 16-byte IV followed by ciphertext as long as the input, so 10 plaintext bytes
	 * give 26 bytes.
	 */
	public static byte[] encrypt (byte abPlainText[]) throws DataEncryptionException 
	{
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return encrypt (abPlainText, s_oCurrentDataKey);
		}
	}
	
	/**
	 * Null input returns null even before the password check; the string becomes bytes in the
	 * platform default charset.
	 */
	public static byte[] encryptString (String sPlainText) throws DataEncryptionException 
	{
		if (sPlainText == null) {
			return null;
		}
		
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return encrypt (sPlainText.getBytes(), s_oCurrentDataKey);
		}
	}
	
	/**
	 * Calls init() so the salt and database exist even when reached directly; a null key returns
	 * the input array itself, unencrypted.
	 */
	private static byte[] encrypt (byte abPlainText[], SecretKey oKey) throws DataEncryptionException
	{
		Cipher oAESCipher = null;
		
		init();
		
		if (oKey == null) {
			return abPlainText;
		}
		
		try {
			//
			//  Start out by creating an initialization vector and stuffing that into the beginning of the cypher.
			//
			byte abInitializationVector[] = new byte[IV_SIZE];
			
			// A fresh random IV per call makes equal plaintexts encrypt to different outputs;
			// decrypt reads it back from the first IV_SIZE bytes.
			s_oRand.nextBytes(abInitializationVector);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
			
			try {
				//
				// Best path is to use the Bouncycastle.
				//
				oAESCipher = Cipher.getInstance(AES_INIT_STRING, "BC");
			} catch (NoSuchProviderException e) {
				//
				// OK... maybe it is good enough to not have the bouncycastle provider... Hopefully AES/CFB/NoPadding is included.
				//
				oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			}
			
			oAESCipher.init (Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
			
			byte abEncrypted[] = oAESCipher.doFinal(abPlainText);
	
			// Because CFB with no padding keeps abEncrypted the same length as the plaintext, the
			// result is exactly IV_SIZE bytes longer.
			byte abResult[] = new byte[IV_SIZE + abEncrypted.length];
			
			System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
			System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);
			
			return abResult;
		} catch (InvalidKeyException x) {
			// Each cipher failure is reported as ERR_CODE_BAD_ALGORITHM carrying the provider's
			// message.
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		} catch (InvalidAlgorithmParameterException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (IllegalBlockSizeException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (BadPaddingException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (NoSuchAlgorithmException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (NoSuchPaddingException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		}
	}
	
	/**
	 * Turns bytes into a string with the same default charset that encryptString uses to get them.
	 */
	public static String decryptString (byte abCipherText[]) throws DataEncryptionException
	{
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return decryptString (abCipherText, s_oCurrentDataKey);
		}
	}
	
	/**
	 * Null input returns null; the lock is reentrant, so calling this from inside the public
	 * methods' synchronized blocks does not block.
	 */
	private static String decryptString (byte abCipherText[], SecretKey oKey) throws DataEncryptionException
	{
		if (abCipherText == null) {
			return null;
		}
		synchronized (s_oLock) {
			byte abPlainText[] = decrypt (abCipherText, oKey);
			
			return new String(abPlainText);
		}
	}	
	
	public static byte[] decrypt (byte abCipherText[]) throws DataEncryptionException
	{
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return decrypt (abCipherText, s_oCurrentDataKey);
		}
	}
	
	/**
	 * Expects the layout encrypt writes, with the IV in the first IV_SIZE bytes and ciphertext
	 * after it. Input shorter than IV_SIZE gives a negative array length, which throws
	 * NegativeArraySizeException rather than a DataEncryptionException.
	 */
	private static byte[] decrypt (byte abCipherText[], SecretKey oKey) throws DataEncryptionException
	{
		init();
		Cipher oAESCipher = null;
		
		// A null key returns the input unchanged, which is how a data password stored without a
		// user key is read.
		if (oKey == null) {
			return abCipherText;
		}
		
		try {
			//
			//  Start out by extracting the initialization vector from the cypher.
			//
			byte abRecoveredIV[] = new byte[IV_SIZE];
			byte abRecoveredEncrypted[] = new byte[abCipherText.length - IV_SIZE];
			
			System.arraycopy(abCipherText, 0, abRecoveredIV, 0, IV_SIZE);
			System.arraycopy(abCipherText, IV_SIZE, abRecoveredEncrypted, 0, abRecoveredEncrypted.length);
			
			IvParameterSpec oRecoveredIvParameterSpec = new IvParameterSpec (abRecoveredIV);
			
			try {
				//
				// Best path is to use the Bouncycastle.
				//
				oAESCipher = Cipher.getInstance(AES_INIT_STRING, "BC");
			} catch (NoSuchProviderException e) {
				//
				// OK... maybe it is good enough to not have the bouncycastle provider... Hope that AES/CFB/NoPadding is included.
				//
				oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			}
			
			oAESCipher.init(Cipher.DECRYPT_MODE, oKey, oRecoveredIvParameterSpec);
			
			byte abRecoveredPlainText[] = oAESCipher.doFinal(abRecoveredEncrypted);
			
			return abRecoveredPlainText;
		} catch (InvalidKeyException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);
		} catch (InvalidAlgorithmParameterException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (IllegalBlockSizeException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (BadPaddingException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (NoSuchAlgorithmException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		} catch (NoSuchPaddingException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		}
	}	

	public static InputStream getDecryptorStream (InputStream oInStream) throws DataEncryptionException
	{
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return getDecryptorStream(oInStream, s_oCurrentDataKey);
		}
	}
	
	/**
	 * Takes the first IV_SIZE bytes of the stream as the IV, matching what getEncryptorStream
	 * writes, then wraps the rest in a decrypting stream. Unlike encrypt and decrypt it asks for
	 * the cipher without naming a provider, and this public overload does not check the password
	 * flag.
	 */
	public static InputStream getDecryptorStream (InputStream oInStream,SecretKey oKey) throws DataEncryptionException
	{
		try {
			init();
			
			if (oKey == null) {
				return oInStream;
			}
			
			byte abRecoveredIV[] = new byte[IV_SIZE];
			
			//
			//  The initialization vector should be at the beginning of the file.
			//
			oInStream.read(abRecoveredIV);
			
			IvParameterSpec oRecoveredIvParameterSpec = new IvParameterSpec (abRecoveredIV);
			
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			
			oAESCipher.init(Cipher.DECRYPT_MODE, oKey, oRecoveredIvParameterSpec);
			
			InputStream oDecryptedStream = new Cryptographer.DecryptorInputStream (oAESCipher, oInStream);
			
			return oDecryptedStream;
		} catch (IOException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_IO);
		} catch (GeneralSecurityException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		}		
	}
	
	public static OutputStream getEncryptorStream (OutputStream oOutStream) throws DataEncryptionException
	{
		synchronized (s_oLock) {
			if (!isPasswordSet()) {
				throw new DataEncryptionException("Password must be set", DataEncryptionException.ERR_PASSWORD_NOT_SET);		
			}
			return getEncryptorStream (oOutStream, s_oCurrentDataKey);
		}
	}
	
	/**
	 * Writes the random IV to the raw stream before wrapping it, so the output has the same layout
	 * as encrypt's bytes. A null key returns the stream unwrapped and writes no IV.
	 */
	public static OutputStream getEncryptorStream (OutputStream oOutStream, SecretKey oKey) throws DataEncryptionException
	{
		try {
			init();
			
			if (oKey == null) {
				return oOutStream;
			}
			
			byte abInitializationVector[] = new byte[IV_SIZE];
			
			s_oRand.nextBytes(abInitializationVector);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
	
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
	
			oAESCipher.init (Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
	
			//
			// Start by writing the initialization vector to the beginning of the file.
			//
			oOutStream.write(abInitializationVector);
	
			OutputStream oEncryptedStream = new Cryptographer.EncryptorOutputStream (oAESCipher, oOutStream);
	
			return oEncryptedStream;
		} catch (IOException x) {
			throw new DataEncryptionException (x.getMessage(), DataEncryptionException.ERR_CODE_IO);
		} catch (GeneralSecurityException x) {
			throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM);		
		}		
	}
	
	/**
	 * Each piece is created only if missing, so repeated calls are cheap. The salt is loaded from
	 * the table if present, otherwise a random UUID string is made and saved, so keys derived
	 * later match across restarts while the row survives.
	 */
	private static void init() throws DataEncryptionException
	{
		synchronized (s_oLock) {
			try {
				if (s_oMessageDigest == null) {
					s_oMessageDigest = MessageDigest.getInstance("SHA256");
				}	
				
				if (s_oMyDb == null) {
					s_oMyDb = new DataEncryptionDatabase();
				}
				
				if (s_sSalt == null) {
					s_sSalt = s_oMyDb.getSalt();
					
					if (s_sSalt == null) {
						s_sSalt = UUID.randomUUID().toString();					
	
						s_oMyDb.setSalt(s_sSalt);
					}
				}
			} catch (NoSuchAlgorithmException x) {
				throw new DataEncryptionException(x.getMessage(), DataEncryptionException.ERR_CODE_INITIALIZATION_FAILURE);
			} 
		}
	}
	
	/**
	 * Needs init() to have created the shared digest; both callers hold s_oLock, which keeps its
	 * reset, update and digest steps from interleaving. The 32-byte SHA-256 output gives an
	 * AES-256 key, and a null password gives a null key, which encrypt and decrypt treat as
	 * pass-through.
	 */
	private static SecretKeySpec getNewAESKey(String sPassword, String sSalt)
	{
		if (sPassword == null) {
			return null;
		}
		
		s_oMessageDigest.reset();
		s_oMessageDigest.update(sPassword.getBytes());
		s_oMessageDigest.update(sSalt.getBytes());
		
		SecretKeySpec oKey = new SecretKeySpec(s_oMessageDigest.digest(), "AES");
		
		return oKey;
	}
	
	//
	//  A database with one record used to store the salt used to create the key and to save the data password.
	// 
	
	protected static final class DataEncryptionDatabase extends SQLiteOpenHelper {

		public static final String DATABASE_NAME = "DATAENC";
		public static final int DATABASE_VERSION = 1;
		public static final String TABLE_DATAENC = "DATAENC";

		private DataEncryptionDatabase() {
			super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
			m_oDb = getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// The column order salt, testval, datapassword is what the getters rely on when they
			// read columns 0, 1 and 2.
			final String[] asCreateStmts = {
					"create table " + TABLE_DATAENC
							+ " ( salt text, testval blob, datapassword blob )",
							};
			synchronized (DataEncryption.s_oLock) {
				for (String sStmt : asCreateStmts) {
					db.execSQL(sStmt);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			 // Only logs; the table is left as it is.
			 Log.w("upg",
			 "Upgrading database from version " + oldVersion + " to "
			 + newVersion + ", which will destroy all old data");
			
		}
		
		/**
		 * Reads the first row only and returns null when the table is empty or the column is
		 * unset.
		 */
		public String getSalt () {
			synchronized (DataEncryption.s_oLock) {
				String sRet = null;
				Cursor curs = m_oDb.query(TABLE_DATAENC, null, null,null, null, null, null);
				if (curs.moveToFirst()) {
					sRet = curs.getString(0);
				}
				curs.close();
			
				return sRet;
			}
		}

		public byte[] getTestVal () {
			synchronized (DataEncryption.s_oLock) {
				byte[] abRet = null;
				Cursor curs = m_oDb.query(TABLE_DATAENC, null, null,null, null, null, null);
				if (curs.moveToFirst()) {
					abRet = curs.getBlob(1);
				}
				curs.close();
			
				return abRet;
			}
		}
		
		public byte[] getDataPassword () {
			synchronized (DataEncryption.s_oLock) {
				byte[] abRet = null;
				Cursor curs = m_oDb.query(TABLE_DATAENC, null, null,null, null, null, null);
				if (curs.moveToFirst()) {
					abRet = curs.getBlob(2);
				}
				curs.close();
			
				return abRet;
			}
		}

		public void setSalt (String sSalt) {
			synchronized (DataEncryption.s_oLock) {
				ContentValues oValues = new ContentValues();
				oValues.put("salt", sSalt);
				
				// The update touches every row and an insert happens only when there is none,
				// which keeps the table at one row; a new row has null in the other columns.
				if (m_oDb.update(TABLE_DATAENC, oValues, null, null) == 0) {
					m_oDb.insert(TABLE_DATAENC, null, oValues);
				}
			}
		}

		public void setTestVal (byte[] abTestVal) {
			synchronized (DataEncryption.s_oLock) {
				ContentValues oValues = new ContentValues();
				oValues.put("testval", abTestVal);
				
				if (m_oDb.update(TABLE_DATAENC, oValues, null, null) == 0) {
					m_oDb.insert(TABLE_DATAENC, null, oValues);
				}
			}
		}
		
		public void setDataPassword (byte[] abDataPassword) {
			synchronized (DataEncryption.s_oLock) {
				ContentValues oValues = new ContentValues();
				oValues.put("datapassword", abDataPassword);
				
				if (m_oDb.update(TABLE_DATAENC, oValues, null, null) == 0) {
					m_oDb.insert(TABLE_DATAENC, null, oValues);
				}
			}
		}
		
		public void clear () {
			synchronized (DataEncryption.s_oLock) {
				// With the row gone every getter returns null, so init() makes a new salt once
				// s_sSalt has been cleared.
				m_oDb.delete(TABLE_DATAENC, null, null);
			}
		}
		
		private SQLiteDatabase m_oDb = null;
	}

	/**
	 * Drops the cached keys and the flag but keeps the salt and the stored row, unlike clear().
	 */
	static void resetForTesting () {
		synchronized (s_oLock) {
			s_bValidPasswordSet = false;
			s_oCurrentUserKey = null;
			s_oCurrentDataKey = null;
		}
 	}
	
	/**
	 * The user key wraps the data password, and the data key encrypts callers' data; both stay
	 * null until setPassword succeeds.
	 */
	private static SecretKey s_oCurrentUserKey = null;
	private static SecretKey s_oCurrentDataKey = null;

	private static SecureRandom s_oRand = new SecureRandom();
	private static Object s_oLock = new Object();

	private static MessageDigest s_oMessageDigest = null;
	/**
	 * Cached copy of the stored salt, loaded or created by init().
	 */
	private static String s_sSalt = null;
	
	private static final int IV_SIZE = 16;
	
	private static DataEncryptionDatabase s_oMyDb = null;
	/**
	 * Known plaintext that is stored encrypted under the data key; decrypting it back is how a
	 * password is checked.
	 */
	private static final byte[] s_abTestValPlainText = "{D94A6AA5-7063-4f92-9746-82E2FEE36366}".getBytes();
	
	private static boolean s_bValidPasswordSet = false;
	
	/**
	 * CFB with no padding keeps ciphertext as long as plaintext, which the byte layout and the
	 * stream wrappers depend on.
	 */
	private static final String AES_INIT_STRING = "AES/CFB/NoPadding";
}
