/*
 * Robolectric tests of TmPacket's wire format. writeClientPacket writes a packet as the client
 * does: compressed body, encrypted header, and a packet key wrapped with an RSA server public key.
 * The tests read it back as a server would: binary header first, then the key unwrapped with the
 * private key, then the rest. Other tests read server replies delivered in small pieces, refuse to
 * write an encrypted password without server keys, and check the stored server keys.
 */
package com.sybase.messaging.traveler;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.traveler.persist.TmServerKeys;
import com.sybase.mo.DataEncryption;
import com.sybase.mo.TestSupport;

/**
 * The TM packet protocol: a packet written as the client writes it and read back with the
 * server-side reading in TmPacket; and the stored server keys.
 */
@RunWith(RobolectricTestRunner.class)
public class TmPacketTest
{
    /**
     * Generated once in setUp and reused by every test, because all packet keys are wrapped and
     * unwrapped with this one pair.
     */
    private static KeyPair s_oServerKeys;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetClientState();
        DataEncryption.setPassword(null);
        if (s_oServerKeys == null)
            s_oServerKeys = newRsaKeyPair();
    }

    @Test
    public void encryptedCompressedPacketReachesTheServerIntact() throws Exception
    {
        // 17 characters repeated 60 times gives 1,020 bytes of highly repetitive data, which
        // compresses well.
        byte[] abBody = "MoObject.execute;".repeat(60).getBytes();   // several 127-byte chunks
        byte[] abWire = writeClientPacket(abBody);

        ByteArrayInputStream isWire = new ByteArrayInputStream(abWire);
        TmPacket oServerPacket = new TmPacket(null, true);
        // The order matters: the binary header carries the wrapped packet key, which must be
        // unwrapped before fromStreamForServer can decrypt the header and body.
        oServerPacket.readBinaryHeaderFromStream(isWire);
        unwrapPacketKey(oServerPacket);
        oServerPacket.fromStreamForServer(isWire);

        assertEquals(TmConstants.eCmdId.Data, oServerPacket.getCmdId());
        assertEquals("tm://mo/rmi?cid=100", oServerPacket.getDestUri());
        ByteArrayOutputStream osBody = new ByteArrayOutputStream();
        oServerPacket.getIncomingBody(osBody);
        assertArrayEquals(abBody, osBody.toByteArray());
        // on the wire the body is compressed and the header encrypted
        assertTrue(abWire.length < abBody.length);
        assertFalse(new String(abWire, StandardCharsets.ISO_8859_1).contains("tm://mo/rmi"));
    }

    @Test
    public void truncatedPacketIsABadPacket() throws Exception
    {
        byte[] abWire = writeClientPacket("hello".getBytes());

        // A first read of the same bytes only to learn the binary header's length, which
        // readBinaryHeaderFromStream returns.
        int iBinaryHeaderLen = new TmPacket(null, true).readBinaryHeaderFromStream(new ByteArrayInputStream(abWire));

        // cut inside the encrypted header
        ByteArrayInputStream isWire = new ByteArrayInputStream(Arrays.copyOf(abWire, iBinaryHeaderLen + 5));
        TmPacket oServerPacket = new TmPacket(null, true);
        oServerPacket.readBinaryHeaderFromStream(isWire);
        unwrapPacketKey(oServerPacket);
        try
        {
            oServerPacket.fromStreamForServer(isWire);
            fail("truncated packet read");
        }
        catch (TmException x)
        {
            // Running out of bytes mid-header surfaces as a TmException carrying BadPacket's
            // integer code.
            assertEquals(TmConstants.eCmdId.BadPacket.toInt(), x.getErrCode());
        }
    }

    @Test
    public void serverRepliesArrivingInPiecesAreReadWhole() throws Exception
    {
        // Reading a request server-side with the private key makes its next packet key available
        // for the replies built below.
        TmPacket oRequest = StandInTm.readRequest(new ByteArrayInputStream(writeClientPacket("hello".getBytes())), s_oServerKeys.getPrivate());
        byte[] abServerKey = s_oServerKeys.getPublic().getEncoded();

        // inPieces makes each read return at most 7 bytes, so this passes only if the reader keeps
        // reading until the packet is complete. The server public key, passed as both keys, must
        // come back as the packet key.
        TmPacket oKeys = new TmPacket(null, null, inPieces(StandInTm.keysResponse(oRequest, abServerKey, abServerKey)), null);
        assertEquals(TmConstants.eCmdId.GetKeysResp, oKeys.getCmdId());
        assertArrayEquals(abServerKey, oKeys.getBinaryHeader().getPacketKey());

        byte[] abBusy = StandInTm.response(oRequest, TmConstants.eCmdId.SessFail, TmConstants.eTmExtendedErrorCode.ServerBusy, new byte[0]);
        // The reply is read with the request's next packet key. Its extended error code comes back
        // as the very ServerBusy constant, and its error string as that constant's name.
        TmPacket oBusy = new TmPacket(null, null, inPieces(abBusy), oRequest.getEncryptedHeader().getNextPacketKey());
        assertSame(TmConstants.eTmExtendedErrorCode.ServerBusy, oBusy.getExtendedErrorCode());
        assertEquals("ServerBusy", oBusy.getErrorString());
    }

    @Test
    public void passwordMarkedEncryptedIsNotWrittenWithoutServerKeys() throws Exception
    {
        TmPacket oPacket = new TmPacket(null);
        oPacket.setCmdId(TmConstants.eCmdId.Data);
        oPacket.setCredType(TmConstants.eCredType.None);
        oPacket.setPassword("secret");
        oPacket.setPasswordEncrypted(true);

        ByteArrayOutputStream osWire = new ByteArrayOutputStream();
        // startOutputStream refuses with BadPacket because no server keys were set, and the
        // password text has not reached the stream.
        TmException x = assertThrows(TmException.class, () -> oPacket.startOutputStream(osWire));
        assertEquals(TmConstants.eCmdId.BadPacket.toInt(), x.getErrCode());
        assertFalse(new String(osWire.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));
    }

    @Test
    public void storedServerKeyIsVerified() throws Exception
    {
        RSAPublicKey oServerKey = (RSAPublicKey) s_oServerKeys.getPublic();
        RSAPublicKey oOtherKey = (RSAPublicKey) newRsaKeyPair().getPublic();
        // A TmServerKeys built with no arguments loads the pair written to the store here.
        TmServerKeys.writeKeysToStore(new TmServerKeys(oServerKey, oServerKey));

        TmServerKeys oStored = new TmServerKeys();
        // verifyServerKey takes the Base64 of the encoded public key. The stored key matches; a
        // freshly generated one does not.
        assertTrue(oStored.verifyServerKey(Base64.getEncoder().encodeToString(oServerKey.getEncoded())));
        assertFalse(oStored.verifyServerKey(Base64.getEncoder().encodeToString(oOtherKey.getEncoded())));

        // After the store is cleared, even the former key fails to verify.
        TmServerKeys.clearKeysFromStore();
        assertFalse(new TmServerKeys().verifyServerKey(Base64.getEncoder().encodeToString(oServerKey.getEncoded())));
    }

    /** Builds and writes the packet the way TmSession.startTmMessage / endTmMessage do. */
    private static byte[] writeClientPacket(byte[] abBody) throws Exception
    {
        RSAPublicKey oServerKey = (RSAPublicKey) s_oServerKeys.getPublic();
        TmPacket oPacket = new TmPacket(null);
        oPacket.setSessionId("session-1".getBytes());
        oPacket.setCmdId(TmConstants.eCmdId.Data);
        oPacket.setSequenceNum((byte) 1);
        oPacket.setUserId("alice");
        oPacket.setPasswordEncrypted(false);
        oPacket.setPassword("");
        oPacket.setCredType(TmConstants.eCredType.None);
        oPacket.setSrcUri("tm://bb");
        oPacket.setDestUri("tm://mo/rmi?cid=100");
        // High compression and an encrypted header make the wire form differ from the body, as the
        // first test checks.
        oPacket.getBinaryHeader().setCompression(TmConstants.eCompressionType.High);
        oPacket.getBinaryHeader().setEncrypted(true);
        // The server keys let the packet wrap its packet key, which the server side recovers in
        // unwrapPacketKey.
        oPacket.setServerKeys(new TmServerKeys(oServerKey, oServerKey));
        oPacket.getBinaryHeader().setPacketKey(Cryptographer.generateNewSymmetricKey());
        // The next packet key travels inside the encrypted header. The reply test later reads a
        // server reply with it.
        oPacket.getEncryptedHeader().setNextPacketKey(Cryptographer.generateNewSymmetricKey());

        ByteArrayOutputStream osWire = new ByteArrayOutputStream();
        // The body is written between startOutputStream and endOutputStream, and the complete
        // packet is in osWire once endOutputStream returns.
        OutputStream osBody = oPacket.startOutputStream(osWire);
        osBody.write(abBody);
        oPacket.endOutputStream();
        return osWire.toByteArray();
    }

    /** The bytes as a network stream hands them over: at most a few per read. */
    private static InputStream inPieces(byte[] abData)
    {
        return new FilterInputStream(new ByteArrayInputStream(abData))
        {
            @Override
            public int read(byte[] ab, int iOff, int iLen) throws IOException
            {
                // Caps each read at 7 bytes, so a reader that expects one read to fill its buffer
                // gets a short packet.
                return super.read(ab, iOff, Math.min(iLen, 7));
            }
        };
    }

    /** The server's part: the packet key arrives wrapped with the server public key. */
    private static void unwrapPacketKey(TmPacket oServerPacket) throws Exception
    {
        Cipher oRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        oRsa.init(Cipher.DECRYPT_MODE, s_oServerKeys.getPrivate());
        // The decrypted key replaces the wrapped one in the binary header, so fromStreamForServer
        // can decrypt the rest of the packet.
        oServerPacket.getBinaryHeader().setPacketKey(oRsa.doFinal(oServerPacket.getBinaryHeader().getPacketKey()));
    }

    private static KeyPair newRsaKeyPair() throws Exception
    {
        KeyPairGenerator oGen = KeyPairGenerator.getInstance("RSA");
        // 1024-bit RSA keys are used for both the server pair and the extra key in the
        // verification test.
        oGen.initialize(1024);
        return oGen.generateKeyPair();
    }
}
