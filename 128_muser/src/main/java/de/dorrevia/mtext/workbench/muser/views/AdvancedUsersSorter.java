package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractAdvancedDirectionalSorter;
import de.dorrevia.mtext.workbench.controlcenter.views.TypeViewerSorter;

/**
 * Special sorter class that sorts values of the columns considering their object type
 */
public class AdvancedUsersSorter extends AbstractAdvancedDirectionalSorter
{
	/**
	 * Provides the column texts of the Users view
	 */
	protected final UsersTableColumns mUsersTableColumns;

	/**
	 * The column index comes from the base sorter, so one columns object can serve every column.
	 */
	public AdvancedUsersSorter(UsersTableColumns usersTableColumns, TypeViewerSorter sorter,
		int columnIndex)
	{
		super(sorter, columnIndex);
		mUsersTableColumns = usersTableColumns;
	}

	/**
	 * A pending lookup is logged rather than thrown, and the row then compares as null.
	 */
	@Override
	protected Object prepareCompareData(Object obj)
	{
		try
		{
			return mUsersTableColumns.getDataForColumnText(obj, getColumnIndex(), true, false);
		}
		catch (PendingException pend)
		{
			CommonPlugin.logError(getClass(), pend.getLocalizedMessage(), pend);
		}
		return null;
	}
}
