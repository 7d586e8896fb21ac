/*
 * Defines the item list behind a list dialog control and the immutable ListItem that each entry
 * holds. Items arrive either one at a time through addItem, with prepare meant to run after the
 * last one, or all at once through setItems. Each ListItem pairs the text shown to the user with
 * the value handed back, and it sorts and prints by the shown text.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.StringUtilities;

/**
 * Interface for a list of items of a list dialog control.
 */
public interface IDialogListItems
{
    void addItem(ListItem item);

    int getItemCount();

    ListItem getItem(int i);

    /**
     * Prepare the items list after all items have been added.
     */
    void prepare();

    void clearItems();

    /**
     * Set all items of the list at once. An implementation should not allow to change the items lateron.
     * 
     * @param items
     *            must not be modified by the client
     */
    void setItems(ListItem[] items);

    /**
     * Uses the raw Comparable type, so compareTo accepts any Object; ordering and toString use the
     * displayed text, while equals and hashCode use both values.
     */
    class ListItem implements Comparable
    {
        private final String mDisplayedValue;
        private final String mReturnValue;
        private final boolean mExplicitDisplayValue;

        public ListItem(final String returnValue)
        {
            // Passing the one value as both arguments makes it shown and returned unchanged.
            this(returnValue, returnValue);
        }

        public ListItem(final String displayedValue, final String returnValue)
        {
            // An empty displayed value falls back to the return value and clears the explicit
            // flag, so ("Apple", "A") shows "Apple" with the flag set, while an empty display with
            // "A" shows "A" with the flag cleared.
            final boolean empty = StringUtilities.isEmpty(displayedValue);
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
        public int compareTo(final Object o)
        {
            if (o instanceof ListItem)
            {
                return mDisplayedValue.compareTo(((ListItem) o).mDisplayedValue);
            }
            // This item sorts before any argument that is not a ListItem.
            return -1;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mDisplayedValue == null) ? 0 : mDisplayedValue.hashCode());
            result = prime * result + ((mReturnValue == null) ? 0 : mReturnValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            // An exact class match is required, so a subclass instance never equals a plain
            // ListItem. The explicit-display flag is not compared, so an item whose display fell
            // back to its return value equals one built with that same text given explicitly.
            if (ListItem.class != obj.getClass())
            {
                return false;
            }
            final ListItem other = (ListItem) obj;
            if (mDisplayedValue == null)
            {
                if (other.mDisplayedValue != null)
                {
                    return false;
                }
            }
            else if (!mDisplayedValue.equals(other.mDisplayedValue))
            {
                return false;
            }
            if (mReturnValue == null)
            {
                if (other.mReturnValue != null)
                {
                    return false;
                }
            }
            else if (!mReturnValue.equals(other.mReturnValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return mDisplayedValue;
        }
    }
}
