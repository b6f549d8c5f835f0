package com.sybase.mo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Internal use only - class for efficiency in converting data to/from data
 * serialization format. This overrides ByteArrayOutputStream base class
 * functionality to provide a means to retrieve the internal buffer to avoid the
 * copy done by ByteArrayOutputStream.toByteArray(). Use getByteArray() and
 * size() to get the internal byte array from this object
 */
class MoNoCopyByteArrayOutputStream extends ByteArrayOutputStream
{
  /**
   * Get a reference directly to the internal byte array that is used by this
   * ByteArrayOutputStream
   * 
   * @return A reference to the byte array used by this ByteArrayOutputStream.
   *         Use size() to get how many bytes are represented by the returned
   *         array.
   */
  public byte[] getByteArray()
  {
    return m_abyteBuffer;
  }

  /**
   * The buffer grows only once it is completely full, and then before the byte is stored.
   */
  @Override
  public void write(int iByte)
  {
    if (m_iCurByteCount == m_iBufSize)
    {
      growBuffer();
    }
    m_abyteBuffer[m_iCurByteCount++] = (byte) iByte;
  }

  /**
   * Writes each byte through write(int), which grows the buffer as needed.
   */
  @Override
  public void write(byte[] abBytes, int iOffset, int iLen)
  {
    // Goes one byte at a time so every write passes the growth check; there is no bounds check on
    // iOffset or iLen beyond what array indexing gives.
    for (int i = 0; i < iLen; i++)
    {
      this.write(abBytes[iOffset + i]);
    }
  }

  /**
   * The buffer stays usable after close; the returned array keeps working.
   */
  @Override
  public void close()
  { /* do nothing */
  }

  /**
   * Only the count is cleared; the buffer keeps its grown size and the old bytes stay until they
   * are overwritten.
   */
  @Override
  public void reset()
  {
    m_iCurByteCount = 0;
  }

  @Override
  public int size()
  {
    return m_iCurByteCount;
  }

  @Override
  public byte[] toByteArray()
  {
    byte[] abRet = new byte[m_iCurByteCount];
    System.arraycopy(m_abyteBuffer, 0, abRet, 0, m_iCurByteCount);
    return abRet;
  }

  @Override
  public void writeTo(OutputStream os) throws IOException
  {
    // Writes only the valid prefix; the tail of the buffer beyond the count is garbage.
    os.write(m_abyteBuffer, 0, m_iCurByteCount);
  }

  @Override
  public String toString()
  {
    // Will use default encoding
    return new String(m_abyteBuffer, 0, m_iCurByteCount);
  }

  /**
   * An unsupported encoding yields "" instead of an exception.
   */
  @Override
  public String toString(String sEnc)
  {
    try
    {
      return new String(m_abyteBuffer, 0, m_iCurByteCount, sEnc);
    }
    catch (UnsupportedEncodingException x)
    {
      return "";
    }
  }

  private void growBuffer()
  {
    // Growth runs 1 KB, 2 KB, ... 512 KB (doubled below 500 KB), then adds 100 KB each time: 612
    // KB, 712 KB, and so on.
    if (m_iBufSize < (500 * 1024))
    {
      // Below half a meg, double the size
      m_iBufSize *= 2;
    }
    else
    {
      m_iBufSize += (100 * 1024);
    }
    
    Log.i("MocaLog", "Growing buffer to " + m_iBufSize);
    
    // Allocate a new buffer and copy the old bytes into it
    byte[] abyteNewBuffer = new byte[m_iBufSize];
    System.arraycopy(m_abyteBuffer, 0, abyteNewBuffer, 0, m_iCurByteCount);
    m_abyteBuffer = abyteNewBuffer;
  }

  // Buffer to hold data
  private int m_iBufSize        = 1024;
  private byte[] m_abyteBuffer  = new byte[m_iBufSize];
  private int m_iCurByteCount   = 0;
}
