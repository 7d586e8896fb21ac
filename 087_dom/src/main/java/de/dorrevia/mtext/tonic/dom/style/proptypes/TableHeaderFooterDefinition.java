/*
 * Holds one table header or footer setting: the element, a row count and an occurrence, where the
 * element's type decides whether the occurrence is read as a header or a footer choice.
 * getOccurrenceIndex and getOccurrence(int) translate between that occurrence and a position from
 * 0 to 2 in both directions, so getOccurrence(getOccurrenceIndex()) gives back the stored value.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableHeader;

public class TableHeaderFooterDefinition
{
    private int mRows;
    private TableElement mHeader;
    private TableHeaderFooterOccurrence mOccurrence;
    
    public TableHeaderFooterDefinition(int rows, TableElement header, TableHeaderFooterOccurrence occurrence)
    {
        mRows = rows;
        mHeader = header;
        mOccurrence = occurrence;
    }

    public TableElement getHeaderFooter()
    {
        return mHeader;
    }

    public int getRowsNumber()
    {
        return mRows;
    }

    public void setRows(int rows)
    {
        mRows = rows;
    }

    public TableHeaderFooterOccurrence getOccurrence()
    {
        return mOccurrence;
    }

    public boolean isHeader()
    {
        // Any element that is not a TableHeader is treated as a footer by the index mappings
        // below.
        return mHeader instanceof TableHeader;
    }

    public void setOccurrence(TableHeaderFooterOccurrence value)
    {
        mOccurrence = value;
    }

    public int getOccurrenceIndex()
    {
        if (isHeader())
        {
            // The cast needs a TableHeaderOccurrence here (a TableFooterOccurrence for footers) or
            // throws ClassCastException; index 0 is ALL, 1 the single-occurrence choice, 2 the
            // all-but choice.
            switch ((TableHeaderOccurrence) mOccurrence)
            {
                case ALL:
                    return 0;
                case FIRST:
                    return 1;
                case ALL_BUT_FIRST:
                    return 2;
            }
        }
        else
        {
            switch ((TableFooterOccurrence) mOccurrence)
            {
                case ALL:
                    return 0;
                case LAST:
                    return 1;
                case ALL_BUT_LAST:
                    return 2;          
            }
        }
        // Falls back to 0, the ALL position, when no case matched.
        return 0;
    }
    
    public TableHeaderFooterOccurrence getOccurrence(int index)
    {
        // Example: for a footer, index 1 yields LAST; any index outside 0 to 2 yields null.
        if (isHeader())
        {
            switch (index)
            {
                case 0:
                    return TableHeaderOccurrence.ALL;
                case 1:
                    return TableHeaderOccurrence.FIRST;
                case 2:
                    return TableHeaderOccurrence.ALL_BUT_FIRST;    
            }
        }
        else
        {
            switch (index)
            {
                case 0:
                    return TableFooterOccurrence.ALL;
                case 1:
                    return TableFooterOccurrence.LAST;
                case 2:
                    return TableFooterOccurrence.ALL_BUT_LAST;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj instanceof TableHeaderFooterDefinition)
        {
            TableHeaderFooterDefinition hf = (TableHeaderFooterDefinition) obj;
            // Occurrences are compared by identity, which is enough for enum constants.
            if (hf.getHeaderFooter().equals(mHeader) && hf.getRowsNumber() == mRows && hf.getOccurrence() == mOccurrence)
            {
                return true;
            }
        }
        return super.equals(obj);
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Built from occurrence and rows only, so objects found equal by the check above share a
        // hash; a null occurrence with 2 rows gives 31 * 31 + 2 = 963.
        result = prime * result + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
        result = prime * result + mRows;
        return result;
    }
}
