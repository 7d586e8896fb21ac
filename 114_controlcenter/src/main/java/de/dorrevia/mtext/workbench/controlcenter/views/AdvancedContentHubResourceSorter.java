package de.dorrevia.mtext.workbench.controlcenter.views;

/**
 * A sorter class which takes the colum index also into account.
 */
public class AdvancedContentHubResourceSorter extends AbstractAdvancedDirectionalSorter
{
	/**
	 * Create a new viewer sorter with certain sorting type
	 * 
	 * @param sorter
	 *        The sorter to use for strings etc.
	 * @param columnIndex
	 *        The index of the column in the view, used for retrieving the data
	 */
	public AdvancedContentHubResourceSorter(TypeViewerSorter sorter, int columnIndex)
	{
		// Rows are ordered by the value this column shows, not by the data behind it.
		super(sorter, columnIndex);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.controlcenter.views.AbstractDataAdvancedViewerSorter#prepareCompareData(java.lang.Object)
	 */
	@Override
	protected Object prepareCompareData(Object obj)
	{
		// The folder is null, so names compare as full view paths and the ID and version columns
		// use the id and version instead of the short hash.
		return ContentHubTreeColumns.getDataForColumnText(obj, getColumnIndex(), false, null);
	}
}
