/*
 * Contract for controls that hold indexed items, with add, get, bulk replace, clear and prepare.
 * ListItem pairs the text shown with the value returned.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.StringUtilities;

public interface IDialogListItems
{
  public void addItem(ListItem listItem);

  public int getItemCount();

  public ListItem getItem(int index);

  public void prepare();

  public void clearItems();

  public void setItems(ListItem[] items);

  public static class ListItem implements Comparable
  {
    private final String mDisplayedValue;
    private final String mReturnValue;
    private final boolean mExplicitDisplayValue;

    /**
     * Uses the value as display text as well, so the explicit flag is true unless the value is
     * empty.
     */
    public ListItem(String returnValue)
    {
      this(returnValue, returnValue);
    }

    public ListItem(String displayedValue, String returnValue)
    {
      // An empty display text falls back to the return value and clears the explicit flag:
      // ListItem("", "a") shows "a" with the flag false.
      boolean empty = StringUtilities.isEmpty(displayedValue);
      mDisplayedValue = empty ? returnValue : displayedValue;
      mReturnValue = returnValue;
      mExplicitDisplayValue = !empty;
    }

    public String getDisplayedValue()
    {
      return mDisplayedValue;
    }

    public String getReturnValue()
    {
      return mReturnValue;
    }

    public boolean isExplicitDisplayValue()
    {
      return mExplicitDisplayValue;
    }

    @Override
    public int compareTo(Object o)
    {
      if (o instanceof ListItem)
      {
        // Sorts by display text only, so two items with the same display text but different return
        // values compare as 0 yet are not equal. This item sorts before any non-ListItem.
        return mDisplayedValue.compareTo(((ListItem) o).mDisplayedValue);
      }
      return -1;
    }

    @Override
    public int hashCode()
    {
      final int PRIME = 31;
      int result = 1;
      result = PRIME * result + (mDisplayedValue == null ? 0 : mDisplayedValue.hashCode());
      result = PRIME * result + (mReturnValue == null ? 0 : mReturnValue.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // Because the class must match exactly, a subclass instance never equals a ListItem.
      if (ListItem.class != obj.getClass())
        return false;
      ListItem other = (ListItem) obj;
      if (mDisplayedValue == null)
      {
        if (other.mDisplayedValue != null)
          return false;
      } else if (!mDisplayedValue.equals(other.mDisplayedValue))
        return false;
      if (mReturnValue == null)
      {
        if (other.mReturnValue != null)
          return false;
      } else if (!mReturnValue.equals(other.mReturnValue))
        return false;
      return true;
    }

    public String toString()
    {
      return mDisplayedValue;
    }
  }
}
