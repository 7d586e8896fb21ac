/*
 * Holds a text anchor made of one horizontal and one vertical position, which the text object uses
 * to offset its lines. It can be built from the two enum values directly, or from two
 * single-character codes that the enums look up. Instances compare by value, and toString writes
 * the anchor in its textual form.
 */
package de.dorrevia.mtext.editor.model.graf;

public class TextStartPosition
{
  private TSPVertical mVertical;
  private TSPHorizontal mHorizontal;

  // /////////////////////////////////////////////////////////////////

  public TextStartPosition()
  {
    // With no arguments, text is anchored at the left horizontally and at the lower side
    // vertically.
    this(TSPHorizontal.TSP_HORIZ_LEFT, TSPVertical.TSP_VERT_LOWER);
  }

  public TextStartPosition(char horiz, char vert)
  {
    // Each character is resolved by its own enum's getByCode, so the codes are not cross-checked.
    getByCode(horiz, vert);
  }

  public TextStartPosition(TSPHorizontal horizontal, TSPVertical vertical)
  {
    mHorizontal = horizontal;
    mVertical = vertical;
  }

  // /////////////////////////////////////////////////////////////////

  /**
   * Returns the horizontal text start position.
   * 
   * @return the horizontal text start position.
   */
  public TSPHorizontal getHorizontal()
  {
    return mHorizontal;
  }

  /**
   * Returns the vertical text start position.
   * 
   * @return the vertical text start position.
   */
  public TSPVertical getVertical()
  {
    return mVertical;
  }

  // //////////////////////////////////////////////////////////////////////////
  // implementation

  private void getByCode(char hcode, char vcode)
  {
    mHorizontal = TSPHorizontal.getByCode(hcode);
    mVertical = TSPVertical.getByCode(vcode);
  }

  @Override
  public String toString()
  {
    // The vertical part comes first, although every constructor takes the horizontal one first.
    return mVertical.toMTextString() + '/' + mHorizontal.toMTextString();
  }

  @Override
  public int hashCode()
  {
    // Both fields feed the hash, matching equals, which compares both fields.
    return mHorizontal.hashCode() * mVertical.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (obj instanceof TextStartPosition == false)
    {
      return false;
    }

    TextStartPosition other = (TextStartPosition)obj;

    // A null field equals only a null field.
    if (mHorizontal == null)
    {
      if (other.mHorizontal != null)
      {
        return false;
      }
    }
    else if (!mHorizontal.equals(other.mHorizontal))
    {
      return false;
    }

    if (mVertical == null)
    {
      if (other.mVertical != null)
      {
        return false;
      }
    }
    else if (!mVertical.equals(other.mVertical))
    {
      return false;
    }

    return true;
  }
}
