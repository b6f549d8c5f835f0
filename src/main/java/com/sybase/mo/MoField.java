/*
 * Holds a field's name, type code and size; the two-argument constructor sets the size to zero.
 */
package com.sybase.mo;

class MoField 
{
  String m_strFieldName;
  
  int m_iFieldType;
  
  int m_iFieldSize;
  
  MoField(String strFieldName, int iFieldType, int iFieldSize)
  {
    m_strFieldName = strFieldName;
    m_iFieldType = iFieldType;
    m_iFieldSize = iFieldSize;
  }
  
  MoField(String strFieldName, int iFieldType)
  {
    m_strFieldName = strFieldName;
    m_iFieldType = iFieldType;
    m_iFieldSize = 0;
  }
}
