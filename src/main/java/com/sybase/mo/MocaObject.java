package com.sybase.mo;

/**
 * <b>MocaObject</b> 
 */

abstract public class MocaObject
{
   public MocaObject(String sName)
   {
      m_sName = sName;
   }
   
   /**
    * Retrieves the name of the MOCA Object, as
    * specified in the constructor.
    * @return Object Name
    */
   public String getName() { return m_sName; }
   
   /** 
    * Runs the named method of this object.
    * @param sMethodName   The name of the method that was called
    * @param oParams       List of parameters
    * @throws Exception    
    */
   public abstract void run(String sMethodName, MoParamList oParams) throws Exception;
   
   private String m_sName;
}
