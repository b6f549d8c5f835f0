/*
 * Makes built-in service calls through the execute method inherited from MoObject: an echo,
 * fetching one chunk of stream data held by the server under a cookie, releasing that cookie, and
 * uploading bytes to get a new cookie. Every call except echo first clears the shared parameter
 * list. It then adds its inputs, plus a placeholder flagged true for the value it wants back, runs
 * execute, and reads that placeholder with getParam. Cookies starting with jmo_ go to the JMO
 * object name; all other cookies, and every upload, go to the MO internal object.
 */
package com.sybase.mo;

class MoInternalCalls extends MoObject
{
  // MO and D2C internal MO constant
  static String MO_INTERNAL_CALL_OBJECT               = "MOInternalMO";
  static String MO_INTERNAL_CALL_ECHO                 = "Echo";
  static String MO_INTERNAL_CALL_GET_STREAM_DATA      = "GetStreamData";
  static String MO_INTERNAL_CALL_REMOVE_STREAM_DATA   = "RemoveStreamData";
  static String MO_INTERNAL_CALL_CREATE_STREAM_DATA   = "CreateStreamData";
  static String MO_INTERNAL_CALL_SAVE_D2S_STREAM_DATA = "SaveD2sData";

  static String JMO_INTERNAL_CALL_OBJECT = "jmo:com.sybase.sup.jmo.services.JmoInternal";
  static String JMO_COOKIE_PREFIX                     = "jmo_";
  
  // MO and D2C internal MO field name
  static String MO_INTERNAL_FIELD_MOCA_RETRY_COUNT    = "MIF^MRC";
  static String MO_INTERNAL_FIELD_BINARY_STREAM_COOKIE        = "Cookie";
  static String MO_INTERNAL_FIELD_BINARY_STREAM_START_IDX     = "StartIdx";
  static String MO_INTERNAL_FIELD_BINARY_STREAM_BYTE_COUNT    = "ByteCount";
  static String MO_INTERNAL_FIELD_BINARY_STREAM_RETURN_DATA   = "ReturnData";

  MoInternalCalls(MoConnection conn)
  {
    super(conn);
  }

  /**
   * Uses a fresh options object with a client timeout of 40. Errors reach the caller only as
   * MoException from execute.
   */
  void echo() throws MoException
  {
    MoRequestOptions oRO;

    // short client timeout for the echo request
    oRO = new MoRequestOptions();
    oRO.setClientTimeout(40);
    this.execute(oRO, MoInternalCalls.MO_INTERNAL_CALL_OBJECT,
        MoInternalCalls.MO_INTERNAL_CALL_ECHO);
  }

  MoDataInputStream getResponseStream()
  {
    return m_oResponse.getResponseStream();
  }

  /**
   * Returns the size of the ReturnData binary the server sends back, or 0 when that param is
   * absent. The bytes themselves stay in the param list until the next clearParams. Example:
   * cookie jmo_x, start 0 and 4096 requested goes to the JMO object, and the result is whatever
   * size came back, possibly 0.
   */
  int getStreamData(
      String sCookie, 
      int iStartIdx, 
      int iBytesRequested) throws MoException
  {
    MoRequestOptions oRO;
    int iByteCount;
    String internalCallObjectName;
    
    // A null cookie throws NullPointerException here, before any request is built.
    if (sCookie.startsWith(JMO_COOKIE_PREFIX))
    {
      internalCallObjectName = JMO_INTERNAL_CALL_OBJECT;
    }
    else
    {
      internalCallObjectName = MO_INTERNAL_CALL_OBJECT;
    }
    
    oRO = new MoRequestOptions();
    iByteCount = 0;

    // Clearing first keeps params from an earlier call on this object out of the request.
    clearParams();
    createParam(
        MO_INTERNAL_FIELD_BINARY_STREAM_COOKIE,
        MoDataTypes.DT_STRING, 
        false, 
        sCookie);
    createParam(
        MO_INTERNAL_FIELD_BINARY_STREAM_START_IDX,
        MoDataTypes.DT_INT, 
        false,
        iStartIdx);
    createParam(
        MO_INTERNAL_FIELD_BINARY_STREAM_BYTE_COUNT,
        MoDataTypes.DT_INT, 
        false,
        iBytesRequested);
    // An empty placeholder flagged true; after execute it holds the data read back below.
    createParam(
        MO_INTERNAL_FIELD_BINARY_STREAM_RETURN_DATA,
        MoDataTypes.DT_BINARY, 
        true,
        new byte[0]);
    execute(oRO, internalCallObjectName, MO_INTERNAL_CALL_GET_STREAM_DATA);

    MoParam oParam = getParam(MO_INTERNAL_FIELD_BINARY_STREAM_RETURN_DATA);

    if (oParam != null)
    {
      // update the bytes downloaded if there is an output variable
      // there could be cases of which we receive a empty data stream
      iByteCount = oParam.getBinary().getSize();
    }

    return iByteCount;
  }

  void releaseCookie(String sCookie) throws MoException
  {
    MoRequestOptions oRO;    
    String internalCallObjectName;
    
    if (sCookie.startsWith(JMO_COOKIE_PREFIX))
    {
      internalCallObjectName = JMO_INTERNAL_CALL_OBJECT;
    }
    else
    {
      internalCallObjectName = MO_INTERNAL_CALL_OBJECT;
    }
    
    oRO = new MoRequestOptions();

    clearParams();
    createParam(
        MO_INTERNAL_FIELD_BINARY_STREAM_COOKIE,
        MoDataTypes.DT_STRING, 
        false,
        sCookie);
    execute(oRO, 
        internalCallObjectName, 
        MO_INTERNAL_CALL_REMOVE_STREAM_DATA);
  }
  
  /**
   * Sends the bytes as the ReturnData input together with an empty Cookie placeholder flagged
   * true. Returns the cookie the server fills in, or an empty string when none comes back.
   */
  String createStreamData(byte[] abData, int iLen) throws MoException
  {
    MoRequestOptions oRO = new MoRequestOptions();
    
    clearParams();
    MoBinary oData = new MoBinary(abData);
    this.createParam(MoInternalCalls.MO_INTERNAL_FIELD_BINARY_STREAM_RETURN_DATA,
        MoDataTypes.DT_BINARY, false, oData);
    this.createParam(MoInternalCalls.MO_INTERNAL_FIELD_BINARY_STREAM_COOKIE,
        MoDataTypes.DT_STRING, true, "");

    execute(oRO, MO_INTERNAL_CALL_OBJECT, MO_INTERNAL_CALL_CREATE_STREAM_DATA);

    MoParam oParam = getParam(MO_INTERNAL_FIELD_BINARY_STREAM_COOKIE);
    if (oParam != null)
    {
      return oParam.getString();
    }
    
    return "";
  }
}
