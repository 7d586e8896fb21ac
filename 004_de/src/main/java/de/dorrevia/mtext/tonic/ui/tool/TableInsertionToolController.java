package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ParentedView;

/**
 * Controller for the table insertion tool. To create a table, a tool with a grid is shown on screen, in which mouse moves and clicks
 * have to be tracked.
 */
public class TableInsertionToolController extends AbstractToolController<TableInsertionToolController, TableInsertionToolController.Model> {

    /** The width of one cell (used to compute the number of columns the user selected). */
    private final int mCellWidth;

    /** The height of one cell (used to compute the number of rows the user selected). */
    private final int mCellHeight;

    /**
     * Maximum number of columns. This is computed from the width of the container view the table is inserted into.
     */
    private final int mColumnMaxCount;

    /**
     * Model for the table tool controller.
     */
    public static class Model extends AbstractToolController.Model<TableInsertionToolController> {

        /** Number of rows in the grid and building the maximum size the user can select. */
        private int mAvailableRows;

        /** Number of columns in the grid and building the maximum size the user can select. */
        private int mAvailableCols;

        /** Number of rows the user selected. */
        private int mSelectedRows;

        /** Number of cols the user selected. */
        private int mSelectedCols;

        /**
         * Creates new instance.
         */
        Model(int availableColumns, int availableRows, int selectedColumns, int selectedRows) {
            mAvailableCols = availableColumns;
            mAvailableRows = availableRows;
            mSelectedCols = selectedColumns;
            mSelectedRows = selectedRows;
        }

        public int getAvailableRows() {
            return mAvailableRows;
        }

        public int getAvailableCols() {
            return mAvailableCols;
        }

        public int getSelectedRows() {
            return mSelectedRows;
        }

        public int getSelectedCols() {
            return mSelectedCols;
        }

        /**
         * Sets the selected number of rows/columns.
         *
         * @param colCount selected number of columns
         * @param rowCount selected number of rows
         * @return true if the state of this instance was modified
         */
        private boolean updateSelection(int colCount, int rowCount) {
            boolean result = false;
            if (colCount != mSelectedCols) {
                mSelectedCols = colCount;
                result = true;
            }
            if (rowCount != mSelectedRows) {
                mSelectedRows = rowCount;
                result = true;
            }
            return result;
        }

        /**
         * Grows the displayed grid to be equal to the selected table size. That is, if grid has 3 columns but selected size
         * is 4 cols, then grid is grown to 4 columns.
         *
         * @param selectedColCount number of columns that will be visible
         * @param selectedRowCount number of rows that will be visible
         * @return true if the state of this instance was modified
         */
        private boolean growGrid(int selectedColCount, int selectedRowCount) {
            boolean result = false;
            if (selectedColCount > mAvailableCols) {
                mAvailableCols = selectedColCount;
                result = true;
            }
            if (selectedRowCount > mAvailableRows) {
                mAvailableRows = selectedRowCount;
                result = true;
            }
            return result;
        }
    }

    /**
     * Listener interface of the table insertion tool.
     */
    public interface Listener extends AbstractToolController.Listener<TableInsertionToolController, Model> {
    }

    /**
     * Create new instance.
     * @param action               action to perform after the user makes his decision
     * @param cellWidth            width of one cell
     * @param cellHeight           height of one cell
     */
    public TableInsertionToolController(Action action, int cellWidth, int cellHeight) {
        // The grid starts at 3x3 with nothing selected. The selection is set to 1x1 below without
        // firing an event.
        super(action, new Model(3, 3, 0, 0));
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        // This must run after super(), because getColumnMaxCount reads the action's parameter.
        mColumnMaxCount = getColumnMaxCount();

        getModel().updateSelection(1, 1);
    }

    public void mouseMoved(int x, int y, int modifier) {
        // Moves with any modifier key held, and positions at or left of/above the origin, leave
        // the selection unchanged.
        if (modifier == 0) {
            if (x > 0 && y > 0) {
                // The position is converted to a 1-based cell count. For example, cellWidth 20 and
                // x 45 give 45 / 20 + 1 = 3 columns. Columns are capped at mColumnMaxCount and
                // rows at 20.
                final int col = Math.min(mColumnMaxCount, x / mCellWidth + 1);
                final int row = Math.min(20, y / mCellHeight + 1);
                changeSelectionSize(getModel(), col, row);
            }
        }
    }

    private int getColumnMaxCount() {
        final TableInsertParameter parameter = (TableInsertParameter) getAction().getParameter();
        // Without a parameter, or without an enclosing container and container view, the limit is
        // 20 columns.
        if (parameter != null) {
            final ContainerView containerView = ViewFinder.getParentView(parameter.getView(), ContainerView.class);
            final ContainerElement container = ElementFinder.getParentContainerElement(parameter.getElement());
            if (container != null && containerView != null) {
                return columnCount(container, containerView, parameter.getFontManager());
            }
        }
        return 20;
    }

    /**
     * Number of columns that will fit into the given container. The number is computed from an empty table with a
     * minimum cell instance. Cells may be however better resizable to lesser width, so the returned number should be
     * taken only as an approximate.
     *
     * @param container    container for the table to fill
     * @param view         view for the given container
     * @param fontManager font manager of the application
     * @return number of maximum columns
     */
    public static int columnCount(ContainerElement container, ContainerView view, FontMetricsManager fontManager) {
        final Table table = new EmptyTableBuilder(container).build();
        final int colWidth = TableElementResizeParameter.getColumnMinWidth(table, 0, fontManager);
        // Integer division of the view width by one minimum column. For example, 150000 / 20000
        // gives 7.
        return view.getSize().getX() / colWidth;
    }

    private static class EmptyTableBuilder extends ContentElement.Builder<Table, EmptyTableBuilder, ContainerElement> {

        private EmptyTableBuilder(ContainerElement container) {
            super(container);
        }

        @Override
        protected Table createInstance() {
            // The table has no parent. The chain adds one row, cell, container, paragraph and
            // span, so the width includes room for one letter.
            final Table table = Table.builder(null).build();
            Span.builder((ParElement) Par.builder(
                (ContainerElement) Container.builder(
                    (ContainerParent) Cell.builder(
                        (RowElement) Row.builder(table).build()
                    ).build()
                ).build()
            ).build()).build();
            return table;
        }

        @Override
        public void addToParent(Table builtInstance) {
            // do nothing.
        }
    }

    /**
     * Sets the selected tool size and grows the grid size if necessary. If there was some change in either the
     * tool's size or the grid's size, a model change event is fired.
     *
     * @param model the model to update
     * @param x     number of columns the user moved to
     * @param y     number of rows the user moved to
     */
    private void changeSelectionSize(Model model, int x, int y) {
        boolean modelChanged = model.updateSelection(x, y);
        // The grid is kept one row and one column beyond the selection, within the same limits.
        // growGrid is written first so that || does not skip it when the selection has changed.
        modelChanged = model.growGrid(Math.min(mColumnMaxCount, x + 1), Math.min(20, y + 1)) || modelChanged;
        if (modelChanged) {
            fireModelChangedEvent(model);
        }
    }

    /**
     * Sets data for the current tool, performs the action and fires the close event.
     */
    private void createTable() {
        final Model model = getModel();
        // The data must be set before the action runs. The tool closes only after the action has
        // run.
        setActionData(model);
        performAction();
        fireCloseEvent();
    }

    public void mouseClicked(int x, int y, int button) {
        if (button == 1) {
            createTable();
        }
    }

    public void onEnterKey() {
        createTable();
    }

    public void onKeySelectionChange(int x, int y) {
        final Model model = getModel();
        // x and y are relative steps. A result outside 1..mColumnMaxCount or 1..20 is ignored as a
        // whole.
        final int col = model.getSelectedCols() + x;
        final int row = model.getSelectedRows() + y;
        if (col > 0 && row > 0 && col <= mColumnMaxCount && row <= 20) {
            changeSelectionSize(model, col, row);
        }
    }

    /**
     * Sets the new maximum <i>column</i> count. This is the maximum width in columns the user can select.
     * This can be equal to or greater the currently specified count, else the new maximum value is not used.
     *
     * @param newMaximum value to set
     */
    public void updateColumnCount(int newMaximum) {
        final Model model = getModel();
        // The grid only grows, so a smaller maximum changes nothing. The value is capped at
        // mColumnMaxCount.
        if (model.growGrid(Math.min(mColumnMaxCount, newMaximum), model.getAvailableRows())) {
            fireModelChangedEvent(model);
        }
    }

    public static class TableInsertParameter {
        private final Element mElement;
        private final ParentedView mView;
        private final FontMetricsManager mFontManager;

        public TableInsertParameter(Element element, ParentedView view, FontMetricsManager fontManager) {
            mElement = element;
            mView = view;
            mFontManager = fontManager;
        }

        public Element getElement() {
            return mElement;
        }

        public ParentedView getView() {
            return mView;
        }

        public FontMetricsManager getFontManager() {
            return mFontManager;
        }
    }
}
