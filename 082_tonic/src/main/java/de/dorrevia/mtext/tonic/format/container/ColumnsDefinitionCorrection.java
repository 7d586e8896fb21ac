/*
 * Turns a columns definition into one that fits a given maximum width, replacing a missing
 * definition with one built from the default column. runCorrection drives a fixed sequence: a
 * first metrics pass sums absolute column widths, the absolute gaps and rule widths between
 * columns, and the relative shares; if the absolute sum exceeds the limit or a column has no
 * width, non-relative columns get an equal share of the width. The metrics are then recomputed and
 * relative widths and gaps are converted to absolute values from the width left over. The metric
 * fields are shared state written by calculateMetrics and read by the later steps.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Stellt fest was für Korrekturen und Vorbereitungen müssen für die relativen Spaltenbreiten ausgeführt werden.
 */
public class ColumnsDefinitionCorrection
{
    final int mMaxAvailableWidth;
    final ColumnsDefinition mColumnsDefinition;
    private ColumnsDefinition mResultDefinition;
    /* Die feste inhaltliche Breite (absolute Spaltenbreiten) */
    private int mContentWidth;
    /* Die feste nicht inhaltliche Breite (Gaps, Rules) */
    private int mNonContentWidth;
    /**
     * -1 means no relative width or gap was found; getTotalWidth and processRelativeWidths both
     * test for it, and a found total replaces it even when that total is 0.
     */
    private double mTotalRelativeWidth = -1;

    public ColumnsDefinitionCorrection(final ColumnsDefinition columnsDefinition, final int maxAvailableWidth)
    {
        mColumnsDefinition = columnsDefinition;
        mMaxAvailableWidth = maxAvailableWidth;
    }

    public ColumnsDefinition runCorrection()
    {
        nullCheck();

        // Returns true when some column has no width, which alone forces the equal-width
        // recalculation.
        boolean needsRecalculation = calculateMetrics(mResultDefinition);

        boolean isAvailableWidthExceeded = (mContentWidth + mNonContentWidth) > mMaxAvailableWidth;
        if (isAvailableWidthExceeded || needsRecalculation)
        {
            mResultDefinition = recalculateColumnsDefinition(mResultDefinition);
        }
        // Recomputed because the recalculation can change widths and drop gaps and rules, and
        // processRelativeWidths relies on fields that match the definition it receives.
        calculateMetrics(mResultDefinition);

        return processRelativeWidths(mResultDefinition);
    }

    private void nullCheck()
    {
        if (mColumnsDefinition == null)
        {
            mResultDefinition = PropertiesFactory.createColumnsDefinition(PropertiesFactory.createDefaultColumnDefinition());
        }
        else
        {
            mResultDefinition = mColumnsDefinition;
        }
    }

    private boolean calculateMetrics(final ColumnsDefinition columns)
    {
        boolean result = false;
        double totalRelativeWidth =  0;
        boolean relativeColumnsFound = false;
        int contentWidth = 0;
        int nonContentOccupiedWidth = 0;

        for (int i = 0; i < columns.getColumnsCount(); i++)
        {
            final ColumnDefinition column = columns.getColumn(i);

            // Gap and rule after the last column are ignored, absolute or relative.
            if (i < columns.getColumnsCount() - 1)
            {
                UnitValue gap = column.getGap();

                if (gap != null)
                {
                    if (!gap.isRelative())
                    {
                        nonContentOccupiedWidth += gap.getMpt();
                    }
                    else
                    {
                        // Relative values are percentages scaled to fractions, so a gap of 50 adds
                        // 0.5; relative gaps and relative widths share one total.
                        totalRelativeWidth += gap.getValue(UnitValue.Unit.RELATIVE) / 100d;
                        relativeColumnsFound = true;
                    }
                }
                LineStyle rule = column.getRule();

                // Rule widths are always counted as absolute.
                nonContentOccupiedWidth += rule != null ? rule.getWidth().getMpt() : 0;
            }

            UnitValue width = column.getWidth();
            if (width != null)
            {
                if (width.isRelative())
                {
                    totalRelativeWidth += width.getValue(UnitValue.Unit.RELATIVE) / 100d;
                    relativeColumnsFound = true;
                }
                else
                {
                    contentWidth += width.getMpt();
                }
            }
            else
            {
                // A column without width is not counted anywhere but marks the definition for
                // recalculation.
                result = true;
            }
        }
        if (relativeColumnsFound)
        {
            mTotalRelativeWidth = totalRelativeWidth;
        }
        else
        {
            mTotalRelativeWidth = -1;
        }
        mContentWidth = contentWidth;
        mNonContentWidth = nonContentOccupiedWidth;

        return result;
    }

    public int getTotalWidth()
    {
        if (mTotalRelativeWidth > -1)
        {
            // With any relative part the columns are taken to fill the whole available width.
            return mMaxAvailableWidth;
        }
        return mContentWidth + mNonContentWidth;
    }

    private ColumnsDefinition recalculateColumnsDefinition(final ColumnsDefinition columnsProposal)
    {
        final int newColumnWidth;
        final boolean includeNonContentWidth;
        if (mNonContentWidth >= mMaxAvailableWidth)
        {
            // Example with 10000 available and 4 columns: non-content 2000 gives (10000 - 2000) /
            // 4 = 2000 per column with gaps and rules kept; non-content 12000 gives 10000 / 4 =
            // 2500 with gaps and rules dropped. The divisor counts relative columns too, and any
            // remainder of the integer division is lost.
            newColumnWidth = mMaxAvailableWidth / columnsProposal.getColumnsCount();
            includeNonContentWidth = false;
        }
        else
        {
            newColumnWidth = (mMaxAvailableWidth - mNonContentWidth) / columnsProposal.getColumnsCount();
            includeNonContentWidth = true;
        }
        final UnitValue widthPerColumn = PropertiesFactory.createUnitValueInMPT(newColumnWidth);
        final List<ColumnDefinition> newColumns = new ArrayList<ColumnDefinition>();

        for (ColumnDefinition oldColumn : columnsProposal.getColumns())
        {
            // Columns reporting isRelative are copied unchanged, so their share is handled later
            // by processRelativeWidths.
            if (!oldColumn.isRelative())
            {
                if (includeNonContentWidth)
                {
                    newColumns.add(PropertiesFactory.createColumnDefinition(widthPerColumn, oldColumn.getGap(), oldColumn.getRule()));
                }
                else
                {
                    newColumns.add(PropertiesFactory.createColumnDefinition(widthPerColumn, null, null));
                }
            }
            else
            {
                newColumns.add(oldColumn);
            }
        }
        return PropertiesFactory.createColumnsDefinition(newColumns);
    }

    private ColumnsDefinition processRelativeWidths(final ColumnsDefinition columns)
    {
        if (mTotalRelativeWidth < 0)
        {
            return columns;
        }
        final int allAbsoluteWidth = (mContentWidth + mNonContentWidth);

        if (allAbsoluteWidth < mMaxAvailableWidth)
        {
            // Example: 10000 available, 4000 absolute, relative widths 100 and 50 give a total of
            // 1.5 and 6000 / 1.5 = 4000 mpt per unit, so those columns become 4000 and 2000 mpt.
            double relativeUnitInMpt = (mMaxAvailableWidth - allAbsoluteWidth) / mTotalRelativeWidth;
            List<ColumnDefinition> newColumns = new ArrayList<ColumnDefinition>();

            for (final ColumnDefinition column : columns.getColumns())
            {
                if (column.isRelative())
                {
                    newColumns.add(provideAbsoluteColumnDefinition(column, relativeUnitInMpt));
                }
                else
                {
                    newColumns.add(column);
                }
            }
            return PropertiesFactory.createColumnsDefinition(newColumns);
        }
        else
        {
            // When the absolute parts already take all the width, relative columns are returned
            // still relative.
            return columns;
        }
    }

    private ColumnDefinition provideAbsoluteColumnDefinition(final ColumnDefinition column, final double relativeUnitInMpt)
    {
        final UnitValue width = checkedMul(relativeUnitInMpt, column.getWidth());
        final UnitValue gap = checkedMul(relativeUnitInMpt, column.getGap());
        // The rule is carried over as it is.
        return PropertiesFactory.createColumnDefinition(width, gap, column.getRule());
    }

    private UnitValue checkedMul(final double availableFactor, final UnitValue checkedFactor)
    {
        if (checkedFactor == null)
        {
            return null;
        }
        if (checkedFactor.isRelative())
        {
            // The cast truncates toward zero, so fractions of an mpt are dropped.
            return PropertiesFactory.createUnitValueInMPT((int)(availableFactor * checkedFactor.getValue(UnitValue.Unit.RELATIVE) / 100));
        }
        return checkedFactor;
    }
}
