package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.format.exception.FormatterException;

/**
 * Ermittelt die Containerhöhe für die Balancierung der Spalten und prüft,
 * ob eine Neubalancierung notwendig ist.
 */
public class ColumnsBalancingManager
{
    /* Höhe der umbrochenen Zeile je Spalte */
    private final int[] mColumnBrokenLineHeight;
    private final ColumnMetrics mMetrics;
    private boolean mIsColumnsBalancing;
    private int mContainerHeightThreshold;

    public ColumnsBalancingManager(final ColumnMetrics metrics, final boolean isBalancing)
    {
        mMetrics = metrics;
        mIsColumnsBalancing = isBalancing;
        // One broken line height per column, 0 until set.
        mColumnBrokenLineHeight = new int[mMetrics.getColumnCount()] ;
    }

    /**
     * Liefert die Höhe eines Containers für die Balancierung der Länge der verschiedenen Spalten.
     * @return Berechnete Höhe
     * @throws FormatterException Fehlgeschlagene Berechnung, e.g. wegen Konsistenzfehler im ColumnMetrics, Arithmetic Overflow
     */
    public int getBalancedContainerHeight() throws FormatterException
    {
        /* Nach Spaltenbreite gewichteter Mittelwert der Spaltenhöhen */
        long totalArea = 0;
        // Weighted mean sum(height*width)/sum(width). Example: heights 300 and 100, widths 200 and
        // 100 give 70000/300, rounded to 233.
        long totalAvailableContentWidth = 0;

        int columnCount = mMetrics.getColumnCount();

        for (int index = 0; index < columnCount; index++)
        {
            // Held as long so height*width is multiplied in 64 bits.
            long columnHeight = mMetrics.getRealContentSize(index);
            int columnWidth = mMetrics.getColumnWidth(index);
            totalArea += columnHeight * columnWidth;
            totalAvailableContentWidth += columnWidth;

            // A negative running total stops the calculation and throws with the metrics dump.
            if (totalArea < 0)
            {
                throwBalancedContainerHeightCalculationExc();
            }
        }
        // A total width of 0 gives NaN, which Math.round turns into 0, so the threshold then
        // applies.
        int balancedContainerHeightSuggestion = (int) Math.round((double)totalArea / totalAvailableContentWidth);
        // The result is never below the threshold, the first nonzero broken line height stored.
        if (balancedContainerHeightSuggestion < mContainerHeightThreshold)
        {
            balancedContainerHeightSuggestion = mContainerHeightThreshold;
        }
        return balancedContainerHeightSuggestion;
    }

    private void throwBalancedContainerHeightCalculationExc() throws FormatterException
    {
        String details = "ColumnMetrics details: " + mMetrics.toString();
        throw new FormatterException("RebalancedContainerHeight result is negative. Arithmetic overflow or metrics inconsistency occured. " + details);
    }

    /**
     * @return true wenn die Spalten neu balanciert werden müssen
     */
    public boolean isRebalanceRequired()
    {
        // Balancing needs at least two columns from mFirstAutomaticColumn on.
        if (mMetrics.getColumnCount() > mMetrics.getFirstAutomaticColumn() + 1)
        {
            /*
                Neubalancierung, wenn die Höhendifferenz pro Spalte mindestens die maximale
                umbrochene Zeilenhöhe erreicht oder die Spalten unproportional gefüllt sind.
            */
            int sortedContentSizeDelta = mMetrics.getColumnContentDelta();
            int maxLineHeight = getMaxColumnBrokenLineSize();

            // Integer division by all columns. Example: delta 90 with 3 columns gives 30, so a max
            // broken line of 30 or less triggers.
            boolean significantDeltaDetected = (sortedContentSizeDelta > 0) && (sortedContentSizeDelta / mMetrics.getColumnCount() >= maxLineHeight);

            return significantDeltaDetected || mMetrics.isColumnsDisproportion();
        }
        return false;
    }

    private int getMaxColumnBrokenLineSize()
    {
        // Returns Integer.MIN_VALUE only when there are no columns.
        int result = Integer.MIN_VALUE;

        for (int size : mColumnBrokenLineHeight)
        {
            if (size > result)
            {
                result = size;
            }
        }
        return result;
    }

    public int getFirstColumnBrokenLineSize()
    {
        return mColumnBrokenLineHeight[0];
    }

    public void setColumnBrokenLineSize(int brokenLineHeight)
    {
        // Stores for the column just left, so this must follow useNextColumn; with active index 0
        // the index is -1 and the array access throws.
        int columnIndex = mMetrics.getActiveColumnIndex() - 1;
        mColumnBrokenLineHeight[columnIndex] = brokenLineHeight;

        // Only a nonzero height sets the threshold, and only once.
        if (mContainerHeightThreshold == 0)
        {
            mContainerHeightThreshold = brokenLineHeight;
        }
    }

    public boolean isColumnsBalancing()
    {
        return mIsColumnsBalancing;
    }

    public void setIsColumnsBalancing(final boolean isColumnsBalancing)
    {
        mIsColumnsBalancing = isColumnsBalancing;
    }
}
