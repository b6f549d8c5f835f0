package com.sybase.mo;

import com.sybase.messaging.common.SharedUtils;
import com.sybase.messaging.http.ServerConnection;
import com.sybase.messaging.traveler.TmConstants;
import com.sybase.messaging.traveler.TmException;
import com.sybase.messaging.traveler.TmPacket;
import com.sybase.messaging.traveler.TmSession;
import com.sybase.mo.persist.MoDataBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * The MocaObject represents a unit of functionality exposed on the MOCA Server
 * that the Moca Client can instantiate and call.
 */
public class MoObject {

		// Used for testing
		protected MoParamList getParamsList() {
			return m_oParamList;
		}
		
		// Used for testing
		protected void setParamsListForTest(MoParamList pl) {
			m_oParamList = pl;
		}
		
		MoConnection m_oConnection;
		protected MoParamList m_oParamList;
		private SyncBoolean m_oAllowRequests = new SyncBoolean(true);
		/**
		 * Param count sent in the header of an await request (command 134) instead of the list
		 * size.
		 */
		int m_iParamCountForAwaitRequest = 0;
		/**
		 * Shared by all instances. It must be set before any D2S streaming call, or execute throws
		 * 5637.
		 */
		protected static MocaClient s_oMocaClientForQueueing = null;
		
		// Parameter names of a D2S stream fragment
		static String MO_INTERNAL_FIELD_D2S_DATA = "Data";
		static String MO_INTERNAL_FIELD_D2S_SEQUENCE_NUM = "SeqNum";
		static String MO_INTERNAL_FIELD_D2S_GUID = "GUID";
		
		// Data type of a byte array parameter on the response stream
		static final int BYTE_ARRAY = 129;
		
		/**
	     * Constructor.
	     * Initializes the object and assigns it to a connection.
		 * @param conn	Connection that this object communicates through.
	     * <br>
	     * <b>Syntax:</b><p>
	     * <code>
	     * &nbsp;&nbsp;MoObject(MoConnection)<br>
	     * </code>
	     */
		protected MoObject(MoConnection conn) {
			m_oConnection = conn;
			m_oParamList = new MoParamList();			
		}
		
		protected void dispose() {}
		
		/**
		 * Creates a new empty parameter of the specified data type on the local machine. 
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 *
		 * @return Returns the newly created parameter.
		 */
		
		
		private MoParam _createParam (
			String name,
			int dataType,
			boolean byRef
		)
		{
			MoParam p = new MoParam();
			p.setName(name);
			p.setDataType(dataType);
			// A by-reference param gets pass type 0, and a by-value param gets 1.
			if (byRef)
			{
				p.setPassType(MoParameterPassTypes.PT_BY_REF);
			}
			else
			{
				p.setPassType(MoParameterPassTypes.PT_BY_VAL);
			}
			
			return p;
		}
			
		/**
		 * Creates a new parameter of type string, 
		 * and initializes it to be the given string data.
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with a string are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        String that initializes the parameter's value.
		 * @return Returns the newly created parameter.
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			String data
		) throws MoException
		{
			
			MoParam p = null;
			// String params only accept data type 0. The other overloads likewise assert their own
			// single type code, failing with 7090 otherwise.
			MoAssert.assertTrue(7090, 
								(dataType == MoDataTypes.DT_STRING));
		
			p = _createParam(name, dataType, byRef);
			p.setString(data);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type boolean
		 * and initializes it to be the given boolean data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with a boolean are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			boolean data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertTrue(7090, (dataType == MoDataTypes.DT_BOOLEAN));
	
			p = _createParam(name, dataType, byRef);  
			p.setBoolean(data);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type int
		 * and initializes it to be the given int data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with an int are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			int data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertTrue(7090, (dataType == MoDataTypes.DT_INT));
			p = _createParam(name, dataType, byRef);
			p.setInt(data);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type short
		 * and initializes it to be the given short data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with an short are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			short data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertTrue(7090, (dataType == MoDataTypes.DT_SHORT));
			p = _createParam(name, dataType, byRef);
			p.setShort(data);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type long
		 * and initializes it to be the given long data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with an long are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			long data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertTrue(7090, dataType == MoDataTypes.DT_UNSIGNED_INT);
			p = _createParam(name, dataType, byRef);
			p.setUnsignedInt(data);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type MocaDataSet
		 * and initializes it to be the given MocaDataSet data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with an MocaDataSet are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			MoRecordset data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertTrue(7090, dataType == MoDataTypes.DT_DATASET);
			p = _createParam(name, dataType, byRef);
			p.setDataSet(data);
			p.setDataType(dataType);
			m_oParamList.addParam(p);
			return p;
		}

		/**
		 * Creates a new parameter of type Calendar
		 * and initializes it to be the given Calendar data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with an Calendar are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			Calendar data
		) throws MoException
		{
	
			MoParam p = null;
			MoAssert.assertNotNull(data);
		
			MoAssert.assertTrue(7090, dataType == MoDataTypes.DT_DATE_TIME);
			p = _createParam(name, dataType, byRef);
			p.setDateTime(data);
			m_oParamList.addParam(p);
			return p;
		} 

		/**
		 * Creates a new parameter of type byte[]
		 * and initializes it to be the given byte array data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with a byte[] are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			byte[] data
		) throws MoException
		{
	
			MoParam p = _createParam(name, dataType, byRef);
			// The byte[], InputStream and Object overloads assert no data type, so the caller's
			// type is stored as given.
			p.setObject(dataType, new MoBinary(data));
			m_oParamList.addParam(p);
			return p;
		} 

		/**
		 * Creates a new parameter of type InputStream
		 * and initializes it to be the given InputStream.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter. Only types that can be represented with a InputStream are valid.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param oStream     Stream that initializes the parameter's value.
		 *
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			InputStream oStream
		) throws MoException
		{
	
			MoParam p = _createParam(name, dataType, byRef);
			p.setObject(dataType, new MoBinary(oStream));
			m_oParamList.addParam(p);
			return p;
		} 
		
		/**
		 * Creates a new parameter of type Object with the given data type.
		 * Initializes it with the given data.
		 *
		 * @param name			  Name of parameter.
		 * @param dataType	  Type of parameter.
		 * @param byRef		  If true the parameter's PassType is set to Referenced.
		 * @param data        Data that initializes the parameter's value. 
		 * @return Returns the newly created parameter. 
		 */
		protected MoParam createParam (
			String name,
			int dataType,
			boolean byRef,
			Object data
		) throws MoException
		{
			MoParam p = _createParam(name, dataType, byRef);
			p.setObject(dataType, data);
			m_oParamList.addParam(p);
			return p;
		}


		/** 
		 * Remove all params from this object.
		 */
		public void clearParams()
		{
			m_oParamList.clear();
		}
				

		/** 
		 * Takes care of D2S streaming data - fragments and then sends the fragments up to the server
		 * @param oRequestOptions Command options to use when executing object invocation.
		 * @throws MoException	if an error occurs during input or output
		 */
		void handleD2sStreaming(MoRequestOptions oRequestOptions) throws MoException
		{
			if (oRequestOptions.getCommand() != 135)
					return;
			
			// Use the right MO variant, for jmo and regular mo commands.
			String internalCallsMethodSaveD2SStreamData = MoInternalCalls.MO_INTERNAL_CALL_SAVE_D2S_STREAM_DATA;
			// Jmo requests save fragments through the jmo internal object, all others through the
			// regular one. The save method name is the same for both.
			String internalCallsObjectName = oRequestOptions.isJmoRequest()?
												MoInternalCalls.JMO_INTERNAL_CALL_OBJECT:
												MoInternalCalls.MO_INTERNAL_CALL_OBJECT;
				
			try
			{
				int iCount = m_oParamList.count(false);
				
				for (int iter = 0; iter < iCount; iter++ )
				{
					MoParam oParam = m_oParamList.elementAt(iter);

					if ( oParam.getDataType() == MoDataTypes.DT_D2S_STREAM_BINARY )
					{					
						// It's a streaming object - fragment it
						// create GUID
						String sGuid = MoBinary.getUidForD2sFragment();
						
						// Get the stream
						MoBinary oBinary = oParam.getBinary();
						if ( null == oBinary)
						{
							// null - throw an exception
							throw new MoException(5659);					
						}
						InputStream oStream = oBinary.getD2sStream();
						if ( null == oStream )
						{
							// null - throw an exception
							throw new MoException(5659);					
						}

						
						
						// 128 KiB is both the threshold for fragmenting at all and the size of
						// every fragment except the last.
						int iMaxFragmentSize = 128 * 1024;	// Max available fragment size in bytes
						byte [] baBuf = new byte[iMaxFragmentSize];
						
						int iReadSize = 0;		// size of the last read portion of data
						int iFragmentSize = 0;	// size of current fragment buffer
						// Read the first fragment to determine if we need to fragment data at all
						do
						{
							// One read may return fewer bytes than asked, so reads repeat until
							// the 128 KiB buffer (131072 bytes) is full or the stream returns -1
							// or 0.
							iReadSize = oStream.read(baBuf, iFragmentSize, iMaxFragmentSize - iFragmentSize);
							if ( iReadSize > 0 )
								iFragmentSize += iReadSize;
						} while(iReadSize > 0 && iFragmentSize < iMaxFragmentSize);
						
						// A stream shorter than one full buffer is sent inline as a plain byte
						// array on the original param, and no fragment calls are made for it; the
						// later stream params in the list are still processed.
						if ( iFragmentSize < iMaxFragmentSize )
						{
							// It's a small stream - there is nothing to fragment
							
							// Set the data to the param
							byte [] baParam = new byte[iFragmentSize];
							System.arraycopy(baBuf, 0, baParam, 0, iFragmentSize);
							oParam.setByteArray(baParam);
							continue;
						}
						else
						{
							long lSeqNum = 1;	// stream fragment sequential number
							int iTotalSize = 0;
							
							// Each fragment goes out as its own synchronous call on a fresh
							// MoObject sharing this connection, carrying Data, SeqNum (starting at
							// 1) and the shared GUID. The loop ends when a read pass yields 0
							// bytes. Example: a 300 KiB stream sends fragments of 128, 128 and 44
							// KiB with sequence numbers 1 to 3.
							while ( iFragmentSize > 0 )
							{
								iTotalSize += iFragmentSize;
								
								// Create param with the fragment data
								MoObject oFrag = new MoObject(m_oConnection);	// We create object for the same connection
								oFrag.clearParams();
								
								byte [] baParam;
								// Only a short final fragment needs a trimmed copy. A full
								// fragment hands over baBuf itself, which the next read then
								// overwrites.
								if (iFragmentSize < iMaxFragmentSize) {
									baParam = new byte[iFragmentSize];
									System.arraycopy(baBuf, 0, baParam, 0, iFragmentSize);
								}
								else {
									baParam = baBuf;
								}
									
								oFrag.createParam(MO_INTERNAL_FIELD_D2S_DATA, MoDataTypes.DT_BINARY, false, baParam);
								oFrag.createParam(MO_INTERNAL_FIELD_D2S_SEQUENCE_NUM, MoDataTypes.DT_UNSIGNED_INT, false, lSeqNum);
								oFrag.createParam(MO_INTERNAL_FIELD_D2S_GUID, MoDataTypes.DT_STRING, false, sGuid);
								
								MocaLog.getLog().logMessage("MoObject.handleD2sStreaming GUID=" + sGuid + " lSeqNum=" + Long.toString(lSeqNum)+ " size: " + Integer.toString(iFragmentSize), MocaLog.eMocaLogLevel.Everything);

								// Each fragment gets a cloned option set, so the command that
								// nested execute writes back into it does not change the caller's
								// options.
								MoRequestOptions oFragRequestOptions = oRequestOptions.clone();
								oFrag.execute(oFragRequestOptions,
									internalCallsObjectName,
									internalCallsMethodSaveD2SStreamData
								);
								
								
								lSeqNum++;
								// Read the next fragment
								iFragmentSize = 0; 
								do
								{
									iReadSize = oStream.read(baBuf, iFragmentSize, iMaxFragmentSize - iFragmentSize);
									if ( iReadSize > 0 )
										iFragmentSize += iReadSize;
								} while(iReadSize > 0 && iFragmentSize < iMaxFragmentSize);
							
							}
							
							MocaLog.getLog().logMessage("MoObject.handleD2sStreaming: fragments: " + Long.toString(lSeqNum-1) + ", guid: " + sGuid + ", size: " + Integer.toString(iTotalSize), MocaLog.eMocaLogLevel.Detailed);
							// The param's fragment GUID becomes "guid^totalBytes". Example: 300
							// KiB gives "guid^307200". iTotalSize is an int, so the total is only
							// exact below 2 GiB.
							sGuid = sGuid + "^";
							sGuid = sGuid + Integer.toString(iTotalSize);
							oParam.setFragmentGuid(sGuid);
						}
					} 
				}
			}
			catch (MoException e)
			{
				MocaLog.getLog().logMessage("MoObject.handleD2sStreaming -- caught MoException - " + e.toString(),
					MocaLog.eMocaLogLevel.Normal);				
				throw e;
			}
			catch (IOException e)
			{
				MocaLog.getLog().logMessage("MoObject.handleD2sStreaming -- caught IOException - " + e.toString(),
					MocaLog.eMocaLogLevel.Normal);				
				throw new MoException(7132, 0, e.getMessage());
			}		
		}

		/** 
		 * Makes a synchronous call to the Moca Server and reads the response
		 * from the server into the parameters of this object.
		 * 
		 * These methods throw a MocaException if the server generates an error.
		 * 
		 * @param oRequestOptions Command options to use when executing object invocation.
		 * @param objectName   Name of the Moca object.
		 * @param methodName   Name of the method inside the Moca object to be executed.
		 * @exception MoException is raised if the call fails or the server returned an error.
		 */
		protected synchronized void execute(
			MoRequestOptions oRequestOptions, 
			String objectName,
			String methodName
		) throws MoException
		{
			// m_oResponse is guarded by m_oAllowRequests, because stopOutstandingRequest may close
			// it from another thread while this call is blocked.
			synchronized (m_oAllowRequests)
			{
				m_oResponse = null;
			}
			
			
			
			/* The following checks to see if the ServerVersionInfo needs to be refreshed.
			 * We only do this if the command is not a D2S streaming command.
			 * 
			 * The ServerVersion information is fetched the first time and
			 * after that only refreshed if it is stale.
			 */

			
			
			if( oRequestOptions.getCommand() != 135 )
			{
				//refresh 
				ServerVersionInfo oSVI = ServerVersionInfo.getInstance();
				int iRefreshPeriod = oSVI.getRefreshPeriod(); // Measured in seconds
				Date dtNow = new Date();
				Date dtLastRefresh = oSVI.getLastRefreshTime();

				// refresh if it was never done or the refresh period has elapsed
				if ((dtLastRefresh == null) || (iRefreshPeriod > 0 && ((dtNow.getTime() - dtLastRefresh.getTime()) > (iRefreshPeriod * 1000)))) // time diff in milliseconds
				{	
					MocaLog.getLog().logMessage("execute:  refreshing stale ServerVersionInfo", MocaLog.eMocaLogLevel.Normal);
					try
					{
						oSVI.refreshVersionInfo();
						MocaLog.getLog().logMessage("got ServerVersionInfo: " + 
								oSVI.getServerVersion() + "," + oSVI.getMoProtocolVersion(), MocaLog.eMocaLogLevel.Normal);						
					}
					catch ( TmException x)
					{
						// log errors, but keep going unless no serverVersion was ever set.
						MocaLog.getLog().logMessage("error retrieving ServerVersionInfo: " + x.getMessage(), 
								MocaLog.eMocaLogLevel.Normal);
						// A failed refresh is tolerated while an earlier server version is still
						// known. With none known, the TM error is converted and thrown, ending the
						// call.
						if( oSVI.getServerVersion() == null )
							ConvertTmExceptionToMoException(x);
						
						MocaLog.getLog().logMessage("current ServerVersionInfo: " + 
								oSVI.getServerVersion() + "," + oSVI.getMoProtocolVersion(), MocaLog.eMocaLogLevel.Normal);
					}					
				}
				
			}
			
			// Switch to the Jmo equivalent of the call when the server supports it.
			boolean isJmoCapable = isServerCapableOf("jmo");
			if ( isJmoCapable )
				{
				MocaLog.getLog().logMessage("execute: Connecting to a Jmo channel capable server", MocaLog.eMocaLogLevel.Everything);

				String sServerVersion = ServerVersionInfo.getInstance().getServerVersion();
				JmoObjectLookup oJmoLookup = JmoObjectLookup.getInstance();
				String[] sMethodObject = oJmoLookup.getJmoEquivalentMethod(methodName,objectName,sServerVersion);
				if (sMethodObject != null) {
					MocaLog.getLog().logMessage("execute: Switching object call from " + objectName + " to " + sMethodObject[1], MocaLog.eMocaLogLevel.Normal);
					methodName = sMethodObject[0];
					objectName = sMethodObject[1];
				}
			}
			
			MocaLog.getLog().logMessage("execute:  objectName='" + objectName + "' " +
					"methodName='" + methodName + "' " +
					"param count(false)=" + m_oParamList.count(false),
					MocaLog.eMocaLogLevel.Detailed);
	
			
			String sTmPath = "tm";
			// A "jmo:" object name is routed to "tm2/<escaped app id>/<name without the 4-char
			// prefix>" rather than "tm". Example: "jmo:Foo" becomes "tm2/<id>/Foo". This needs an
			// app id, and the request is marked as a jmo request.
			if ( objectName.startsWith("jmo:") )
			{
				// Need to set the Request URI appropriately
				if (SharedUtils.getEscapedSupAppId() == null)
				{
					throw new MoException(6912);					
				}

				sTmPath = "tm2/";
				sTmPath += SharedUtils.getEscapedSupAppId();
				sTmPath += "/";
				sTmPath += objectName.substring(4);
				oRequestOptions.setJmoRequest(true);
			}

			
			// D2S  special case
			if ( oRequestOptions.getCommand() == 135 )
			{
				// it's streaming - queue the asynchronous call
				
				if (s_oMocaClientForQueueing == null)
				{
					throw new MoException(5637);
				}

				// The D2S branch queues the call asynchronously through the shared static client,
				// after fragmenting large streams. The only result is the request handle stored in
				// the options.
				handleD2sStreaming(oRequestOptions);
				
				int iRequestHandle = s_oMocaClientForQueueing.queueAsyncInvoke(objectName, methodName, m_oParamList, oRequestOptions.getAsyncObjectName());

				// return the request ID
				oRequestOptions.setRequestID(iRequestHandle);

			}
			else
			{ 
		
				// not D2S special case

				DataOutputStream dout = null;
				MoException oServerException = null;
				ServerConnection oConn = null;
				 
				try
				{
					try
					{
			
						oConn = new ServerConnection(m_oConnection);
						oConn.getInfo().m_iConnTimeoutSecs = oRequestOptions.getClientTimeout();
						oConn.getInfo().m_sSapPassport = oRequestOptions.getSapPassport();
						TmSession oTmSession = new TmSession(oConn);
						
						String sURI = oTmSession.getServerConnection().makeServerRoutingUri("mo/rmi", oRequestOptions.isNoAuthRequest(), oRequestOptions.getSupRequestId());
						
						MocaLog.getLog().logMessage("tm uri:  '" + sURI + "' ", MocaLog.eMocaLogLevel.Detailed);
		
			
						// Start writing to the output stream.
						OutputStream os = 
								oTmSession.startTmMessage(
										"", 
										sTmPath, 
										TmConstants.eCmdId.Data, 
										sURI);
						dout = new DataOutputStream(os);
						
						// The response is published before the allow check, so that
						// stopOutstandingRequest, once it has run, blocks this request. If
						// requests are disallowed the new response is closed by the MoException
						// handler.
						synchronized (m_oAllowRequests)
						{
							m_oResponse = new MoResponse(oConn, oTmSession,null);
							if ( ! m_oAllowRequests.booleanValue())
							{
								throw new MoException(6600);
							}
						}
						
						//
						// if the MoRequestOptions object wasn't 
						// sent, then we should be using the defaults
						// 
						if( oRequestOptions == null )
						{
							oRequestOptions = new MoRequestOptions();
						}
					
						// Longer method names are rejected because the header stores the name
						// length in a short sized for at most 255 chars.
						if (methodName.length() > 255)
						{
							throw new MoException(7091);
						}
					
						//
						// Stream the header
						//
						MoDataOutputStream bufferedStream = new MoDataOutputStream(dout, (byte) 0, false);
						streamHeader(bufferedStream, oRequestOptions, objectName, methodName);
					
						//
						// Stream the params, then load up the next batched
						// command (if any) and stream its params too.
						//
						do
						{
							// Stream out all parameters.
							for( int i = 0; i < m_oParamList.count(false); i++ )
							{
								MoParam cur = m_oParamList.elementAt( i );
								cur.writeToStream( bufferedStream );
							}
								
						} while(loadUpNextBatchedCommand());
							
						MocaLog.getLog().logMessage("execute -- waiting for response", MocaLog.eMocaLogLevel.Detailed);
						//
						// Wait till we get the response back
						// Make sure we don't send out the next message without getting a response.
						//
						
		
						
						TmPacket retPack = oTmSession.endTmMessage(sTmPath); // call blocks here
						
						MocaLog.getLog().logMessage("execute -- done waiting for response", MocaLog.eMocaLogLevel.Detailed);								
						if (retPack.getCmdId().isError())
						{				
							throw new TmException(
									retPack.getCmdId().toInt(),
									retPack.getExtendedErrorCode(),
									"TM Error:" + retPack.getErrorString());
						}
						//
						// Extract the data stream.
						//
						DataInputStream din = new DataInputStream (retPack.getIncomingBodyStream());
						MoDataInputStream responseStream = new MoDataInputStream(din, (byte) 0, false);					
						m_oResponse.setResponseStream(responseStream);
						m_oResponse.readFromStream();
						m_iParamsParsed = 0;
						int numResponseParams = m_oResponse.getParamCount();
						
						//
						// Clear the local params list if the response has no params
						// or is an error or await response.
						//
						if(numResponseParams == 0 || m_oResponse.getCommand() == 108 || m_oResponse.getCommand() == 134)
						{
							clearParams();
						}
						
						//
						// Parse stream.
						//
								
						int eCommand = parseStreamedResponse(oRequestOptions); 
						
						// An error reply leaves the caller's command unchanged. Any other reply
						// command is written back into the options.
						if (eCommand != 108) // not an error response
						{
							// Update the request options with the new command
							oRequestOptions.setCommand(eCommand);
						}
							
						switch(eCommand)
						{
							case 101:
							case 120:
							case 134:
							case 135:
							{
								break;
							}
							
							case 108:
							{
								MoParam param;
								
								// An error reply must carry all four error params. A missing one
								// makes getParamByName fail before the server error is rethrown.
								param = m_oParamList.getParamByName(MoConstants.ERROR_PARAM_ERROR_CODE);	
								int errorCode = param.getInt();
		
								param = m_oParamList.getParamByName(MoConstants.ERROR_PARAM_NATIVE_ERROR_CODE);	
								int nativeErrorCode = param.getInt();
								
								param = m_oParamList.getParamByName(MoConstants.ERROR_PARAM_MESSAGE);	
								String errorMsg = param.getString();
								
								param = m_oParamList.getParamByName(MoConstants.ERROR_PARAM_DETAIL);	
								String errorDetail = param.getString();
								
								oServerException = new MoException(errorCode, nativeErrorCode, errorMsg, errorDetail);
								
								MocaLog.getLog().logMessage("got error from server: " + oServerException.toString(),
										MocaLog.eMocaLogLevel.Normal);
				
								throw oServerException;
							}
							
							default:
							{
								throw new MoException(7092);
							}
						}
					}
					catch (IOException e)
					{
						MocaLog.getLog().logMessage("MoObject.execute -- caught IOException - " + e.toString(),
								MocaLog.eMocaLogLevel.Normal);
						throw new MoException(7132, 0, e.getMessage());
					}
				}
				catch (TmException e)
				{
					// On any failure a pending response is closed under the same lock used by
					// stopOutstandingRequest, so the stream is never closed twice at once.
					if (null != m_oResponse)
					{
						// close the pending response
						synchronized (m_oAllowRequests)
						{
							m_oResponse.close(); 
							m_oResponse = null; 
						}
					}

					MocaLog.getLog().logMessage("MoObject.execute -- caught TM exception - " + 
							String.valueOf(e.getErrCode()) + ":" +
							e.toString(),
							MocaLog.eMocaLogLevel.Normal);
					
					ConvertTmExceptionToMoException(e);
				}
				catch (MoException e)
				{
					MocaLog.getLog().logMessage("MoObject.execute -- caught MoException - " + e.toString(), MocaLog.eMocaLogLevel.Normal);
					
					if (null != m_oResponse)
					{
						// close the pending response
						synchronized (m_oAllowRequests)
						{
							m_oResponse.close(); 
							m_oResponse = null; 
						}
					}

					throw e;
				}
				catch (RuntimeException e)
				{
					MocaLog.getLog().logMessage("MoObject.execute -- caught RuntimeException - " + e.toString(), MocaLog.eMocaLogLevel.Normal);

					if (null != m_oResponse)
					{
						// close the pending response
						synchronized (m_oAllowRequests)
						{
							m_oResponse.close(); 
							m_oResponse = null; 
						}
					}

					throw new MoException(5636, 0, e.toString());
				}
				finally
				{
					// The connection id is released on every path of a non-D2S call, including
					// success and every exception.
					if (oConn != null)
					{
						oConn.releaseConnectionId();
					}
				}
			} // end else
		}
	
	
		// translates a TmException into the matching MoException and throws it
		protected void ConvertTmExceptionToMoException(TmException x) throws MoException
		{
			
			// The extended code is checked first, and the basic command id is only a fallback when
			// the extended code is NoErr or unmapped. Any unmapped id ends as 552. EndSession maps
			// to 6600, the same code used when requests have been stopped.
			int iMoErrCode = 0; 
			TmConstants.eCmdId eErr = TmConstants.eCmdId.fromShort((short)x.getErrCode());
			TmConstants.eTmExtendedErrorCode eExtendedErr = x.getExtendedErrorCode();
			if (eExtendedErr != TmConstants.eTmExtendedErrorCode.NoErr)
			{
				if (eExtendedErr == TmConstants.eTmExtendedErrorCode.GeneralServer)
				{
					iMoErrCode = 574;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.AcmTimeout)
				{
					iMoErrCode = 572;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.WrongUser)
				{
					iMoErrCode = 578;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.WrongDevice)
				{
					iMoErrCode = 579;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.InvalidValCode)
				{
					iMoErrCode = 580;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.DeviceValCheckFailed)
				{
					iMoErrCode = 581;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.CantReadWithoutSend)
				{
					iMoErrCode = 582;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.ClusterNodeOffline)
				{
					iMoErrCode = 558;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.SeqFail)
				{
					iMoErrCode = 550;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.AuthFail)
				{
					iMoErrCode = 551;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.SessionFail)
				{
					iMoErrCode = 552;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadPacket)
				{
					iMoErrCode = 553;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.LicenseFail)
				{
					iMoErrCode = 554;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.NoOwnerChange)
				{
					iMoErrCode = 555;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.MissingDeviceType)
				{
					iMoErrCode = 556;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.MissingDeviceId)
				{
					iMoErrCode = 557;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.NoServer)
				{
					iMoErrCode = 558;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadHeaderLen)
				{
					iMoErrCode = 559;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadPublicHeader)
				{
					iMoErrCode = 560;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.UnknownCmdId)
				{
					iMoErrCode = 561;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.IncompleteDestUrl)
				{
					iMoErrCode = 562;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadCred)
				{
					iMoErrCode = 563;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.GenMemFail)
				{
					iMoErrCode = 564;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadPublicKey)
				{
					iMoErrCode = 565;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadVersion)
				{
					iMoErrCode = 566;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadEncryptedHeaderLen)
				{
					iMoErrCode = 567;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadSymKey)
				{
					iMoErrCode = 568;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.InvalidDest)
				{
					iMoErrCode = 569;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.BadDevId)
				{
					iMoErrCode = 570;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.SessTimeout)
				{
					iMoErrCode = 571;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.AuthTimeout)
				{
					iMoErrCode = 572;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.ScriptStartSessionAbort)
				{
					iMoErrCode = 573;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.TmGeneralServer)
				{
					iMoErrCode = 574;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.ScriptOwnerChangeAbort)
				{
					iMoErrCode = 575;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.TmServerBusy)
				{
					iMoErrCode = 576;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.TmKillPill ||
						 eExtendedErr == TmConstants.eTmExtendedErrorCode.KillPill )
				{
					iMoErrCode = 583;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.LastComError)
				{
					iMoErrCode = 552;
				}
				else if (eExtendedErr == TmConstants.eTmExtendedErrorCode.ServerKeyVerificationFailed)
				{
					iMoErrCode = 584;
				}
			}
			if (iMoErrCode == 0)
			{
				// check for generic ones
				if (eErr == TmConstants.eCmdId.SeqFail)
				{
					iMoErrCode = 550;
				}
				else if (eErr == TmConstants.eCmdId.AuthFail)
				{
					iMoErrCode = 551;
				}
				else if (eErr == TmConstants.eCmdId.SessFail)
				{
					iMoErrCode = 552;
				}
				else if (eErr == TmConstants.eCmdId.BadPacket)
				{
					iMoErrCode = 553;
				}
				else if (eErr == TmConstants.eCmdId.LicenseFail)
				{
					iMoErrCode = 554;
				}
				else if (eErr == TmConstants.eCmdId.NoOwnerChange)
				{
					iMoErrCode = 555;
				}
				else if (eErr == TmConstants.eCmdId.MissingDevType)
				{
					iMoErrCode = 556;
				}
				else if (eErr == TmConstants.eCmdId.MissingDevId)
				{
					iMoErrCode = 557;
				}
				else if (eErr == TmConstants.eCmdId.NoServer)
				{
					iMoErrCode = 558;
				}
				else if (eErr == TmConstants.eCmdId.BadHeaderLen)
				{
					iMoErrCode = 559;
				}
				else if (eErr == TmConstants.eCmdId.BadPublicHeader)
				{
					iMoErrCode = 560;
				}
				else if (eErr == TmConstants.eCmdId.IncompleteDstURL)
				{
					iMoErrCode = 562;
				}
				else if (eErr == TmConstants.eCmdId.BadCred)
				{
					iMoErrCode = 563;
				}
				else if (eErr == TmConstants.eCmdId.GenMemoryFail)
				{
					iMoErrCode = 564;
				}
				else if (eErr == TmConstants.eCmdId.BadPublicKey)
				{
					iMoErrCode = 565;
				}
				else if (eErr == TmConstants.eCmdId.BadVersion)
				{
					iMoErrCode = 566;
				}
				else if (eErr == TmConstants.eCmdId.BadEncryptedHeaderLen)
				{
					iMoErrCode = 567;
				}
				else if (eErr == TmConstants.eCmdId.BadSymKey)
				{
					iMoErrCode = 568;
				}
				else if (eErr == TmConstants.eCmdId.InvalidDestination)
				{
					iMoErrCode = 569;
				}
				else if (eErr == TmConstants.eCmdId.BadDevID)
				{
					iMoErrCode = 570;
				}
				else if (eErr == TmConstants.eCmdId.SessionTimeout)
				{
					iMoErrCode = 571;
				}
				else if (eErr == TmConstants.eCmdId.EndSession)
				{
					iMoErrCode = 6600;
				}
				else
				{
					iMoErrCode = 552;
				}				
			}
			
			throw new MoException(iMoErrCode, 0, x.getMessage());

		}
		
		/**
		 * This implementation does nothing.
		 * Subclasses may override it to load up the next batched command.
		 *
		 */
	
		protected boolean loadUpNextBatchedCommand() {
			return false;
		}
	
		
		public static class MoStreamDirection {
			public static final int sdRequestStream = 0x21;
			public static final int sdResponseStream = 0x22;
		}
	
	
		protected MoDataBuffer streamParamsToDataBuffer(MoParamList oParams, int iDirection) throws IOException, MoException
		{
			MoNoCopyByteArrayOutputStream osBytes = new MoNoCopyByteArrayOutputStream();
			streamParamsToDataStream(osBytes, oParams, iDirection);
			return new MoDataBuffer(osBytes.getByteArray(), osBytes.size());
		}
	
		protected void streamParamsToDataStream(OutputStream osBytes, MoParamList oParams, int iDirection) throws IOException, MoException
		{
			MoDataOutputStream oData = new MoDataOutputStream(osBytes, (byte) 0, false);
		
			for( int i = 0; i < oParams.count(false); i++ )
			{
				MoParam cur = oParams.elementAt( i );
	
				boolean bIncludeParam = true;
	
				if (iDirection == MoStreamDirection.sdResponseStream)
				{
					// The response stream leaves out params with pass types 1, 3 and 4, the
					// by-value and other one-way kinds. The request stream writes every param.
					if (cur.getPassType() == MoParameterPassTypes.PT_BY_VAL || cur.getPassType() == MoParameterPassTypes.PT_OBJECT_NAME || cur.getPassType() == MoParameterPassTypes.PT_METHOD_NAME) 
					{
						bIncludeParam = false;
					}
				}
	
				if (bIncludeParam)
				{
					cur.writeToStream( oData);
				}
			}
		}
	
		protected void parseParamsFromDataBuffer(MoDataBuffer data, int iParamCount, int iCommand) throws MoException, MoParamException
		{
			parseParamsFromStream(new ByteArrayInputStream(data.getArray(), 0, data.getSize()), iParamCount, iCommand);
		}
	
		protected void parseParamsFromStream(InputStream is, int iParamCount, int iCommand) throws MoException, MoParamException
		{
			// clear out parameter list
			m_oParamList.clear();
	
			// create a stream wrapped around the memory stream
			MoDataInputStream bdis = new MoDataInputStream(is, (byte) 0, false);
			try
			{
				// The counter is reset both before and after, so a stored-buffer parse starts from
				// zero and leaves no count behind for moreBatchedCommands().
				m_iParamsParsed = 0;
				parseStream (bdis, iParamCount, iCommand);
			}
			finally
			{
				m_iParamsParsed = 0;
			}
	
		}
	
	
		/**
		 * Gets a parameter from the parameter list.
		 * 
		 * @param name	   Name of the parameter.
		 * @return The found parameter.
		 */
		public MoParam getParam( String name ) throws MoParamException
		{
			return m_oParamList.getParamByName( name );
		}
		
		/**
	     * Gets a parameter from the parameter list.
	     * 
	     * @param index	  parameter index.
	     * @return The parameter at the given index.
	     */
		public MoParam getParamByIndex( int index )
		{
			return m_oParamList.elementAt( index );
		}
		

		 
		/**
		 * Gets the return parameter from the parameter list found on the object.
		 * 
		 * @return The return parameter
		 */
		public MoParam getReturnParam() throws MoParamException
		{
			return m_oParamList.getReturnParam();
		}
		
		/**
	     * Gets the number of parameters on the object.
	     *
	     * @param 	returnCountOnly		Passed on to the parameter list count.
	     * @return 				The number of parameters.
	     */
		public  int getParamCount( boolean returnCountOnly )
		{
			return m_oParamList.count(returnCountOnly);
		}
		
		
		/**
		 * Disallows any further requests and closes the outstanding response, if any.
	     */
		protected void stopOutstandingRequest()
		{
			MocaLog.getLog().logMessage("in stopOutstandingRequest", MocaLog.eMocaLogLevel.Detailed);
			
			// Setting the flag and closing the response under one lock means an execute that
			// publishes its response afterwards sees requests disallowed and fails.
			synchronized (m_oAllowRequests) 
			{
				m_oAllowRequests.setFalse();
								
				try
				{
					if (m_oResponse != null)
					{
						m_oResponse.close();
					}
				}
				catch (Exception ex)
				{
					MocaLog.getLog().logMessage("in stopOutstandingRequest - caught an exception - " + ex.toString(), MocaLog.eMocaLogLevel.Normal);
				}
			}
		}
		
		
		
		
	
		protected void allowRequests()
		{
			synchronized(m_oAllowRequests)
			{
				m_oAllowRequests.setTrue();
			}
		}
		
		
			/** 
			 * Number of params parsed from the current response.
			 */
				private int m_iParamsParsed;
				protected MoResponse m_oResponse;
		
				int parseStreamedResponse(MoRequestOptions requestOptions) throws MoException
				{
					try
					{			
						// Reads the first m_oResponse.getParamCount() params, or stops sooner at a
						// pass type 5 param on an await response. m_iParamsParsed is not reset
						// here, so moreBatchedCommands() compares the running total against that
						// count to decide whether the response stays open.
						parseStream (m_oResponse.getResponseStream(), m_oResponse.getParamCount(), m_oResponse.getCommand());
	
						// Remember the command in a temp
						int iCommand = m_oResponse.getCommand();
	
						//
						// Close the response if we are out of batched responses
						//
						if(!moreBatchedCommands())
						{
							synchronized(m_oAllowRequests)
							{
								if (m_oResponse.getDoNotCloseFlag() == false)
								{
									m_oResponse.close();
									m_oResponse = null;
								}
							}
						}
	
						return iCommand;
	      
					}
					catch (MoException e)
					{
						MocaLog.getLog().logMessage("MoObject.execute -- caught exception - " + e.toString(), MocaLog.eMocaLogLevel.Normal);
						throw new MoException(7132, 0, e.getMessage());
					}
	
				}
			
			boolean moreBatchedCommands()
			{
				//
				// We have more batched commands if we haven't parsed 
				// all of the params from the last command
				//
				if(m_oResponse != null && m_iParamsParsed != m_oResponse.getParamCount())
				{
					return true;
				}
				else
				{
					return false;
				}
			}

	
				private void parseStream(MoDataInputStream responseStream, int iParamCount, int iCommand) throws MoException, MoParamException
				{
					MoParamHeader paramHeader = new MoParamHeader();
					MoParam param = null;
	
					// m_iParamsParsed is a field, not a local, so a later call resumes counting
					// where the previous batched command stopped. Callers reset it to 0 before the
					// first parse of a response.
					while(m_iParamsParsed < iParamCount)
					{
						// An await response stops at a param with pass type 5.
						if (iCommand == 134 &&
							paramHeader.getPassType() == MoParameterPassTypes.PT_REQUEST_ID)
						{
							return;
						}
	
						MocaLog.getLog().logMessage("parseStream parameter " + 
								m_iParamsParsed, MocaLog.eMocaLogLevel.Everything);
	
						// get the param header
						paramHeader.readFromStream(responseStream);
	
						// get the param name
						String paramName = responseStream.readString(paramHeader.getParamNameLength());
	
						// BYTE_ARRAY (129) on the wire is stored locally as type 6, the binary
						// type also used for D2S fragment data. Later code therefore sees one
						// binary type only.
						if (paramHeader.getDataType() == BYTE_ARRAY)
						{
							// byte arrays are handled as binary data
							paramHeader.setDataType((short)MoDataTypes.DT_BINARY);
						}
	
						MocaLog.getLog().logMessage("parseStream parameter name='" + paramName + "' type=" + 
								paramHeader.getDataType() + " passtype=" + paramHeader.getPassType(),
								MocaLog.eMocaLogLevel.Everything);
	
						// Reuse the request's param unless the response brings its own params
						if(
							(
								iCommand != 108 && 
								iCommand != 135 && 
								iCommand != 134
							)
							&& paramHeader.getPassType() != MoParameterPassTypes.PT_RETURN )
						{
							// request must already have the parameter.
							// we should not add it again
							param = m_oParamList.getParamByName (paramName);				
							param.setDataType(paramHeader.getDataType());
							param.setPassType(paramHeader.getPassType());
						}
						else
						{
							// param doesn't exist, create it
							param = new MoParam();
							param.setName(paramName);
							param.setDataType(paramHeader.getDataType());
							param.setPassType(paramHeader.getPassType());
							m_oParamList.addParam(param);
						}
	
						try
						{
							// ...now parse it from the stream!
							param.readFromStream(this, responseStream);
						}
						catch (IOException e)
						{
							MocaLog.getLog().logMessage("MoObject.execute -- caught exception - " + e.toString(), MocaLog.eMocaLogLevel.Normal);
							throw new MoException(7132, 0, e.getMessage());
						}
	
						// Counted only after the param body has been read. A failed read leaves
						// the count at the last complete param.
						m_iParamsParsed++;
					}
		
				}
			
			
			/** 
			 * The proxy version to use in the header of each command.
			 */
				protected short m_sProxyVersion;
	
				void streamHeader(
					MoDataOutputStream out, 
					MoRequestOptions requestOptions, 
					String className,
					String methodName)  
					throws MoException
				{
					MoHeader header = new MoHeader();
	
					header.setProtocolVersion( (short) 12 );
					header.setProxyVersion( m_sProxyVersion );
					
					short headerFlags = 0;
					header.setHeaderFlags( headerFlags );
					header.setCommand( requestOptions.getCommand() );
					header.setCharEncoding( 0xffff );
	
					// An await request announces m_iParamCountForAwaitRequest instead of the list
					// size, so the server may be told fewer params than are written.
					if( requestOptions.getCommand() == 134 )
					{
						header.setParamCount( (short) m_iParamCountForAwaitRequest);
					}
					else
					{
						header.setParamCount( (short) m_oParamList.count(false) );
					}
	
					// Name lengths are cast to short. The 255-char check in execute covers the
					// method name only.
					header.setClassNameLength		( (short) className.length() );
					header.setMethodNameLength	(
						(short) methodName.length() 

					);
	
					header.calculateAndSetHeaderSize(requestOptions);
					header.writeToStream( out );
	
					// stream out the class and method name
					out.writeString(className);                  
					out.writeString(methodName);    
	
				}

		
				/**
				 * Mutable boolean used both as the allow-requests flag and as the lock guarding
				 * m_oResponse. Its methods are not synchronized themselves, so callers hold its
				 * monitor.
				 */
				private static class SyncBoolean {
					private boolean m_bValue;
		
					SyncBoolean( boolean b) {
						m_bValue = b;
					}
					
					public void setTrue() {
						m_bValue = true;
					}
					
					public void setFalse() {
						m_bValue = false;
					}
					
					public boolean booleanValue() {
						return m_bValue;
					}
				}
	
				
		 	  // returns true or false depending on whether the MOCA server is 
		 	  // capable of supporting a certain feature, e.g. "jmo"
		 	  
				public boolean isServerCapableOf(String sFeature)
				{
					return ServerVersionInfo.getInstance().isServerCapableOf(sFeature);
				}
}
