package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.TabStop;

import java.util.Arrays;

//-----------------------------------------------------------------------------
/** Implements an immutable container type for tab stop related information used
 * in property pages.
 * 
 */
public class TabStopValues
  {
  private final TabStop[] mTabs;

  //---------------------------------------------------------------------------
  public TabStopValues(TabStop[] tabs)
    {
    // The array is copied, so later changes by the caller do not affect this object. A null array
    // throws NullPointerException. The copy is shallow, so the TabStop objects themselves are
    // shared.
    this(tabs, true);
    }

  //---------------------------------------------------------------------------
  private TabStopValues(TabStop[] tabs,  boolean clone)
    {
    // The uncopied path is used only for arrays freshly built inside this class that nothing else
    // holds.
    mTabs = clone ? tabs.clone() : tabs;
    }

  //---------------------------------------------------------------------------
  @Override
  public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    // Hash and equality go over the array contents element by element, using TabStop.equals, so
    // order matters.
    result = prime * result + Arrays.hashCode(mTabs);
    return result;
    }

  //---------------------------------------------------------------------------
  @Override
  public boolean equals(Object obj)
    {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TabStopValues other = (TabStopValues)obj;
    if (!Arrays.equals(mTabs, other.mTabs))
      return false;
    return true;
    }

  //---------------------------------------------------------------------------
  /** Returns the number of tab stops contained by this container.
   */
  public int getCount()
    {
    return mTabs.length;
    }

  //---------------------------------------------------------------------------
  /** Returns the tab stop at the specified index position.
   * 
   * @param index The index pointing to the required tab stop
   * 
   * @return The tab stop related to the specified index
   */
  public TabStop getTab(int index)
    {
    return mTabs[index];
    }

  //---------------------------------------------------------------------------
  /** Sets the specified tab stop at the passed index position.
   * 
   * @param index The index identifying the tab stop to be changed
   * @param newValue The new value for the tab stop
   * @return A modified tab stop will all tab stops set except the changed one
   */
  public TabStopValues set(int index, TabStop newValue)
    {
    // Returns a new instance and leaves this one unchanged. An index out of range throws
    // ArrayIndexOutOfBoundsException.
    TabStop[] result = mTabs.clone();
    result[index] = newValue;
    
    return new TabStopValues(result, false);
    }

  //---------------------------------------------------------------------------
  public TabStopValues add(TabStop newValue)
    {
    // The new stop is appended at the end. Stops are not sorted by position.
    TabStop[] result = new TabStop[mTabs.length + 1];
    System.arraycopy(mTabs, 0, result, 0, mTabs.length);
    result[result.length - 1] = newValue;
    
    return new TabStopValues(result, false);
    }

  //---------------------------------------------------------------------------
  /** Converts this values object to a MTEXT string representation.
   * 
   * @return The corresponding MText string representation of the represented
   * set of tap stops
   */
  public String toMTextString()
    {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < mTabs.length; i++)
      {
      TabStop.Type type = mTabs[i].getType();
      // Each stop is written as a type marker followed by its position, with no separator. Unknown
      // type ids are written as left stops.
      switch (type.getId())
        {
        case 1: // left
          result.append("<");
          break;

        case 2: // right
          result.append(">");
          break;

        case 3: // center
          result.append("C");
          break;
          
        case 4: // decimal
          result.append("D");
          break;
          
        default:
          result.append("<");
        }
      // The flag passed to twipsToMTextX is false only for right and decimal stops.
      result.append(
        Constants.twipsToMTextX(
          mTabs[i].getPosition(),
          (!TabStop.RIGHT.equals(type) && !TabStop.DECIMAL.equals(type))));
      }
    
    return result.toString();
    }

  //---------------------------------------------------------------------------
  }
