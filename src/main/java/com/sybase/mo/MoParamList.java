/*
 * Keeps a request's parameters in insertion order in a Vector and indexes them by name in a
 * Hashtable. It also keeps shortcut fields for the return, object-name, method-name and request-ID
 * params. addParam names unnamed special params, rejects other unnamed ones, and routes each param
 * by pass type into its shortcut. removeParam and clear update the Vector, the Hashtable and the
 * shortcuts together. Name lookups and shortcut getters throw MoParamException instead of
 * returning null when nothing is found.
 */
package com.sybase.mo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Ordered list of MoParam objects, also indexed by parameter name.
 */
public final class MoParamList
{
    private MoParam m_ReturnParam;
    private MoParam m_RequestIDParam;
    private MoParam m_ObjectNameParam;
    private MoParam m_MethodNameParam;
    /**
     * Holds the last param added under each name; earlier params with the same name stay only in
     * the Vector.
     */
    private Hashtable m_Hash = new Hashtable( 20 );
    private Vector m_Vector = new Vector();
    
    public void clear()
    {
        m_Hash.clear();
        m_Vector.removeAllElements();
        m_RequestIDParam = m_ReturnParam = m_ObjectNameParam
        = m_MethodNameParam = null;
    }
    
    public MoParam getParamByName( String name ) throws MoParamException { return get( name ); } // alias method
    public MoParam get( String name ) throws MoParamException
    {
        MoParam p = (MoParam)m_Hash.get( name );
        
        if ( p == null )
        {
            MocaLog.getLog().logMessage( "MoParamList.get could not find param", MocaLog.eMocaLogLevel.Normal );
            throw new MoParamException( 1304 );
        }
        
        return p;
    }
    
    /**
     * Each shortcut getter throws rather than return null, so a caller checks for a missing
     * special param by catching MoParamException.
     */
    public MoParam getReturnParam() throws MoParamException 
    { 
        if ( m_ReturnParam == null )
        {
            throw new MoParamException( 1304 );
        }
        return m_ReturnParam;
    }
    
    private void setReturnParam( MoParam p ) throws MoParamException
    {
        if ( p == null )
        {
            throw new MoParamException( 1305 );
        }
        
        m_ReturnParam = p;
    }
    
    public MoParam getObjectNameParam() throws MoParamException
    {
        if ( m_ObjectNameParam == null )
        {
            throw new MoParamException( 1304 );
        }
        return m_ObjectNameParam;
    }
    
    public void setObjectNameParam( MoParam p ) throws MoParamException
    {
        if ( p == null )
        {
            throw new MoParamException( 1305 );
        }
        
        m_ObjectNameParam = p;
    }
    
    public MoParam getMethodNameParam() throws MoParamException
    {
        if ( m_MethodNameParam == null )
        {
            throw new MoParamException( 1304 );
        }
        return m_MethodNameParam;
    }
    
    public void setMethodNameParam( MoParam p ) throws MoParamException
    {
        if ( p == null )
        {
            throw new MoParamException( 1305 );
        }
        
        m_MethodNameParam = p;
    }
    
    public MoParam getRequestIDParam() throws MoParamException
    {
        if ( m_RequestIDParam == null )
        {
            throw new MoParamException( 1304 );
        }
        return m_RequestIDParam;
    }
    
    public void setRequestIDParam( MoParam p ) throws MoParamException
    {
        if ( p == null )
        {
            throw new MoParamException( 1305 );
        }
        
        m_RequestIDParam = p;
    }
    
    /**
   * Returns the number of params in the list.
   * 
   * @param returnCountOnly set to true to count only the by-reference, return and
   * request ID parameters; set to false to count all parameters.
   */
    public int count( boolean returnCountOnly )
    { 
        // Example: one by-value, one by-reference and one return param give 3 for false and 2 for
        // true; object-name and method-name params are not in the return count.
        if ( !returnCountOnly )
        {
            return m_Vector.size();
        }
        
        int result = 0;
        
        for( int i=0, iSize = m_Vector.size(); i<iSize; i++ )
        {
            MoParam p = (MoParam)m_Vector.elementAt( i );
            
            switch ( p.getPassType() )
            {
              case MoParameterPassTypes.PT_BY_REF:
              case MoParameterPassTypes.PT_REQUEST_ID:
              case MoParameterPassTypes.PT_RETURN:
                ++result;
                break;
            }
        }
        return result;
    }
    
    public void addParam( MoParam oParam ) throws MoParamException
    {
        // We'll take care of this here instead of throwing an exception
        
        if ( oParam.getName() == null || oParam.getName().length() == 0 )
        {
            // Only the three special pass types get a default name; an unnamed by-value,
            // by-reference or return param stays unnamed and is rejected just below.
            switch ( oParam.getPassType() )
            {
              case MoParameterPassTypes.PT_OBJECT_NAME:
                oParam.setName( "^$ObjectName" );
                break;
              
              case MoParameterPassTypes.PT_METHOD_NAME:
                oParam.setName( "^$MethodName" );
                break;
              
              case MoParameterPassTypes.PT_REQUEST_ID:
                oParam.setName( "^$RequestID" );
                break;
            }
        }
        
        if ( oParam.getName() == null || oParam.getName().length() == 0 )
        {
            throw new MoParamException( 1310 );
        }
        
        // A second param with an existing name replaces the Hashtable entry, but both stay in the
        // Vector, so elementAt and count still see the earlier one.
        m_Hash.put( oParam.getName(), oParam );
        m_Vector.addElement( oParam );
        
        // A later param of a special pass type replaces the shortcut, while the earlier one
        // remains in the Vector.
        switch ( oParam.getPassType() )
        {
          case MoParameterPassTypes.PT_RETURN:
            setReturnParam( oParam );
            break;
          case MoParameterPassTypes.PT_OBJECT_NAME:
            setObjectNameParam( oParam );
            break;
          case MoParameterPassTypes.PT_METHOD_NAME:
            setMethodNameParam( oParam );
            break;
          case MoParameterPassTypes.PT_REQUEST_ID:
            setRequestIDParam( oParam );
            break;
        }
    }
    
    public void removeParam( MoParam oParam ) throws MoParamException
    {
        // Removal looks the param up by name first and checks its identity afterwards.
        Object p = m_Hash.remove( oParam.getName() );
        
        if ( p == null )
        {
            throw new MoParamException( 1304 );
        }
        
        // a later param of the same name keeps its hash entry
        if ( p != oParam )
        {
            // Example: with A and then B both named "x", removing A pulls B from the Hashtable,
            // finds it is not A, and puts B back.
            m_Hash.put( oParam.getName(), p );
        }
        
        // Example: a param that is not in the list but shares a listed name passes the Hashtable
        // step, has the listed param put back, and fails here.
        if ( !m_Vector.removeElement( oParam ) )
        {
            throw new MoParamException( 1304 );
        }
        
        // the shortcuts no longer point to the removed param
        if ( m_ReturnParam == oParam ) m_ReturnParam = null;
        if ( m_ObjectNameParam == oParam ) m_ObjectNameParam = null;
        if ( m_MethodNameParam == oParam ) m_MethodNameParam = null;
        if ( m_RequestIDParam == oParam ) m_RequestIDParam = null;
    }
    
    /**
     * Indexes the Vector in insertion order, special params included; an index outside 0 to
     * count(false)-1 throws ArrayIndexOutOfBoundsException.
     */
    public MoParam elementAt( int i ) throws ArrayIndexOutOfBoundsException
    {
        return (MoParam)m_Vector.elementAt( i );
    }
}
