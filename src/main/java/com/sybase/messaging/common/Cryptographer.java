package com.sybase.messaging.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static crypto helpers for the TM protocol: single-use AES packet keys with a length-preserving
 * stream cipher, RSA wrapping with the server keys, and public keys carried as X.509
 * SubjectPublicKeyInfo bytes.
 */
public final class Cryptographer
{
	// Length-preserving, so the encrypted header keeps its plain length on the wire.
	private static final String SYMMETRIC_TRANSFORM = "AES/CFB/NoPadding";
	// Each key encrypts exactly one packet, so a fixed all-zero IV is never reused with a key.
	private static final byte[] SYMMETRIC_IV = new byte[16];
	/**
	 * 16 bytes gives a 128-bit AES key. Every key from generateNewSymmetricKey has this size.
	 */
	private static final int SYMMETRIC_KEY_LEN = 16;
	/**
	 * PKCS#1 padding limits the data to one block. With a 2048-bit key, abData may be at most 256
	 * - 11 = 245 bytes; longer data makes doFinal fail, which surfaces as PlatCryptoException.
	 */
	private static final String ASYMMETRIC_TRANSFORM = "RSA/ECB/PKCS1Padding";

	/**
	 * One SecureRandom is shared by all callers and threads for every packet key.
	 */
	private static final SecureRandom s_oRand = new SecureRandom();

	private Cryptographer()
	{
	}

	/**
	 * Platform-neutral holder of an RSA public key.
	 */
	public static class MoRSAPublicKey
	{
		public MoRSAPublicKey( RSAPublicKey oKey )
		{
			m_oKey = oKey;
		}

		public RSAPublicKey getWrappedKey()
		{
			return m_oKey;
		}

		private final RSAPublicKey m_oKey;
	}

	/**
	 * Reads and decrypts through an initialised cipher; the cipher's tail is emitted at end of input.
	 */
	public static class DecryptorInputStream extends CipherInputStream
	{
		public DecryptorInputStream( Cipher oCipher, InputStream oIn )
		{
			super( oIn, oCipher );
		}
	}

	/**
	 * Encrypts and writes through an initialised cipher; close() writes the cipher's tail (doFinal).
	 */
	public static class EncryptorOutputStream extends CipherOutputStream
	{
		public EncryptorOutputStream( Cipher oCipher, OutputStream oOut )
		{
			super( oOut, oCipher );
		}
	}

	public static byte[] asymmetricEncrypt( byte[] abData, MoRSAPublicKey oKey ) throws PlatCryptoException, IOException
	{
		// Checked here so that a missing key gives PlatCryptoException rather than a
		// NullPointerException from init.
		if ( oKey == null || oKey.getWrappedKey() == null )
			throw new PlatCryptoException( "No public key" );
		try
		{
			Cipher oCipher = Cipher.getInstance( ASYMMETRIC_TRANSFORM );
			oCipher.init( Cipher.ENCRYPT_MODE, oKey.getWrappedKey() );
			return oCipher.doFinal( abData );
		}
		catch ( GeneralSecurityException x )
		{
			throw new PlatCryptoException( x.toString() );
		}
	}

	/**
	 * Decodes a public key blob (X.509 SubjectPublicKeyInfo, as RSAPublicKey.getEncoded() gives it).
	 */
	public static MoRSAPublicKey moPublicKeyToRsa( byte[] abBlob ) throws PlatCryptoException
	{
		if ( abBlob == null || abBlob.length == 0 )
			throw new PlatCryptoException( "No public key data" );
		try
		{
			return new MoRSAPublicKey( (RSAPublicKey) KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( abBlob ) ) );
		}
		catch ( GeneralSecurityException x )
		{
			throw new PlatCryptoException( x.toString() );
		}
		catch ( RuntimeException x )
		{
			// Malformed bytes or the cast can throw unchecked exceptions. These are reported as
			// PlatCryptoException as well.
			throw new PlatCryptoException( x.toString() );
		}
	}

	public static byte[] generateNewSymmetricKey() throws PlatCryptoException
	{
		byte[] abKey = new byte[SYMMETRIC_KEY_LEN];
		s_oRand.nextBytes( abKey );
		return abKey;
	}

	public static OutputStream getSymmetricEncryptor( OutputStream oOut, byte[] abKey ) throws PlatCryptoException
	{
		// Callers must close the returned stream, because that runs doFinal. Output length equals
		// input length, e.g. a 37-byte header encrypts to 37 bytes.
		return new EncryptorOutputStream( getSymmetricCipher( Cipher.ENCRYPT_MODE, abKey ), oOut );
	}

	public static InputStream getSymmetricDecryptor( InputStream oIn, byte[] abKey ) throws PlatCryptoException
	{
		return new DecryptorInputStream( getSymmetricCipher( Cipher.DECRYPT_MODE, abKey ), oIn );
	}

	private static Cipher getSymmetricCipher( int iMode, byte[] abKey ) throws PlatCryptoException
	{
		try
		{
			Cipher oCipher = Cipher.getInstance( SYMMETRIC_TRANSFORM );
			// A key that is not 16, 24 or 32 bytes fails here with InvalidKeyException, which is
			// rethrown as PlatCryptoException.
			oCipher.init( iMode, new SecretKeySpec( abKey, "AES" ), new IvParameterSpec( SYMMETRIC_IV ) );
			return oCipher;
		}
		catch ( GeneralSecurityException x )
		{
			throw new PlatCryptoException( x.toString() );
		}
		catch ( IllegalArgumentException x )
		{
			// null or empty key
			throw new PlatCryptoException( x.toString() );
		}
	}
}
