package com.sybase.messaging.traveler.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.ServerKeysDatabase;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * Holds the public server key and the server auth key. This class stores the keys
 * in SQLite and caches them in static variables.
 */
public final class TmServerKeys
{
	private static final String TAG = "TmServerKeys";

	public TmServerKeys( byte[] abServerPublicKey, byte[] abAuthPublicKey ) throws PlatCryptoException
	{
		this( 
			Cryptographer.moPublicKeyToRsa( abServerPublicKey ).getWrappedKey(),
			Cryptographer.moPublicKeyToRsa( abAuthPublicKey ).getWrappedKey()
			);
	}
	
	public TmServerKeys( RSAPublicKey oServerPublicKey, RSAPublicKey oAuthPublicKey )
	{
		m_oServerPublicKey = oServerPublicKey;
		m_oServerAuthKey = oAuthPublicKey;
	}
	
	/**
	 * This is a bit unusual. Default constructor reads the keys from a static variable
	 * if they are there. If not, it reads the keys from the database. There is a separate
	 * routine to write the keys to shared store and to the static variable. 
	 */
	public TmServerKeys()
	{
		getKeysFromStore(this);
	}
	
	static synchronized void getKeysFromStore( TmServerKeys oKeys )     
	{
		// Both fields are reset first so no earlier value survives when the cache is incomplete
		// and the table lacks a row.
		oKeys.m_oServerAuthKey = null;
		oKeys.m_oServerPublicKey = null;
		
		// The cache is used only when both keys are cached; if either is missing, both are
		// reloaded from the table.
		if ( s_oStoredServerPublicKey != null && s_oStoredServerAuthKey != null )
		{
			oKeys.m_oServerAuthKey = s_oStoredServerAuthKey;
			oKeys.m_oServerPublicKey = s_oStoredServerPublicKey;
			return;
		}
		
		SQLiteDatabase oDb = ServerKeysDatabase.getInstance().getDb();
		Cursor oCurs = null;
		try
		{
			KeyFactory kf = KeyFactory.getInstance("RSA");	
			oCurs = oDb.query("SERVER_KEYS", new String[] {"KEY_TYPE", "MODULUS", "EXPONENT"}, null, null,
				null, null, null );

			// Rows with an unknown type or bad key data are logged and skipped; a key type that
			// never appears leaves its field null.
			for( boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext() )
			{
				int iKeyType = oCurs.getInt( 0 );
				// BigInteger(byte[]) reads two's-complement big-endian, matching toByteArray() in
				// writeKeysToStore, so the leading zero byte kept there keeps a high-bit modulus
				// positive.
				BigInteger oModulus = new BigInteger( oCurs.getBlob( 1 ));
				BigInteger oExponent = new BigInteger( oCurs.getBlob( 2 ));
				try {
					switch( iKeyType )
					{
					case KEY_TYPE_PUBLIC:
						oKeys.m_oServerPublicKey = 
							(RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(oModulus, oExponent));
						// The static cache is filled per row, so a table holding only one key type
						// caches that key alone and later calls still query the database.
						s_oStoredServerPublicKey = oKeys.m_oServerPublicKey;
						break;
					case KEY_TYPE_AUTH:
						oKeys.m_oServerAuthKey = 
							(RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(oModulus, oExponent));
						s_oStoredServerAuthKey = oKeys.m_oServerAuthKey;
						break;
					default:
						Log.e( TAG, "Invalid Key Type found in table" );
						break;
					}
				}
				catch( InvalidKeySpecException x )
				{
					Log.e( TAG, "Invalid Key Data found in table" );
				}
			}
		} catch( NoSuchAlgorithmException x ) {
			Log.e( TAG, "RSA algorithm not available" );
		} finally {
			if( oCurs != null )
				oCurs.close();
		}
	}
	
	public static synchronized void writeKeysToStore( TmServerKeys oKeys )
	{
		SQLiteDatabase oDb = ServerKeysDatabase.getInstance().getDb();
		oDb.beginTransaction();
		try
		{
			// Old rows are deleted inside the same transaction, so the table holds exactly one row
			// per key type afterwards, or is unchanged if an insert throws.
			oDb.execSQL("delete from SERVER_KEYS");
			ContentValues oVals = new ContentValues();
			oVals.put("key_type", KEY_TYPE_PUBLIC);
			// Both keys must be non-null here; a null key throws inside the transaction and
			// nothing is committed.
			oVals.put("modulus", oKeys.m_oServerPublicKey.getModulus().toByteArray());
			oVals.put("exponent", oKeys.m_oServerPublicKey.getPublicExponent().toByteArray());
			oDb.insertOrThrow("SERVER_KEYS", "", oVals);

			// The ContentValues object is reused; all three columns are overwritten, so nothing
			// from the first row carries over.
			oVals.put("key_type", KEY_TYPE_AUTH);
			oVals.put("modulus", oKeys.m_oServerAuthKey.getModulus().toByteArray());
			oVals.put("exponent", oKeys.m_oServerAuthKey.getPublicExponent().toByteArray());
			oDb.insertOrThrow("SERVER_KEYS", "", oVals);

			oDb.setTransactionSuccessful();
			// The cache is updated only after the transaction is marked successful, so a failed
			// insert leaves the old cached keys.
			s_oStoredServerPublicKey = oKeys.m_oServerPublicKey;
			s_oStoredServerAuthKey = oKeys.m_oServerAuthKey;
		} finally {
			oDb.endTransaction();
		}
	}
	
	public static synchronized void clearKeysFromStore()
	{
		SQLiteDatabase oDb = ServerKeysDatabase.getInstance().getDb();
		oDb.beginTransaction();
		try
		{
			// clear old public key values.
			oDb.execSQL("delete from SERVER_KEYS");
			oDb.setTransactionSuccessful();
			// Both cached keys are cleared together so the next load must read the now empty
			// table.
			s_oStoredServerPublicKey = null;
			s_oStoredServerAuthKey = null;
		} finally {
			oDb.endTransaction();
		}
	}
	
	/**
	 * Verify that the public key received from the server matches the
	 * key received from the configuration server
	 * @param sServerVerificationKey  The public key from the configuration server.
	 * @return true if the server public key (that we have) is the same
	 * as the public key sent from the config server. false otherwise. Also returns false if
	 * there is no server public key (which means not provisioned). 
	 * If there's no verification key (null or empty string), we won't complain. 
	 */
	public boolean verifyServerKey( String sServerVerificationKey )
	{
		// A missing or empty verification key passes without any comparison.
		if( sServerVerificationKey == null || sServerVerificationKey.length() <= 0 )
			return true;
		try
		{
			byte[] abData =	PlatformUtils.decodeBase64String( sServerVerificationKey );
			RSAPublicKey oServerVerificationKey = Cryptographer.moPublicKeyToRsa( abData ).getWrappedKey();
			// The verification key is decoded before the null check, so malformed input is logged
			// even when no server key is held.
			if ( m_oServerPublicKey == null )
				return false;
			return m_oServerPublicKey.equals( oServerVerificationKey );
		}
		catch ( PlatCryptoException pe )
		{
			Log.e( TAG, "Exception in verifyServerKey: " + pe.getMessage() );
			return false;
		}
		catch( Exception x )
		{
			Log.e( TAG, "Ensure the key is a valid RSA key. Exception in verifyServerKey: " + x.getMessage() );
			return false;
		}
	}
	
	public RSAPublicKey m_oServerPublicKey = null;
	public RSAPublicKey m_oServerAuthKey = null;

	static final int KEY_TYPE_PUBLIC = 0;
	static final int KEY_TYPE_AUTH = 1;
	static RSAPublicKey s_oStoredServerPublicKey = null;
	static RSAPublicKey s_oStoredServerAuthKey = null;
}
