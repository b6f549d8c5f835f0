package com.sybase.messaging.common;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Thin wrapper that writes zlib or raw deflate data through the platform Deflater.
 */
class MoZLibOutputStream extends DeflaterOutputStream
{
    public static final int COMPRESSION_BEST = Deflater.BEST_COMPRESSION;
    public static final int COMPRESSION_NONE = Deflater.NO_COMPRESSION;
    /**
     * Kept for callers of the three-argument constructors; Deflater has no window size setting, so
     * this value is never used.
     */
    public static final int MAX_LOG2_WINDOW_LENGTH = 0;
    public static final int BUFSIZE = 2048;

    /**
     * Creates a ZLib Output Stream wrapped around OutputStream
     * @param outputStream the ZLib Output Stream to wrap
     */
    public MoZLibOutputStream(OutputStream outputStream)
    {
        super(outputStream);
    }

    public MoZLibOutputStream(OutputStream outputStream, boolean noWrap)
    {
        // Uses the default compression level and a 2048-byte buffer.
        super(outputStream, new Deflater(Deflater.DEFAULT_COMPRESSION, noWrap), BUFSIZE);
    }

    // the window length is ignored
    public MoZLibOutputStream(OutputStream outputStream, boolean noWrap,
        int maxLog2WindowLength)
    {
        super(outputStream, new Deflater(Deflater.DEFAULT_COMPRESSION, noWrap), BUFSIZE);
    }

    public MoZLibOutputStream(OutputStream outputStream, boolean noWrap,
        int maxLog2WindowLength, int compressionValue)
    {
        // compressionValue is passed straight to Deflater, so it must be a valid level, such as
        // COMPRESSION_NONE through COMPRESSION_BEST.
        super(outputStream, new Deflater(compressionValue, noWrap), BUFSIZE);
    }

    /**
     * Also ends the Deflater, which DeflaterOutputStream leaves open when it was passed in.
     */
    @Override
    public void close() throws IOException
    {
        super.close();
        def.end();
    }
}
