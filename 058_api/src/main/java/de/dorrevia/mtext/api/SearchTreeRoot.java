package de.dorrevia.mtext.api;

//////////////////////////////////////////////////////////////////////////////////
//
/**
 *	Interface to the repository search tree.
 *  
 *	<p>The root of the Search Tree serves to retrieve resource links (SearchTreeResource objects) 
 *	which a stored in the hierarchical System Tree of the mtext Server repository.</p>
 *	<p>Typically document resources will be maintained through a special resource repository or 
 *	folder resource maintenance tasks. However, it is possible to maintain the search 
 *	resources also through the Repository API. For convenience a Search Resource implementation 
 *	interface is provided, which stores resource links in the System Tree of the mTEXT server repository.</p>
 */
public interface SearchTreeRoot extends AbstractSearchTreeFolder {
	
	/**
	 * Returns a snapshot of ALL resources of the search tree root. 
	 * 
	 * <p>The snapshot iterator is bound to the database session that created it and cannot be used 
     * afterwards. The invocation of ReadOnlyListIterator.close() is not necessary, because the 
     * iterator has a finalize method that invokes close().</p>
     * 
     * <p>In any case each iterator has to be closed, if not all resources are iterated, e.g. in the case
     * that an exception occurs.</p>
	 * 
	 * @return An iterator that contains the resources that are currently linked with that folder.
	 * @throws MTextCommunicationException 
	 */
	ReadOnlyListIterator<ResourceInformation> getAllResources ( ) throws MTextCommunicationException;
}
