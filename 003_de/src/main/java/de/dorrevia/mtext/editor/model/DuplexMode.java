package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

/**
 * Device duplex printing modes.
 */
public enum DuplexMode implements IPropertyValue
{
  /**
   * No duplex printing at all.
   */
  SIMPLEX,
  
  /**
   * Regular duplex printing, turned along the short edge.
   */
  DUPLEX_SHORT_EDGE,
  
  /**
   * Regular duplex printing, turned along the long edge.
   */
  DUPLEX_LONG_EDGE,
  
  /**
   * Semi duplex printing, turned along the short edge.
   */
  SEMI_DUPLEX_SHORT_EDGE,
  
  /**
   * Semi duplex printing, turned along the long edge.
   */
  SEMI_DUPLEX_LONG_EDGE;
  
  /**
   * These ids must equal the constants' declaration order, because getIdent returns ordinal().
   * Reordering or inserting a constant above shifts every id after it.
   */
  public static final int SIMPLEX_ID = 0;
  public static final int DUPLEX_SHORT_EDGE_ID = 1;
  public static final int DUPLEX_LONG_EDGE_ID = 2;
  public static final int SEMI_DUPLEX_SHORT_EDGE_ID = 3;
  public static final int SEMI_DUPLEX_LONG_EDGE_ID = 4;
  
  public int getIdent()
  {
    return ordinal();
  }

  public String getName() 
  {
    return name();
  }
  
  public String getAsString() 
  {
    return name();
  }
  
  /**
   * Derived from the constant name, so renaming a constant changes this string.
   */
  public String toMTextString()
  {
    return CamelCaseUtils.toCamelCase(name());
  }
  
  public boolean isDuplex()
  {
    return isDuplex(this);
  }
  
  /**
   * Only the regular duplex modes count; the semi duplex modes and null give false.
   */
  public static boolean isDuplex(DuplexMode pMode)
  {
    if (pMode == DUPLEX_LONG_EDGE || pMode == DUPLEX_SHORT_EDGE) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Null gives false, because equals is called on the constants.
   */
  public static boolean isSemiDuplex(DuplexMode pMode)
  {
    if (SEMI_DUPLEX_LONG_EDGE.equals(pMode) || SEMI_DUPLEX_SHORT_EDGE.equals(pMode)) {
      return true;
    } else {
      return false;
    }
  }
}
