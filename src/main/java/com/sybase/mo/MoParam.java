package com.sybase.mo;

import java.io.IOException;
import java.util.Calendar;

/**
 * A single typed value with a name and pass type; the data type code decides which getter may read
 * it and how it is written to and read from the wire.
 */
public final class MoParam
{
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
	private int  m_iDataType = 12;

  /**
   * 0=By Ref
   * 1=By Val
   */
	private short m_shortPassType = MoParameterPassTypes.PT_BY_VAL;

  /**
   * Holds the value for every type except recordsets, which live in m_oRecordset, so a recordset
   * param keeps this null.
   */
  private Object m_oValue = null;
  private MoRecordset m_oRecordset = null;

  //---------------------- MoParam Property Accessors ----------------------

  public void setName(String name) { m_sName = name; }
  public String getName() { return m_sName; }

  public void setDataType(int dataType) { m_iDataType = dataType; }
  public int getDataType() { return m_iDataType; }

  public void setPassType(short passType) { m_shortPassType = passType; }
  public short getPassType() { return m_shortPassType; }


    // ---------------------- MoParam Data Accessors ---------------------------
    public void setString(String string)
    {
        m_iDataType = 0;
        m_oValue = (Object)string;
    }

    public String getString() throws MoException
    {
        String value = null;
    
        // A getter on an undefined (12) param returns the empty value and locks the param to this
        // getter's type; any other mismatched type throws 7006.
        switch (m_iDataType)
        {
            case 0:
            // Type 26 stores the GUID string set by setFragmentGuid, so it reads back as a string.
            case 26:
            {
                // just return what's stored.
                value = (String)m_oValue;
                break;
            }

            // Changing the type here means a later call to a different getter on the same param
            // throws 7006.
            case 12:
                m_iDataType = 0;
                break;

            default:
                throw new MoException(7006);
        }
        return value;
    }


    public void setBoolean(boolean value)
    {
        m_iDataType = 2;
        m_oValue = new Boolean(value);
    }

  public boolean getBoolean() throws MoException
  {
    boolean value = false;

    switch (m_iDataType)
    {
      case 2:
        value = ((Boolean)m_oValue).booleanValue();
        break;

      case 12:
        m_iDataType = 2;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setByteArray(byte[] value)
  {
    m_iDataType = 6;
    m_oValue = new MoBinary(value);
  }


  public MoBinary getBinary() throws MoException
  {
    MoBinary value = null;

    switch (m_iDataType)
    {
      case 6:
      // Types 23, 24 and 25 are also stored as MoBinary, so they share this getter.
      case 23:
      case 24:
      case 25:
        value = ((MoBinary)m_oValue);
        break;

      case 12:
        m_iDataType = 6;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setInt(int value)
  {
    m_iDataType = 7;
    m_oValue = new Integer(value);
  }

  public int getInt() throws MoException
  {
    int value = 0;

    switch (m_iDataType)
    {
      case 7:
        // Unboxing a null value set through setObject would throw NullPointerException here; the
        // same holds for the other primitive getters.
        value = ((Integer)m_oValue);
        break;

      case 12:
        m_iDataType = 7;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setUnsignedInt(long value)
  {
    m_iDataType = 9;
    m_oValue = new Long(value);
  }

  public long getUnsignedInt() throws MoException
  {
    long value = 0;

    switch (m_iDataType)
    {
      case 9:
        value = ((Long)m_oValue);
        break;

      case 12:
        m_iDataType = 9;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setByte(byte value)
  {
    m_iDataType = 21;
    m_oValue = new Byte(value);
  }

  public byte getByte() throws MoException
  {
    byte value = 0;

    switch (m_iDataType)
    {
      case 21:
         value = ((Byte)m_oValue);
        break;

      case 12:
        m_iDataType = 21;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setShort(short value)
  {
    m_iDataType = 8;
    m_oValue = new Short(value);
  }

  public short getShort() throws MoException
  {
    short value = 0;

    switch (m_iDataType)
    {
      case 8:
        value = ((Short)m_oValue);
        break;

      case 12:
        m_iDataType = 8;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setDateTime(Calendar dateTime) throws MoException
  {
    m_iDataType = 14;
    m_oValue = dateTime;
  }

  public Calendar getDateTime() throws MoException
  {
    Calendar value = null;

    switch (m_iDataType)
    {
      case 14:
        value = (Calendar)m_oValue;
        break;

      case 12:
        m_iDataType = 14;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  public void setDataSet(MoRecordset recordset)
  {
    m_iDataType = 11;
    m_oRecordset = recordset;
  }


  public MoRecordset getDataSet() throws MoException
  {
    MoRecordset value = null;

    switch (m_iDataType)
    {
      case 11:
        value = m_oRecordset;
        break;

      case 12:
        m_iDataType = 11;
        break;

      default:
        throw new MoException(7006);
    }
    return value;
  }


  /**
   * Stores the type code and value without checking that they match; a mismatch surfaces later as
   * a ClassCastException in a getter or as a write error.
   */
  public void setObject(int dataType, Object value)
  {
    m_iDataType = dataType;
    m_oValue = value;
  }

  public Object getObject() throws MoException
  {
    // Returns the raw value whatever the type; recordset params return null here because the
    // recordset is held separately.
    return m_oValue;
  }
  
  /**
   * Precondition: the param must already be a fragment (25); it then becomes a fragment GUID (26)
   * holding the string.
   */
  public void setFragmentGuid(String sGuid) throws MoException
  {
	// only a fragment param can take a fragment GUID
	if ( getDataType() != 25 )
		throw new MoException( 7006 );
		
	m_oValue = sGuid;
	m_iDataType = 26;
  }


  /**
        * Writes this param out to a stream of data.
        * @param out the stream to write to
        * @ throws IOException
        * @ throws MoException
        */
        void writeToStream(MoDataOutputStream out) throws IOException,MoException {
            // A param with no value at all goes out as undefined, so no payload is written for it;
            // this permanently changes the stored type.
            if (m_oValue == null && m_oRecordset == null) {
                m_iDataType = 12;
            }

        // object name, method name and request ID params go out without a name
        String sParamName = m_sName;

        switch (m_shortPassType) {
            case MoParameterPassTypes.PT_OBJECT_NAME:
                case MoParameterPassTypes.PT_METHOD_NAME:
                    case MoParameterPassTypes.PT_REQUEST_ID:
                        // These three pass types are sent with a zero-length name, so the header's
                        // name length is 0 for them.
                        sParamName = "";
            break;

            default:
                break;
        }

        MocaLog.getLog().logMessage("writeToStream parameter: name='" + m_sName + "' type=" + m_iDataType + " passtype=" + m_shortPassType, MocaLog.eMocaLogLevel.Everything);

        // The header writes each field as a single byte, so type codes, pass types and name
        // lengths must stay in 0..255; a longer name gets a truncated length.
        MoParamHeader paramHeader = new MoParamHeader((short)m_iDataType, m_shortPassType, (short)sParamName.length());

        paramHeader.writeToStream(out);
        out.writeString(sParamName, (byte)0, false);

        switch (m_iDataType) {
            case 12:
                    break;

                case 0:
                	case 26:
                	case 6:
                    case 7:
                        case 2:
                            case 9:
                            case 21:
                            case 25:
                            case 8:
                            out.writeObject(m_iDataType, m_oValue);
                        break;

                            case 14:
                    out.writeObject(m_iDataType, m_oValue);
                    break;

                case 11:
                    // Only the recordset is written for type 11; m_oValue is ignored.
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
            // Reads only the payload; the caller must already have set the data type from the
            // header, because the type chosen here drives parsing.
            switch (m_iDataType) {
                case 0:
                	case 26:
					
                        case 2:
                            case 21:
                            case 8:
                            case 9:
                            case 7:
                        case 14:
            case 6:
			case 24:
			case 23:
            {
                m_oValue = in.readObject(oParentMoObj, m_iDataType);
                break;
            }

            case 11:
            {
                m_oRecordset = new MoRecordset();
                m_oRecordset.readFromStream(in);
                break;
            }

            case 12:
            {
                m_oValue = null;
                break;
            }

            // A plain fragment (25) can be written but not read back and always fails with 7005.
            case 25:
            {
                throw new MoException(7005);
            }

            default:
                throw new MoException(7005);
        }
    }


  /**
   * Builds a log-friendly description; any getter failure is turned into the returned text instead
   * of being thrown.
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

      switch (m_iDataType)
      {
      case 0:
        sParamInfo = getString();
        break;
      case 26:
          sParamInfo = getString();
          break;
      case 6:
        byte[] abInfo = getBinary().getBytes(); 
        // Decodes the bytes with the platform default charset, so the output is for display only.
        sParamInfo = new String(abInfo);
        break;
      case 2:
        boolean bInfo = getBoolean();
        sParamInfo = new Boolean(bInfo).toString();
        break;
      case 7:
        iInfo = getInt();
        sParamInfo = "" + iInfo;
        break;
      case 9:
        lInfo = getUnsignedInt();
        sParamInfo = "" + lInfo;
        break;
      case 8:
        sInfo = getShort();
        sParamInfo = "" + sInfo;
        break;
      case 21:
        bByteInfo = getByte();
        sParamInfo = "" + bByteInfo;
        break;
      // For an undefined param this prints the raw value or "null" and does not lock the type the
      // way the typed getters do.
      case 12:
          Object oInfo = getObject();
          
          if ( oInfo != null )
            sParamInfo = oInfo.toString();
          else
              sParamInfo = "null";
              
        break;
      case 14:
        Calendar oCalInfo = getDateTime();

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
