/*
 * Turns a table column's width into a CSS percentage width. The constructor scans every column
 * once. It sums the share of the table taken by absolute and relative widths and splits what is
 * left evenly among the auto-width columns. fill then converts one column's width into a "width"
 * percentage, using that shared auto share for auto columns, and adds "display: none" for the ZERO
 * width constant. adapt wraps raw property values into a group that fill can read.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;

import java.util.Iterator;

/**
 * Fill in column properties.
 *
 */
public class TableColumnPropertyGroupFiller implements PropertyGroupFiller<TableColumnPropertyGroup> {
    private int mTableWidth;
    /**
     * Share of the table, on a 0–100 scale, given to each auto column. It stays 0 when no column
     * is auto.
     */
    private int mAutoColWidth;

    public TableColumnPropertyGroupFiller(int tableWidth, ElementList<Column> columns) {
        mTableWidth = tableWidth;
        int autoColCount = 0;
        float percentageSum = 0f;
        Iterator colIter = columns.iterator();
        while (colIter.hasNext()) {
            Column col = (Column) colIter.next();
            ColumnWidth width = col.getStyle().getColumnWidth();
            switch (width.getType()) {
                case ABSOLUTE:
                    // Absolute widths become a fraction of the table width, where 1.0 is the full
                    // table. For example, 3000 mpt in a 12000 mpt table adds 0.25.
                    percentageSum += (float) width.getValue().getMpt() / (float) tableWidth;
                    break;
                case RELATIVE:
                    // The relative percentage is a fraction as well, since fill multiplies it by
                    // 100.
                    percentageSum += width.getPercentage();
                    break;
                case AUTO:
                    autoColCount++;
                    break;
            }
        }
        // For example, a sum of 0.4 with 3 auto columns gives 100 * 0.6 / 3 = 20. If the fixed
        // widths sum past 1.0, the result is negative, and fill then writes no width for auto
        // columns.
        if (autoColCount > 0)
            mAutoColWidth = (int) (100.0 * (1.0f - percentageSum) / autoColCount);
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.css.tonic.PropertyGroupFiller#getTarget()
     */
    @Override
    public Class<TableColumnPropertyGroup> getTarget() {
        return TableColumnPropertyGroup.class;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.css.tonic.PropertyGroupFiller#fill(de.dorrevia.mtext.css.CssGroupBuilder, de.dorrevia.mtext.css.CssStyleBuilder, java.lang.Object)
     */
    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder,
                     TableColumnPropertyGroup propertyGroup) {
        ColumnWidth columnWidth = propertyGroup.getColumnWidth();
        // A missing width is treated as auto, so the column gets the precomputed auto share.
        if (columnWidth == null)
            columnWidth = ColumnWidth.AUTO;
        int perc = 100;
        switch (columnWidth.getType()) {
            case ABSOLUTE:
                double w = columnWidth.getValue().getMpt();
                // The cast truncates the result. For example, 3000 mpt in a 12000 mpt table gives
                // 25.
                perc = (int) (100.0 * (w / mTableWidth));
                break;
            case RELATIVE:
                perc = (int) (columnWidth.getPercentage() * 100.0f);
                break;
            case AUTO:
                perc = mAutoColWidth;
                break;
        }
        // A zero or negative percentage writes no width property at all.
        if (perc > 0)
            builder.addProperty("width", perc + "%");
        // This is an identity check against the shared ZERO constant, and it runs in addition to
        // any width already written.
        if (columnWidth == ColumnWidth.ZERO)
            builder.addProperty("display", "none");
    }

    @Override
    public TableColumnPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.TableColumnPropertyGroupAdapter(properties);
    }

}
