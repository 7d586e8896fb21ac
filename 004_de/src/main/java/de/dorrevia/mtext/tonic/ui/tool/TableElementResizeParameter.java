package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Container for parameters to describe the resizing of a table element. The action parameter is defined by:
 * <ul>
 * <li>The Control paint where resizing is allowed.
 * <li>A cell view of a single cell which must be equal to, or the start cell (colspan - rowspan) of an inner
 * array of cells on which the resizing must be applied.
 * <li>Whether the left/top border (1) or the right/bottom border (2) of the specified cell is to be
 * changed.
 * </ul>
 *
 * The borders change as follows.
 * For the first case, the border of the cell left/top of the given cell will change, effectively changing the
 * column width / row height of this left/top cell, and so on. The case where the left/top cell does not exist
 * simply does nothing.
 * For the second case, the right/bottom border of the given cell will change, change the column width / row height
 * of this cell (if no colspan/rowspan is set), and so on.
 *
 * <p>
 * We want to retain this behaviour if a colspan or rowspan is present. That is, if the cell with index (row, col)
 * has colspan cs and is in the i-th column, then the next i + cs - 1 columns must be altered. But since they are
 * merged, we don't have direct access to them. We will get the cells (merged and unmerged ones).
 *
 * </p>
 */
public class TableElementResizeParameter {
    private final CellView mCell;
    private final int mOffset;
    private final boolean mTopLeft;

    /**
     * Creates new instance for resizing a cell.
     * @param cell container for the resized border
     * @param offset offset of the resized border relative to a window/page
     * @param topLeft flag for either the left/top (true) or right/bottom (false) border. View the class documentation.
     */
    public TableElementResizeParameter(CellView cell, int offset, boolean topLeft) {
        mCell = cell;
        mOffset = offset;
        mTopLeft = topLeft;
    }

    /**
     * Get cell view whose border is to be resized.
     * @return see above
     */
    public CellView getCell() {
        return mCell;
    }

    /**
     * The resize offset. This is the new position either of the left edge (for horizontal resize instances)
     * or of the top edge of the given {@link #getCell()}.
     * @return see above
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * The edge direction.
     * @return see above
     */
    public boolean isTopLeft() {
        return mTopLeft;
    }

    /**
     * Gets index of the column/row (depends on the parameter) in the table to be resized.
     * @param cell cell to query
     * @param row true if row height has to be changed, else column width
     * @param partInstance part instance to use
     * @return column/row index. The <i>original</i> given cell's view maybe different from the document - potential undo operations
     * have to take this into account.
     */
    public int getResizeIndex(Cell cell, boolean row, AbstractPartInstance partInstance) {
        // The cell's own span and position in the table decide the index; the view this parameter
        // holds is not consulted.
        final Table.TablePosition cellPos = Table.getCellPosition(cell);
        if (mTopLeft) {
            // A left/top border belongs to the previous row or column. A cell in row or column 0
            // is clamped to 0, so it returns the same index as its own first row or column.
            return row ? Math.max(0, cellPos.getRow() - 1) : Math.max(0, cellPos.getColumn() - 1);
        } else {
            // A right/bottom border belongs to the last row or column the cell spans. For example,
            // column 2 with colspan 3 gives 2 + 3 - 1 = 4.
            return row ? cellPos.getRow() + cell.getRowSpan(partInstance) - 1
                    : cellPos.getColumn() + cell.getColSpan(partInstance) - 1;
        }
    }

    /**
     * Computes minimum width of the given column. No part instance or available row width is required.
     *
     * @param table table whose column is to be searched
     * @param column column index
     * @param fontManager font manager to use
     * @return column's minimum width in 1/1000 point
     */
    public static int getColumnMinWidth(Table table, int column, FontMetricsManager fontManager) {
        // The minimum width of a column is the largest minimum width of any of its cells.
        TableCellsWidthResolver resolver = new TableCellsWidthResolver(new FontMetricsContainerProvider(fontManager));
        return resolver.getMinWidth(table.getCells(column));
    }

    /**
     * Gets width of the given column. If the colspan of the given cell is 1, its own width is returned.
     * Otherwise the given tables are searched for a cell without colspan in the column of the given index, and
     * its width is returned; if none is found, the width of the given cell is returned.
     *
     * @param cell cell containing colspan to query. If its colspan is equal to 1, then the width of the list of views
     * is not queried, instead, this cell's size is returned directly.
     * @param tables list of table views containing the given cell
     * @param column column index of the given cell
     * @return width of the cell in 1/1000 point.
     */
    public static int getColumnWidth(CellView cell, List<ParentedView> tables, final int column) {
        // A cell spanning one column already has the column's width, so the tables are not
        // traversed.
        if (ViewPropertiesHandler.getColspan(cell) == 1) {
            return cell.getSize().getX();
        }

        // The map holds the result, because the anonymous visitor cannot assign a local variable.
        // Key 0 is the only entry, and the map is also passed as visitor user data.
        final Map result = new HashMap(1);

        ViewVisitorAdapter visitor = new ViewVisitorAdapter() {
            private final Table.RowspanManager mRowspanManager = new Table.RowspanManager();

            @Override
            public ViewVisitorResult visitRowStart(RowView element, Map userData) {
                // The column count restarts before the first cell of each row. Rowspans from
                // earlier rows are decreased here so they are applied to this row.
                mRowspanManager.setColumnIndex(-1);
                mRowspanManager.decreaseRowspans();
                return super.visitRowStart(element, userData);
            }

            @Override
            public ViewVisitorResult visitCellStart(CellView element, Map userData) {
                mRowspanManager.incColumnIndex();
                int index = mRowspanManager.checkRowspans();
                int colspan = ViewPropertiesHandler.getColspan(element);
                // Only a cell spanning exactly one column gives the true width of that column.
                // ABORT ends the traversal at the first such cell.
                if (column == index && colspan == 1) {
                    result.put(0, element.getSize().getX());
                    return ViewVisitorResult.ABORT;
                } else {
                    // Spans of non-matching cells are registered so that later cells and rows get
                    // the correct column index. SKIP_CHILDREN keeps cells of nested tables out of
                    // the count.
                    mRowspanManager.addSpans(ViewPropertiesHandler.getRowspan(element), colspan);
                    return ViewVisitorResult.SKIP_CHILDREN;
                }
            }
        };

        // The same visitor is reused for every table, so rowspan state carries over from one table
        // view to the next. The first table that yields a match decides the result.
        for (Iterator it = tables.iterator(); it.hasNext();) {
            ParentedView table = (ParentedView) it.next();
            table.accept(visitor, result);
            if (result.size() > 0) {
                return (Integer) result.get(0);
            }
        }
        // If no single-column cell exists in that column, the spanned cell's own width is used.
        return cell.getSize().getX();
    }

    private static class TableCellsWidthResolver {

        private final FontMetricsContainerProvider mFontProvider;

        public TableCellsWidthResolver(FontMetricsContainerProvider fontProvider) {
            mFontProvider = fontProvider;
        }

        /**
         * An empty list gives 0.
         */
        int getMinWidth(List<Cell> cells) {
            int maxMin = 0;
            for (Cell cell: cells) {
                int actual = getDimensionsWidth(cell);
                if (actual > maxMin) {
                    maxMin = actual;
                }
            }
            return maxMin;
        }

        // Horizontal margins, borders and paddings of the element plus the width of its widest child.
        private int getDimensionsWidth(AbstractElement element) {
            if (element instanceof Par) {
                return getParDimensionsWidth((Par) element);
            }
            if (element instanceof Table) {
                return getTableDimensionsWidth((Table) element);
            }

            final int elementDimensions;
            if (element instanceof ContentElement) {
                // Elements that are not ContentElements add no margin, border or padding.
                elementDimensions = new StyleDimensionHandler(((ContentElement) element).getStyle()).getMBPIn(Orientation.HORIZONTAL);
            }
            else {
                elementDimensions = 0;
            }
            int maxWidth = 0;
            List childList = element.getChildren();
            // The widest child counts, not the sum of all children.
            for (Object aChildList : childList) {
                if (aChildList instanceof AbstractElement) {
                    int childElementWidth = getDimensionsWidth((AbstractElement)aChildList);
                    if (childElementWidth > maxWidth) {
                        maxWidth = childElementWidth;
                    }
                }
            }
            return elementDimensions + maxWidth;
        }

        private int getParDimensionsWidth(Par par) {
            int parDimensions = new StyleDimensionHandler(par.getStyle()).getMBPIn(Orientation.HORIZONTAL);
            Span lastSpan = ElementFinder.findLastSpan(par);
            // A paragraph without spans needs only its own margin, border and padding.
            if (null == lastSpan) {
                return parDimensions;
            }
            int spanDimensions = new StyleDimensionHandler(lastSpan.getStyle()).getMBPIn(Orientation.HORIZONTAL);
            int spanWidth = 0;
            try {
                FontMetricsContainer fontMetrics = mFontProvider.loadSpanFontMetrics(lastSpan);
                // The width of 'H' stands in for one letter of the last span's font.
                spanWidth = fontMetrics.getCharWidth('H');
            } catch (MissingFontException e) {
                // If no metrics are available, 65% of the font size is used. For example, 10000
                // gives 6500.
                spanWidth = lastSpan.getStyle().getFontSize().getSize() * 650 / 1000;
            }
            // 1.5 letters of room, truncated. For example, 6500 gives 9750.
            int spanOffset = (int)(1.5 * spanWidth);
            // The last span should contain enough free space to allow to add at least one letter.
            return parDimensions + spanDimensions + spanOffset;
        }

        private int getTableDimensionsWidth(Table table) {
            int tableWidth = 0;
            // A nested table needs the sum of its columns' widest cells.
            for (int columns = 0; columns < table.getColumnCount(); columns++) {
                final List<Cell> cells = table.getCells(columns);
                int maxCellWidth = 0;
                for (Cell cell: cells) {
                    int actual = getDimensionsWidth(cell);
                    if (actual > maxCellWidth) {
                        maxCellWidth = actual;
                    }
                }
                tableWidth += maxCellWidth;
            }
            return tableWidth;
        }
    }
}
