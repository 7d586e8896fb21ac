/*
 * Records which rows of a table must be formatted again and, when performed, queues a delayed
 * action that revisits the table through a filtering visitor. Each call to initializeRowOnce
 * counts one row, and only the first call stores the start row, its saved delayed actions and a
 * copy of the current instance path. perform may clear the table's formatted output and then
 * pushes the wrapped action. The action sets the formatter's initial instance path to the stored
 * copy, skips rows until the start row, counts top-level rows and stops after mLastRow of them
 * unless the table end is included, then restores the previous initial instance path.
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

public class TableReformat extends ElementReformat<PartialFormatterTable>{

	private Row mFirstRow;
	private Stack<DelayedAction> mFirstRowActions;
	private PartInstancePath mFirstInstancePath;
	private boolean mTableStart;
	private boolean mTableEnd;
	/**
	 * Number of rows registered through initializeRowOnce; the revisit aborts once this many
	 * top-level rows have ended. createBasedOn sets it to -1, which the visited-row count never
	 * equals.
	 */
	private int mLastRow;
	
	public TableReformat(Table element, PartialFormatterTable formatter, PartInstancePath.Backup instancePathBackup, boolean tableStart) {
		super(element, formatter, instancePathBackup);
		mTableStart = tableStart;
	}

	/**
	 * Only the first call stores the row, so after calls with rows A, B and C, mFirstRow is A and
	 * mLastRow is 3. With null userData there are no saved actions and the first row is visited
	 * normally.
	 */
	public void initializeRowOnce(Row position, Map userData) {
		if (mFirstRow ==null) {
			mFirstRow = position;
			mFirstRowActions = (userData==null) ? null : (Stack) userData.get("FIRST_ROW_ACTIONS");
			mFirstInstancePath = InstancePathOperator.getPartInstancePathCopy();
		}
		mLastRow += 1;
	}

	public void setTableEnd(boolean value) {
		mTableEnd = value;
	}

	/**
	 * Indicates if this reformat instance is initialized (has a start location).
	 * 
	 * @return <code>true</code> if initialized
	 */
	@Override
	public boolean isInitialized() {
		return mFirstRow!=null;
	}
	
	/**
	 * A reformat from the table start first drops the formatted view and border box and reports
	 * the size increment, passing false as the second argument during column reformatting. Column
	 * reformatting also removes the local WIDOWS property. The action is pushed in every case.
	 */
	@Override
	public void perform(Stack<DelayedAction> actions, BreakContainerOptions extenalBreakOptions) {
		if (mTableStart) {
			mFormatter.removeFormattedViewAndBorderBox();
			formatterUpdate(mFormatter.getTotalSizeIncrement(), !extenalBreakOptions.isColumnReformatting());
			
			if (extenalBreakOptions.isColumnReformatting()) {
				mFormatter.removeLocalProperty(OrphanWidowProperties.WIDOWS);
			}
		}
		actions.push(AbstractPartialFormatter.wrap(new TableReformatAction(), mInstancePathBackup));
	}

	private final class TableReformatAction implements DelayedAction {
		
		public TableReformatAction() {
			super();
		}
		
		@Override
		public void run(TonicFormatter target, BreakContainerOptions options, Stack<DelayedAction> actions) throws DOMVisitorException {
			if (mTableStart) {
				// column widths are recalculated when the table is formatted again from its start
				options.setColumnWidths(null);
			}
			TonicFormatter tonicFormatter = mFormatter.getFormatter();
			// The previous initial path is saved here and restored in the finally block, so the
			// stored path applies only during this run. The marker is read after the set, so it
			// belongs to mFirstInstancePath.
			PartInstancePath.InstancePathMarker initialInstancePathBackup = tonicFormatter.getInitialInstancePath();
			tonicFormatter.setInitialInstancePath(mFirstInstancePath);
			final PartInstancePath.InstancePathMarker initialInstanceMarker = tonicFormatter.getInitialInstancePath();
			try {
				// mNestedTables tracks table depth relative to the reformatted table. mNestedRows
				// is raised only while the delegate's visitRowStart runs. Rows are counted only at
				// depth 1 with mNestedRows at 0.
				DelegatingDOMVisitor filter = new DelegatingDOMVisitor(target.getDomVisitor()) {
					private boolean mFound;
					private int mVisitedRows, mNestedRows, mNestedTables;
					private boolean mAborted;
					
					public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
						if (mAborted)
							return DOMVisitorResult.ABORT;
						if (!mFound) {
							// Until the start row is reached, which is matched by identity, every
							// other row is skipped together with its children.
							if (mFirstRow!=element)
								return DOMVisitorResult.SKIP_CHILDREN;
							if (mFirstRow==element) {
								mFound = true;
								initialInstanceMarker.setConsumed();
								// only use initial instance path within the first row
								tonicFormatter.setInitialInstancePath(null);
								// When saved first-row actions exist, the delegate sees the row
								// start, and then those actions run instead of visiting the row's
								// children. The clone leaves mFirstRowActions unchanged for later
								// runs.
								if (mFirstRowActions!=null) {
									++mNestedRows;
									try {
										super.visitRowStart(element, userData);
									}
									finally {
										--mNestedRows;
									}
									
									TonicFormatter formatter = TableReformat.this.getFormatter().getFormatter();
									formatter.runDelayedActions((Stack)mFirstRowActions.clone(), BreakContainerOptions.fromFormatterData(userData));
									return DOMVisitorResult.SKIP_CHILDREN;
								}
							}
						}
						++mNestedRows;
						try {
							return super.visitRowStart(element, userData);
						}
						finally {
							--mNestedRows;
						}
					}
					
					// Row ends before the start row are ignored. Example: with mLastRow 3 and
					// mTableEnd false, the third counted row end sets mAborted and returns ABORT,
					// and any later row start also returns ABORT. The delegate's result is
					// otherwise discarded and CONTINUE is returned.
					public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult) throws DOMVisitorException {
						if (mFound) {
							super.visitRowEnd(element, currentResult);
							// don't count rows located in nested tables
							if (mNestedTables==1 && mNestedRows==0) {
								++mVisitedRows;
								if (mVisitedRows==mLastRow)
									if (!mTableEnd) {
										mAborted = true;
										return DOMVisitorResult.ABORT;
									}
							}
						}
						return DOMVisitorResult.CONTINUE;
					}
					
					@Override
					public DOMVisitorResult visitTableEnd(Table element, DOMVisitorResult currentResult) throws DOMVisitorException {
						// The reformatted table lowers the depth only at depth 1; other tables
						// always lower it. At depth 0 or below without mTableEnd, the delegate
						// never sees the table end, so the table stays open.
						if (mNestedTables==1 || element!=mFormatter.getElement())
							--mNestedTables;
						if (mNestedTables<=0 && !mTableEnd)
							return DOMVisitorResult.CONTINUE;
						return super.visitTableEnd(element, currentResult);
					}
					
					@Override
					public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
						// The reformatted table raises the depth only from 0, while nested tables
						// always raise it.
						if (mNestedTables==0 || element!=mFormatter.getElement())
							++mNestedTables;
						return super.visitTableStart(element, userData);
					}
				};
				// During column reformatting at the table start, an empty SPACE_BEFORE is removed
				// from the copied properties. If those properties cannot be modified, the table's
				// whole entry is dropped instead.
				Map userData = mFormatter.createNamedUserDataCopy();
				if (options.isColumnReformatting()) {
					PropertyValues props = (PropertyValues)userData.get(mFormatter.getName());
					if (props!=null) {
						Spacing spacing = props.get(BackgroundBorderProperties.SPACE_BEFORE);
						if (Spacing.EMPTY.equals(spacing) && TableReformat.this.mTableStart) {
							try {
								props.remove(BackgroundBorderProperties.SPACE_BEFORE);
							}
							catch (UnsupportedOperationException e) {
								// properties can't be modified, drop the whole entry
								userData.remove(mFormatter.getName());
							}
						}
					}
				}
				if (mTableStart)
					userData.put("PFTable.TableStart", Boolean.TRUE);
				target.visitWithFilter(getElement(), filter, userData);
			}
			finally {
				tonicFormatter.setInitialInstancePath(initialInstancePathBackup);
			}
		}	
		
		@Override
		public Element getTargetElement() {
			return TableReformat.this.getElement();
		}
	}

	/**
	 * The copy takes the pattern's table and formatter but keeps this instance's start row,
	 * instance path, backup and start flag. mTableEnd is true and mLastRow is -1, so the revisit
	 * runs to the table end. mFirstRowActions is not copied, so the first row is visited normally.
	 */
	@Override
	public ElementReformat createBasedOn(ElementReformat pattern) {
		if (pattern instanceof TableReformat) {
			TableReformat tableRefPattern = (TableReformat)pattern;
			TableReformat newItem = new TableReformat((Table)tableRefPattern.getElement(), tableRefPattern.getFormatter(), mInstancePathBackup, mTableStart);
			newItem.mFirstRow=mFirstRow;
			newItem.mFirstInstancePath = mFirstInstancePath;
			newItem.mTableEnd=true;
			newItem.mLastRow = -1;
			return (ElementReformat)newItem;
		}
		return super.createBasedOn(pattern);	
	}
}
