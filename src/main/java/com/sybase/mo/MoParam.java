/*
 * Holds one named, typed call parameter and moves it to and from the Mo data streams. Each typed
 * setter sets the matching data type and stores the value in one Object slot; recordsets go in a
 * separate MoRecordset slot. Each typed getter checks the type and throws MoException on a
 * mismatch. A getter called on an empty param takes on its own type and returns a default;
 * writeToStream undoes this when no value was ever stored. writeToStream emits a MoParamHeader,
 * then the name, then the value, while readFromStream reads only the value and relies on the data
 * type already being set.
 */
package com.sybase.mo;

import java.io.IOException;
import java.util.Calendar;

public final class MoParam
{
	/**
	 * Starts as the empty string because writeToStream takes its length; a name set to null makes
	 * that call fail unless the pass type blanks the name first.
	 */
	private String m_sName = "";

  /**
   * 0=String
   * 2=Boolean
   * 6=Binary
   * 7=Int
   * 8=Short
   * 9=Unsigned Integer
   * 11=Recordset
   * 12=Undefined
   * 14=DateTime
   * 21=Byte
   * 25=Fragment
   * 26=Fragment GUID
   */
	private int  m_iDataType = MoDataTypes.DT_EMPTY;

  /**
   * 0=By Ref
   * 1=By Val
   */
	private short m_shortPassType = MoParameterPassTypes.PT_BY_VAL;

  /**
   * Holds the boxed scalar, String, MoBinary or Calendar for each type except DT_DATASET; the
   * typed getters cast it, so its class must match m_iDataType.
   */
  private Object m_oValue = null;
  /**
   * Read and written only for DT_DATASET; setDataSet leaves m_oValue as it was, and writeToStream
   * treats the param as empty only when both slots are null.
   */
  private MoRecordset m_oRecordset = null;

  //---------------------- MoParam Property Accessors ----------------------

  public void setName(String name) { m_sName = name; }
  public String getName() { return m_sName; }

  /**
   * Changes only the type tag and leaves the stored value alone, so the caller must keep the tag
   * and the value's class in step.
   */
  public void setDataType(int dataType) { m_iDataType = dataType; }
  public int getDataType() { return m_iDataType; }

  public void setPassType(short passType) { m_shortPassType = passType; }
  public short getPassType() { return m_shortPassType; }


    // ---------------------- MoParam Data Accessors ---------------------------
    public void setString(String string)
    {
        m_iDataType = MoDataTypes.DT_STRING;
        m_oValue = string;
    }

    /**
     * Also accepts DT_D2S_FRAGMENTED_BINARY, because setFragmentGuid stores the GUID there as a
     * String.
     */
    public String getString() throws MoException
    {
        String value = null;
    
        switch (m_iDataType)
        {
            case MoDataTypes.DT_STRING:
            case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
            {
                // just return what's stored.
                value = (String)m_oValue;
                break;
            }

            // Reading an empty param returns a default and claims the param for this type, so a
            // later getter of another type throws; writeToStream resets it to DT_EMPTY if no value
            // was ever stored.
            case MoDataTypes.DT_EMPTY:
                m_iDataType = MoDataTypes.DT_STRING;
                break;

            default:
                throw new MoException(7006);
        }
        return value;
    }


    public void setBoolean(boolean value)
    {
        m_iDataType = MoDataTypes.DT_BOOLEAN;
        m_oValue = new Boolean(value);
    }

  public boolean getBoolean() throws MoException
  {
    boolean value = false;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_BOOLEAN:
        value = ((Boolean)m_oValue).booleanValue();
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_BOOLEAN;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setByteArray(byte[] value)
  {
    m_iDataType = MoDataTypes.DT_BINARY;
    m_oValue = new MoBinary(value);
  }


  /**
   * All four binary types use the MoBinary form, so one cast serves them; an empty param becomes
   * DT_BINARY and yields null.
   */
  public MoBinary getBinary() throws MoException
  {
    MoBinary value = null;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_BINARY:
      case MoDataTypes.DT_COOKIE_BINARY:
      case MoDataTypes.DT_S2D_STREAM_BINARY:
      case MoDataTypes.DT_D2S_STREAM_BINARY:
        value = ((MoBinary)m_oValue);
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_BINARY;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setInt(int value)
  {
    m_iDataType = MoDataTypes.DT_INT;
    m_oValue = new Integer(value);
  }

  public int getInt() throws MoException
  {
    int value = 0;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_INT:
        value = ((Integer)m_oValue);
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_INT;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  /**
   * Kept as a Long, and no range check is made here, so any long is stored as given.
   */
  public void setUnsignedInt(long value)
  {
    m_iDataType = MoDataTypes.DT_UNSIGNED_INT;
    m_oValue = new Long(value);
  }

  public long getUnsignedInt() throws MoException
  {
    long value = 0;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_UNSIGNED_INT:
        value = ((Long)m_oValue);
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_UNSIGNED_INT;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setByte(byte value)
  {
    m_iDataType = MoDataTypes.DT_BYTE;
    m_oValue = new Byte(value);
  }

  public byte getByte() throws MoException
  {
    byte value = 0;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_BYTE:
         value = ((Byte)m_oValue);
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_BYTE;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setShort(short value)
  {
    m_iDataType = MoDataTypes.DT_SHORT;
    m_oValue = new Short(value);
  }

  public short getShort() throws MoException
  {
    short value = 0;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_SHORT:
        value = ((Short)m_oValue);
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_SHORT;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setDateTime(Calendar dateTime) throws MoException
  {
    m_iDataType = MoDataTypes.DT_DATE_TIME;
    m_oValue = dateTime;
  }

  public Calendar getDateTime() throws MoException
  {
    Calendar value = null;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_DATE_TIME:
        value = (Calendar)m_oValue;
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_DATE_TIME;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  /**
   * Stores into the recordset slot only; a value set earlier through another setter stays in
   * m_oValue, but getDataSet and writeToStream no longer read it.
   */
  public void setDataSet(MoRecordset recordset)
  {
    m_iDataType = MoDataTypes.DT_DATASET;
    m_oRecordset = recordset;
  }


  public MoRecordset getDataSet() throws MoException
  {
    MoRecordset value = null;

    switch (m_iDataType)
    {
      case MoDataTypes.DT_DATASET:
        value = m_oRecordset;
        break;

      case MoDataTypes.DT_EMPTY:
        m_iDataType = MoDataTypes.DT_DATASET;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  /**
   * Stores any pair as given, and the typed getters later cast m_oValue by dataType; for example,
   * setObject(DT_INT, "5") makes getInt throw ClassCastException.
   */
  public void setObject(int dataType, Object value)
  {
    m_iDataType = dataType;
    m_oValue = value;
  }

  /**
   * Returns the raw value whatever the type and, unlike the typed getters, does not claim an empty
   * param; for DT_DATASET it returns m_oValue, not the recordset.
   */
  public Object getObject() throws MoException
  {
    return m_oValue;
  }
  
  /**
   * Within this class the required type can only come from setObject or setDataType; the check
   * runs before any change, so a failed call leaves the param untouched.
   */
  public void setFragmentGuid(String sGuid) throws MoException
  {
	// only a fragment param can take a fragment GUID
	if ( getDataType() != MoDataTypes.DT_D2S_STREAM_BINARY )
		throw new MoException( 7006 );
		
	// The GUID replaces the stream value and the type moves to the fragmented form, which
	// getString then returns as a String.
	m_oValue = sGuid;
	m_iDataType = MoDataTypes.DT_D2S_FRAGMENTED_BINARY;
  }


  /**
        * Writes this param out to a stream of data.
        * @param out the stream to write to
        * @ throws IOException
        * @ throws MoException
        */
        void writeToStream(MoDataOutputStream out) throws IOException,MoException {
            // Example: after only getInt() on a new param the type is DT_INT but both slots are
            // null, so the header goes out as DT_EMPTY and no value bytes follow.
            if (m_oValue == null && m_oRecordset == null) {
                m_iDataType = MoDataTypes.DT_EMPTY;
            }

        // object name, method name and request ID params go out without a name
        String sParamName = m_sName;

        // The name is blanked before the header is built, so the header's name length and the
        // written name bytes agree; a PT_METHOD_NAME param named "x" sends length 0 and no name
        // bytes.
        switch (m_shortPassType) {
            case MoParameterPassTypes.PT_OBJECT_NAME:
                case MoParameterPassTypes.PT_METHOD_NAME:
                    case MoParameterPassTypes.PT_REQUEST_ID:
                        sParamName = "";
            break;

            default:
                break;
        }

        MocaLog.getLog().logMessage("writeToStream parameter: name='" + m_sName + "' type=" + m_iDataType + " passtype=" + m_shortPassType, MocaLog.eMocaLogLevel.Everything);

        // The stream order is header, then name, then value, and readers must take them in that
        // order.
        MoParamHeader paramHeader = new MoParamHeader((short)m_iDataType, m_shortPassType, (short)sParamName.length());

        paramHeader.writeToStream(out);
        out.writeString(sParamName, (byte)0, false);

        // DT_COOKIE_BINARY and DT_S2D_STREAM_BINARY are not listed and reach the default, so such
        // params can be read but not written.
        switch (m_iDataType) {
            case MoDataTypes.DT_EMPTY:
                    break;

                case MoDataTypes.DT_STRING:
                	case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
                	case MoDataTypes.DT_BINARY:
                    case MoDataTypes.DT_INT:
                        case MoDataTypes.DT_BOOLEAN:
                            case MoDataTypes.DT_UNSIGNED_INT:
                            case MoDataTypes.DT_BYTE:
                            case MoDataTypes.DT_D2S_STREAM_BINARY:
                            case MoDataTypes.DT_SHORT:
                            out.writeObject(m_iDataType, m_oValue);
                        break;

                            case MoDataTypes.DT_DATE_TIME:
                    out.writeObject(m_iDataType, m_oValue);
                    break;

                case MoDataTypes.DT_DATASET:
                    // Delegates to MoRecordset.writeToStream, which writes its own field headers,
                    // rows and end marker.
                    m_oRecordset.writeToStream(out);
                    break;

                default:
                    throw new MoException(7005);
        }

    }

  /**
              * Reads this param in from a stream of data.
              * @param in the stream
              * @param oParentMoObj - the parent MoObj
              * @exception java.io.IOException - for stream I/O errors
              * @exception MoException
             */
                void readFromStream(MoObject oParentMoObj, MoDataInputStream in) throws IOException,MoException {
            // Reads no header and no name, so m_iDataType must already hold the incoming type
            // before this call.
            switch (m_iDataType) {
                case MoDataTypes.DT_STRING:
                	case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
					
                        case MoDataTypes.DT_BOOLEAN:
                            case MoDataTypes.DT_BYTE:
                            case MoDataTypes.DT_SHORT:
                            case MoDataTypes.DT_UNSIGNED_INT:
                            case MoDataTypes.DT_INT:
                        case MoDataTypes.DT_DATE_TIME:
            case MoDataTypes.DT_BINARY:
			case MoDataTypes.DT_S2D_STREAM_BINARY:
			case MoDataTypes.DT_COOKIE_BINARY:
            {
                m_oValue = in.readObject(oParentMoObj, m_iDataType);
                break;
            }

            case MoDataTypes.DT_DATASET:
            {
                // A fresh MoRecordset is built each time, so any earlier recordset is replaced
                // rather than merged, and m_oValue is left as it was.
                m_oRecordset = new MoRecordset();
                m_oRecordset.readFromStream(in);
                break;
            }

            case MoDataTypes.DT_EMPTY:
            {
                // Nothing is read from the stream for an empty param; only the stored value is
                // cleared.
                m_oValue = null;
                break;
            }

            // Unlike the other binary types, this type can be written but not read back here.
            case MoDataTypes.DT_D2S_STREAM_BINARY:
            {
                throw new MoException(7005);
            }

            default:
                throw new MoException(7005);
        }
    }


  /**
   * Builds a one-line debug description. Each branch calls the getter that matches the current
   * type, so no getter here claims the type. Any exception is returned as text instead of being
   * thrown.
   */
  String paramToString()
  {
    String sParamStr = "";

    try
    {
      String sParamInfo = "";
      int iInfo;
      long lInfo;
      short sInfo;
      byte bByteInfo;

      // DT_DATASET and the binary types without a case leave the data part empty.
      switch (m_iDataType)
      {
      case MoDataTypes.DT_STRING:
        sParamInfo = getString();
        break;
      case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
          sParamInfo = getString();
          break;
      case MoDataTypes.DT_BINARY:
        byte[] abInfo = getBinary().getBytes(); 
        // The bytes are decoded with the platform default charset, so binary that is not text
        // shows as arbitrary characters.
        sParamInfo = new String(abInfo);
        break;
      case MoDataTypes.DT_BOOLEAN:
        boolean bInfo = getBoolean();
        sParamInfo = new Boolean(bInfo).toString();
        break;
      case MoDataTypes.DT_INT:
        iInfo = getInt();
        sParamInfo = "" + iInfo;
        break;
      case MoDataTypes.DT_UNSIGNED_INT:
        lInfo = getUnsignedInt();
        sParamInfo = "" + lInfo;
        break;
      case MoDataTypes.DT_SHORT:
        sInfo = getShort();
        sParamInfo = "" + sInfo;
        break;
      case MoDataTypes.DT_BYTE:
        bByteInfo = getByte();
        sParamInfo = "" + bByteInfo;
        break;
      case MoDataTypes.DT_EMPTY:
          Object oInfo = getObject();
          
          if ( oInfo != null )
            sParamInfo = oInfo.toString();
          else
              sParamInfo = "null";
              
        break;
      case MoDataTypes.DT_DATE_TIME:
        Calendar oCalInfo = getDateTime();

        // A null Calendar throws here, and the catch below returns the exception text instead.
        sParamInfo = oCalInfo.toString();
        break;
      }

	  sParamStr = "Name: "      + m_sName
	            + "; Data type: " + m_iDataType
	            + "; Pass type: " + m_shortPassType
		          + "; Data: "      + sParamInfo;
	}
	catch(Exception x)
	{
	  return "toString exception: " + x.toString();
	}

	return sParamStr;
  }
}
