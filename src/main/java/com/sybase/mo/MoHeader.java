/*
 * Holds the fields of the public routing header and turns them into bytes and back, with one
 * writer and one reader for the java.io data streams and one of each for the MO data streams. A
 * caller fills the fields through the setters, calls calculateAndSetHeaderSize once both name
 * lengths are set, then writes. Reading fills the same fields from an incoming stream. The write
 * layout takes 18 bytes; the read layout takes 13 and has neither the proxy version nor the
 * four-byte encrypt flag.
 */
package com.sybase.mo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MoHeader
{
  MoHeader()
  {
  }

  void setProtocolVersion(short protocolVersion)
  {
    m_sProtocolVersion = protocolVersion;
  }

  short getProtocolVersion()
  {
    return m_sProtocolVersion;
  }

  void setHeaderFlags(short headerFlags)
  {
    m_sHeaderFlags = headerFlags;
  }

  short getHeaderFlags()
  {
    return m_sHeaderFlags;
  }

  void setHeaderSize(int headerSize)
  {
    m_iHeaderSize = headerSize;
  }

  int getHeaderSize()
  {
    return m_iHeaderSize;
  }

  void setCommand(int command)
  {
    m_iCommand = command;
  }

  int getCommand()
  {
    return m_iCommand;
  }

  void setCharEncoding(int charEncoding)
  {
    m_iCharEncoding = charEncoding;
  }

  int getCharEncoding()
  {
    return m_iCharEncoding;
  }

  void setParamCount(short paramCount)
  {
    m_sParamCount = paramCount;
  }

  short getParamCount()
  {
    return m_sParamCount;
  }

  void setClassNameLength(short classNameLength)
  {
    m_sClassNameLength = classNameLength;
  }

  short getClassNameLength()
  {
    return m_sClassNameLength;
  }

  void setMethodNameLength(short methodNameLength)
  {
    m_sMethodNameLength = methodNameLength;
  }

  short getMethodNameLength()
  {
    return m_sMethodNameLength;
  }
  
  short getProxyVersion()
  {
    return m_sProxyVersion;
  }

  void setProxyVersion(short version)
  {
    m_sProxyVersion = version;
  }

  /**
   * The name lengths must be set before this call, since they feed the result. Each name length
   * adds twice its value to the fixed 18: a class name length of 10 and a method name length of 7
   * give 18 + 20 + 14 = 52.
   */
  void calculateAndSetHeaderSize(MoRequestOptions requestOptions)
  {

    // sum over all the static fields: 1+1+1+2+2+4+2+2+1+1+1
    m_iHeaderSize = 18;
    m_iHeaderSize += 2 * m_sClassNameLength;
    m_iHeaderSize += 2 * m_sMethodNameLength;
  }
  
  void writeToStream(DataOutputStream out) throws IOException
  {
    // DataOutputStream.write(int) keeps only the low eight bits, so byte fields above 255 wrap;
    // writeShort likewise keeps only the low 16 bits of the int fields.
    out.write(m_sProtocolVersion);
    out.write(m_sProxyVersion);
    out.write(m_sHeaderFlags);
    out.writeShort(m_iHeaderSize);
    out.writeShort(m_iCommand);
    // The encrypt flag takes four bytes and is always 0 here, since nothing in this class sets it.
    out.writeInt(m_iParamEncryptFlag);
    out.writeShort(m_iObjectLifeTimeout);
    out.writeShort(m_iCharEncoding);
    out.write(m_sParamCount);
    out.write(m_sClassNameLength);
    out.write(m_sMethodNameLength);
  }
  
  void writeToStream(MoDataOutputStream out) throws MoException
  {
    out.writeByte(m_sProtocolVersion);    
    out.writeByte(m_sProxyVersion);
    out.writeByte(m_sHeaderFlags);
    out.writeUnsignedShort(m_iHeaderSize);
    out.writeUnsignedShort(m_iCommand);
    out.writeInt(m_iParamEncryptFlag);
    out.writeUnsignedShort(m_iObjectLifeTimeout);
    out.writeUnsignedShort(m_iCharEncoding);
    out.writeByte(m_sParamCount);
    out.writeByte(m_sClassNameLength);
    out.writeByte(m_sMethodNameLength);    
  }
  
  void readFromStream(DataInputStream in) throws IOException
  {
    // readUnsignedByte yields 0 to 255, so the cast to short never changes the sign.
    m_sProtocolVersion = (short)in.readUnsignedByte();
    m_sHeaderFlags = (short)in.readUnsignedByte();
    m_iHeaderSize = in.readUnsignedShort();
    m_iCommand = in.readUnsignedShort();
    m_iObjectLifeTimeout = in.readUnsignedShort();
    m_iCharEncoding = in.readUnsignedShort();
    m_sParamCount = (short)in.readUnsignedByte();
    m_sClassNameLength = (short)in.readUnsignedByte();
    m_sMethodNameLength = (short)in.readUnsignedByte();
  }
  
  /**
   * Reads the fields in the same order as the java.io reader, taking the values straight from the
   * unsigned reads of MoDataInputStream.
   */
  void readFromStream(MoDataInputStream in) throws MoException
  {
    m_sProtocolVersion = in.readUnsignedByte();
    m_sHeaderFlags = in.readUnsignedByte();
    m_iHeaderSize = in.readUnsignedShort();
    m_iCommand = in.readUnsignedShort();
    m_iObjectLifeTimeout = in.readUnsignedShort();
    m_iCharEncoding = in.readUnsignedShort();
    m_sParamCount = in.readUnsignedByte();
    m_sClassNameLength = in.readUnsignedByte();
    m_sMethodNameLength = in.readUnsignedByte();
  }

  // members corresponding to the fields in the public routing header
  private short m_sProxyVersion;
  private short m_sProtocolVersion;
  private short m_sHeaderFlags;
  private int m_iHeaderSize;
  private int m_iCommand;
  private int m_iObjectLifeTimeout;
  private int m_iCharEncoding;
  private short m_sParamCount;
  private short m_sClassNameLength;
  private short m_sMethodNameLength;
  private int m_iParamEncryptFlag = 0;
}
