package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.SimpleDelayedAction;
import de.dorrevia.mtext.tonic.format.exception.FormatterException;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.RowView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.propgroup.FormattingProcessProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * The {@link RowBreakManager} is responsible to handle delayed breaks in table rows.
 *
 */
public class RowBreakManager extends ContentElementBreakManager<PartialFormatterRow>
{
    /**
     * User data key under which the row start action stores a clone of the row actions collected
     * before the row start and end actions were added.
     */
    public final static String FIRST_ROW_ACTIONS = "FIRST_ROW_ACTIONS";

    /**
     * <code>true</code> if the whole row should be reformatted at the start of the next page.
     */
    private boolean mReformatWholeRow;

    /**
     * The currently delayed break actions.
     */
    private Stack<DelayedAction> mDelayedBreak;

    /**
     * The delayed actions for finished cells of the current row. These actions can be used for
     * rowspan handling or when the whole row must be reformatted.
     */
    private Map<Integer, Stack<DelayedAction>> mDelayedActionsByCellIndex;

    /**
     * <code>true</code> if the current cell still needs the delayed rowspan break actions.
     */
    private boolean mIsRowspanCellBrake;

    /**
     * The current break options needed to reformat the whole row.
     */
    private BreakContainerOptions mBreakOptions = new BreakContainerOptions();

    RowBreakManager()
    {
        // package visibility constructor for row break manager
    }

    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions,
            BreakContainerOptions options) throws DOMVisitorException
    {
        // Kept so that resolveDelayedActions can pass the same options to reformatWholeRow later.
        mBreakOptions = options;

        // A rowspan break does not start a normal break event. It only makes visitCellEnd hand the
        // collected actions to the rowspan cell formatter instead of the per-cell map.
        if (options.isRowspanBreak())
        {
            // Signal that this cell has a delayed break when rowspan cells are present.
            mIsRowspanCellBrake = true;
        }
        else
        {
            initBreakContainerEvent(); // normal break process
        }

        // If the row is larger than the space left, no cell actions are collected. The row is
        // either moved completely or reported as not fitting, and both paths return without
        // validateBreakProcess.
        if (getPartialFormatter().getBreakingSize() < getPartialFormatter().getContentSize())
        {
            // In case the row do not fit on the page, reformat the whole row.
            if (checkCanBreakContainer(false, true))
            {
                setReformatWholeRow();
            }
            else
            {
                getPartialFormatter().produceContainerDoesNotFitException();
            }

            return DOMVisitorResult.CONTINUE;
        }

        // Break-before is checked before validateBreakProcess and also skips collecting cell
        // actions.
        if (getPartialFormatter().isBreakBefore())
        {
            // In case there is a break-before, reformat the whole row.
            setReformatWholeRow();
            return DOMVisitorResult.CONTINUE;
        }

        validateBreakProcess();

        if (getPartialFormatter().isKeepTogether())
        {
            // In case there is a keep together, reformat the whole row.
            setReformatWholeRow();
        }
        else
        {
            // Initialize the data structures to collect the cell actions.
            initDelayedActionsStructures();
            // The given actions go below the ones already collected and keep their own order.
            addDelayedBreakActions(actions);
        }

        return DOMVisitorResult.CONTINUE;
    }

    public void resolveDelayedActions() throws DOMVisitorException
    {
        // A whole-row reformat takes precedence, so collected cell actions are ignored when both
        // apply.
        if (isReformatWholeRow())
        {
            reformatWholeRow(mBreakOptions);
        }
        else if (isBreakContainerEvent())
        {
            performRowBreak();
        }
    }

    @Override
    public boolean isBreakContainerEvent()
    {
        // Also true when a finished rowspan cell requires a row break, or when the row is marked
        // for reformatting, even if no break container event was started here.
        if (super.isBreakContainerEvent()
                || getPartialFormatter().getRowspanCellsRegister().isRequiredRowBreak()
                || isReformatWholeRow())
        {
            return true;
        }

        return false;
    }

    /**
     * Creates a new break of the row.
     *
     * @throws DOMVisitorException Forward from rethrow.
     * @throws FormatterException Forward from rethrow.
     */
    private void performRowBreak() throws DOMVisitorException, FormatterException
    {
        // With reformatting enabled, actions collected so far are dropped and rebuilt from the
        // cell formatters below.
        if (getFormatter().isReformatEnabled())
        {
            mDelayedBreak = null;
        }

        initDelayedActionsStructures();

        /*
         * Here we need to go through the cellFormatters not by the rowspans registered by parent
         * page, but by the actually created cellFormatters here because some cells can have only a
         * part of row break actions which need to update bottom border afterwards.
         */

        for (int i = 0; i < getPartialFormatter().getCellFormattersSize(); i++)
        {
            PartialFormatterCell cellFormatter = getPartialFormatter().getCellFormatter(i);

            if (cellFormatter == null)
            {
                // Cell formatter slots may be empty, for example when a position is covered by a
                // rowspan cell.
                continue;
            }

            cellFormatter.updateBottomBorderAfterPageBreak();

            // We remove the saved actions to reduce the amount of data to be cloned afterwards
            Stack<DelayedAction> cellActions = mDelayedActionsByCellIndex.remove(cellFormatter
                    .getCellIndex());

            // Use actions stored in visitCellEnd first, then actions stored on the rowspan cell
            // formatter. Otherwise create a START/END pair for the unfinished cell.
            if (cellActions != null)
            {
                addDelayedBreakActions(cellActions);
            }
            else if (cellFormatter instanceof PartialFormatterRowspanCell)
            {
                // Fetch previously stored actions from the rowspan cell formatter
                RowspanCellsRegister rowspanAware = getPartialFormatter()
                        .getRowspanCellsRegister();
                // Lookup is by the cell index the formatter reports, not by its array position.
                PartialFormatterRowspanCell rowspanCellF = rowspanAware
                        .loadRowspanCellFormatterByIndex(cellFormatter.getCellIndex());

                Stack<DelayedAction> rowspanActions = rowspanCellF.getRowspanBreakActions();

                // The rowspan cell may have no break actions stored
                if (rowspanActions != null)
                {
                    addDelayedBreakActions(rowspanActions);
                }
            }
            else
            {
                addDelayedBreakFor(cellFormatter, cellFormatter.getElement());
            }
        }

        /*
         * This cleaning allows us to reduce the amount of data to be handled.
         */

        mDelayedActionsByCellIndex = null;

        // These values go into the break user data of the row start action, so the continued row
        // carries no break-before and no keep-together.
        PropertyValues props = new PropertyValues();
        props.put(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
        props.put(ContentFlowProperties.KEEP_TOGETHER, false);

        Map rowStartUserData = createNamedBreakUserData(props);

        SimpleDelayedAction rowStartAction = new SimpleDelayedAction(getElement(),
                rowStartUserData, SimpleDelayedAction.VisitType.START);

        /*
         * The actions of the row collected so far are stored in the user data of the row start
         * action.
         */

        rowStartUserData.put(FIRST_ROW_ACTIONS, mDelayedBreak.clone());
        mDelayedBreak.push(getPartialFormatter().wrap(rowStartAction));

        // Inserted at index 0, so the row END action is popped last. The row START pushed above is
        // popped first, and the cell actions run in between.
        mDelayedBreak.add(0,
                getPartialFormatter().wrap(
                        new SimpleDelayedAction(getElement(), null,
                                SimpleDelayedAction.VisitType.END)));

        super.breakContainer(mDelayedBreak, mBreakOptions);
    }

    @Override
    protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element,
            Map userData) throws DOMVisitorException
    {
        // While a break is collected, every content element start and end is recorded. delay
        // ignores them otherwise.
        return delay(element, SimpleDelayedAction.VisitType.START);
    }

    @Override
    protected DOMVisitorResult contentElementEnd(DOMVisitor visitor, ContentElement element,
            DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return delay(element, SimpleDelayedAction.VisitType.END);
    }

    @Override
    public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData)
            throws DOMVisitorException
    {
        // Header and footer are not recorded as delayed actions, neither the element nor its
        // children.
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitTableFooterEnd(TableFooter element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return currentResult;
    }

    @Override
    public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData)
            throws DOMVisitorException
    {
        /*
         * The children of the table header are skipped.
         */
        return DOMVisitorResult.SKIP_CHILDREN;
    }

    @Override
    public DOMVisitorResult visitTableHeaderEnd(TableHeader element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return currentResult;
    }

    @Override
    public DOMVisitorResult visitCellEnd(Cell element, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        // The cell END is recorded before the collected stack is handed over, so it is part of
        // that cell's actions.
        DOMVisitorResult result = delay(element, SimpleDelayedAction.VisitType.END);

        // only cells of this row's table, not of nested tables
        if (element.getParentTable() == getPartialFormatter().getElement().getParentTable())
        {
            // Index of the cell being finished, used as the key for its stored actions.
            int currentCellIndex = getPartialFormatter().getCurrentCellIndex();

            if (mIsRowspanCellBrake)
            {
                PartialFormatterCell cellFormatter = getPartialFormatter().getCellFormatter(
                        currentCellIndex);

                if (!(cellFormatter instanceof PartialFormatterRowspanCell))
                {
                    // A rowspan break can only be stored on a rowspan cell formatter. Any other
                    // formatter here is an inconsistent state.
                    throw new DOMVisitorException(
                            new IllegalStateException(
                                    "Wrong cell formatter is used. Formatter of cell with rowspan is needed."));
                }

                ((PartialFormatterRowspanCell)cellFormatter)
                        .setRowspanBreakActions(mDelayedBreak);
                // Reset so that the next cell collects into a fresh stack and is not treated as a
                // rowspan cell.
                mIsRowspanCellBrake = false;
                mDelayedBreak = null;
            }
            else if (!isReformatWholeRow())
            {
                // Cell actions are stored per cell index for performRowBreak. With a whole-row
                // reformat they are discarded instead.
                initDelayedActionsStructures();
                mDelayedActionsByCellIndex.put(currentCellIndex, mDelayedBreak);
                mDelayedBreak = null;
            }

            // Hands formatting back to the row formatter after the cell's own formatter was in
            // use.
            getFormatter().setDelegate(getPartialFormatter());
        }

        return result;
    }

    /**
     * Adds the passed element to the delayed actions structure.
     *
     * @param element An element of the row to be passed by break actions.
     * @param type the visit type.
     * @return Continue after return.
     */
    protected DOMVisitorResult delay(Element element, SimpleDelayedAction.VisitType type)
    {
        // Recording happens only while a break stack exists. Before the first break, or after a
        // cell's actions were handed over, visits are ignored.
        if (mDelayedBreak != null)
        {
            // The instance path backup lets the action be replayed in the same part instance.
            PartInstancePath.Backup instancePathBackup = getCurrentInstancePathBackup(getPartialFormatter()
                    .getCurrentInstanceBackup());

            // The stack is popped from its end, so inserting at index 0 keeps visit order. The
            // first element recorded is the first replayed.
            mDelayedBreak.add(0, new SimpleDelayedAction(element, null, type, instancePathBackup));
        }

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Marks the row to be reformatted as a whole.
     */
    public void setReformatWholeRow()
    {
        mReformatWholeRow = true;
    }

    /**
     * Reformat whole row when break occurs.
     *
     * @param options the break container options
     * @throws DOMVisitorException Forward from rethrow.
     * @throws FormatterException Forward from rethrow.
     */
    private void reformatWholeRow(BreakContainerOptions options) throws DOMVisitorException,
            FormatterException
    {
        Stack<DelayedAction> actions = new Stack<DelayedAction>();
        PartialFormatterRow rowFormatter = getPartialFormatter();

        RowView rowView = rowFormatter.getView();

        ViewFactory viewFactory = rowFormatter.getViewFactory();

        /*
         * All cell views are removed because they will be recreated afterwards.
         */
        for (CellView cellView : rowView.getChildren())
        {
            // Existing cell views are discarded before the row is rebuilt from scratch by the
            // actions below.
            viewFactory.removeWithAllChildren(cellView);
        }

        // Pushed first, so the row END stays at the bottom and is executed last. Cell actions are
        // inserted above it at index 1.
        actions.push(rowFormatter.wrap(new SimpleDelayedAction(getElement(), null,
                SimpleDelayedAction.VisitType.END)));

        PartInstancePath.Backup rowInstancePathBackup = getPartialFormatter()
                .getCurrentInstanceBackup();

        // The helper visitor collects the actions for each of the child cells and wraps them by
        // sequence.
        CellActionProducer visitor = new CellActionProducer(true, getCurrentInstancePath(),
                rowFormatter, rowInstancePathBackup, actions);

        rowFormatter.getElement().visitChildren(visitor, null);

        // Rowspan cell formatters after the last visited cell must be also considered.
        visitor.finish();

        SimpleDelayedAction rowAction = new SimpleDelayedAction(getElement(),
                createNamedBreakUserData(options), SimpleDelayedAction.VisitType.START);

        actions.push(rowFormatter.wrap(rowAction));

        // The restarted row omits its spacing before.
        options.setShouldOmitSpacingBefore(true);

        super.breakContainer(actions, options);
    }

    /**
     * Creates the structures for the delayed actions if they are not present yet.
     */
    private void initDelayedActionsStructures()
    {
        if (mDelayedBreak == null)
        {
            mDelayedBreak = new Stack<DelayedAction>();
        }

        if (mDelayedActionsByCellIndex == null)
        {
            mDelayedActionsByCellIndex = new HashMap<Integer, Stack<DelayedAction>>();
        }
    }

    private void addDelayedBreakActions(Stack<DelayedAction> actions)
    {
        // Iterating backwards while inserting at 0 places the whole stack below the existing
        // entries in unchanged order. For example, [x0,x1,x2] with existing [e] gives
        // [x0,x1,x2,e], popped as e, x2, x1, x0.
        for (int i = actions.size() - 1; i >= 0; i--)
        {
            mDelayedBreak.add(0, actions.get(i));
        }
    }

    private void addDelayedBreakFor(PartialFormatterCell cellFormatter, Cell cell)
    {
        final PropertyValues props = new PropertyValues();
        // Marks the cell as broken in the user data of its restart action.
        props.put(FormattingProcessProperties.BROKEN_ELEMENT, true);

        Map userData = cellFormatter.getBreakManager().createNamedBreakUserData(props);

        // The START is inserted first and the END after it, both at index 0. The START therefore
        // lies above the END and is popped before it.
        mDelayedBreak.add(0, cellFormatter.wrap(new SimpleDelayedAction(cell, userData,
                SimpleDelayedAction.VisitType.START)));
        mDelayedBreak.add(0, cellFormatter.wrap(new SimpleDelayedAction(cell, null,
                SimpleDelayedAction.VisitType.END)));
    }

    /**
     * @return the reformatWholeRow
     */
    public boolean isReformatWholeRow()
    {
        return mReformatWholeRow;
    }

    /**
     * Get the element of this partial formatter. This is a delegate method of the element returned
     * by getPartialFormatter().getElement().
     *
     * @return the element of the partial formatter
     */
    private Row getElement()
    {
        return getPartialFormatter().getElement();
    }

    @Override
    public boolean checkCanBreakContainer(boolean manualBreak, boolean moveCompletely)
    {
        PartialFormatterRow rowFormatter = getPartialFormatter();

        // A row that has no content before it cannot be moved completely to the next page.
        if (moveCompletely && !rowFormatter.hasContentBefore())
        {
            return false;
        }

        return super.checkCanBreakContainer(manualBreak, moveCompletely);
    }

    /**
     * Visits the children of the row element and creates delayed actions for each cell.
     *
     */
    private static class CellActionProducer extends DOMVisitorAdapter
    {
        /**
         * The row formatter containing the previously formatted cells with its data.
         */
        private final PartialFormatterRow mRowFormatter;

        /**
         * The instance path backup of the row the current cell is placed in.
         */
        private final PartInstancePath.Backup mRowInstancePathBackup;

        /**
         * The actions of the current row. Cell actions are added in front of this stack.
         */
        private final Stack<DelayedAction> mActions;

        /**
         * The index of the cell formatter to be handled at the next cell visit. This counter is
         * also increased for rowspan cell formatters whose actions were added.
         */
        private int mCellIndex = 0;

        /**
         * Constructor for a new instance.
         *
         * @param visitPartInstances <code>true</code> if part instances should be visited.
         * @param currentInstancePath The current instance path of the part instance where the row
         *     element occurs.
         * @param rowFormatter The row formatter of the row.
         * @param rowInstancePathBackup The instance path backup of the row.
         * @param actions The row actions. All cell actions are added to this stack.
         */
        private CellActionProducer(boolean visitPartInstances, PartInstancePath currentInstancePath,
                PartialFormatterRow rowFormatter, PartInstancePath.Backup rowInstancePathBackup,
                Stack<DelayedAction> actions)
        {
            super(visitPartInstances, currentInstancePath);

            mRowFormatter = rowFormatter;
            mRowInstancePathBackup = rowInstancePathBackup;
            mActions = actions;
        }

        @Override
        public DOMVisitorResult visitCellStart(Cell element, Map userData)
                throws DOMVisitorException
        {
            // Walk over all rowspan cell formatters before the current cell. Except the information
            // about the previously cell formatter there is no relation between visited cells and
            // cell formatters available.
            while (mCellIndex < mRowFormatter.getCellFormattersSize())
            {
                // A rowspan formatter with no stored actions, or the first non-rowspan formatter,
                // is consumed for the current cell before the loop stops.
                PartialFormatterCell cellFormatter = mRowFormatter.getCellFormatter(mCellIndex);

                mCellIndex++;

                if (!(cellFormatter instanceof PartialFormatterRowspanCell))
                {
                    break;
                }

                if (!addRowspanCellActions(cellFormatter))
                {
                    break;
                }
            }

            // One ACCEPT action per cell, restored into the row's instance path.
            SimpleDelayedAction cellAction = new SimpleDelayedAction(element, null,
                    SimpleDelayedAction.VisitType.ACCEPT,
                    getCurrentInstancePathBackup(mRowInstancePathBackup));

            // Index 1 is directly above the row END. A later cell ends up below an earlier one, so
            // cells are replayed in visit order.
            mActions.add(1, mRowFormatter.wrap(cellAction));

            // Cell contents are not visited here, only the cell-level action is recorded.
            return DOMVisitorResult.SKIP_CHILDREN;
        }

        private boolean addRowspanCellActions(PartialFormatterCell cellFormatter)
        {
            Stack<DelayedAction> actions = ((PartialFormatterRowspanCell)cellFormatter)
                    .getRowspanBreakActions();

            // No break actions are stored for this rowspan cell
            if (actions == null)
            {
                return false;
            }

            for (int i = 0; i < actions.size(); i++)
            {
                // Inserting at i + 1 keeps the rowspan actions in their own order, directly above
                // the row END.
                mActions.add(i + 1, actions.get(i));
            }

            return true;
        }

        /**
         * Adds the delayed actions for the rowspan cells after the last visited cell.
         */
        public void finish()
        {
            // Remaining rowspan formatters behind the last visited cell. Slots without stored
            // actions are skipped.
            while (mCellIndex < mRowFormatter.getCellFormattersSize())
            {
                PartialFormatterCell cellFormatter = mRowFormatter.getCellFormatter(mCellIndex);

                mCellIndex++;

                if (cellFormatter instanceof PartialFormatterRowspanCell)
                {
                    addRowspanCellActions(cellFormatter);
                }
            }
        }
    }
}
