/*
 * Wraps streams in the MoZLib compressor and decompressor with a chosen chunk size and compression
 * level, and copies a whole input stream through them chunk by chunk. Each copy method closes the
 * wrapper stream it opened in a finally block, even on error.
 */
package com.sybase.messaging.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Compressor {

	public Compressor(int iBufSize, int iCompressionLevel) {
		m_iBufSize = iBufSize;
		m_iCompressionLevel = iCompressionLevel;
	}

	public Compressor() {
	}

	/**
	 * The window length is passed as 0 here. Only the decompression stream is given m_iBufSize.
	 */
	public OutputStream getCompressionStream(OutputStream oOut){
		// Passes the maximum window constant and the configured level; m_iBufSize does not affect
		// this stream.
		return new MoZLibOutputStream(oOut, false, MoZLibOutputStream.MAX_LOG2_WINDOW_LENGTH, m_iCompressionLevel);
	}

	public InputStream getDecompressionStream(InputStream oIn) {
		return new MoZLibInputStream(oIn, false, m_iBufSize);
	}

	/**
	 * m_iBufSize must be positive: a zero-length read returns 0, never -1, so the loop would not
	 * end. Each chunk is flushed right after it is written.
	 */
	public void compress(InputStream oIn, OutputStream oOut) throws IOException {
	    OutputStream oOutZ = null;

	    try {
            oOutZ = getCompressionStream(oOut);

            byte[] abytes = new byte[m_iBufSize];
            int iLen = 0;

            // A read of 0 bytes just loops again; only -1 ends the copy.
            while (iLen!=-1) {
            	iLen = oIn.read(abytes, 0, m_iBufSize);
            	if (iLen>0) {
            		oOutZ.write(abytes, 0, iLen);
            		oOutZ.flush();
            	}
            }
	    } finally {
            if (oOutZ != null) {
                oOutZ.close();
            }
	    }
    }

    /**
     * Mirror of compress: decompressed chunks are written to oOut, which is flushed per chunk but
     * not closed here.
     */
    public void decompress(InputStream oIn, OutputStream oOut) throws IOException {
        InputStream oInZ = null;
        try {
            oInZ = getDecompressionStream(oIn);

            byte[] abytes = new byte[m_iBufSize];
            int iLen = 0;

            while (iLen>-1) {
            	iLen = oInZ.read(abytes, 0, m_iBufSize);
            	if (iLen>0) {
                	oOut.write(abytes, 0, iLen);
                	oOut.flush();
            	}
            }
        } finally {
            if (oInZ != null) {
                oInZ.close();
            }
        }
    }

    /**
     * Defaults used by the no-argument constructor.
     */
    private int m_iBufSize = 2048;			// Default Buffer size
    private int m_iCompressionLevel = MoZLibOutputStream.COMPRESSION_BEST;	// Default compression level
}
