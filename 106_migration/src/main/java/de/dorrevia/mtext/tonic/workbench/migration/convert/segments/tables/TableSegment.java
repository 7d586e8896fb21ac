/*
 * Collects row, header and footer segments for one table and later turns them into a Tonic table
 * element under a given container. While content is added, the current row parent decides where
 * rows go: directly into this table's child list, or into an open header or footer segment. Column
 * colours, widths and default par styles raise the table's column count. Calling build creates the
 * table, its global styles and its column definitions, builds each collected child in order with
 * its vertical position, and then adds empty rows to reach the minimum row count.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.PropertyConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.TableStyleConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ParContainer;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.ParSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.RootSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coordinates the Builder-Segments {@link de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.RowSegment}
 * and {@link de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.CellSegment}
 * to build and style the Tonic-Table Dom-Element in stages. The {@link RowSegment}-Instances received from the
 * Class-User are stored in {@link #mChildSegments}.
 *
 * A {@link CellPosition} is calculated for each Row-Builder. Also
 * the Table-Style is created and applied.
 *
 */
public class TableSegment implements ParContainer, RootSegment, RowParent {

    private TableStyle.Builder mTableStyleBuilder;

    private final List<TableChild> mChildSegments = new ArrayList<>();

    /**
     * Row being filled at table level, outside any header or footer; null until a row is requested
     * and again after each flush.
     */
    RowSegment mRowSegment;

    private int mMinRowsInTable;

    /**
     * Null means no column count was given; build then uses zero for column definitions and for
     * what it passes to the rows.
     */
    private Integer mMinColumnsInTable;

    private Color[] mColumnColors;

    private int[] mColumnWidths;

    private String[] mColumnStyles;

    private String mDefaultParStyleReference;

    private TableBorderStyle mTableBordersStyle;

    private static final Log LOG = LogFactory.getLog(TableSegment.class);

    /**
     * Receives new rows and flushes; it is this table except between a start and end call for a
     * header or footer.
     */
    private RowParent mCurrentParent = this;

    public void startFooter(boolean allButLast) {
        mCurrentParent = new FooterSegment(this, allButLast);
    }

    public void endHeader() {
        // The header is added to the children only if it is still the current parent, so an end
        // call without a matching start does nothing.
        if (mCurrentParent instanceof HeaderSegment) {
            mChildSegments.add((TableChild) mCurrentParent);
            // Moves back to whatever the header reports as its parent, so later rows are no longer
            // routed into it.
            mCurrentParent = mCurrentParent.getParent();
        }
    }

    public void startHeader(boolean allButFirst) {
        mCurrentParent = new HeaderSegment(this, allButFirst);
    }

    public void endFooter() {
        if (mCurrentParent instanceof FooterSegment) {
            mChildSegments.add((TableChild) mCurrentParent);
            mCurrentParent = mCurrentParent.getParent();
        }
    }

    @Override
    public RowParent getParent() {
        // The table is the top of the row parent chain, so it has no parent.
        return null;
    }

    /**
     * Will be used by the {@link #build(ContainerElement)}-Method after table-Conversion to apply the default style to
     * the {@link Par} of each {@link Cell}
     */
    public void setDefaultParStyleReference(String styleName) {
        mDefaultParStyleReference = styleName;
    }

    @Override
    public void flushExistingRowSegment() {
        // A row is appended at table level only when no header or footer is open; otherwise the
        // open segment flushes into its own rows.
        if (mCurrentParent == this) {
            if (mRowSegment != null) {
                mChildSegments.add(mRowSegment);
            }
            mRowSegment = null;
        } else {
            mCurrentParent.flushExistingRowSegment();
        }
    }

    @Override
    public RowSegment getNewOrExistingRowSegment() {
        if (mCurrentParent == this) {
            if (mRowSegment == null) {
                mRowSegment = new RowSegment();
            }
            return mRowSegment;
        } else {
            return mCurrentParent.getNewOrExistingRowSegment();
        }
    }

    /**
     * Instances are always cumulated.
     */
    public TableStyle.Builder getNewOrExistingTableStyle() {
        if (mTableStyleBuilder == null) {
            mTableStyleBuilder = TableStyle.builder();
        }
        return mTableStyleBuilder;
    }

    public void setMinRowsInTable(int minRowCount) {
        mMinRowsInTable = minRowCount;
    }

    /**
     * This overwrites any count raised earlier by the column setters, so call order matters:
     * widths of length 5 followed by a minimum of 3 leaves 3.
     */
    public void setMinColumnsInTable(int minColumnCount) {
        mMinColumnsInTable = minColumnCount;
    }

    /**
     * Keeps the larger count: with 3 stored and 5 widths the count becomes 5, and later 2 colours
     * leave it at 5.
     */
    private void growColumnCount(int newCount) {
        if (mMinColumnsInTable != null) {
            mMinColumnsInTable = newCount > mMinColumnsInTable ? newCount : mMinColumnsInTable;
        } else {
            mMinColumnsInTable = newCount;
        }
    }

    public void setColumnColors(Color[] colors) {
        mColumnColors = colors;
        growColumnCount(colors.length);
    }

    public void setColumnWidths(int[] widths) {
        mColumnWidths = widths;
        growColumnCount(widths.length);
    }

    public int[] getColumnWidths() {
        return mColumnWidths;
    }

    public void setDefaultColumnParStyles(String[] styles) {
        mColumnStyles = styles;
        growColumnCount(styles.length);
    }

    public void setTableBorderStyle(TableBorderStyle tableStyle) {
        mTableBordersStyle = tableStyle;
    }

    @Override
    public void build(ContainerElement container) {

        TableStyle globalTableStyle = getNewOrExistingTableStyle().build();
        Table.Builder tableBuilder = (Table.Builder) Table.builder(container).setStyle(globalTableStyle);

        // The row style inherits from the table style and the cell style from the row style, so
        // values set higher up reach every cell.
        RowStyle.Builder globalRowStyleBuilder = RowStyle.builder().setParentElementStyle(globalTableStyle);
        CellStyle.Builder globalCellStyleBuilder = CellStyle.builder()
                .setParentElementStyle(globalRowStyleBuilder.getBuiltInstance());

        TableBorderStyle tableBorderStyle = null;

        if (mTableBordersStyle != null) {

            // The border type picks how borders are applied: empty and box clear the global cell
            // borders, and box also passes the border style to the rows for each cell. Vertical,
            // horizontal and simple put the converted borders on every cell, and any other type
            // sets no borders.
            String styleName = TableStyleConverter.getTableBorderType(mTableBordersStyle);
            switch (styleName) {
                case "empty":
                case "box":
                    LOG.debug("Applicating empty style onto Table's global RowStyle/CellStyle");
                    if ("box".equals(styleName)) {
                        LOG.debug(String.format("Applicating style \"%s\" onto apropriate Cell's Styles", styleName));
                        tableBorderStyle = mTableBordersStyle;
                    }
                    globalCellStyleBuilder.setBorder(TableStyleConverter.EMPTY_BORDERS);
                    break;
                case "vertical":
                case "horizontal":
                case "simple":
                    LOG.debug(String.format("Applicating style \"%s\" onto Table's global RowStyle/CellStyle",
                            styleName));
                    globalCellStyleBuilder
                            .setBorder(TableStyleConverter.convertToBorders(mTableBordersStyle.getBorders()));
                    break;
                default:
                    LOG.debug(String.format("Ingoring style \"%s\"", styleName));
                    break;
            }
            // Padding is taken from the border settings for every type, including types that set
            // no borders.
            globalCellStyleBuilder.setPadding(TableStyleConverter.convertToIndents(mTableBordersStyle.getBorders()));
        }

        // The global row and cell styles are built only when the cell style has a local border or
        // padding.
        if (hasSomeBordersDefined(globalCellStyleBuilder) || hasSomePaddingDefined(globalCellStyleBuilder)) {
            globalRowStyleBuilder.build();
            globalCellStyleBuilder.build();
        }

        // The table gets column definitions only when colours or widths exist and the column count
        // is above zero.
        List<Column> columnDefinitions = getColumnDefinitions(mColumnColors, mColumnWidths,
                    mMinColumnsInTable == null ? 0 : mMinColumnsInTable);
        if ( !columnDefinitions.isEmpty()) {
            tableBuilder.setColumns(new DefaultElementList<>(columnDefinitions));
        }

        Table table = tableBuilder.build();

        if (!mChildSegments.isEmpty()) {

            int rowNumber = 0;
            // Holds the column minimum of the last child that reported one; it is used only when
            // the table has no column minimum.
            Integer minColumnsInRowToPadTo = null;

            for (TableChild rowSegment : mChildSegments) {
                if (rowSegment.getMinColumnsInRow() != null) {
                    minColumnsInRowToPadTo = rowSegment.getMinColumnsInRow();
                }
                // TotalY is the index of the last child, not the child count: with four children
                // each gets Y 0 to 3 and TotalY 3. A header or footer counts as a single child
                // here.
                rowSegment.build(
                        table,
                        CellPosition.builder().setTotalY(mChildSegments.size() - 1).setY(rowNumber),
                        tableBorderStyle,
                        mDefaultParStyleReference, mColumnStyles,
                        mMinColumnsInTable == null ? 0 : mMinColumnsInTable,
                        columnDefinitions
                );
                rowNumber++;
            }

            // pad with empty rows as necessary
            addEmptyRows(table, mMinRowsInTable - mChildSegments.size(),
                    mMinColumnsInTable != null ? mMinColumnsInTable
                            : minColumnsInRowToPadTo != null ? minColumnsInRowToPadTo : 0);
        }
    }

    /**
     * One column is made for each index below the minimum count, and arrays shorter than that
     * leave the extra columns unstyled. Widths {0, 2000} with a count of 3 give an automatic
     * width, then 2000 in the MPT unit, then a column with no width.
     */
    private static List<Column> getColumnDefinitions(Color[] columnColors, int[] columnWidths, int minColumnsInTable) {
        if (columnColors == null && columnWidths == null) {
            return Collections.EMPTY_LIST;
        }
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < minColumnsInTable; i++) {
            ColumnStyle.Builder columnStyle = ColumnStyle.builder();
            if (columnColors != null && columnColors.length > i) {
                columnStyle.setBackgroundColor(PropertyConverter.convertColor(columnColors[i]));
            }
            if (columnWidths != null && columnWidths.length > i) {
                ColumnWidth cw = columnWidths[i]==0 ? ColumnWidth.AUTO :
                        new ColumnWidth(UnitValue.valueOf(columnWidths[i], UnitValue.Unit.MPT));
                columnStyle.setColumnWidth(cw);
            }
            // The column is built with no parent; it is attached to the table later through the
            // column list.
            columns.add(((Column.Builder) Column.builder(null).setStyle(columnStyle.build())).build());

        }
        return columns;
    }

    @Override
    public void addParSegmentToCurrentCell(ParSegment parSegment) {
        // The row lookup goes through the current parent, so paragraphs land in a header or footer
        // row while one is open.
        getNewOrExistingRowSegment().getNewOrExistingCellSegment().addParSegment(parSegment);
    }

    private static boolean hasSomeBordersDefined(CellStyle.Builder cellStyleBuilder) {
        // Only a border set locally on the builder counts; a border inherited from the row or
        // table style does not.
        if (getDefinedBorders(cellStyleBuilder) != null) {
            return true;
        }
        return false;
    }

    private static boolean hasSomePaddingDefined(CellStyle.Builder globalCellStyleBuilder) {
        if (globalCellStyleBuilder.getBuiltInstance()
                .getLocalProperty(BackgroundBorderProperties.PADDING) != null) {
            return true;
        }

        return false;
    }

    /**
     * Obtains the Borders-Property-Type from the Builder argument.
     */
    public static Borders getDefinedBorders(CellStyle.Builder cellStyleBuilder) {

        return (Borders)cellStyleBuilder.getBuiltInstance()
                .getLocalProperty(BackgroundBorderProperties.BORDER);

    }

    private static void addEmptyRows(Table targetTable, int rowCount, int cellCount) {
        // Without a column count there is nothing to fill a row with, so no rows are added at all.
        if (cellCount > 0) {
            for (int r = 0; r < rowCount; r++) {
                LOG.debug("Adding empty row");
                addEmptyCells(Row.builder(targetTable).build(), cellCount);
            }
        } else {
            LOG.warn("Wont be adding empty row if cell count for it is 0");
        }
    }

    public static void addEmptyCells(Row targetRow, int cellCount) {
        for (int cell = 0; cell < cellCount; cell++) {
            LOG.debug("Adding empty cell");
            addEmptyCell(targetRow);
        }
    }

    /**
     * Each builder is given the element before it as its parent, so every empty cell holds a
     * container, paragraph, span and text element.
     */
    private static void addEmptyCell(Row row) {
        Cell cell = Cell.builder(row).build();
        Container cont = Container.builder(cell).build();
        Par par = Par.builder(cont).build();
        Span span = Span.builder(par).build();
        Text.builder(span).build();
    }

}
