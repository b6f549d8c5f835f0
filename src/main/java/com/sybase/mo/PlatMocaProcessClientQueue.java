package com.sybase.mo;

import com.sybase.mo.persist.MocaProcessClientQueueStore;
import com.sybase.mo.persist.MocaProcessServerQueueStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client (device-to-server) queue: queued calls are kept in MocaProcessClientQueueStore,
 * their params in a ClientQueueBlob, until the queue thread sends them.
 */
class PlatMocaProcessClientQueue extends MocaProcessClientQueue
{
	PlatMocaProcessClientQueue(MocaClient oMocaClient, MoConnection oConn)
	{
		super(oMocaClient, oConn);
	}

	/**
	 * Stores the call and its params at once, since the caller reuses its list, then wakes the
	 * queue thread.
	 * 
	 * @return The request id of the queued call.
	 */
	@Override
	int queueAsyncInvoke(String sObjectName, String sMethodName, MoParamList oParams, String sAsyncObjectName) throws MoException
	{
		try
		{
			// The params go into the blob file. The store row keeps only the blob and the param
			// count needed to parse them back.
			QueueBlob oBlob = new ClientQueueBlob();

			OutputStream os = oBlob.openDataOutputStream();
			streamParamsToDataStream(os, oParams, MoStreamDirection.sdRequestStream);
			// The blob is flushed and closed before the row is added, so the queue thread never
			// reads a partly written blob.
			os.flush();
			os.close();

			// The count is stored because parseParamsFromStream needs it to know how many params
			// to read.
			int iRequestID = m_oMocaProcessClientQueueStore.add(new MocaProcessClientQueueStore.MocaRequest(
				sObjectName, sMethodName, sAsyncObjectName, oParams.count(false), oBlob));
			log("queueAsyncInvoke queued RequestID=" + iRequestID + " (" + sObjectName + "." + sMethodName + ")");

			// The event is set only after the row is stored, so the woken thread finds the row.
			m_oQueuedRecordEvent.set();
			return iRequestID;
		}
		catch (IOException e)
		{
			log("queueAsyncInvoke error " + e.toString());
			// Any IOException from the blob or the store is turned into MoException 5655, with the
			// IO error as its text.
			throw new MoException(5655, 0, e.toString());
		}
	}

	/**
	 * Returns the oldest queued request with its params loaded into m_oParamList, or null if
	 * none is queued. A request whose params cannot be read is deleted and the next one taken.
	 */
	@Override
	MocaProcessClientQueueStore.MocaRequest getQueuedRequest()
	{
		while (true)
		{
			// mr is reset on each pass. If getFirst itself fails, mr stays null and the loop ends
			// instead of deleting a request.
			MocaProcessClientQueueStore.MocaRequest mr = null;
			try
			{
				mr = m_oMocaProcessClientQueueStore.getFirst();
				if (mr == null)
					return null;

				InputStream is = mr.getDataStream();
				try
				{
					// 135 creates the params as read, instead of looking them up by name.
					parseParamsFromStream(is, mr.getParamCount(), 135);
				}
				finally
				{
					is.close();
				}
				return mr;
			}
			catch (Exception ex)
			{
				log("getQueuedRequest error " + ex.toString());
				// The failure came before any request was found, so there is nothing to drop.
				// Looping again would repeat the same error.
				if (mr == null)
					return null;
			}

			try
			{
				// Deleting the unreadable request keeps it from blocking the queue. The loop then
				// takes the next request.
				deleteQueuedRequest(mr.getRequestID());
			}
			catch (MoException ex)
			{
				log("getQueuedRequest - failed to delete unreadable request: " + ex.toString());
				// If the delete fails, give up instead of retrying the same request forever.
				return null;
			}
		}
	}

	@Override
	void parseMocaResponse(MocaProcessServerQueueStore.MocaResponse oResponse) throws MoException
	{
		try
		{
			InputStream is = oResponse.getDataStream();
			try
			{
				parseParamsFromStream(is, oResponse.getParamCount(), 135);
			}
			finally
			{
				is.close();
			}
		}
		catch (MoException moEx)
		{
			log("parseMocaResponse error " + moEx.toString());
			// A MoException passes through unchanged. Any other failure, such as an IOException on
			// the stream, becomes 5636.
			throw moEx;
		}
		catch (Exception x)
		{
			log("parseMocaResponse error " + x.toString());
			throw new MoException(5636, 0, x.toString());
		}
	}
}
