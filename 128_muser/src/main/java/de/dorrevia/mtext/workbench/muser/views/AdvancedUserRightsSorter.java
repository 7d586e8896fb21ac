package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.workbench.controlcenter.views.AbstractAdvancedDirectionalSorter;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

/**
 * Special sorter class that sorts values of the columns considering their object type
 */
public class AdvancedUserRightsSorter extends AbstractAdvancedDirectionalSorter
{
	public AdvancedUserRightsSorter(TypeViewerSorter sorter, int columnIndex)
	{
		super(sorter, columnIndex);
	}

	/**
	 * Compares the column's data value for the row rather than its displayed text, so the
	 * type-aware comparison can apply.
	 */
	@Override
	protected Object prepareCompareData(Object obj)
	{
		return UserRightsTreeColumns.getDataForColumnText(obj, getColumnIndex());
	}
}
