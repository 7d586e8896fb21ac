package de.dorrevia.mtext.workbench.common.composites;

/**
 * getItemLabel must not return null, because the search lower-cases every label without a null
 * check.
 */
public interface ISearchableTreeDataProvider {

	/**
	 * Returns the label of the given item to search a text in the item label.
	 */
	public String getItemLabel(Object item);

	/**
	 * Shows the tree search composite
	 */
	public void showTreeSearchComposite();

	/**
	 * Informs the provider about a closed tree search composite
	 */
	public void compositeSearchTreeClosed();
}
