/*
 * Records the table row where reformatting should resume and how many rows to redo, and pushes a
 * delayed action that revisits the table from that row. initializeRowOnce fixes the first row, any
 * actions stored under FIRST_ROW_ACTIONS, and a copy of the current instance path, while counting
 * every call in mLastRow. The action installs that path as the formatter's initial instance path.
 * It filters the visit so earlier rows are skipped, and stops after mLastRow top-level rows unless
 * mTableEnd is set. The prior initial path is restored in a finally block.
 */
package de.dorrevia.mtext.tonic.format.action.reformat;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.PartialFormatterTable;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;

import java.util.Map;
import java.util.Stack;

public class TableReformat extends ElementReformat<PartialFormatterTable> {

	private Row mFirstRow;
	/**
	 * When present, these stored actions are run on a clone in place of visiting the first row's
	 * children.
	 */
	private Stack<DelayedAction> mFirstRowActions;
	/**
	 * Instance path captured at the first initializeRowOnce call and later installed as the
	 * formatter's initial path.
	 */
	private PartInstancePath mFirstInstancePath;
	
	/** determines if table is first table or was divided by an Region end */
	private boolean mTableStart;
	/** 
	 * determines if table was divided by an Region end and there are more rows to process
	 * triggered after first row of a broken table
	 */
	private boolean mTableEnd;
	
	/** 
	 * number of the last row to be reformatted
	 */
	private int mLastRow;

	/**
	 * tableStart decides whether perform removes the formatted view, and whether the action clears
	 * column widths and sets the PFTable.TableStart flag.
	 */
	public TableReformat(Table table, PartialFormatterTable tableFormatter, PartInstancePath.Backup instancePathBackup, boolean tableStart) {
		super(table, tableFormatter, instancePathBackup);
		mTableStart = tableStart;
	}

	
	/**
	 * Only the first call records the row, actions and path, but every call increments mLastRow.
	 * For example, three calls give mLastRow 3, and the visit then aborts after the third
	 * top-level row ends.
	 */
	public void initializeRowOnce(Row position, Map userData) {
		if (mFirstRow == null) {
			mFirstRow = position;
			// With null user data there are no stored actions, so the first row is visited
			// normally.
			mFirstRowActions = userData == null ? null : (Stack<DelayedAction>)userData.get("FIRST_ROW_ACTIONS");
			mFirstInstancePath = InstancePathOperator.getPartInstancePathCopy();
			
		}
		mLastRow++;
	}
	
	/**
	 * A true value lets the visit run past mLastRow rows up to the table end.
	 */
	public void setTableEnd(boolean value) {
		mTableEnd = value;
	}
	
	@Override
	public boolean isInitialized() {
		if (mFirstRow != null) return true;
		return false;
	}
	
    /**
     * Removes the view of the formatter representing this reformat element and
     * adds a {@link DelayedAction} which will reformat the table.
     *
     * @param actions delayed action will be pushed to this stack
     */
    @Override
    public void perform(Stack<DelayedAction> actions, BreakContainerOptions extenalBreakOptions) {
    	// For a table continued after a Region end (mTableStart false), the existing view is kept
    	// and only the action is pushed.
    	if (mTableStart) {
    		mFormatter.removeFormattedViewAndBorderBox();
    		formatterUpdate(mFormatter.getTotalSizeIncrement(), !extenalBreakOptions.isColumnReformatting());
    		// During column reformatting the formatter's local WIDOWS property is removed as well.
    		if (extenalBreakOptions.isColumnReformatting()) {
    			mFormatter.removeLocalProperty(OrphanWidowProperties.WIDOWS);
    		}
    	}
    	actions.push(AbstractPartialFormatter.wrap(new TableReformatAction(), mInstancePathBackup));
    }
	
	private final class TableReformatAction implements DelayedAction {

        public TableReformatAction() {
        }
        

		@Override
		public void run(final TonicFormatter target, BreakContainerOptions options, final Stack<DelayedAction> actions) throws DOMVisitorException {
			// Only a table start clears the column widths, so a continued table keeps the widths
			// already in the options.
			if (mTableStart)
				options.setColumnWidths(null);
			
			final TonicFormatter tonicFormatter = mFormatter.getFormatter();
			// The current initial path is saved so the finally block can restore it.
			final PartInstancePath.InstancePathMarker initialInstancePathBackup = tonicFormatter.getInitialInstancePath();
			tonicFormatter.setInitialInstancePath(mFirstInstancePath);
			// The marker for the newly installed path is read back so it can be marked consumed
			// once the first row is reached.
			final PartInstancePath.InstancePathMarker initialInstanceMarker = tonicFormatter.getInitialInstancePath();
			try {
			
				final DelegatingDOMVisitor filter = new DelegatingDOMVisitor(target.getDomVisitor()) {
					private boolean mFound;
					private int mVisitedRows;
					private int mNestedRows;
					private int mNestedTables;
					private boolean mAborted;
					
					@Override
					public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
						// After one abort, every later row start also returns ABORT.
						if (mAborted)
							return DOMVisitorResult.ABORT;
						
						if (!mFound) {
							// Rows before mFirstRow return SKIP_CHILDREN, so their contents are
							// not formatted again.
							if (mFirstRow == element) {
								mFound = true;
								// The initial path is consumed and cleared at the first row, so it
								// no longer applies to the rows that follow.
								initialInstanceMarker.setConsumed();
								tonicFormatter.setInitialInstancePath(null);
								// The row start is delegated, then a clone of the stored actions
								// is run so the stored stack stays intact. The row's children are
								// skipped.
								if (mFirstRowActions != null) {
									mNestedRows++;
									try {
										super.visitRowStart(element, userData);
									} finally {
										mNestedRows--;
									}
									final TonicFormatter formatter = TableReformat.this.getFormatter().getFormatter(); 
									formatter.runDelayedActions((Stack<DelayedAction>)mFirstRowActions.clone(), 
											BreakContainerOptions.fromFormatterData(userData));
									return DOMVisitorResult.SKIP_CHILDREN;
								} else {
									// FALLTHRU
								}
							} else {
								return DOMVisitorResult.SKIP_CHILDREN;
							}
						}
						
						// mNestedRows is nonzero only while a delegated row start runs, and row
						// ends seen during that time are not counted.
						mNestedRows++;
						try {
							return super.visitRowStart(element, userData);
						} finally {
							mNestedRows--;
						}
					}

					@Override
					public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
						if (mFound) {
							super.visitRowEnd(element, currentResult);
							// Only row ends at table depth one are counted. For example, with
							// mLastRow 2 and mTableEnd false, the second counted row end aborts
							// the visit.
							if (mNestedTables == 1 && mNestedRows == 0) {
								mVisitedRows++;
								if (mVisitedRows == mLastRow && !mTableEnd) {
									mAborted = true;
									return DOMVisitorResult.ABORT;
								}
							}
						}
						return DOMVisitorResult.CONTINUE;
					}

					@Override
					public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException {
						// The reformatted table's own start raises the depth only from zero, and
						// every other table raises and lowers it. A sequence of own start, nested
						// start, nested end and own end gives depths 1, 2, 1, 0.
						if (mNestedTables == 1 || element != TableReformat.this.mFormatter.getElement())
							mNestedTables--;
						// Once the depth reaches zero and the visit is not running to the table
						// end, the table end is not delegated.
						if (mNestedTables <= 0 && !mTableEnd)
							return DOMVisitorResult.CONTINUE;
						
						return super.visitTableEnd(element, currentResult);
					}

					@Override
					public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
						if (mNestedTables == 0 || element != TableReformat.this.mFormatter.getElement())
							mNestedTables++;
						return super.visitTableStart(element, userData);
					}
					
				};
				final Map userData = mFormatter.createNamedUserDataCopy();
				// During column reformatting an EMPTY space-before is dropped only for a table
				// start, and the whole named entry is removed if the property set refuses removal.
				if (options.isColumnReformatting()) {
					final PropertyValues props = (PropertyValues)userData.get(mFormatter.getName());
					if (props != null) {
						final Spacing spacing = props.get(BackgroundBorderProperties.SPACE_BEFORE);
						if (Spacing.EMPTY.equals(spacing) && mTableStart) {
							try {
								props.remove(BackgroundBorderProperties.SPACE_BEFORE);
							} catch (UnsupportedOperationException e) {
								userData.remove(mFormatter.getName());
							}
						}
					}
				}
				if (mTableStart) {
					userData.put("PFTable.TableStart", Boolean.TRUE);
				}
				
				target.visitWithFilter(getElement(), filter, userData);
			} finally {
				// The saved initial instance path is restored even when the visit throws.
				tonicFormatter.setInitialInstancePath(initialInstancePathBackup);		
			}
		}

		@Override
		public Element getTargetElement() {
			return getElement();
		}
	}

	@Override
	public ElementReformat createBasedOn(ElementReformat pattern) {
		if(pattern instanceof TableReformat) {
			final TableReformat tableRefPattern = (TableReformat)pattern;
			// The copy takes the pattern's element and formatter, together with this object's
			// backup, table-start flag, first row and instance path. The first-row actions are not
			// copied, so the copy visits its first row normally.
			final TableReformat newItem = new TableReformat((Table)tableRefPattern.getElement(), tableRefPattern.getFormatter(), mInstancePathBackup, mTableStart);
			newItem.mFirstRow = mFirstRow;
			newItem.mFirstInstancePath = mFirstInstancePath;
			// the copy runs up to the table end instead of stopping after a row count
			newItem.mTableEnd = true;
			// A count that starts at 1 can never equal -1, so the row-count abort never fires for
			// the copy.
			newItem.mLastRow = -1;
			return newItem;
		}
		// Any pattern that is not a TableReformat falls back to the base class.
		return super.createBasedOn(pattern);
	}
}
