/*
 * Reads and writes one protocol packet made of a plain binary header, an encrypted header and a
 * chunked, optionally compressed body, and exposes header fields through delegating getters and
 * setters. Incoming packets go through fromStream, or through readBinaryHeaderFromStream then
 * fromStreamForServer. In both cases the binary header is parsed first, its encryption flag
 * decides whether the rest is read through a symmetric decryptor, and the remaining stream is
 * handed to the body to be read lazily through getIncomingBodyStream. Outgoing packets are written
 * by toStream in one call, or by startOutputStream followed by endOutputStream, which share three
 * stream fields. Byte totals go to the parent session's counters when present.
 */
package com.sybase.messaging.traveler;

import com.sybase.messaging.common.Compressor;
import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.traveler.TmConstants.eCmdId;
import com.sybase.messaging.traveler.TmConstants.eCompressionType;
import com.sybase.messaging.traveler.TmConstants.eCredType;
import com.sybase.messaging.traveler.TmConstants.eTmExtendedErrorCode;
import com.sybase.messaging.traveler.TmEncryptedBody.ChunkingOutputStream;
import com.sybase.messaging.traveler.persist.TmServerKeys;
import com.sybase.mo.MocaLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TmPacket {

    public TmBinaryHeader getBinaryHeader() {
        return m_oBinaryHeader;
    }

    public TmEncryptedHeader getEncryptedHeader() {
        return m_oEncryptedHeader;
    }

    public byte getVersion() {
        return m_oBinaryHeader.getVersion();
    }

    public eCmdId getCmdId() {
        return m_oBinaryHeader.getCmdId();
    }

    public byte[] getSessionId() {
        return m_oBinaryHeader.getSessionId();
    }

    public byte getSequenceNum() {
        return m_oEncryptedHeader.getSequenceNum();
    }

    public eCredType getCredType() {
        return m_oEncryptedHeader.getCredType();
    }

    public String getUserId() {
        return m_oEncryptedHeader.getUserId();
    }

    public String getPassword() {
        return m_oEncryptedHeader.getPassword();
    }

    public String getSrcUri() {
        return m_oEncryptedHeader.getSrcUri();
    }

    public String getDestUri() {
        return m_oEncryptedHeader.getDestUri();
    }

    public boolean getPasswordEncrypted() {
        return m_oEncryptedHeader.isPasswordEncrypted();
    }

    /**
     * The URL template discovery flag and the partial response flag and token live only on this
     * object; none of them is passed to either header or to the body, so toStream does not write
     * them.
     */
    public boolean isUrlTemplateDiscoveryMode() {
        return m_bUrlTemplateDiscoveryMode;
    }

    public boolean isPartialResponse() {
        return m_bIsPartialResponse;
    }

    public String getPartialResponseToken() {
        return m_sPartialResponseToken;
    }

    public eTmExtendedErrorCode getExtendedErrorCode() {
        return m_oEncryptedHeader.getExtendedErrorCode();
    }

    public void setVersion(byte byteVersion) {
        m_oBinaryHeader.setVersion(byteVersion);
    }

    public void setCmdId(eCmdId eCmd) throws TmException {
        m_oBinaryHeader.setCmdId(eCmd);
    }

    public void setSessionId(byte[] abSessionId) {
        m_oBinaryHeader.setSessionId(abSessionId);
    }

    public void setSequenceNum(byte byteSequenceNum) {
        m_oEncryptedHeader.setSequenceNum(byteSequenceNum);
    }

    public void setCredType(eCredType eCredType) {
        m_oEncryptedHeader.setCredType(eCredType);
    }

    public void setUserId(String sUserId) {
        m_oEncryptedHeader.setUserId(sUserId);
    }

    public void setPassword(String sPassword) {
        m_oEncryptedHeader.setPassword(sPassword);
    }

    public void setPasswordEncrypted(boolean bIsEncrypted) {
        m_oEncryptedHeader.setPasswordEncrypted(bIsEncrypted);
    }

    public void setUrlTemplateDiscoveryMode(boolean bUrlTemplateDiscoveryMode) {
        m_bUrlTemplateDiscoveryMode = bUrlTemplateDiscoveryMode;
    }

    public void setPartialResponse(boolean bIsPartialResponse) {
        m_bIsPartialResponse = bIsPartialResponse;
    }

    public void setPartialResponseToken(String sPartialResponseToken) {
        m_sPartialResponseToken = sPartialResponseToken;
    }

    public void setSrcUri(String sSrcUri) {
        m_oEncryptedHeader.setSrcUri(sSrcUri);
    }

    public void setDestUri(String sDestUri) {
        m_oEncryptedHeader.setDestUri(sDestUri);
    }

    /**
     * Both headers receive the same keys object; every constructor calls this before any parsing
     * or writing, passing null in all but the keyed constructors.
     */
    public void setServerKeys(TmServerKeys oServerKeys) {
        m_oBinaryHeader.setServerKeys(oServerKeys);
        m_oEncryptedHeader.setServerKeys(oServerKeys);
    }

    /**
     * Build a new packet to send.
     * 
     */
    public TmPacket(TmSession oParent, TmServerKeys oKeys) {
        m_oBinaryHeader = new TmBinaryHeader();
        m_oEncryptedHeader = new TmEncryptedHeader();
        m_oEncryptedBody = new TmEncryptedBody();
        setServerKeys(oKeys);

        m_oParentSession = oParent;
    }

    public TmPacket(TmSession oParent) {
        m_oBinaryHeader = new TmBinaryHeader();
        m_oEncryptedHeader = new TmEncryptedHeader();
        m_oEncryptedBody = new TmEncryptedBody();
        setServerKeys(null);

        m_oParentSession = oParent;
    }

    /**
     * The server protocol flag is set on all three parts before setServerKeys(null), so the binary
     * header, encrypted header and body are built in the same mode.
     */
    public TmPacket(TmSession oParent, boolean bUseServerProtocol) {
        m_oBinaryHeader = new TmBinaryHeader();
        m_oEncryptedHeader = new TmEncryptedHeader();
        m_oEncryptedBody = new TmEncryptedBody();
        m_oBinaryHeader.setServerProtocol(bUseServerProtocol);
        m_oEncryptedHeader.setServerProtocol(bUseServerProtocol);
        m_oEncryptedBody.setServerProtocol(bUseServerProtocol);

        setServerKeys(null);

        m_oParentSession = oParent;
    }

    /**
     * Initialize an empty packet structure from an inputstream
     * 
     * @param isIn
     *            the raw inputstream to read packet data from
     */
    public TmPacket(TmSession oParent, TmServerKeys oKeys, InputStream isIn,
            byte[] abSymmetricKey) throws TmException {
        // Delegating first means the headers already hold the keys when fromStream parses them;
        // since parsing happens inside the constructor, a malformed stream makes construction
        // itself throw TmException.
        this(oParent, oKeys);
        m_isIn = isIn;

        int iBytesRead = fromStream(m_isIn, abSymmetricKey);
        MocaLog.getLog().logMessage(
                "Read " + iBytesRead + " bytes from the stream",
                MocaLog.eMocaLogLevel.Traveler);
        // The response counter is bumped only when both the session and its counts object exist;
        // the sum covers the two headers but not the body, which is still unread at this point.
        if (m_oParentSession != null
                && m_oParentSession.m_oRequestResponseCounts != null)
            m_oParentSession.m_oRequestResponseCounts.ResponseByteCount += iBytesRead;
    }

    /**
     * Fills the packet structure from an inputstream
     * 
     * @param isIn
     *            the raw inputstream to read packet data from
     */
    public int fromStream(InputStream isIn, byte[] abSymmetricKey)
            throws TmException {
        // The return value sums the binary and encrypted header bytes; body bytes are not included
        // because the body is only attached as a stream here, not read.
        int iBytesUsed = 0;

        try {
            iBytesUsed = m_oBinaryHeader.fromStream(isIn);
            InputStream isDecrypted = isIn;

            // Only what follows the binary header is encrypted, so the decryptor wraps the stream
            // after the binary header is consumed, using the key supplied by the caller rather
            // than one taken from the header.
            if (m_oBinaryHeader.getEncrypted()) {
                try {
                    isDecrypted = Cryptographer.getSymmetricDecryptor(isIn,
                            abSymmetricKey);
                } catch (PlatCryptoException x) {
                    throw new TmException(
                            TmConstants.eCmdId.BadPacket.toInt(),
                            "Encryption error streaming packet: "
                                    + x.getMessage());
                }
            }

            iBytesUsed += m_oEncryptedHeader.fromStream(isDecrypted);
            // The body keeps the possibly decrypting stream for later, so the incoming body has to
            // be read after this call and before the underlying stream is used for anything else.
            m_oEncryptedBody.setIncomingBodyStream(isDecrypted);
        } catch (TmException ex) {
            // A TmException is rethrown unchanged so it keeps its own code and message instead of
            // being wrapped by the broader handlers that follow.
            throw ex;
        } catch (Error ex) {
            // Any error while parsing the packet is reported as a bad packet
            // together with its call stack
            throw new TmException(
                    TmConstants.eCmdId.BadPacket.toInt(),
                    "TmPacket parsing failed. This is a benign error ( even if it says OutOfMemory ) and request will be retried.  Usually this happens when network packets are lost. Error is being logged for tracking purposes. "
                            + PlatformUtils.getExceptionCallStack(ex));
        } catch (Exception ex) {
            // Any exception while parsing the packet is reported as a bad
            // packet together with its call stack
            throw new TmException(
                    TmConstants.eCmdId.BadPacket.toInt(),
                    "TmPacket parsing failed. This is recoverable and request will be retried.  Usually this happens when network packets are lost. Error is being logged for tracking purposes. "
                            + PlatformUtils.getExceptionCallStack(ex));
        }
        return iBytesUsed;
    } // fromStream

    /*
     * This is used when a remote packet is being handled by the listener on the
     * server
     */
    public int readBinaryHeaderFromStream(InputStream isIn) throws TmException {
        // Must run before fromStreamForServer, which reads the encryption flag and the packet key
        // from the header parsed here.
        return m_oBinaryHeader.fromStream(isIn);
    }

    /*
     * This is used when a remote packet is being handled by the listener on the
     * server
     */
    public int fromStreamForServer(InputStream isIn) throws TmException {
        // Counts only the encrypted header bytes, since the binary header bytes were already
        // returned by readBinaryHeaderFromStream; unlike fromStream, failures other than
        // TmException are not converted to BadPacket here.
        int iBytesUsed = 0;
        InputStream isDecrypted = isIn;

        if (m_oBinaryHeader.getEncrypted()) {
            try {
                // The decryption key comes from the already parsed binary header instead of from a
                // caller argument.
                isDecrypted = Cryptographer.getSymmetricDecryptor(isIn,
                        m_oBinaryHeader.getPacketKey());
            } catch (PlatCryptoException x) {
                throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                        "Encryption error streaming packet: " + x.getMessage());
            }
        }
        iBytesUsed += m_oEncryptedHeader.fromStream(isDecrypted);
        m_oEncryptedBody.setIncomingBodyStream(isDecrypted);

        return iBytesUsed;
    } // fromStreamForServer

    /**
     * Writes the whole packet to the output stream: the plain binary header,
     * then the encrypted header and the chunked (optionally compressed) body,
     * both through the encryptor if the packet is encrypted.
     */
    public void toStream(OutputStream osOut) throws TmException {
        boolean bEncrypt = m_oBinaryHeader.getEncrypted();

        // The encrypted header has to be written out prior to writing out the
        // binary header
        // so we know the length of the encrypted and encoded header.
        ByteArrayOutputStream osEncHeader = new ByteArrayOutputStream();
        m_oEncryptedHeader.toStream(osEncHeader);
        byte[] abEncHeader = osEncHeader.toByteArray();

        eCompressionType eCompress = m_oBinaryHeader.getCompression();
        boolean bCompressed = (eCompress != eCompressionType.None);

        Compressor oCompressor = null;

        // The header itself is changed, so after the call the packet stays marked High; the reader
        // only checks for None when deciding to decompress.
        if (bCompressed) {
            // any compression is written as High
            m_oBinaryHeader.setCompression(eCompressionType.High);
            oCompressor = new Compressor();
        }

        // The stored length is that of the serialized encrypted header before any encryption, and
        // it has to be set now because the binary header goes out first.
        m_oBinaryHeader.setEncryptedHeaderLen(abEncHeader.length);
        // write binary header (unencrypted, uncompressed)
        int iHeaderByteCount = m_oBinaryHeader.toStream(osOut);
        // The request counter receives the binary header bytes plus the serialized encrypted
        // header length; body bytes are not added here.
        iHeaderByteCount += abEncHeader.length;
        if (m_oParentSession != null
                && m_oParentSession.m_oRequestResponseCounts != null)
            m_oParentSession.m_oRequestResponseCounts.RequestByteCount += iHeaderByteCount;

        try {
            OutputStream osCrypt;

            if (bEncrypt) {
                osCrypt = Cryptographer.getSymmetricEncryptor(osOut,
                        m_oBinaryHeader.getPacketKey());
            } else {
                osCrypt = osOut;
            }

            // encrypted header (encrypted, uncompressed)
            osCrypt.write(abEncHeader, 0, abEncHeader.length);

            // The chunking stream sits between the body or compressor and the encryptor, so chunk
            // framing is encrypted along with the body when encryption is on.
            ChunkingOutputStream osOutChunked = new ChunkingOutputStream(
                    m_oParentSession, osCrypt);
            if (bCompressed) {
                // wrap chunkedOutputStream in compressed output stream
                OutputStream osOutCompressed = oCompressor
                        .getCompressionStream(osOutChunked);

                // now copy the body of the packet out onto the stream
                m_oEncryptedBody.toOutgoingBytes(osOutCompressed);
                // The compressor is flushed and closed before end() so its remaining output lands
                // in the chunking stream ahead of the end marker.
                osOutCompressed.flush();
                osOutCompressed.close();
            } else {
                // copy chunking body out onto the stream.
                m_oEncryptedBody.toOutgoingBytes(osOutChunked);
            }

            // send end of buffer
            osOutChunked.end();

            // on Android the encryption stream is closed explicitly
            if (PlatformUtils.isAndroid())
                osCrypt.close();

        } catch (PlatCryptoException x) {
            // Crypto and I/O failures during the encrypted part are both reported as BadPacket;
            // the binary header write above sits outside this try block.
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Encryption error streaming body data: " + x.getMessage());
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Error streaming body data: " + x.getMessage());
        }
    }

    /**
     * Output streaming setup
     */
    private OutputStream m_osCompressedOutputStream = null;
    private ChunkingOutputStream m_osChunkedOutputStream = null;
    private OutputStream m_osCrypt = null;

    /**
     * Produces the same layout as toStream, split so the caller can write the body: write to the
     * returned stream, then call endOutputStream, which uses the fields set here. Resetting the
     * three fields first drops any streams left from an earlier start.
     */
    public OutputStream startOutputStream(OutputStream osOut)
            throws TmException {
        m_osCompressedOutputStream = null;
        m_osChunkedOutputStream = null;
        m_osCrypt = null;
        boolean bEncrypt = m_oBinaryHeader.getEncrypted();

        // The encrypted header has to be written out prior to writing out the
        // binary header
        // so we know the length of the encrypted and encoded header.
        ByteArrayOutputStream osEncHeader = new ByteArrayOutputStream();
        m_oEncryptedHeader.toStream(osEncHeader);
        byte[] abEncHeader = osEncHeader.toByteArray();

        eCompressionType eCompress = m_oBinaryHeader.getCompression();
        boolean bCompressed = (eCompress != eCompressionType.None);
        Compressor oCompressor = null;

        if (bCompressed) {
            // any compression is written as High
            m_oBinaryHeader.setCompression(eCompressionType.High);
            oCompressor = new Compressor();
        }

        m_oBinaryHeader.setEncryptedHeaderLen(abEncHeader.length);
        // write binary header (unencrypted, uncompressed)
        m_oBinaryHeader.toStream(osOut);

        // Unlike toStream, no bytes are added to the session's request counter on this path.
        try {
            if (bEncrypt) {
                m_osCrypt = Cryptographer.getSymmetricEncryptor(osOut,
                        m_oBinaryHeader.getPacketKey());
            } else {
                m_osCrypt = osOut;
            }
            // encrypted header (encrypted, uncompressed)
            m_osCrypt.write(abEncHeader, 0, abEncHeader.length);

            ChunkingOutputStream osOutChunked = new ChunkingOutputStream(
                    m_oParentSession, m_osCrypt);

            OutputStream stream;
            // The chunking stream is stored in every case because endOutputStream always writes
            // its end marker.
            m_osChunkedOutputStream = osOutChunked;
            // Uncompressed, nothing of the stored outgoing body is written and the caller gets the
            // chunking stream; compressed, the stored outgoing body is copied into the compressor
            // first and the caller gets the compressor, which endOutputStream later flushes and
            // closes.
            if (!bCompressed) {
                stream = osOutChunked;
            } else {
                // wrap chunkedOutputStream in compressed output stream
                OutputStream osOutCompressed = oCompressor
                        .getCompressionStream(osOutChunked);
                // now copy the body of the packet out onto the stream
                m_oEncryptedBody.toOutgoingBytes(osOutCompressed);
                m_osCompressedOutputStream = osOutCompressed;
                stream = osOutCompressed;
            }
            return stream;
        } catch (PlatCryptoException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Encryption error streaming body data: " + x.getMessage());
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Error streaming body data: " + x.getMessage());
        }
    }

    /**
     * Ends the outputstream. Key component is to write the chunking EOF
     */
    public void endOutputStream() throws TmException {
        try {
            // Compression is read again from the header, which startOutputStream may have set to
            // High; the null check covers the uncompressed case, where no compressor stream was
            // stored.
            boolean bCompressed = (m_oBinaryHeader.getCompression() != eCompressionType.None);

            // send end of buffer
            if (bCompressed && m_osCompressedOutputStream != null) {
                m_osCompressedOutputStream.flush();
                m_osCompressedOutputStream.close();
            }
            // Relies on startOutputStream having stored the chunking stream before this call.
            m_osChunkedOutputStream.end();

            // on Android the encryption stream is closed explicitly
            if (m_osCrypt != null && PlatformUtils.isAndroid())
                m_osCrypt.close();

        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Error streaming body data: " + x.getMessage());
        } finally {
            // Cleared in finally, even after an I/O failure, so a later startOutputStream begins
            // with no leftover streams.
            m_osCrypt = null;
            m_osChunkedOutputStream = null;
            m_osCompressedOutputStream = null;
        }
    }

    /**
     * Stores the body source; it is read out by toStream, or by the compressed branch of
     * startOutputStream.
     */
    public void setOutgoingBody(InputStream isBody) throws TmException {
        m_oEncryptedBody.setOutgoingBodyStream(isBody);
    }

    public InputStream getIncomingBodyStream() throws TmException {
        // Built once and cached, so later calls return the same, possibly partly consumed, stream;
        // it needs the body stream attached by fromStream or fromStreamForServer.
        if (m_isIncomingBody == null) {
            InputStream is = m_oEncryptedBody.getIncomingUnchunkedData(m_oParentSession);

            // create appropriate compressed or uncompressed inputstream for
            // body
            eCompressionType eCompress = m_oBinaryHeader.getCompression();
            // Any value other than None selects decompression, matching the writer, which stores
            // High for every compressed packet.
            if (eCompress != eCompressionType.None) {
                Compressor oCompressor = new Compressor();
                m_isIncomingBody = oCompressor.getDecompressionStream(is);
            } else {
                m_isIncomingBody = is;
            }
        }
        return m_isIncomingBody;
    }

    /**
     * A stream set here replaces the cached one, and getIncomingBodyStream then returns it as is,
     * without unchunking or decompression.
     */
    public void setIncomingBodyStream(InputStream is) {
        m_isIncomingBody = is;

    }

    /**
     * Fills the given output stream with the bytes of the body, decrypting and
     * decompressing as necessary.
     */
    public int getIncomingBody(OutputStream osOut) throws TmException {
        final int READ_BUFSIZE = 1024;
        int iCount = 0, iRead = 0;
        byte[] abBuf = new byte[READ_BUFSIZE];
        InputStream is = getIncomingBodyStream();
        try {
            // Copies until end of stream, summing each read; the count is of decompressed bytes,
            // so a body that inflates to 2500 bytes returns 2500 whatever its size on the wire.
            while ((iRead = is.read(abBuf, 0, abBuf.length)) != -1) {
                iCount += iRead;
                osOut.write(abBuf, 0, iRead);
            }
        } catch (IOException x) {
            // Any IOException from the layered unchunking, decrypting or decompressing streams
            // beneath is reported this way.
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "Error decompressing body data: " + x.getMessage());
        }

        MocaLog.getLog().logMessage(
                "Tm incoming response body: " + iCount + " bytes",
                MocaLog.eMocaLogLevel.Traveler);
        return iCount;
    }

    @Override
    public String toString() {
        // Only the two headers are described; the body stream is left untouched, so logging a
        // packet does not consume it.
        StringBuffer buf = new StringBuffer();
        buf.append("Binary Header:");
        buf.append(m_oBinaryHeader.toString());
        buf.append("\n");
        buf.append("Encrypted Header:");
        buf.append(m_oEncryptedHeader.toString());
        buf.append("\n");

        return buf.toString();
    }

    public String getErrorString() {
        String sErrString = "";
        // Non-error command ids yield an empty string; for errors the extended code's name is used
        // unless it is NoErr, in which case the command id's name is used.
        if (!getCmdId().isError())
            return sErrString;

        eTmExtendedErrorCode eExtendedError = getExtendedErrorCode();
        if (eExtendedError == eTmExtendedErrorCode.NoErr)
            sErrString = getCmdId().toString();
        else
            sErrString = eExtendedError.toString();

        return sErrString;
    }

    private InputStream m_isIn = null;
    /**
     * Cache for getIncomingBodyStream; null until its first call or until setIncomingBodyStream
     * runs.
     */
    private InputStream m_isIncomingBody = null;
    private boolean m_bUrlTemplateDiscoveryMode = false;
    private boolean m_bIsPartialResponse = false;
    private String m_sPartialResponseToken = null;

    private TmBinaryHeader m_oBinaryHeader;
    private TmEncryptedHeader m_oEncryptedHeader;
    private TmEncryptedBody m_oEncryptedBody;
    /**
     * May be null; used for the byte counters and handed to the chunking and unchunking streams.
     */
    private TmSession m_oParentSession = null;

} // TmPacket
