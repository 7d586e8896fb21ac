package de.dorrevia.mtext.api;

/**
 * Search folders form a tree. setFilter, setQuickSearchFilter and refresh change what the sub
 * folders hold, so call getSubFolders again afterwards instead of reusing an earlier iterator.
 */
public interface AbstractSearchTreeFolder {
    /** Returns a sub folders of this folder.
     * @return an iterator of sub folders of this folder
     */
    ReadOnlyListIterator<SearchTreeFolder> getSubFolders();
    
    /** Sets (or clears when null value is passed) the search filter attached to 
     * the given search folder. All attached sub folders are refreshed.
     * @param filter a search filter or null to clear this folders filter
     */
    void setFilter(Filter filter);
  
    /** Sets a simple text search filter for the given search folder. It is understood
     * like a logical AND combination of a text search for each of the specified 
     * texts. Text search is performed by looking for each given text substring 
     * in document names, addressee names and addressee ids. All attached sub folders 
     * are refreshed.
     * @param text a text that is searched in document names, addressee names and 
     * addressee ids when calling this method or clears the filter when passed text 
     * is null
     */
    void setQuickSearchFilter(String text);
    
    /** Refreshes the content of this search folder. After calling this method 
     * {@link #getSubFolders()} must be called to retrieve the new content.
     * @throws MTextInstanceClosedException
     * @throws MTextRuntimeException
     */
    void refresh() throws MTextInstanceClosedException;
    
    /**
     * Lets callers test for children without building an iterator through getSubFolders.
     */
    boolean isSubFoldersEmpty();
    
    AbstractSearchTreeFolder getParent();
}
