package com.sybase.messaging.traveler;

/**
 Custom exception that contains one additional field, 'error code'
 **/
public final class TmException extends Exception
  {
  /**
   Constructor.
   **/
  public TmException(
    int iErrCode,
    String sMsg
    )
    {
    // The extended error code keeps its NoErr default with this constructor.
    super(sMsg);
    m_iErrCode = iErrCode;
    }

  /**
   Constructor.
   **/
  public TmException(
    int iErrCode,
    TmConstants.eTmExtendedErrorCode eExtendedErrorCode,
    String sMsg
    )
    {
    super(sMsg);
    m_iErrCode = iErrCode;
    m_eExtendedErrorCode = eExtendedErrorCode;
    }
  
  /**
   Returns the error code (whatever that might be in the current implementation).
   **/
  public int getErrCode()
    {
    return m_iErrCode;
    }

  /**
   Returns the extended error code attached to the TmException.
   **/
  public TmConstants.eTmExtendedErrorCode getExtendedErrorCode()
    {
    return m_eExtendedErrorCode;
    }
  
  // Instance variables
  //
  private int m_iErrCode;
  /**
   * Defaults to NoErr so callers never see null unless it is passed in explicitly.
   */
  private TmConstants.eTmExtendedErrorCode m_eExtendedErrorCode = TmConstants.eTmExtendedErrorCode.NoErr;

  private static final long serialVersionUID = 7083476551576050544L;
  }
