/*
 * Break alternative for a table. It adds the column widths to the break options and marks the
 * break data as a table start while the table formatter has no valid view. On a split it uses the
 * orphan and widow counts to decide how many trailing rows move.
 */
package de.dorrevia.mtext.tonic.format.action.alternative;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.format.PartialFormatterTable;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;

import java.util.Map;

public class AlternativeBreakInfoTable extends AbstractAlternativeBreakInfoContainer
{
    private final Integer mOrphans;
    private final Integer mWidows;

    public AlternativeBreakInfoTable(Table container, boolean keepTogether, boolean keepWithPrevious,
            PartialFormatterTable formatter, Integer orphans, Integer widows)
    {
        super(container, keepTogether, keepWithPrevious, formatter);
        mOrphans = orphans;
        mWidows = widows;
    }

    @Override
    protected BreakContainerOptions createElementBreakOptions()
    {
        BreakContainerOptions options = super.createElementBreakOptions();
        options.setColumnWidths(((PartialFormatterTable)mFormatter).getColumns());
        return options;
    }

    @Override
    protected Map createElementBreakUserData()
    {
        Map data = super.createElementBreakUserData();
        if (!mFormatter.isValidView())
        {
            data.put("PFTable.TableStart", Boolean.TRUE);
        }
        return data;
    }

    @Override
    protected int getInnerElementsAmount()
    {
        int amount = super.getInnerElementsAmount();

        // mOrphans and mWidows are unboxed here, so both must be non-null; if the rows cannot hold
        // orphans plus widows, every row moves.
        if (mOrphans + mWidows > amount)
            return amount;
        int activeElementsAmount = 0;

        // Counts trailing active rows up to the first inactive one; at least mWidows rows move,
        // capped by the row count. Example: 10 rows, 2 orphans, 3 widows: 5 trailing active rows
        // move 5, while 2 move 3.
        for (int i = amount - 1; i >= 0; --i)
        {
            AlternativeBreakInfo alternatives = getAlternativeElementAt(i);
            if (alternatives.isActive())
                ++activeElementsAmount;
            else
                break;
        }

        if (activeElementsAmount > mWidows)
            return activeElementsAmount;
        else if (mWidows > amount)
            return amount;
        else
            return mWidows;
    }
}
