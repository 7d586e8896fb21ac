package de.dorrevia.tools.xml.model;

/**
 * Enumeration type for preferred data types.
 * 
 */
public enum PrefferredTextDataType
{
  /**
   * Only these two constants exist.
   */
  TEXT, CDATA
}
