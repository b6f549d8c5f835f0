/*
 * Keeps the batch of stored responses that the server queue resends on each post.
 * m_oRequestIDsInBatch lists request IDs in send order, and m_iCountInBatch sums their parameter
 * counts. storeMocaResponse streams the parent's parameter list into a blob in the shared
 * MocaProcessServerQueueStore. getNextMocaResponseToSend takes the oldest ID and parses its stored
 * parameters back into the parent. startNewBatch empties only the in-memory batch, never the
 * store.
 */
package com.sybase.mo;

import com.sybase.mo.persist.MocaProcessServerQueueStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class MocaResponses
{
	MocaResponses( MocaProcessServerQueue oParent )
	{
		m_oParent = oParent;
		m_oMocaQueueStore = MocaProcessServerQueueStore.getInstance();
		m_oRequestIDsInBatch = new Vector( 50 ); //starts small, grows as needed
	}

	void encodeAll()
	{
	}

	void startNewBatch()
	{
		m_oRequestIDsInBatch.removeAllElements();
		m_iCountInBatch = 0;
	}

	int countBatchedParameters()
	{ 
		return m_iCountInBatch;
	}

	void deleteMocaResponse( int iRequestID ) throws MoException
	{
		m_oMocaQueueStore.delete( iRequestID ); 
	}
	void deleteAllMocaResponses( )
	{
		m_oMocaQueueStore.deleteAll();
	}
	/**
	 * Any failure from the store counts as not found. On success the ID is appended to the batch
	 * as a side effect, so repeated calls for the same ID add it repeatedly.
	 */
	boolean findMocaResponse( int iRequestID )
	{
		try
		{
			MocaProcessServerQueueStore.MocaResponse mr = m_oMocaQueueStore.get( iRequestID );	

			m_oRequestIDsInBatch.addElement(new Integer(iRequestID));
			m_iCountInBatch += mr.getParamCount();
			return true;
		} 
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * The ID is removed before its response is parsed, so a response that fails to load is not
	 * retried on the next post.
	 */
	boolean getNextMocaResponseToSend() throws MoException
	{
		if(m_oRequestIDsInBatch.isEmpty())
			return false;
		
		Integer rid = (Integer) m_oRequestIDsInBatch.elementAt(0);
		m_oRequestIDsInBatch.removeElement( rid );
		m_oParent.log( "getNextMocaResponseToSend: " + rid );

		getMocaResponse( rid.intValue() );
		
		return true;
	}

	void getMocaResponse( int iRequestID ) throws MoException
	{
		try
		{	
			MocaProcessServerQueueStore.MocaResponse mr = m_oMocaQueueStore.get( iRequestID );	
			parseMocaResponse(mr);
		}
		catch (MoException moEx)
		{
			// 5618 is rethrown without logging; every other code is logged first.
			if(moEx.getErrorCode()!= 5618)
				m_oParent.log( "getMocaResponse error " + moEx.toString() );
			throw moEx;
		}
	}

    void parseMocaResponse(MocaProcessServerQueueStore.MocaResponse mr) throws MoException
    {
        try
        {    
            m_oParent.parseParamsFromStream(mr.getDataStream(),mr.getParamCount(),	135);
        }
        catch (MoException moEx)
        {
            m_oParent.log( "getMocaResponse error " + moEx.toString() );
            throw moEx;
        }
        catch (Exception x)
        {
            m_oParent.log( "getMocaResponse error " + x.toString() );
            // Non-MoException failures are wrapped as 5636 so callers handle a single exception
            // type.
            throw new MoException(5636,0,x.toString());
        }
    }

	/**
	 * The stream is closed even if writing fails. The ID and its parameter count join the batch
	 * only after the store accepts the response, and IOException is reported as 1311.
	 */
	void storeMocaResponse( int iRequestID ) throws MoException
	{
		try 
		{
			QueueBlob oBlob = new ServerQueueBlob();
			
			OutputStream os = oBlob.openDataOutputStream(); 
			
			// data is streamed into blob
			// stream using protocol expected by server
			try
			{
				m_oParent.streamParamsToDataStream( os, m_oParent.m_oParamList, MoObject.MoStreamDirection.sdResponseStream );
				os.flush();
			}
			finally
			{
				os.close();
			}
            
			MocaProcessServerQueueStore.MocaResponse mr = m_oMocaQueueStore.new MocaResponse( iRequestID, m_oParent.m_oParamList.count(true),  oBlob );
            m_oMocaQueueStore.add( mr );

			// The ID and its count join the batch only once the response is stored.
			m_oRequestIDsInBatch.addElement(new Integer(iRequestID));
			m_iCountInBatch += m_oParent.m_oParamList.count(true);
		}
		catch( IOException e )
		{
			m_oParent.log("storeMocaResponse error" + e.toString());
			throw new MoException( 1311, 0, e.toString() );
		}
		catch (MoException moEx)
		{
			m_oParent.log("storeMocaResponse error" + moEx.toString());
			throw moEx;
		}
	}

	MocaProcessServerQueue m_oParent;
	MocaProcessServerQueueStore m_oMocaQueueStore;
	Vector m_oRequestIDsInBatch; //list of ids in the current batch
	int m_iCountInBatch;		//count of parameters in the current batch
}
