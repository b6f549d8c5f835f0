package com.sybase.mo;

/**
 * <b>MocaAsyncResponse</b> receives the responses to queued asynchronous requests
 * made under its name.
 */

abstract public class MocaAsyncResponse
{
   /**
    * SettingsExchange passes the same name that it sets as the request's async object name. That
    * name is how the reply finds this object.
    */
   public MocaAsyncResponse(String sName)
   {
      m_sName = sName;
   }

   /**
    * Retrieves the name of the object, as specified in the constructor.
    * @return Object Name
    */
   public String getName() { return m_sName; }

   /**
    * Sets the delay before a failed request is retried; -1 means do not retry.
    * @param iSeconds delay in seconds, or -1
    */
   public void setRetryRequestDelay(int iSeconds) { m_iRetryRequestDelay = iSeconds; }

   /**
    * @return the delay in seconds before a failed request is retried, or -1 for no retry
    */
   public int getRetryRequestDelay() { return m_iRetryRequestDelay; }

   /**
    * Called with the response to a queued request.
    * @param iRequestID   The id of the request
    * @param oException   The error, or null on success
    * @param sMethodName  The name of the method that was called
    * @param oParams      The output parameters
    * @throws Exception
    */
   public abstract void response(int iRequestID, MoException oException, String sMethodName, MoParamList oParams) throws Exception;

   private String m_sName;
   /**
    * The default is -1, so a failed request is not retried unless a delay is set.
    */
   private int m_iRetryRequestDelay = -1;
}
