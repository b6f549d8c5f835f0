/*
 * Stands in for the server's half of the TM packet, for the stand-in messaging server
 * (com.sybase.mo.StandInServer), built on the tree's own TmPacket in server-protocol mode. It lives
 * in this package because the packet-key and next-key accessors of the headers are protected.
 */
package com.sybase.messaging.traveler;

import com.sybase.messaging.traveler.TmConstants.eCmdId;
import com.sybase.messaging.traveler.TmConstants.eTmExtendedErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public final class StandInTm
{
	// the client wraps its packet key with Cryptographer.asymmetricEncrypt (RSA, PKCS#1 v1.5)
	private static final String KEY_UNWRAP_TRANSFORM = "RSA/ECB/PKCS1Padding";

	private StandInTm()
	{
	}

	/**
	 * Reads a request packet; the body is left on the packet (getIncomingBody). An encrypted
	 * packet's key is first unwrapped with the server's private key.
	 */
	public static TmPacket readRequest(InputStream isIn, PrivateKey oPacketKeyPrivate) throws TmException, GeneralSecurityException
	{
		TmPacket oPack = new TmPacket(null, true);
		oPack.readBinaryHeaderFromStream(isIn);
		if (oPack.getBinaryHeader().getEncrypted())
		{
			Cipher oCipher = Cipher.getInstance(KEY_UNWRAP_TRANSFORM);
			oCipher.init(Cipher.DECRYPT_MODE, oPacketKeyPrivate);
			oPack.getBinaryHeader().setPacketKey(oCipher.doFinal(oPack.getBinaryHeader().getPacketKey()));
		}
		oPack.fromStreamForServer(isIn);
		return oPack;
	}

	/**
	 * GetKeysResp: the public key in the binary header's packet key, the auth key as the next
	 * packet key, in clear.
	 */
	public static byte[] keysResponse(TmPacket oRequest, byte[] abPublicKey, byte[] abAuthKey) throws TmException
	{
		TmPacket oPack = new TmPacket(null, false);
		oPack.setCmdId(eCmdId.GetKeysResp);
		oPack.getBinaryHeader().setPacketKey(abPublicKey);
		oPack.getEncryptedHeader().setNextPacketKey(abAuthKey);
		oPack.setSequenceNum(oRequest.getSequenceNum());
		oPack.setUserId(oRequest.getUserId());
		oPack.setSrcUri(oRequest.getDestUri());
		oPack.setDestUri(oRequest.getSrcUri());
		return toBytes(oPack);
	}

	/**
	 * A reply with the request's protection: encrypted with the request's next packet key when the
	 * request was encrypted, compressed when it was compressed.
	 */
	public static byte[] response(TmPacket oRequest, eCmdId eCmd, eTmExtendedErrorCode eError, byte[] abBody) throws TmException
	{
		TmPacket oPack = new TmPacket(null, true);
		oPack.setCmdId(eCmd);
		if (oRequest.getBinaryHeader().getEncrypted())
		{
			oPack.getBinaryHeader().setEncrypted(true);
			oPack.getBinaryHeader().setPacketKey(oRequest.getEncryptedHeader().getNextPacketKey());
		}
		oPack.getBinaryHeader().setCompression(oRequest.getBinaryHeader().getCompression());
		oPack.getEncryptedHeader().setExtendedErrorCode(eError);
		oPack.setSequenceNum(oRequest.getSequenceNum());
		oPack.setUserId(oRequest.getUserId());
		oPack.setSrcUri(oRequest.getDestUri());
		oPack.setDestUri(oRequest.getSrcUri());
		oPack.setOutgoingBody(new ByteArrayInputStream(abBody));
		return toBytes(oPack);
	}

	// toStream closes its target, so the packet goes to memory first
	private static byte[] toBytes(TmPacket oPack) throws TmException
	{
		ByteArrayOutputStream osOut = new ByteArrayOutputStream();
		oPack.toStream(osOut);
		return osOut.toByteArray();
	}
}
