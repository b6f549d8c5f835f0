package com.sybase.messaging.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Thin wrapper that reads zlib or raw deflate data through the platform Inflater.
 */
class MoZLibInputStream extends InflaterInputStream
{
    /**
     * Creates a ZLib Input Stream wrapped around InputStream
     * @param inputStream the ZLib input stream
     */
    public MoZLibInputStream(InputStream inputStream)
    {
        super(inputStream);
    }

    /**
     * Creates a ZLib Input Stream wrapped around InputStream
     * @param inputStream the ZLib input stream
     */
    public MoZLibInputStream(InputStream inputStream, boolean noWrap)
    {
        // With noWrap true, the stream expects raw deflate data with no zlib header or checksum.
        super(inputStream, new Inflater(noWrap));
    }

    /**
     * Creates a ZLib Input Stream wrapped around InputStream
     * @param inputStream the ZLib input stream
     */
    public MoZLibInputStream(InputStream inputStream, boolean noWrap, int workingBufferSize)
    {
        // workingBufferSize sets the size of the buffer used to read compressed input.
        super(inputStream, new Inflater(noWrap), workingBufferSize);
    }

    /**
     * Also ends the Inflater, which InflaterInputStream leaves open when it was passed in.
     */
    @Override
    public void close() throws IOException
    {
        super.close();
        inf.end();
    }
}
