/*
 * Defines a closed set of three shared constants, SET, CLEAR and NOCHANGE, each tied to a Boolean
 * TRUE, FALSE or null. The constructor is private, so only these three exist. Equality and hashing
 * use only the numeric ident.
 */
package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Implements a tri state enum.
 */
public class TriState
{
  private final int mIdent;
  private final String mName;
  private final Boolean mState;

  private TriState(int ident, String name, Boolean state)
  {
    mIdent = ident;
    mName = name;
    mState = state;
  }

  public String toString()
  {
    return "TriState(" + mName + ")";
  }

  public int hashCode()
  {
    return mIdent;  
  }
  
  public boolean equals(Object o)
  {
    if (o instanceof TriState)
    {
      if (((TriState)o).mIdent == mIdent)
      {
        return true;
      }
      return false;
    }
    return false;
  }
  
  public String getName()
  {
    return mName;  
  }
  
  public int getIdent()
  {
    return mIdent;
  }
  
  /**
   * For NOCHANGE, isSet and isClear both return false, because its state is null, and only
   * isNoChange returns true.
   */
  public boolean isSet()
  {
    if (mState != null)
    {
      return mState.booleanValue();
    }
    return false;
  }

  public boolean isClear()
  {
    if (mState != null)
    {
      return !mState.booleanValue();
    }
    return false;
  }
  
  public boolean isNoChange()
  {
    if (mState == null) 
    {
      return true;
    }
    return false;
  }

  public final static TriState SET = new TriState(1, "Set", Boolean.TRUE);

  public final static TriState CLEAR = new TriState(2, "Clear", Boolean.FALSE);

  public final static TriState NOCHANGE = new TriState(3, "NoChange", null);
}
