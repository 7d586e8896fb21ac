package de.dorrevia.mtext.api;

//////////////////////////////////////////////////////////////////////////////////
//
/**
 *	Interface to a folder of the repository search tree.
 *
 *	<p>Search Tree folders contain search index information for documents 
 *	that reside in the internal or external folders of the repository. 
 *	Search Tree folders can store zero or more sub folders and searchables 
 *	of arbitrary depth in a hierarchical storage model.
 *  Typically document resources will be maintained through a special document source
 *	or folder resource maintenance tasks. However, it is possible to maintain the search 
 *	resources also through the Repository API.
 */

public interface SearchTreeFolder extends AbstractSearchTreeFolder {

	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns the name of this folder.
	 * 
	 * @return This folders user defined name.
	 */
	public String getName ();
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns the description of this folder.
	 * 
	 * <p>A non-existing folder description is returned as an empty string.
	 * 
	 * @return The description of this folder
	 */
	public String getDescription ();
	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns a snapshot of the resources of this folder. 
	 * 
	 * <p>The snapshot iterator is bound to the database session that created it and cannot be used 
     * afterwards. The invocation of {@link ReadOnlyListIterator#close()} is not necessary, because the 
     * iterator has a finalize method that invokes close().</p>
     * 
     * <p>In any case each iterator has to be closed, if not all resources are iterated, e.g. in the case
     * that an exception occurs.</p>
	 * 
	 * @return An iterator that contains the resources that are currently linked with that folder.
	 */
	public ReadOnlyListIterator<ResourceInformation> getResources (); 
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns <code>true</code> if this folder does not contain any subfolders and no resources.
	 * 
	 * @see #isResourcesEmpty()

	 * @return <code>true</code> if this folder does not contain any subfolders and no resources.
	 */
	public boolean isEmpty ();	

	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns <code>true</code> if there are no resources defined for this folder.
	 * 
	 * @see #isEmpty()	

	 * @return <code>true</code> if there are no resources defined for this folder.
	 */
	public boolean isResourcesEmpty ();

}
