package de.dorrevia.mtext.api;

/**
 * Provides methods for accessing folder content and retrieving folder metadata.
 */
public interface AbstractFolder {


    /**
     * There are <i>two</i> refresh() methods: a non blocking one and a blocking
     * one. If the data of a folders whose sub folder where retrieved for the
     * first time has changed e.g. by a call to
     * {@link Folder#refresh(long)}, an RefreshException will be thrown and they
     * have to be retrieved for the first time again. 
     * 
     * With this non blocking refresh() method a new first-time retrieval is 
     * initiated to retrieve the new (or the same if nothing has changed) sub 
     * folders. Before the first-time retrieval is shown via getSubFolders(), 
     * each access to this instance will result in an RefreshException.
     *
     * @throws  RefreshException 
     *              if sub folders have changed to a new version
     * @throws  MTextInstanceClosedException 
     *          a method is called on a closed MText instance
     * @throws  FolderDeletedException 
     *          if the folder has been deleted.
     */
    public void refresh() 
        throws MTextInstanceClosedException, FolderDeletedException;
    
    /**
     * There are <i>two</i> refresh() methods: a non blocking one and a blocking
     * one. If the data of a folders whose sub folder where retrieved for the
     * first time has changed e.g. by a call to
     * {@link Folder#refresh(long)}, an RefreshException will be thrown and they
     * have to be retrieved for the first time again.
     *
     * With this blocking refresh() method a new first-time retrieval is
     * initiated to retrieve the new (or the same if nothing has changed) sub
     * folders. Before the first-time retrieval is shown via getSubFolders(),
     * each access to this instance will result in an RefreshException.
     *
     * This method waits for the refresh to be completed and returns with a
     * result. A return of <code>false</code> means that the instance was in a
     * refresh state and therefore no new refresh could be initiated.
     * When result is <code>true</code> everything is finished - except for the
     * case that a RefreshException has been thrown via {@link #getSubFolders()}
     * means that data was prepared but has to be refreshed in order to be
     * accessed.
     * <p>
     * A return of false while data was already refereshed means that the server
     * side data and the client data may not be in sync because of some
     * in betwenn update or lack of resources ....
     *
     * @throws  MTextInstanceClosedException
     *          a method is called on a closed MText instance
     * @throws  FolderDeletedException
     *          if the folder has been deleted.
     */
    public boolean refresh(long aTimeoutInMilliSecs)
            throws MTextInstanceClosedException, FolderDeletedException;
    
    /** Create a sub folder with the given name.
     * @param name  the name of the new sub folder
     * @return the created sub folder
     * @throws  FolderCreationException if sub folders cannot be created
     * @throws  FolderDeletedException if this folder has been deleted.
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     * @throws  MTextCommunicationException if the creation of a sub folder failed due 
     *          to communication errors.
     * @throws  MTextRuntimeException
     * @see #getSubFolders()
     */
    public Folder createSubFolder(String name)
    	throws FolderDeletedException, MTextInstanceClosedException, 
    	        FolderCreationException, MTextCommunicationException;
    
    /** Returns a <seealso cref="ListIterator"/> to iterate through all sub folders. The <code>remove</code>-Method
     * is not supported by the returned <seealso cref="ListIterator"/>. When subfolders have changed (see
     * </seealso><seealso cref="#refresh"/>), a <seealso cref="RefreshException"/> gets thrown. After <seealso cref="#refresh"/> is
     * finished, the changed data can be retreived by this method again.
     * The <code>hasPrevious</code>-method of the returned <seealso cref="ListIterator"/> returns true.
     * @return a ListIterator to iterate through all sub folders
     * @throws  FolderDeletedException if you try to retrieve subfolders
     * of a folder that is marked as deleted.
     * @throws  MTextInstanceClosedException if a method is called on a closed
     * MText instance.
     * @throws  RefreshException if sub folders have changed
     * @throws  FolderNotFoundException if not all subfolders for an available folder can be found.
     * @throws  MTextCommunicationException if the creation of an iterator failed due to
     *          communication errors.
     * @throws  MTextRuntimeException 
     *          if the method is called for a folder in the deleted items list.
     * @see #createSubFolder(java.lang.String)
     * @see #refresh()
     */
    public ReadOnlyListIterator getSubFolders()
        throws FolderDeletedException, MTextInstanceClosedException, 
               MTextCommunicationException;

    /** Returns this folder's name.
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     */
    public String getName() throws MTextInstanceClosedException;

    /** Returns this folder's qualified name.
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     */
    public String getQualifiedName() throws MTextInstanceClosedException;
    
    /** Determines whether this folder has any documents.
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     * @throws  MTextCommunicationException
     */
    public boolean isEmpty() throws MTextInstanceClosedException, MTextCommunicationException;
    
    /** Returns the parent folder of this folder. This method is
     * restricted to folders in the personal folder section.
     * @throws  InvalidOperationException if this method is ivoked for a folder
     * in the common folders section
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     * @throws  FolderDeletedException if this folder has been deleted.
     */
    public AbstractFolder getParentFolder() throws FolderDeletedException, MTextInstanceClosedException;
    
    /** Determines if this folder is marked as deleted. */
    public boolean isDeleted() throws MTextInstanceClosedException;
    
    /** Returns the access rights of this folder.
     * @throws  MTextInstanceClosedException if the specified MText instance has been closed.
     * @throws  FolderDeletedException if this folder has been deleted.
     */
    public FolderAccessRights getAccessRights() throws FolderDeletedException, MTextInstanceClosedException,
            MTextCommunicationException;

    /**
     * Returns the origin of the folder.
     * @return the origin
     */
    public FolderOrigin getOrigin();
}
