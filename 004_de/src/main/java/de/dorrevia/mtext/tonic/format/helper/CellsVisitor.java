/*
 * Walks a table's rows and cells to give each cell a column index that accounts for row and column
 * spans, to find the last body row, and to build the column width list. Two parallel arrays,
 * indexed by column slot, carry rowspans from one row into the rows below: visitCellStart records
 * them, checkRowspanRecords and visitRowEnd count them down. The running slot counter is reset on
 * each row start, and header and footer start/end callbacks switch last-row tracking off and on.
 * getWidths is read after the visit, once mMaxCellsCount holds the widest row seen.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;
import java.util.Map;

/**
 * Visitor collecting cell state for a table.
 */
public class CellsVisitor extends DOMVisitorAdapter {

    private final ElementList<Column> mColumns;
    /**
     * Per slot, how many more rows are still covered by a cell from an earlier row; zero means the
     * slot is free.
     */
    private int[] mRowspans;
    /**
     * Per slot, the colspan of the spanning cell recorded at the same index, used to jump over all
     * slots it covers.
     */
    private int[] mRowspansColSpan;
    /**
     * Starts at the declared column count and only grows, so getWidths always has at least one
     * entry per column.
     */
    private int mMaxCellsCount;
    private int mRowCellsCounter;
    /**
     * False while inside a table header or footer, so only body rows can become the last row.
     */
    private boolean mSearchLastRow = true;
    private Row mLastRow;
    private AbstractPartInstance mLastRowInstance;

    /**
     * Creates new {@link CellsVisitor} instance.
     * 
     * @param columns
     *            the {@link ElementList}
     */
    public CellsVisitor(ElementList<Column> columns) {
        super(true, ContextRegistry.getInstance().get(PartInstancePath.class));
        mColumns = columns;
        mMaxCellsCount = columns.size();
        // With no declared columns the arrays start at 8 slots; growArrays extends them as wider
        // rows appear.
        mRowspans = columns.size() == 0 ? new int[8] : new int[columns.size()];
        mRowspansColSpan = new int[mRowspans.length];
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter #visitRowStart(de.dorrevia.mtext.tonic.dom.Row,
     * java.util.Map)
     */
    @Override
    public DOMVisitorResult visitRowStart(Row element, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        mRowCellsCounter = 0;
        if (mSearchLastRow) {
            mLastRow = element;
            // The part instance is stored with the row so callers can evaluate the row in the same
            // instance it was visited in.
            mLastRowInstance = getCurrentInstance();
        }
        return DOMVisitorResult.CONTINUE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitTableHeaderStart(de.dorrevia.mtext.tonic.dom.TableHeader
     * , java.util.Map)
     */
    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        mSearchLastRow = false;
        return super.visitTableHeaderStart(element, userData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitTableHeaderEnd(de.dorrevia.mtext.tonic.dom.TableHeader,
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult)
     */
    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        mSearchLastRow = true;
        return super.visitTableHeaderEnd(element, currentResult);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitTableFooterStart(de.dorrevia.mtext.tonic.dom.TableFooter
     * , java.util.Map)
     */
    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, @SuppressWarnings("rawtypes") Map userData)
            throws DOMVisitorException {
        mSearchLastRow = false;
        return super.visitTableFooterStart(element, userData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitTableFooterEnd(de.dorrevia.mtext.tonic.dom.TableFooter,
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult)
     */
    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        mSearchLastRow = true;
        return super.visitTableFooterEnd(element, currentResult);
    }

    /**
     * @return returns the last {@link Row} found
     */
    public Row getLastRow() {
        return mLastRow;
    }

    /**
     * @return returns the last {@link AbstractPartInstance} found
     */
    public AbstractPartInstance getLastRowInstance() {
        return mLastRowInstance;
    }

    private void growArrays() {
        // increase array
        mRowspans = Arrays.copyOf(mRowspans, mRowspans.length + 8);
        mRowspansColSpan = Arrays.copyOf(mRowspansColSpan, mRowspansColSpan.length + 8);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitCellStart(de.dorrevia.mtext.tonic.dom.Cell,
     * java.util.Map)
     */
    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {

        // skip rowspan records
        checkRowspanRecords();

        // set computed index of cell (index made only of normal and extended cells)
        element.setComputedIndex(mRowCellsCounter);

        // check if rowspan setting needs to be set
        AbstractPartInstance currentInstance = getCurrentInstance();
        // Span values are read per instance, so the same cell can span differently in different
        // part instances.
        int rowspanValue = element.getRowSpan(currentInstance);
        if (rowspanValue > 1) {
            // A rowspan of 3 covers this row plus two below, so 2 is stored; a rowspan of 1 or
            // less leaves the slot free.
            mRowspans[mRowCellsCounter] = rowspanValue - 1;
            mRowspansColSpan[mRowCellsCounter] = element.getColSpan(currentInstance);
        }

        // check colspan value to skip next cells
        mRowCellsCounter += element.getColSpan(currentInstance);

        // set the maximum number of cells found so far
        if (mRowCellsCounter > mMaxCellsCount) {
            mMaxCellsCount = mRowCellsCounter;
        }

        // arrays groth if needed
        while (mRowCellsCounter >= mRowspans.length) {
            growArrays();
        }

        // Cell content is not needed for span counting, so nested elements are not visited.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    /**
     * Example: a cell at slot 0 with rowspan 3 and colspan 2 stored 2 and 2; in the next row this
     * loop lowers slot 0 to 1 and moves the counter to 2, repeating while the new slot is also
     * occupied.
     */
    private void checkRowspanRecords() {
        boolean isRowspanDetected;
        do {
            isRowspanDetected = mRowspans[mRowCellsCounter] > 0;
            if (isRowspanDetected) {
                mRowspans[mRowCellsCounter]--;
                mRowCellsCounter += mRowspansColSpan[mRowCellsCounter];
            }
        } while (isRowspanDetected);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter#visitRowEnd(de.dorrevia.mtext.tonic.dom.Row,
     * de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult)
     */
    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
        // Slots after the row's last cell are never reached by checkRowspanRecords, so spans still
        // active there are counted down here to stay in step with the rows.
        for (int i = mRowCellsCounter; i < mRowspans.length; i++) {
            if (mRowspans[i] > 0) {
                mRowspans[i]--;
                mRowCellsCounter++;
            }
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * @return returns an array of {@link ColumnWidth} objects
     */
    public ColumnWidth[] getWidths() {
        // Example: 3 declared columns and a row whose colspans reach 5 give five entries, the last
        // two AUTO.
        ColumnWidth[] result = new ColumnWidth[mMaxCellsCount];
        for (int i = 0; i < mColumns.size(); i++) {
            Column column = mColumns.get(i);
            if (isColumnVisible(column)) {
                result[i] = mColumns.get(i).getStyle().getColumnWidth();
            } else {
                // A hidden column keeps its slot but gets zero width, so later indices still match
                // cell computed indices.
                result[i] = ColumnWidth.ZERO;
            }
        }
        Arrays.fill(result, mColumns.size(), result.length, ColumnWidth.AUTO);
        return result;
    }

    /**
     * A column without a visibleIf expression is visible; otherwise the expression is evaluated in
     * the current instance's expression context, with TRUE as its default.
     */
    private boolean isColumnVisible(Column column) {
        Boolean evalVisibleIf = Boolean.TRUE;
        String visibleIf = column.getVisibleIf();
        if (!Utils.isEmpty(visibleIf)) {
            ExpressionContext expressionContext = getCurrentInstance().getDataContainer().getExpressionContext(column);
            // The script ID ties the evaluation to this column's visibleIf expression.
            String scriptId = AbstractPartInstance.generateScriptID(column, null, null, ScriptIdPostfix.VISIBLE_IF);
            expressionContext.setScriptID(scriptId);
            evalVisibleIf = ExpressionUtil.execute(new Expression(visibleIf, Boolean.class), expressionContext,
                    Boolean.TRUE);
        }
        return evalVisibleIf;
    }
}
