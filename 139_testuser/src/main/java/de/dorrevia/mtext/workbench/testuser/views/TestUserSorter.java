/*
 * Sorts test user rows by the same text each column displays: it hands its superclass the row's
 * cell string for the column index this sorter was built with.
 */
package de.dorrevia.mtext.workbench.testuser.views;

import de.dorrevia.mtext.workbench.controlcenter.views.AbstractAdvancedDirectionalSorter;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

/**
 * Sorter class for sorting test user rows.
 */
public class TestUserSorter extends AbstractAdvancedDirectionalSorter
{
	public TestUserSorter(TypeViewerSorter type, int column)
	{
		super(type, column);
	}

	protected Object prepareCompareData(Object obj)
	{
        return TestUsersColums.getDataForColumnText(obj, getColumnIndex());
	}
}
