package com.sybase.messaging.traveler;

import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.traveler.persist.TmServerKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 Packet header holding the next packet key, sequence number, extended
 error code, credentials and URIs. The password can be encrypted with the
 server's public key when written.
 **/
public final class TmEncryptedHeader
  {
  /**
   Constructor.
   **/
  public TmEncryptedHeader ()
    {
    super();
    }
  
  /**
   Sets whether this class is used by a server.
   **/
  protected void setServerProtocol(boolean bUseServerProtocol)
    {
    m_bServerProtocol = bUseServerProtocol;
    }
  
  // Accessors
  protected byte getSequenceNum() { return m_byteSequenceNum; }
  protected TmConstants.eCredType getCredType() { return m_eCredType; }
  protected String getUserId() { return m_sUserId; }
  protected String getPassword() { return m_sPassword; }
  protected String getSrcUri() { return m_sSrcUri; }
  protected String getDestUri() { return m_sDestUri; }
  protected byte[] getNextPacketKey() { return m_abNextPacketKey; }
  protected boolean isPasswordEncrypted() { return m_bIsPasswordEncrypted; }

  /**
   Returns the keys which this class is currently using for encryption
   tasks.
   **/
  protected TmServerKeys getServerKeys() { return m_oServerKeys; }

  // Mutators (and encryption methods)
  //
  /**
   Sets the keys which will be used for encryption tasks.
   **/
  protected void setServerKeys(TmServerKeys oKeys) 
    {
    m_oServerKeys = oKeys; 
    }  

  /**
   Indicates whether this instance is to encrypt the password on toStream()
   **/
  protected void setPasswordEncrypted(boolean bIsEncrypted) 
    {
    m_bIsPasswordEncrypted = bIsEncrypted; 
    }
  
  protected void setNextPacketKey(byte[] abNextPacketKey) 
    {
    m_abNextPacketKey = abNextPacketKey; 
    }
  protected void setSequenceNum(byte byteSequenceNum) 
    {
    m_byteSequenceNum = byteSequenceNum; 
    }
  protected void setCredType(TmConstants.eCredType eCredType) 
    {
    m_eCredType = eCredType; 
    }
  protected void setUserId(String sUserId) 
    {
    m_sUserId = (sUserId == null ? "" : sUserId); 
    }
  protected void setPassword(String sPassword) 
    {
    m_sPassword = (sPassword == null ? "" : sPassword); 
    }
  protected void setSrcUri(String sSrcUri) 
    {
    m_sSrcUri = (sSrcUri == null ? "" : sSrcUri); 
    }
  protected void setDestUri(String sDestUri) 
    {
    m_sDestUri = (sDestUri == null ? "" : sDestUri); 
    }
  
  /**
   Returns the extended error code attached to the header.
   **/
  protected TmConstants.eTmExtendedErrorCode getExtendedErrorCode()
    {
    return m_eExtendedErrorCode;
    }
  
  /**
   Sets the extended error code to attach to this header.
   **/
  protected void setExtendedErrorCode(TmConstants.eTmExtendedErrorCode eExtendedErrorCode)
    {
    m_eExtendedErrorCode = eExtendedErrorCode;
    }

  /**
   Helper method for encrypting a password using RSA public key.

   Uses the server's authentication key from m_oServerKeys; without keys
   it fails rather than send the password in clear under the encrypted flag.
   **/
  private byte[] encryptPassword(byte[] abPlainTextPassword) throws TmException
    {
    if (m_oServerKeys == null)
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Failed to encrypt password: no server keys");
    
    try 
      {
      return Cryptographer.asymmetricEncrypt
        (
        abPlainTextPassword,
        new Cryptographer.MoRSAPublicKey(m_oServerKeys.m_oServerAuthKey)
        );
      }
    catch (PlatCryptoException x) 
      {
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Failed to encrypt password: " + x.getMessage());
      }
    catch (IOException x) 
      {
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Failed to encrypt password: " + x.getMessage());
      }
    }

  /**
   Returns the number of bytes actually read from the given data.
   **/
  protected int fromStream(
    InputStream isInStream
    ) throws TmException
    {
    int iBytesRead = 0;

    // Read in the size of the head data
    // Then read in all data required
    int iHeaderLen = TmUtils.mbToInt(isInStream);
    // A negative length is rejected before any buffer is sized from it.
    if (iHeaderLen < 0)
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Invalid encrypted header length: " + iHeaderLen);

    // The return value counts the length prefix as well as the header bytes.
    iBytesRead += TmUtils.getMbLen(iHeaderLen);

    final int HEADER_READ_BUFSIZE = 2048;
    byte[] abHeaderData;

    try
      {
      // Read fully (otherwise we might not have enough bytes); the buffer
      // grows only as data actually arrives.
      ByteArrayOutputStream osHeaderData = new ByteArrayOutputStream(Math.min(iHeaderLen, HEADER_READ_BUFSIZE));
      byte[] abChunk = new byte[HEADER_READ_BUFSIZE];
      int iRead = 0;
      while (iRead < iHeaderLen)
        {
        int iCount = isInStream.read(abChunk, 0, Math.min(abChunk.length, iHeaderLen - iRead));
        // End of stream stops the loop; the length check below turns a short header into an error.
        if (iCount == -1)
          break;
        osHeaderData.write(abChunk, 0, iCount);
        iRead += iCount;
        }

      // We expect to have fully-read the encrypted header
      if (iRead != iHeaderLen)
        throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Failed to read full encrypted header");

      abHeaderData = osHeaderData.toByteArray();
      }
    catch (IOException x)
      {
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Failed to read full encrypted header: " + x.getMessage());
      }

    iBytesRead += iHeaderLen;

    // Parse the header into its component variables.
    ByteArrayInputStream isData = new ByteArrayInputStream(abHeaderData);

    // A key length of zero or less means no key and leaves it null, so toStream writes it back as
    // a zero length.
    int iNextPacketKeyLen = TmUtils.mbToInt(isData);
    if (iNextPacketKeyLen > 0)
      {
      // Each field length is checked against the bytes left so a bad length cannot force a huge
      // allocation or overrun the header.
      checkFieldLength(iNextPacketKeyLen, isData);
      m_abNextPacketKey = new byte[iNextPacketKeyLen];
      TmUtils.copyBytes(m_abNextPacketKey, isData, iNextPacketKeyLen);
      }
    else
      m_abNextPacketKey = null;
    
    m_byteSequenceNum = TmUtils.readByte(isData);

    // Pull off extended error code
    m_eExtendedErrorCode = TmConstants.eTmExtendedErrorCode.fromInt(TmUtils.mbToInt(isData));
    
    int iUserIDLen = TmUtils.mbToInt(isData);
    checkFieldLength(iUserIDLen, isData);
    byte[] baUserID = new byte[iUserIDLen];
    TmUtils.copyBytes(baUserID, isData, iUserIDLen);
    m_sUserId = TmUtils.TmBytesToString(baUserID);

    // The high bit is the password-encrypted flag and the low seven bits are the credential type,
    // as toStream packs them.
    byte byteMaskedCredType = TmUtils.readByte(isData);
    m_eCredType = TmConstants.eCredType.fromByte((byte)(byteMaskedCredType & 0x7F));
    m_bIsPasswordEncrypted = (byteMaskedCredType & 0x80) > 0;

    int iPasswordLen = TmUtils.mbToInt(isData);
    checkFieldLength(iPasswordLen, isData);
    byte[] abPassword = new byte[iPasswordLen];
    TmUtils.copyBytes(abPassword, isData, iPasswordLen);

    // Drop the password when encrypted or when it is a single byte.
    if (m_bIsPasswordEncrypted || abPassword.length == 1)
      {
      m_sPassword = "";
      }
    else
      {
      m_sPassword = TmUtils.TmBytesToString(abPassword);
      }

    int iSrcUriLen = TmUtils.mbToInt(isData);
    checkFieldLength(iSrcUriLen, isData);
    byte[] baSrcUri = new byte[iSrcUriLen];
    TmUtils.copyBytes(baSrcUri, isData, iSrcUriLen);
    m_sSrcUri = TmUtils.TmBytesToString(baSrcUri);

    int iDestUriLen = TmUtils.mbToInt(isData);
    checkFieldLength(iDestUriLen, isData);
    byte[] baDestUri = new byte[iDestUriLen];
    TmUtils.copyBytes(baDestUri, isData, iDestUriLen);
    m_sDestUri = TmUtils.TmBytesToString(baDestUri);

    // Bytes in the header past the destination URI are neither parsed nor reported as an error.
    return iBytesRead;
    }

  /**
   Ensures a field length lies within the header data still to be parsed.
   **/
  private static void checkFieldLength(int iLen, ByteArrayInputStream isData) throws TmException
    {
    // Bounds a length by what is left unread, so zero is allowed and negative is rejected.
    if (iLen < 0 || iLen > isData.available())
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), "Invalid header field length: " + iLen);
    }

  /**
   Writes the header, prefixed with its length, to the given stream.
   **/
  protected void toStream(OutputStream osOut) throws TmException
    {
    // The fields are built in memory first, because the header must be prefixed with its total
    // length.
    ByteArrayOutputStream osHeaderData = new ByteArrayOutputStream();

    // Start by writing to the output stream
    int iLen = (m_abNextPacketKey == null ? 0 : m_abNextPacketKey.length);
    // The field order must match fromStream: key, sequence, error code, user id, cred byte,
    // password, source URI, destination URI.
    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(iLen));
    TmUtils.copyBytes(osHeaderData, m_abNextPacketKey);
    osHeaderData.write(m_byteSequenceNum);

    // Pack in extended error code
    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(m_eExtendedErrorCode.toInt()));

    // We want to encrypt the password with the appropriate server's
    // public key in order for it to be decrypted on their end.

    byte[] abUserId = TmUtils.stringToTmBytes(m_sUserId);
    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(abUserId.length));
    TmUtils.copyBytes(osHeaderData, abUserId);

    // Setting the top bit assumes the credential type fits in seven bits.
    byte byteMaskedCredType = m_eCredType.toByte();
    if (m_bIsPasswordEncrypted)
      byteMaskedCredType |= 0x80;
    osHeaderData.write(byteMaskedCredType);

    byte[] abPassword = TmUtils.stringToTmBytes(m_sPassword);
    // The length written next is the encrypted length, not the length of the plain text.
    abPassword = (m_bIsPasswordEncrypted ? encryptPassword(abPassword) : abPassword);

    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(abPassword.length));
    TmUtils.copyBytes(osHeaderData, abPassword);

    byte[] abSrcUri = TmUtils.stringToTmBytes(m_sSrcUri);
    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(abSrcUri.length));
    TmUtils.copyBytes(osHeaderData, abSrcUri);

    byte[] abDestUri = TmUtils.stringToTmBytes(m_sDestUri);
    TmUtils.copyBytes(osHeaderData, TmUtils.intToMb(abDestUri.length));
    TmUtils.copyBytes(osHeaderData, abDestUri);

    byte[] abHeaderData = osHeaderData.toByteArray();

    // Write the length followed by the header data.
    //
    TmUtils.copyBytes(osOut, TmUtils.intToMb(abHeaderData.length));
    TmUtils.copyBytes(osOut, abHeaderData);
    }

  /**
   Compares specified header with current object.
   **/
  protected boolean equals(TmEncryptedHeader oRhs)
    {
    // Note: Compare based on lowest #bytes first (i.e. to avoid byte-by-byte
    // for string comparison when not required)
    // 
    if (m_byteSequenceNum != oRhs.m_byteSequenceNum)
      return false;
    else if (m_eCredType.toByte() != oRhs.m_eCredType.toByte())
      return false;
    else if (m_bIsPasswordEncrypted != oRhs.m_bIsPasswordEncrypted)
      return false;
    else if (!m_sUserId.equals(oRhs.m_sUserId))
      return false;
    // Only compare password if not encrypted
    else if (!m_bIsPasswordEncrypted && !m_sPassword.equals(oRhs.m_sPassword))
      return false;
    else if (!m_sSrcUri.equals(oRhs.m_sSrcUri))
      return false;
    else if (!m_sDestUri.equals(oRhs.m_sDestUri))
      return false;
    else if (m_eExtendedErrorCode != oRhs.m_eExtendedErrorCode)
      return false;
    else if (!TmUtils.compareBytes(m_abNextPacketKey, oRhs.m_abNextPacketKey))
      return false;
    else
      return true;
    }

  /**
   Returns the header fields separated by '|'.
   **/
  @Override
  public String toString()
    {
    StringBuffer buf = new StringBuffer();
    if (m_abNextPacketKey != null)
      {
      for (int i=0; i < m_abNextPacketKey.length; i++)
        {
        // Each key byte becomes a char on its own, so the output is not a decoded string.
        buf.append((char)m_abNextPacketKey[i]);
        }
      }
    buf.append("|");
    buf.append(m_byteSequenceNum);
    buf.append("|");
    buf.append(m_sUserId);
    buf.append("|");
    buf.append(m_bIsPasswordEncrypted);
    buf.append("|");
    buf.append(m_eCredType.toByte());
    buf.append("|");
    // The password appears in clear text in this output.
    buf.append(m_sPassword);
    buf.append("|");
    buf.append(m_sSrcUri);
    buf.append("|");
    buf.append(m_sDestUri);
    buf.append("|");
    return buf.toString();
    }

  // Member variables
  //
  private byte[] m_abNextPacketKey = null;
  private byte m_byteSequenceNum = 0;
  private String m_sUserId = "";
  private boolean m_bIsPasswordEncrypted = false;
  private TmConstants.eCredType m_eCredType = TmConstants.eCredType.None;
  private String m_sPassword = ""; 
  private String m_sSrcUri = "";
  private String m_sDestUri = "";

  // For run-time encryption-related activities.
  private TmServerKeys m_oServerKeys = null;
  
  // When transferring to/from the server, use extended error code flag
  private TmConstants.eTmExtendedErrorCode m_eExtendedErrorCode = TmConstants.eTmExtendedErrorCode.NoErr;
  
  // Whether this is to be used by a server.
  //
  private boolean m_bServerProtocol = true;
  }
