package com.sybase.messaging.http;

import com.sybase.mo.MoEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Presents a sequence of streams, added over time, as one stream. The reader blocks until the next
 * stream arrives, and EOS is reported only after the stream added as last has been drained.
 */
public final class CompositeInputStream extends InputStream {

	public CompositeInputStream()
	{
		super();
	}
	
	public CompositeInputStream(int iDataWaitTimeoutMs)
	{
		this();
		m_iDataWaitTimeoutMs = iDataWaitTimeoutMs;
	}

	
	/**
	 * The first add moves the index from -1 to 0, which is the "no stream yet" marker. Setting the
	 * event wakes a reader blocked in read().
	 */
	public synchronized void addStream(InputStream is, boolean bLastStream)
	{
		m_lstStreams.addElement(is);

		if (m_iCurrStreamIdx == -1)
			m_iCurrStreamIdx = 0;
		
		if (bLastStream)
			m_bTerminated = true;
		
		m_evtDataAvailable.set();
	}

	
	/**
	 * The lock is released before waiting so that addStream and setIOException can run. After a
	 * wake-up the method re-enters and checks everything again.
	 */
	public int read() throws IOException {
		
		synchronized(this)
		{
			/////////////////
			// Check for a fatal exception
			if (m_xException != null)
				throw m_xException;
			
			/////////////////
			// Check for EOS
			if (m_bReachedEOS)
				return -1;

			/////////////////
			// Check that we are in range
			if (m_iCurrStreamIdx < 0 || m_iCurrStreamIdx >= m_lstStreams.size())
				// No data yet, do a event reset and wait
			{
				// The event is reset while the lock is held so that a set() from a later addStream
				// is not lost before the wait.
				m_evtDataAvailable.reset();
				
			}
			else
			{
			
				/////////////////
				// Check that we have a real stream
				InputStream is = (InputStream) m_lstStreams.elementAt(m_iCurrStreamIdx);
				if (is == null)
					throw new IOException("Invalid stream index");

				/////////////////
				// Read from the current stream
				int iRead = is.read();

				/////////////////
				// Check if the stream terminated, and advance
				if (iRead == -1)
				{

					// The finished stream is closed and its slot set to null. Landing on a null
					// slot later fails with "Invalid stream index".
					is.close();
					
					m_lstStreams.setElementAt(null, m_iCurrStreamIdx);
					m_iCurrStreamIdx++;
					
					// there is another stream to read from; setting the event makes the wait below
					// return at once, so the next stream is read after the lock is released
					if (m_iCurrStreamIdx < m_lstStreams.size())
						m_evtDataAvailable.set();
					else
					{
						// read last stream
						if (m_bTerminated)
						{
							m_bReachedEOS = true;
							return -1;
						}
						// read was terminated, but no more streams, reset the event, and will wait for the next stream readable
						m_evtDataAvailable.reset();
					}
				}
				else
					return iRead;
			}
		}
		
		/////////////////
		// if we are here, wait for the next stream (at once when it is already queued)
		if (MoEvent.eWaitResults.Ok == m_evtDataAvailable.waitForEvent(m_iDataWaitTimeoutMs))
			return read();

		/////////////////
		// If we are here, the wait timed out
		throw new IOException("Wait for new data timed out");		
	}

	/**
	 * Stores an exception that is thrown by every later read(). It also wakes a blocked reader so
	 * the reader sees it.
	 */
	public synchronized void setIOException(IOException x)
	{
		m_xException = x;
		m_evtDataAvailable.set();
	}
	
	private Vector		m_lstStreams = new Vector();
	private boolean		m_bTerminated = false;
	private int			m_iCurrStreamIdx = -1;
	private MoEvent		m_evtDataAvailable = new MoEvent(true, true);
	/**
	 * Default wait of 300 * 1000 ms, which is five minutes, before read() gives up with a timeout.
	 */
	private int         m_iDataWaitTimeoutMs = 300 * 1000;
	private IOException	m_xException = null;
	private boolean		m_bReachedEOS = false;

}
