/*
 * Two-valued marker, TOP or BOTTOM, identified by a byte id. Both equals and hashCode use only
 * that id, so the two constants behave like a small enum.
 */
package de.dorrevia.mtext.editor.model;

public class Drift
{
  private Drift(final byte pIdent) 
  { 
    mIdent = pIdent;
  }
  
  
  private final byte mIdent;
  
  
  byte getIdent() 
  {
    return mIdent;
  }
  
  
  static byte TOP_ID = 1;
  public static Drift TOP = new Drift(TOP_ID);

  static byte BOTTOM_ID = 2;
  public static Drift BOTTOM = new Drift(BOTTOM_ID);
  
  public boolean equals(final Object pObject)
  {
    if (!(pObject instanceof Drift)) {
      return false;
    }
    Drift lThat = (Drift)pObject;
    if (lThat.mIdent != mIdent) {
      return false;
    }
    return true;
  }
  
  public int hashCode()
  {
    return mIdent;
  }
}
