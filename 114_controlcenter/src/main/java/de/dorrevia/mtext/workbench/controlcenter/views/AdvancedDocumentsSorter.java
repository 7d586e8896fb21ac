package de.dorrevia.mtext.workbench.controlcenter.views;

/**
 * A sorter class which takes the colum index also into account.
 */
public class AdvancedDocumentsSorter extends AbstractAdvancedDirectionalSorter
{
	/**
	 * Create a new viewer sorter with certain sorting type
	 * 
	 * @param sorter
	 *        The sorter to use for strings etc.
	 * @param columnIndex
	 *        The index of the column in the view, used for retrieving the data
	 */
	public AdvancedDocumentsSorter(TypeViewerSorter sorter, int columnIndex)
	{
		super(sorter, columnIndex);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.controlcenter.views.AbstractDataAdvancedViewerSorter#prepareCompareData(java.lang.Object)
	 */
	@Override
	protected Object prepareCompareData(Object obj)
	{
		// Compares the same value that the documents view shows in this column.
		return DocumentsTreeColumns.getDataForColumnText(obj, getColumnIndex());
	}
}
