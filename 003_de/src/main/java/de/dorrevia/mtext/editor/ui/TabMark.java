/*
 * A tab stop marker on a ruler that holds its type, underline style and invisible flag. Drawing is
 * left to the ruler. A visible mark adds one tab value at its section-relative position to the
 * resulting indents. Equality adds the tab type to the superclass check; the underline style and
 * the invisible flag play no part in it.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;

class TabMark extends AbstractMark
  {

  private TabStop.Type mTabType;

  /**
   * An invisible mark is still rendered, with the flag passed to the ruler, but it adds no tab to
   * the indents.
   */
  private boolean mInvisible;

  private UnderlineStyle mUnderlineStyle;

  TabMark(Ruler ruler, TabStop.Type tabType, int position, UnderlineStyle underlineStyle,
    int shift, boolean indeterminate, boolean invisible)
    {
    super(ruler, position, shift);
    mTabType = tabType;
    mUnderlineStyle = underlineStyle;
    setIndeterminate(indeterminate);
    mInvisible = invisible;
    }

  public void render()
    {
    mRuler.drawTabMark(getPosition(), mTabType, isIndeterminate(), mInvisible);
    }

  public TabStop.Type getTabType()
    {
    return mTabType;
    }

  public boolean isInvisible()
    {
    return mInvisible;
    }

  public void setInvisible(boolean invisible)
    {
    mInvisible = invisible;
    }

  @Override
  public void setResultIndents(int leftInset, int sectionLeft, int sectionWidth,
    ParagraphIndents indents)
    {
    // Uses the relative position because the mark measures from the section, as
    // isRelativeToSection states.
    if (!mInvisible)
      {
      indents.addTabulator(new ParagraphIndents.TabValue(getRelativePosition(), mTabType,
        mUnderlineStyle));
      }
    }

  @Override
  public boolean isRelativeToSection()
    {
    return true;
    }

  @Override
  public int hashCode()
    {
    final int prime = 31;
    int result = super.hashCode();
    // A null type adds 0, matching equals, which treats two null types as equal.
    result = prime * result + ((mTabType == null) ? 0 : mTabType.hashCode());
    return result;
    }

  @Override
  public boolean equals(Object obj)
    {
    if (this == obj)
      {
      return true;
      }
    if (!super.equals(obj))
      {
      return false;
      }
    // Exact class comparison, so an instance of any subclass never equals a plain TabMark.
    if (getClass() != obj.getClass())
      {
      return false;
      }
    TabMark other = (TabMark) obj;
    if (mTabType == null)
      {
      if (other.mTabType != null)
        {
        return false;
        }
      }
    else if (!mTabType.equals(other.mTabType))
      {
      return false;
      }
    return true;
    }

  }
