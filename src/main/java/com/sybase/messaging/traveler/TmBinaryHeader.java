package com.sybase.messaging.traveler;

import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.traveler.TmConstants.eCmdId;
import com.sybase.messaging.traveler.TmConstants.eCompressionType;
import com.sybase.messaging.traveler.persist.TmServerKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * The binary header is written without encryption or compression.
 * <body>
 * Packet bytes:
 *    1 byte (VERSION)
 *    mb value (header len starting from packet start)
 *    1 byte (CMD ID(5 bits) + ENCRYPTED(1 bit) + COMPRESSION(2 bits))
 *    mb value (session Id len)
 *    n bytes Session Id
 *    mb value (packet key len)
 *    n bytes Packet Key
 * </body>
 * <p/>
 */
public final class TmBinaryHeader {
    // when set, the packet key is not written to the stream
    protected void setServerProtocol(boolean bUseServerProtocol) {
        m_bServerProtocol = bUseServerProtocol;
    }

    protected void setVersion(byte byteVersion) {
        m_byteVersion = byteVersion;
    }

    protected void setServerKeys(TmServerKeys oKeys) {
        m_oServerKeys = oKeys;
    }

    protected void setEncryptedHeaderLen(int iEncryptedHeaderLen) {
        m_iEncryptedHeaderLen = iEncryptedHeaderLen;
    }

    protected void setPacketKey(byte[] abPacketKey) {
        m_abPacketKey = abPacketKey;
    }

    protected void setEncrypted(boolean bIsEncrypted) {
        if (bIsEncrypted) {
            // The top bit is the encrypted flag.
            m_byteCommandCompressEncrypt |= 0x80;
        } else {
            m_byteCommandCompressEncrypt &= 0x7F;
        }
    }

    protected void setSessionId(byte[] abSessionId) {
        m_abSessionId = abSessionId;
    }

    protected void setCompression(eCompressionType eCompression) throws TmException {
        // Bits 5 and 6 hold the compression; the cmd id and encrypted bits are kept.
        m_byteCommandCompressEncrypt &= ~0x60;
        m_byteCommandCompressEncrypt |= 0x60 & eCompression.toByte();
    }

    protected void setCmdId(eCmdId eCmd) throws TmException {
        // The low 5 bits hold the cmd id, so only values 0 to 31 fit; higher bits of the id are
        // dropped.
        m_byteCommandCompressEncrypt &= ~TmConstants.TMCMDID_MASK;
        m_byteCommandCompressEncrypt |= TmConstants.TMCMDID_MASK & eCmd.toShort();
    }

    protected byte[] getPacketKey() {
        return m_abPacketKey;
    }

    protected boolean getEncrypted() {
        // The byte is signed, so the masked value is 0x80 as an int and the test holds when the
        // bit is set.
        return (0x80 & m_byteCommandCompressEncrypt) > 0;
    }

    protected TmServerKeys getServerKeys() {
        return m_oServerKeys;
    }

    protected int getEncryptedHeaderLen() {
        return m_iEncryptedHeaderLen;
    }

    protected eCompressionType getCompression() throws TmException {
        return eCompressionType.fromByte((byte) (0x60 & m_byteCommandCompressEncrypt));
    }

    protected byte getVersion() {
        return m_byteVersion;
    }

    protected eCmdId getCmdId() {
        return eCmdId.fromShort((short) (TmConstants.TMCMDID_MASK & m_byteCommandCompressEncrypt));
    }

    protected byte[] getSessionId() {
        return m_abSessionId;
    }

    /**
     * Reads the header from a stream.
     *
     * @param isIn stream to read the header from
     * @return number of bytes read
     * @throws TmException throws exception with error message
     */
    protected int fromStream(InputStream isIn) throws TmException {
        int iByteCount = 0;

        m_byteVersion = TmUtils.readByte(isIn);
        ++iByteCount;

        // The header length is read but not returned; it only bounds the session id and packet key
        // lengths checked below.
        int iHeaderLen = TmUtils.mbToInt(isIn);
        iByteCount += TmUtils.getMbLen(iHeaderLen);

        m_byteCommandCompressEncrypt = TmUtils.readByte(isIn);
        ++iByteCount;

        int iSessionIdLen = TmUtils.mbToInt(isIn);
        iByteCount += TmUtils.getMbLen(iSessionIdLen);
        // The check runs before allocation, so a bad length is rejected before any buffer is
        // created for it.
        checkFieldLen(iSessionIdLen, iHeaderLen, iByteCount, "session id");

        if (iSessionIdLen > 0) {
            m_abSessionId = new byte[iSessionIdLen];
            TmUtils.copyBytes(m_abSessionId, isIn, iSessionIdLen);
            iByteCount += iSessionIdLen;
        } else {
            // A zero length is read back as null, so an empty array that was written comes back as
            // null.
            m_abSessionId = null;
        }

        int iPacketKeyLen = TmUtils.mbToInt(isIn);
        iByteCount += TmUtils.getMbLen(iPacketKeyLen);
        checkFieldLen(iPacketKeyLen, iHeaderLen, iByteCount, "packet key");

        if (iPacketKeyLen > 0) {
            m_abPacketKey = new byte[iPacketKeyLen];
            TmUtils.copyBytes(m_abPacketKey, isIn, iPacketKeyLen);
            iByteCount += iPacketKeyLen;
        } else {
            m_abPacketKey = null;
        }

        return iByteCount;
    }

    // a field inside the header cannot extend past the header length given in the packet
    private static void checkFieldLen(int iFieldLen, int iHeaderLen, int iByteCount, String sField) throws TmException {
        // The check uses long so that a huge field length or a header length smaller than the
        // bytes already read cannot overflow. A zero length always passes.
        if (iFieldLen > 0 && (long) iFieldLen > (long) iHeaderLen - (long) iByteCount) {
            throw new TmException(eCmdId.BadPacket.toInt(), "Invalid " + sField + " length: " + iFieldLen);
        }
    }

    /**
     * Writes the header to a stream.
     *
     * @param osOut stream to write the header to
     * @return number of bytes written
     * @throws TmException throws exception with error message
     */
    protected int toStream(OutputStream osOut) throws TmException {
        // The header length written to the stream includes the encrypted header that follows, so
        // it must be known before anything is written.
        if (m_iEncryptedHeaderLen == 0) {
            throw new TmException(eCmdId.BadPacket.toInt(), "Must set encrypted header length before converting binary header to byte array");
        }

        try {
            int iBinaryHeaderLen = 0;

            // version
            ++iBinaryHeaderLen;
            // cmd id
            ++iBinaryHeaderLen;

            // session id len and bytes
            int iLen = (m_abSessionId == null ? 0 : m_abSessionId.length);
            // len
            byte[] abSessionIdLen = TmUtils.intToMb(iLen);
            iBinaryHeaderLen += abSessionIdLen.length;
            // bytes
            iBinaryHeaderLen += iLen;

            // packet key len and bytes
            byte[] abFinalPacketKey = null;
            // In server protocol no packet key is written, so its length field is written as zero.
            if (!m_bServerProtocol) { // packet key is encrypted with the server public key when available
                abFinalPacketKey = m_abPacketKey;
                if (m_abPacketKey != null && m_oServerKeys != null) {
                    try {
                        // The key is encrypted only when both the key and the server keys are
                        // present; otherwise the plain key bytes are written.
                        abFinalPacketKey = Cryptographer.asymmetricEncrypt(m_abPacketKey,
                                new Cryptographer.MoRSAPublicKey(m_oServerKeys.m_oServerPublicKey));
                    } catch (PlatCryptoException x) {
                        throw new TmException(eCmdId.BadPacket.toInt(), "Failed to encrypt packet key: " + x.getMessage());
                    }
                }
            }
            // len
            iLen = (abFinalPacketKey == null ? 0 : abFinalPacketKey.length);
            byte[] abPacketKeyLen = TmUtils.intToMb(iLen);
            iBinaryHeaderLen += abPacketKeyLen.length;
            // bytes
            iBinaryHeaderLen += iLen;

            // header len bytes
            int iPrelimHeaderLen = m_iEncryptedHeaderLen + iBinaryHeaderLen;
            // The header length written to the packet counts its own mb prefix, so the prefix size
            // is first estimated from the length without it.
            int iLenLen = TmUtils.getMbLen(iPrelimHeaderLen);
            int iFinalHeaderLen = iPrelimHeaderLen + iLenLen;
            int iFinalLenLen = TmUtils.getMbLen(iFinalHeaderLen);

            //edge case, increase len for header mbLen
            if (iFinalLenLen > iLenLen) {
                // Grows the header length when adding the length prefix pushes the total into a
                // longer mb encoding. Example: a 126-byte body plus a 1-byte prefix gives 127,
                // which still fits one byte; 127 plus 1 gives 128, which needs two bytes, so the
                // total becomes 129.
                iFinalHeaderLen += (iFinalLenLen - iLenLen);
            }

            iBinaryHeaderLen += iFinalLenLen;
            byte[] abHeaderLen = TmUtils.intToMb(iFinalHeaderLen);

            // now put it all together
            int iCurIdx = 0;

            // Version
            osOut.write(m_byteVersion);
            ++iCurIdx;

            // Header Len
            iCurIdx += TmUtils.copyBytes(osOut, abHeaderLen);

            // CmdId & Compression & Encrypted
            osOut.write(m_byteCommandCompressEncrypt);
            ++iCurIdx;

            // Session Id Len & Bytes
            iCurIdx += TmUtils.copyBytes(osOut, abSessionIdLen);
            iCurIdx += TmUtils.copyBytes(osOut, m_abSessionId);

            // Packet Key Len & Bytes
            iCurIdx += TmUtils.copyBytes(osOut, abPacketKeyLen);
            iCurIdx += TmUtils.copyBytes(osOut, abFinalPacketKey);

            // The bytes written must match the computed binary header length, or the header length
            // already written would be wrong.
            if (iCurIdx != iBinaryHeaderLen) {
                throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Internal error: iCurIdx != iBinaryHeaderLen");
            }
            // The returned count covers only the binary part; the encrypted header length is
            // included only in the header length value written to the stream.
            return iBinaryHeaderLen;
        } catch (IOException x) {
            throw new TmException(eCmdId.BadPacket.toInt(), x.getMessage());
        }
    }

    /**
     * This overloads rather than overrides Object.equals; the server keys, protocol flag and
     * encrypted header length are not compared.
     */
    protected boolean equals(TmBinaryHeader oRhs) {
        if (m_byteVersion != oRhs.m_byteVersion) {
            return false;
        }

        if (m_byteCommandCompressEncrypt != oRhs.m_byteCommandCompressEncrypt) {
            return false;
        }

        if (!TmUtils.compareBytes(m_abSessionId, oRhs.m_abSessionId)) {
            return false;
        }

        if (!TmUtils.compareBytes(m_abPacketKey, oRhs.m_abPacketKey)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Version
        sb.append(m_byteVersion);

        // Cmd & Compression & Encrypted
        sb.append("|");
        sb.append(m_byteCommandCompressEncrypt);

        // Session Id
        sb.append("|");
        if (m_abSessionId != null) {
            for (int i = 0; i < m_abSessionId.length; ++i) {
                // Each byte is shown as a char, so non-text bytes print as raw characters.
                sb.append((char) (m_abSessionId[i]));
            }
        }

        // Packet Key
        sb.append("|");
        if (m_abPacketKey != null) {
            for (int i = 0; i < m_abPacketKey.length; ++i) {
                sb.append((char) (m_abPacketKey[i]));
            }
        }

        return sb.toString();
    }


    private byte m_byteVersion = TmConstants.TM_CURVERSION;

    private int m_iEncryptedHeaderLen = 0;

    private byte[] m_abSessionId = null;
    private byte[] m_abPacketKey = null;
    private TmServerKeys m_oServerKeys;

    /**
     * A new header defaults to no compression, cmd id Data, and not encrypted.
     */
    private byte m_byteCommandCompressEncrypt = (byte) (eCompressionType.None.toByte() | eCmdId.Data.toInt());
    private boolean m_bServerProtocol = false;
}
