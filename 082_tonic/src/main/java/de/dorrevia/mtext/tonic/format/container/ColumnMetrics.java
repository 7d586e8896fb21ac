/*
 * Tracks how far each column of a multi-column layout is filled, together with a cursor on the
 * active column that useNextColumn moves forward and never back. Widths, gaps and rules come from
 * the columns definition, while heights are held in per-column arrays sized once from its column
 * count. Methods without an index act on the active column, so addContentSize and
 * setActiveColumnSpaceAfter must be called after switching to the column they are meant for.
 * Heights removed later are kept apart and subtracted only by getRealContentSize, and the balance
 * checks look only at columns from mFirstAutomaticColumn on.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.format.helper.FormatterUtils;

import java.util.Arrays;

/**
 * Diese Hilfsklasse speichert die aktuelle Spaltenbelegung der Spalten sowie zusätzliche Metriken für die Ermittelung der Spaltenbalancierungen.
 */
public class ColumnMetrics
{
    /* Anzahl der Spalten */
    private final int mColumnCount;
    /* Inhaltsgrößen der Spalten (ohne mRemovedContentSize)*/
    private final int[] mColumnContentSize;
    /* Abstand nach dem Inhalt je Spalte */
    private final int[] mColumnSpaceAfter;
    /* Nachträglich entfernte Inhaltsgrößen je Spalte, wird erst bei Bedarf angelegt */
    private int[] mRemovedContentSize;
    /* Index der aktiven Spalte, auf die sich die Methoden ohne Index beziehen */
    private int mActiveColumnIndex;
    /* Spaltendefinition, aus der Anzahl und Breiten der Spalten stammen */
    private final ColumnsDefinition mColumnsDefinition;
    /* Index der ersten Spalte, die bei der Prüfung der Balancierung berücksichtigt wird */
    private int mFirstAutomaticColumn;

    public ColumnMetrics(final ColumnMetrics pattern)
    {
        // Only the definition is taken over; sizes, spacing, removed heights, the active index and
        // the first automatic column all start again at zero or null.
        this(pattern.mColumnsDefinition);
    }

    public ColumnMetrics(final ColumnsDefinition columnsDefinition)
    {
        mColumnsDefinition = columnsDefinition;
        mColumnCount = mColumnsDefinition.getColumnsCount();
        mColumnContentSize = new int[mColumnCount];
        mColumnSpaceAfter = new int[mColumnCount];
        mActiveColumnIndex = 0;
    }

    /**
     * Schaltet zur nächsten Spalte
     * @return true wenn nächste Spalte noch verfügbar
     */
    public boolean useNextColumn()
    {
        if (canUseNextColumn())
        {
            ++ mActiveColumnIndex;
            return true;
        }
        return false;
    }

    public boolean canUseNextColumn()
    {
        // With three columns the index can go from 0 to 1 to 2; at 2 this is false and
        // useNextColumn leaves the index unchanged.
        return (mActiveColumnIndex + 1 < mColumnCount);
    }

    /**
     * @return Breite der aktiven Spalte
     */
    public int getColumnWidth()
    {
        return getColumnWidth(mActiveColumnIndex);
    }

    public int getColumnWidth(int index)
    {
        return getColumn(index).getWidth().getMpt();
    }

    /**
     * Liefert die Summe der Breiten, Abstände und Trennlinien aller Spalten vor der aktiven Spalte.
     */
    public int getColumnXPositionOffset()
    {
        int result = 0;

        for (int i=0; i<mActiveColumnIndex; i++)
        {
            ColumnDefinition column = getColumn(i);

            result += column.getWidth().getMpt();
            // The gap is read through the helper with 0 as its second argument, and a rule adds
            // its line width only when present; for active index 2 the sum covers width, gap and
            // rule of columns 0 and 1.
            result += FormatterUtils.getUnitMptValue(column.getGap(), 0);
            if (column.getRule() != null)
            {
                result += column.getRule().getWidth().getMpt();
            }
        }
        return result;
    }

    public ColumnDefinition getColumn(int index)
    {
        return mColumnsDefinition.getColumn(index);
    }

    public void addContentSize(int value)
    {
        mColumnContentSize[mActiveColumnIndex] += value;
    }

    public void setColumnContentSize(int index, int value)
    {
        mColumnContentSize[index] = value;
    }

    public void setActiveColumnSpaceAfter(int value)
    {
        mColumnSpaceAfter[mActiveColumnIndex] = value;
    }

    public int getColumnSpaceAfter(int index)
    {
        return mColumnSpaceAfter[index];
    }

    public void setFirstAutomaticColumn(final int index)
    {
        mFirstAutomaticColumn = index;
    }

    public int getFirstAutomaticColumn()
    {
        return mFirstAutomaticColumn;
    }

    public int getContentSize()
    {
        return mColumnContentSize[mActiveColumnIndex];
    }

    public int getContentSize(int index)
    {
        return mColumnContentSize[index];
    }

    public int getMaxContentSize()
    {
        // If the column count is zero the loop does not run and Integer.MIN_VALUE is returned.
        int result = Integer.MIN_VALUE;

        for (int i=0; i<mColumnCount; i++)
        {
            if (result < mColumnContentSize[i])
            {
                result = mColumnContentSize[i];
            }
        }
        return result;
    }

    public int getColumnCount()
    {
        return mColumnCount;
    }

    public int getActiveColumnIndex()
    {
        return mActiveColumnIndex;
    }

    public int getLastColumnIndex()
    {
        return mColumnCount - 1;
    }

    public boolean isColumnsDisproportion()
    {
        int localMax = Integer.MIN_VALUE;

        for (int i = mFirstAutomaticColumn; i < mColumnContentSize.length; i++)
        {
            int columnSize = mColumnContentSize[i];
            // True once a column is taller than the largest earlier column, but only after that
            // maximum is positive: sizes 100, 120 give true at the second column, sizes 0, 50 give
            // false, and falling sizes 120, 100, 80 give false.
            if (localMax < columnSize && localMax > 0)
            {
                return true;
            }
            localMax = Math.max(localMax, columnSize);
        }
        return false;
    }

    /**
     * @return Differenz zwischen maximal und minimal Spaltengröße
     */
    public int getColumnContentDelta()
    {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int i = mFirstAutomaticColumn; i < mColumnContentSize.length; i++)
        {
            int columnSize = mColumnContentSize[i];
            if (columnSize < min)
            {
                min = columnSize;
            }
            if (columnSize > max)
            {
                max = columnSize;
            }
        }
        // Example with first automatic column 0 and sizes 300, 250, 280: min 250, max 300, result
        // 50.
        return max - min;
    }

    @Override
    public String toString()
    {
        return "ColumnMetrics [mColumnCount=" + mColumnCount + ", mColumnContentSize=" + Arrays.toString(mColumnContentSize) + ", mActiveColumnIndex=" + mActiveColumnIndex + "]";
    }

    public void decrementRealColumnHeight(int columnIndex, int value)
    {
        // The array is created on the first removal; until then getRealContentSize returns the
        // plain content size.
        if (mRemovedContentSize == null)
        {
            mRemovedContentSize = new int[mColumnCount];
        }
        mRemovedContentSize[columnIndex] += value;
    }

    public int getRealContentSize(int columnIndex)
    {
        int result = getContentSize(columnIndex);

        // Example: content 500 and removed 40 give 460; removals never change mColumnContentSize
        // itself.
        return mRemovedContentSize == null ? result : result - mRemovedContentSize[columnIndex];
    }
}
