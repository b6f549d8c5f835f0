package com.sybase.messaging.common;

/**
 * Checked exception for platform crypto errors.
 */
public class PlatCryptoException extends Exception
{

  private static final long serialVersionUID = 7083476551576050543L;

  /**
   * Constructors are package-private, so only this package can throw this exception.
   */
  PlatCryptoException()
  {
    super();
  }

  PlatCryptoException(String msg)
  {
    super(msg);
  }

}
