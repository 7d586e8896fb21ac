/*
 * Holds a mark on a Ruler as a relative position plus a shift; the absolute position is their sum.
 * The setters return true only when stored state actually changed. setPosition treats its argument
 * as absolute and subtracts the shift, while setValue stores the ParagraphIndents value directly
 * as the relative part. equals and hashCode use only the relative position and the ruler; shift,
 * indeterminate and enabled are ignored.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphIndents;

abstract class AbstractMark implements Mark
{
  // =======================================================================
  // Instance variables
  // =======================================================================

  final Ruler mRuler;
  private int mPosition;
  private int mShift;
  private boolean mIndeterminate;
  private boolean mEnabled = true;

  // =======================================================================
  // Constructors
  // =======================================================================

  abstract void render();

  AbstractMark(Ruler ruler)
  {
    mRuler = ruler;
  }

  AbstractMark(Ruler ruler, int position, int shift)
  {
    mRuler = ruler;
    mPosition = position;
    mShift = shift;
  }

  // =======================================================================
  // Methods
  // =======================================================================

  @Override
  public int getPosition()
  {
    // Example: relative 20 with shift 10 gives 30.
    return mPosition+mShift;
  }

  @Override
  public boolean setPosition(int position, int shift)
  {
    // Compares against the relative form. For instance, setPosition(30, 10) when mPosition is 20
    // and mShift is 10 changes nothing and returns false.
    if(shift == mShift && position-shift == mPosition)
    {
      return false;
    }
    mPosition = position-shift;
    mShift = shift;
    return true;
  }

  @Override
  public int getRelativePosition()
  {
    return mPosition;
  }

  @Override
  public void setPosition(int value)
  {
    // Keeps the current shift. With shift 10, setPosition(50) stores a relative position of 40.
    setPosition(value, mShift);
  }

  public boolean isIndeterminate()
  {
    return mIndeterminate;
  }

  void setIndeterminate(boolean indeterminate)
  {
    mIndeterminate = indeterminate;
  }

  boolean setValue(ParagraphIndents.Value value, int shift)
  {
    // Unlike setPosition, no shift is subtracted; the value's position becomes mPosition as is.
    // The indeterminate flag also counts toward the change check.
    int position  = value.getPosition();
    boolean indeterminate = value.isIndeterminate();

    if(position == mPosition && shift == mShift && indeterminate == mIndeterminate)
    {
      return false;
    }
    mShift = shift;
    mPosition = position;
    mIndeterminate = indeterminate;
    return true;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals, so equal marks always hash alike.
    result = prime * result + mPosition;
    result = prime * result + ((mRuler == null) ? 0 : mRuler.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    if(obj == null)
    {
      return false;
    }
    // Compares exact classes, so marks of different subclasses are never equal, even with the same
    // position and ruler.
    if(getClass() != obj.getClass())
    {
      return false;
    }
    final AbstractMark other = (AbstractMark)obj;
    if(mPosition != other.mPosition)
    {
      return false;
    }
    if(mRuler == null)
    {
      if(other.mRuler != null)
      {
        return false;
      }
    }
    else if(!mRuler.equals(other.mRuler))
    {
      return false;
    }
    return true;
  }

  int getShift()
  {
    return mShift;
  }

  boolean isEnabled()
  {
    return mEnabled;
  }

  void setEnabled(boolean enabled)
  {
    mEnabled = enabled;
  }
}
