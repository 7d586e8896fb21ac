package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits a columns definition into the available width. It replaces missing or too wide absolute
 * widths with equal ones and turns relative widths and gaps into 1/1000 pt.
 */
public class ColumnsDefinitionCorrection {

	final ColumnsDefinition mColumnsDefinition;
	final int mMaxAvailableWidth;
	
	private ColumnsDefinition mResultDefinition;
	private int mContentWidth;
	private int mNonContentWidth;
	/**
	 * -1 means no relative width or gap was found in the last calculated definition.
	 */
	private double mTotalRelativeWidth = -1d;
	
	/**
	 * Constructs a columns definition correction instance.
	 * 
	 * @param definition a columns definition, may be null. Will never be modified. 
	 * @param maxAvailableWidth max available width in 1/1000 pt.
	 */
	public ColumnsDefinitionCorrection(final ColumnsDefinition definition, final int maxAvailableWidth) {
		mColumnsDefinition = definition;
		mMaxAvailableWidth = maxAvailableWidth;
	}

	public ColumnsDefinition runCorrection() {
		nullCheck();
		// This first pass, on the given or default definition, decides whether widths must be
		// recalculated.
		final boolean needsRecalculation = calculateMetrics(mResultDefinition);
		final boolean isAvailableWidthExceeded = mContentWidth + mNonContentWidth > mMaxAvailableWidth;
		if (isAvailableWidthExceeded || needsRecalculation) {
			// re-adjust columns definition
			mResultDefinition = recalculateColumnsDefinition(mResultDefinition);
		}
		// Recalculation replaces widths and may drop gaps and rules, so the metrics must be
		// recomputed before relative widths are resolved.
		calculateMetrics(mResultDefinition);
		return processRelativeWidths(mResultDefinition);
	}
	
	private void nullCheck() {
		if (mColumnsDefinition == null) {
			// A null definition becomes a single default column.
			mResultDefinition = PropertiesFactory.createColumnsDefinition(
					PropertiesFactory.createDefaultColumnDefinition());
		}
		else
			// use a reference directly
			mResultDefinition = mColumnsDefinition;
	}
	
	/**
	 * Updates all metric values with given columns definition proposal.
	 * @return true if there are any automatic widths, false otherwise.
	 */
	private boolean calculateMetrics(final ColumnsDefinition columns) {
		boolean result = false;
		double totalRelativeWidth = 0d;
		boolean relativeColumnsFound = false;
		int contentWidth = 0;
		int nonContentOccupiedWidth = 0;
		// iterate through the columns
		for (int i=0; i<columns.getColumnsCount(); i++) {
			final ColumnDefinition column = columns.getColumn(i);
			// handle non-content area
			if (i<columns.getColumnsCount() - 1) {
				// we don't consider anything after last column
				final UnitValue gap = column.getGap();
				if (gap != null) {
					if (!gap.isRelative())
						// we respect only absolute gaps
						nonContentOccupiedWidth += gap.getMpt();
					else {
						// Relative values are percentages, so 50 adds 0.5 units.
						totalRelativeWidth += (gap.getValue(UnitValue.Unit.RELATIVE)/100d);
						relativeColumnsFound = true;
					}
				}
				final LineStyle rule = column.getRule();
				nonContentOccupiedWidth += (rule != null ? rule.getWidth().getMpt() : 0);
			}
			// relative width evaluation
			final UnitValue width = column.getWidth();
			if (width != null) {
				if (width.isRelative()) {
					totalRelativeWidth += (width.getValue(UnitValue.Unit.RELATIVE)/100d);
					relativeColumnsFound = true;
				}
				else
					contentWidth += width.getMpt();
			}
			else
				result = true;
		}
		if (relativeColumnsFound)
			mTotalRelativeWidth = totalRelativeWidth;
		else
			mTotalRelativeWidth = -1;
		mContentWidth = contentWidth;
		mNonContentWidth = nonContentOccupiedWidth;
		return result;
	}
	
	/**
	 * Recalculation of the definition for all the widths needed.
	 * @return a new definition with equal widths for all non-relative columns
	 */
	private ColumnsDefinition recalculateColumnsDefinition(final ColumnsDefinition columnsProposal) {
		int newColumnWidth;
		boolean includeNonContentWidth;
		// For example, 300000 available with 20000 of gaps and rules over 3 columns gives 93333
		// each, and the remainder is left unused. Once gaps and rules fill the whole width, they
		// are dropped.
		if (mNonContentWidth >= mMaxAvailableWidth) {
			// gaps and rules are dropped
			newColumnWidth = mMaxAvailableWidth / columnsProposal.getColumnsCount();
			includeNonContentWidth = false;
		}
		else {
			// all non-content widths will be used
			newColumnWidth = (mMaxAvailableWidth - mNonContentWidth) / columnsProposal.getColumnsCount();
			includeNonContentWidth = true;
		}
		// column width value
		final UnitValue widthPerColumn = PropertiesFactory.createUnitValueInMPT(newColumnWidth);
		// prepare new columns list 
		final List<ColumnDefinition> newColumns = new ArrayList<ColumnDefinition>();
		// correct widths
		for (final ColumnDefinition oldColumn : columnsProposal.getColumns()) {
			// Relative columns are kept unchanged but still counted in the divisor above.
			if (!oldColumn.isRelative()) {
				if (includeNonContentWidth) {
					newColumns.add(PropertiesFactory.createColumnDefinition(
							widthPerColumn, oldColumn.getGap(),
							oldColumn.getRule()));
				}
				else {
					// entries ignored
					newColumns.add(PropertiesFactory.createColumnDefinition(
							widthPerColumn, null, null));
				}
			}
			else
				newColumns.add(oldColumn);
		}
		// finally recreate the instance
		return PropertiesFactory.createColumnsDefinition(newColumns);
	}


	
	/**
	 * Pre-calculation of the relative unit amount when relative widths found.
	 */
	private ColumnsDefinition processRelativeWidths(final ColumnsDefinition columns) {
		if (mTotalRelativeWidth < 0d)
			return columns;
		// else we have to process the relative values
		final int allAbsoluteWidth = mContentWidth+mNonContentWidth; 
		// Relative values stay unresolved when absolute widths leave no room.
		if (allAbsoluteWidth >= mMaxAvailableWidth)
			// no space left for relative widths
			return columns;
		// For example, 300000 available, 100000 absolute and a relative total of 2.0 give 100000
		// per unit, so a 50% width becomes 50000.
		final double relativeUnitInMpt = (mMaxAvailableWidth-allAbsoluteWidth) / mTotalRelativeWidth;	
		// prepare new column definition
		final List<ColumnDefinition> newColumns = new ArrayList<ColumnDefinition>();
		for (final ColumnDefinition column : columns.getColumns()) {
			if (column.isRelative())
				newColumns.add(provideAbsoluteColumnDefinition(column, relativeUnitInMpt));
			else
				// keep untouch
				newColumns.add(column);
		}
		// finally recreate the instance
		return PropertiesFactory.createColumnsDefinition(newColumns);
	}

	// helper for the relative width processing. Do not modify the checked factor.
	private ColumnDefinition provideAbsoluteColumnDefinition(
			final ColumnDefinition column, final double relativeUnitInMpt) {
		// Both width and gap of a relative column are converted, and the rule is kept.
		final UnitValue width = checkedMul(relativeUnitInMpt, column.getWidth());
		final UnitValue gap = checkedMul(relativeUnitInMpt, column.getGap());
		return PropertiesFactory.createColumnDefinition(width, gap, column.getRule());
	}
	
	private UnitValue checkedMul(final double availableFactor, final UnitValue checkedFactor) {
		if (checkedFactor == null)
			return null;
		if (checkedFactor.isRelative())
			return PropertiesFactory.createUnitValueInMPT((int)(availableFactor*checkedFactor.getValue(UnitValue.Unit.RELATIVE)/100d));
		else
			return checkedFactor;
	}
	
	/**
	 * Calculates a total column width.
	 * @return total column width in 1/1000 pt. or max available width if total width is determined by parent
	 */
	public int getTotalWidth() {
		// Meaningful only after runCorrection. Before it, the relative total is -1 and both widths
		// are 0, so the result is 0.
		if (mTotalRelativeWidth > -1d)
			return mMaxAvailableWidth;
		else
			return mContentWidth + mNonContentWidth;
	}
	
}
