package com.sybase.messaging.traveler;

import com.sybase.messaging.common.PlatformUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 The TmEncryptedBody has the following structure

  <ul>
  <li>MultiByteLong ChunkSize
  <li>ByteArray Chunk (of length ChunkSize)
  <li>repeat above 2 steps until ChunkSize is zero
  </ul>
 **/
public final class TmEncryptedBody
  {
  /**
   Default constructor for outgoing packets.

   setOutgoingBodyStream() must be used to set data.
   **/
  public TmEncryptedBody()
    {
    }

  /**
   Constructor for incoming packets.

   The supplied InputStream will not be marked/reset.
   **/
  public TmEncryptedBody(
    InputStream isIn
    )
    {
    setIncomingBodyStream(isIn);
    }
  
  /**
   Sets the InputStream from which incoming data is read.
   **/
  protected void setIncomingBodyStream(
    InputStream isIn
    )
    {
    m_isBodyIn = isIn;
    }

  /**
   Sets the InputStream from which outgoing data is read.
   **/
  protected void setOutgoingBodyStream(
    InputStream isOut
    )
    {
    m_isBodyOut = isOut;
    }

  /**
   Returns raw data as an InputStream. There is no transformation of data
   other than to extract each chunk from the raw data (i.e. removal of
   chunk-size header).
   **/
  protected InputStream getIncomingUnchunkedData(TmSession oParent) throws TmException
    {
    return new ChunkingInputStream(oParent, m_isBodyIn);
    }

  /**
   Helper class to expose the message body as a Java OutputStream.

   <P>
   This class performs chunking (i.e. the insertion of length header
   before chunked data)
   **/
  static class ChunkingOutputStream extends OutputStream
    {
    /**
     Constructor.
     **/
    ChunkingOutputStream(TmSession oParent, OutputStream osOut) throws IOException
      {
      m_osOut = osOut;
      m_oParentSession = oParent;

      // Pre-build the byte-array portion of the DEFAULT chunk size.
      try
        {
        // Only byte [0] of the encoding is kept, so the block write can emit a full-chunk header
        // as one byte; this holds only while 127 encodes to a single multi-byte value.
        m_byteIntToMbChunkSize = TmUtils.intToMb(DEFAULT_CHUNK_SIZE)[0];
        }
      catch (TmException x)
        {
        throw new IOException(x.getMessage());
        }
      }

    /**
     Writes a byte (as an int) to the output stream.

     <P>
     The 'chunking' is controlled by MAX_CHUNK_SIZE. Once there are
     MAX_CHUNK_SIZE bytes in the write-buffer, the buffer is flushed.
     **/
    public void write(
      int iByte
      ) throws IOException
      {
      // Runtime failures are reported to the request listener as IOExceptions.
      try
        {
        // A full buffer is flushed before the new byte is stored, so a chunk is only written once
        // a further byte arrives or end() is called.
        if (m_iCurByteCount == MAX_CHUNK_SIZE)
          flushChunk();

        m_abyteBuffer[m_iCurByteCount++] = (byte)iByte;
        }
      catch (RuntimeException x)
        {
        // The buffered partial chunk is dropped so a later write cannot emit half-written state.
        m_iCurByteCount = 0;
        IOException ioe = new IOException("Unexpected RuntimeException caught in write(): "  + x.toString());
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, ioe);
        throw ioe;
        }
      catch (IOException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      }

    /**
     Writes a block of bytes to the output stream. Similar to above
     write(int) method, the 'chunking' is controlled by MAX_CHUNK_SIZE.
     **/
    public void write(
      byte abBytes[], 
      int iOffset, 
      int iLen
      ) throws IOException
      {
      try
        {
        // For a very large number of data bytes, we split up the
        // block-write into two.
        if (iLen > 102400)
          {
          int iHalf = iLen/2;
          write(abBytes, iOffset, iHalf);
          write(abBytes, iOffset + iHalf, iLen - iHalf);
          return;
          }

        // At most, we'll have m_iCurByteCount + iLen + (iLen/MAX_CHUNK_SIZE + 1) bytes to write
        int iTmpBufSize = m_iCurByteCount + iLen + (iLen/MAX_CHUNK_SIZE + 1); // Fallback on int division
        // The shared default buffer is reused when big enough, so this stream must not be written
        // from two threads at once.
        byte[] abTmp = iTmpBufSize > m_abDefaultBlockWriteBuffer.length ? 
            new byte[iTmpBufSize] : m_abDefaultBlockWriteBuffer;

        int iCountRemaining = iLen;
        int iTmpIdx = 0;

        // Bytes still needed to complete the partly filled chunk; with 10 buffered this is 117.
        int iChunkCompletionSize = MAX_CHUNK_SIZE - m_iCurByteCount;
        while (iCountRemaining > 0)
          {
          // Only full 127-byte chunks go into the temporary buffer; a shorter tail is kept in the
          // chunk buffer for a later write or end().
          if (iCountRemaining >= iChunkCompletionSize)
            {
            // The optimized case is when we don't have to fill the byte-array buffer. If
            // we have to, though, we fill it and write it out.

            // A faster method of writing out the MB chunk-size.
            abTmp[iTmpIdx++] = m_byteIntToMbChunkSize;

            // Set in the byte-array buffer.
            if (iChunkCompletionSize != MAX_CHUNK_SIZE)
              {
              // We don't need to check m_iCurByteCount == 0 here. There can never be a case where
              // we would not have data that needs to be written (i.e. if we didn't just have data in our 
              // buffer then in this algorithm we didn't append anything to our buffer either).

              // Set our byte buffer's data
              System.arraycopy(m_abyteBuffer, 0, abTmp, iTmpIdx, MAX_CHUNK_SIZE-iChunkCompletionSize);
              // The buffered bytes and the new bytes together form one full chunk behind the
              // single header byte written above.
              iTmpIdx += MAX_CHUNK_SIZE - iChunkCompletionSize;

              m_iCurByteCount = 0;
              }

            // Set the real chunk of data as larger chunks (outside of byte[] buffer)
            System.arraycopy(abBytes, iOffset, abTmp, iTmpIdx, iChunkCompletionSize);
            iOffset += iChunkCompletionSize;
            iTmpIdx += iChunkCompletionSize;
            iCountRemaining -= iChunkCompletionSize;
            }
          else
            {
            // Assembled full chunks are written before the tail is buffered, so the output order
            // matches the input order.
            if (iTmpIdx > 0)
              {
              m_osOut.write(abTmp, 0, iTmpIdx);

              // Keep track of written bytes
              if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
                m_oParentSession.m_oRequestResponseCounts.RequestByteCount += iTmpIdx;

              iTmpIdx = 0;
              }

            if (iCountRemaining > 0)
              {
              System.arraycopy(abBytes, iOffset, m_abyteBuffer, m_iCurByteCount, iCountRemaining);
              m_iCurByteCount += iCountRemaining;
              iCountRemaining = 0;
              }
            }

          // After the first pass every further chunk starts empty and needs a full 127 bytes.
          iChunkCompletionSize = MAX_CHUNK_SIZE;
          }

        // Reached when the input ends exactly on a chunk boundary, where the else branch never
        // ran.
        if (iTmpIdx > 0)
          {
          m_osOut.write(abTmp, 0, iTmpIdx);

          // Keep track of written bytes
          if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
            m_oParentSession.m_oRequestResponseCounts.RequestByteCount += iTmpIdx;

          iTmpIdx = 0;
          }
        }
      catch (RuntimeException x)
        {
        m_iCurByteCount = 0;
        IOException ioe = new IOException("Unexpected RuntimeException caught in write(): "  + x.toString());
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, ioe);
        throw ioe;
        }
      catch (IOException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      }

    /**
     Writes terminaing data to the stream. Namely, flush what chunk data
     is left and write out a chunk size of 0.
     **/
    public void end() throws IOException, TmException
      {
      try
        {
        // Any partial chunk must go out before the zero size, which the reader takes as end of
        // body.
        flushChunk();

        // Done with data, write a chunk size of 0
        TmUtils.intToMb(0, m_osOut);

        // Keep track of written bytes
        if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
          m_oParentSession.m_oRequestResponseCounts.RequestByteCount += 1;

        // On Android, we need to flush 
        if (PlatformUtils.isAndroid())
          {
          m_osOut.flush();
          }
        }
      catch (RuntimeException x)
        {
        m_iCurByteCount = 0;
        IOException ioe = new IOException("Unexpected RuntimeException caught in end(): "  + x.toString());
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, ioe);
        throw ioe;
        }
      catch (IOException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      catch (TmException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      }

    /**
     Flushes the internally-buffered chunk to its destination.
     **/
    private void flushChunk() throws IOException
      {
      // An empty buffer writes nothing, because a zero size here would end the body early.
      if (m_iCurByteCount < 1)
        return;

      try
        {
        // The size byte counts as 1 in RequestByteCount, which assumes sizes up to 127 encode to
        // one byte.
        TmUtils.intToMb(m_iCurByteCount, m_osOut);

        // Keep track of written bytes
        if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
          m_oParentSession.m_oRequestResponseCounts.RequestByteCount += 1;
        }
      catch (TmException x)
        {
        throw new IOException(x.getMessage());
        }

      m_osOut.write(m_abyteBuffer, 0, m_iCurByteCount);

      // Keep track of written bytes
      if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
        m_oParentSession.m_oRequestResponseCounts.RequestByteCount += m_iCurByteCount;

      // The reset comes only after a successful write, so on an IOException the data stays
      // buffered.
      m_iCurByteCount = 0;
      }

    /**
     Calls the underlying stream's flush(), if we're on Android
     **/
    @Override
    public void flush() throws IOException
      {
      // Elsewhere flushing is left to the underlying stream.
      if (PlatformUtils.isAndroid())
        {
        m_osOut.flush();
        }
      }

    // Instance variables
    //
    private OutputStream m_osOut = null;
    /**
     * Holds at most one chunk; write(int) flushes before the index can reach the length.
     */
    private byte[] m_abyteBuffer = new byte[MAX_CHUNK_SIZE];
    private int m_iCurByteCount = 0;
    private byte[] m_abDefaultBlockWriteBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    private byte m_byteIntToMbChunkSize = 0;
    private TmSession m_oParentSession = null;
    }

  /**
   Helper class to abstract the 'chunking decoding' stream - i.e. removing
   the 'length' bytes.

   <P>
   This class performs de-chunking (i.e. the removal of the length header
   before chunked data)
   **/
  static class ChunkingInputStream extends InputStream
    {
    /**
     Constructor.

     <P>
     @param isIn the stream to read from. The stream will never be marked/
     reset.
     **/
    ChunkingInputStream(TmSession oParent, InputStream isIn)
      {
      m_isIn = isIn;
      m_oParentSession = oParent;
      }

    /**
     Reads a single byte.
     **/
    public int read()
    throws IOException
      {
      // Runtime failures are reported to the request listener as IOExceptions.
      try
        {
        // Once end of body is seen, every later read returns -1 without touching the underlying
        // stream.
        if (m_bEOF)
          return -1;

        // Do we need to fill buffer?
        if ((m_iBytesInBuffer == 0) || (m_iCurIdx == m_iBytesInBuffer))
          {
          fillBuffer();
          }

        // If the buffer fill yielded no data, then we're done!
        if (m_iBytesInBuffer == 0)
          {
          m_bEOF = true;
          return -1;
          }

        // Return byte
        return 0xFF & (m_abBuffer[m_iCurIdx++]);
        }
      catch (RuntimeException x)
        {
        // A runtime failure closes the stream for good: state is cleared and later reads return
        // -1.
        m_iBytesInBuffer = 0;
        m_bEOF = true;
        m_iCurIdx = 0;
        IOException ioe = new IOException("Unexpected RuntimeException caught in read(): "  + x.toString());
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, ioe);
        throw ioe;
        }
      catch (IOException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      }

    /**
     Reads a block of data
     **/
    public int read(byte[] abBuf, int iOffset, int iBufSize)
    throws IOException
      {
      // Runtime failures are reported to the request listener as IOExceptions.
      try
        {
        if (m_bEOF)
          return -1;

        // Do we need to fill buffer?
        if ((m_iBytesInBuffer == 0) || (m_iCurIdx == m_iBytesInBuffer))
          {
          fillBuffer();
          }

        // If the buffer fill yielded no data, then we're done!
        if (m_iBytesInBuffer == 0)
          {
          m_bEOF = true;
          return -1;
          }

        // Wow, a block-read.  Let's do that then...
        int iCount = Math.min((m_iBytesInBuffer - m_iCurIdx), iBufSize);
        System.arraycopy(m_abBuffer, m_iCurIdx, abBuf, iOffset, iCount);
        m_iCurIdx += iCount;
        return iCount;
        }
      catch (RuntimeException x)
        {
        m_iBytesInBuffer = 0;
        m_bEOF = true;
        m_iCurIdx = 0;
        IOException ioe = new IOException("Unexpected RuntimeException caught in read(): "  + x.toString());
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, ioe);
        throw ioe;
        }
      catch (IOException x)
        {
        TmSession.callRequestListener(m_oParentSession, TmSession.EVT_INTERRUPTED, x);
        throw x;
        }
      }

    /**
     Fills the internal buffer with chunk data until it is nearly full
     or the terminating chunk has been read.
     **/
    private void fillBuffer() throws IOException
      {
      // The previous contents are discarded; callers refill only after consuming everything.
      m_iBytesInBuffer = 0;
      m_iCurIdx = 0;

      // No more data to read?
      if (m_bNoMoreChunks)
        {
        m_bEOF = true;
        return;
        }

      boolean bDone = false;
      // Several chunks are gathered per fill to cut down on calls to the caller's reads.
      while (!bDone)
        {
        int iChunkCount = 0;

        try
          {
          // ResponseByteCount adds 1 for the size, which matches only single-byte encodings.
          iChunkCount = TmUtils.mbToInt(m_isIn);
          
          // Keep track of read bytes
          if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
            m_oParentSession.m_oRequestResponseCounts.ResponseByteCount += 1;
          }
        catch (TmException x)
          {
          throw new IOException(x.getMessage());
          }

        // A zero or negative size ends the body; the listener gets event 4 and no further chunk
        // sizes are read.
        if (iChunkCount > 0)
          {
          // Fill buffer until we have enough data read
          while (iChunkCount > 0)
            {
            // Cache the length of our buffer
            int iBufLen = m_abBuffer.length;

            // A chunk count that doesn't fit into the remaining buffer
            // is treated as data corruption.
            if (m_iBytesInBuffer + iChunkCount > iBufLen)
              throw new IOException("Data corruption: ChunkCount(" + iChunkCount + ") + BytesInBuffer(" + m_iBytesInBuffer + " ) > buffer length (" + iBufLen + " )");

            // Get a buffer's worth of data
            // A short read is allowed; the loop repeats until the whole chunk is in the buffer.
            int iRead = m_isIn.read(m_abBuffer, m_iBytesInBuffer, iChunkCount);
            if (iRead == -1)
              throw new IOException("Unexpected end of stream");

            // Adjust byte count (# buffered and # read so far)
            m_iBytesInBuffer += iRead;
            iChunkCount -= iRead;

            // Keep track of read bytes
            if (m_oParentSession != null && m_oParentSession.m_oRequestResponseCounts != null)
              m_oParentSession.m_oRequestResponseCounts.ResponseByteCount += iRead;
            }
          }
        else
          {
          // Nothing to read
          TmSession.callRequestListener(
            m_oParentSession,
            TmSession.EVT_END_RESP,
            null);

          m_bNoMoreChunks = true;
          bDone = true;
          }

        // Stop once another maximum-size chunk might not fit
        if (m_iBytesInBuffer >= BUFSIZE - MAX_CHUNK_SIZE)
          bDone = true;
        }
      }

    // Constants
    //
    private final int BUFSIZE = 2048;

    // Members
    //
    private InputStream m_isIn = null;
    byte m_abBuffer[] = new byte[BUFSIZE];
    int m_iBytesInBuffer = 0;
    int m_iCurIdx = 0;
    boolean m_bEOF = false;
    boolean m_bNoMoreChunks = false;
    private TmSession m_oParentSession = null;
    }

  /**
   Copies the outgoing body stream to the given output stream.
   **/
  protected void toOutgoingBytes(
    OutputStream os
    ) throws TmException
    {
    final int OUTGOING_BYTES_BUFSIZE = 2048;
    try
      {
      byte[] buf = new byte[OUTGOING_BYTES_BUFSIZE];
      int iRead = 0;
      // The whole body is copied until the source reports end of stream; the output is not flushed
      // or closed.
      while ((iRead = m_isBodyOut.read(buf)) != -1)
        {
        os.write(buf, 0, iRead);
        }
      }
    catch (IOException x)
      {
      // Any I/O failure is reported as a bad-packet command error.
      throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), x.getMessage());
      }
    }

  /**
   Sets whether this class is used by a server.
   **/
  protected void setServerProtocol(boolean bUseServerProtocol)
    {
    m_bServerProtocol = bUseServerProtocol;
    }

  // Member variables.
  //
  private InputStream m_isBodyIn = new ByteArrayInputStream(new byte[0]);
  private InputStream m_isBodyOut = new ByteArrayInputStream(new byte[0]);

  // The chunk size (i.e. for final chunk of outgoing data). A size
  // that is too small (i.e. 1 byte) will result in terrible performance
  // due to many synchronous I/O's.
  //
  protected static final int DEFAULT_CHUNK_SIZE = 127;
  /**
   * A 127 size fits in one multi-byte byte, which the single-byte size handling in both streams
   * relies on.
   */
  protected static final int MAX_CHUNK_SIZE = 127;
  
  // We'll use 5KB from buffer by default for block writes
  //
  private static final int DEFAULT_WRITE_BUFFER_SIZE = 5 * 1024; 
  
  // Whether this is to be used by a server.
  //
  protected boolean m_bServerProtocol = false;
  }
