package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Iterator;

/**
 * List of document information objects. The document information object
 * provide the essential information about a document (without its
 * content). A document list is populated by listing its directories for
 * a list of documents. The document information files accompanying the
 * documents are loaded and their documents information made available.
 *
 * @see IDocumentInformation
 *
 * @dependencies none
 */
public interface IDocumentList 
{

    // ------------------------------------ public interface

    /**
     * Returns the number of loaded document information objects contained
     * in the document list. Document information as such is not automatically
     * loaded for all documents. At first just a list of documents is loaded.
     * To access the information objects of the documents, iterate over the
     * documents via getDocument(). This will load the information on the fly.
     *
     * @return number of loaded document information objects
     * @throws MTextCommonException if the document count cannot be retrieved.
     * <br/><code>Code</code> to restore the type of the MText exception.
     */
    int getLoadedDocumentsCount() throws MTextCommonException;

    /**
     * Sets the filter that should be applied to this document list.
     *
     * @param filter the filter that should be applies to this document list
     * (null = remove previous filter)
     */
    void setFilter(DocumentListFilterCondition filter);

    /**
     * Sets the maximum execution time for the operation given in seconds.
     *
     * @param seconds time in seconds when the operation should be
     * aborted; 0 or missing value = no maximum execution time
     */
    void setMaxExecutionTime(int seconds);

    /**
     * Returns the document information object located under the specified
     * index. If there is no such document return null.
     *
     * @param index index of the document whose document information
     * should be returned (zero based)
     * @return information of document located under specified index,
     *         or null if there is no document at that index
     * @throws MTextCommonException if the document information cannot be
     * retrieved. <br/><code>Code</code> to restore the type of the MText
     * exception.
     */
    IDocumentInformation getDocument(int index) throws MTextCommonException;

    /**
     * Sort.
     * @param start start position
     * @param end end
     * @throws MTextCommonException if the list cannot be sorted
     */
    void sort(int start, boolean end)
        throws MTextCommonException;

    /**
     * Flushes cached data (if any) and reloads the document list contents.
     *
     * @throws MTextCommonException if the document list cannot be reloaded.
     * <br/><code>Code</code> to restore the type of the MText exception.
     */
    void refresh()
        throws MTextCommonException;

    /**
     * Returns the qualified name of the document list.
     * Use this name instead of getName() for most purposes.
     * getName() is for backward compatibility.
     *
     * @return qualified name of document list
     * @throws MTextCommonException if the name of the document list cannot
     * be retrieved. <br/><code>Code</code> to restore the type of the MText
     * exception.
     */
    String getQualifiedName()
        throws MTextCommonException;

    /**
     * Returns the project-relative name of the document list.
     *
     * @return project-relative name of document list
     */
    FolderName getFolderName();

    /**
     * Returns information about the source from which the document list
     * was obtained. For instance the path. Only for debugging.
     * @return information
     */
    String origin();

    /**
     * Returns the name of the document list (relative).
     *
     * @return name of document list
     * @throws MTextCommonException if the name of the document list cannot
     * be retrieved. <br/><code>Code</code> to restore the type of the MText
     * exception.
     */
    String getName()
        throws MTextCommonException;

    /**
     * Informs the list that a document has been deleted.
     *
     * @param name name of document that is deleted
     */
    void documentDeleted(DocumentName name);   

    /**
     * Informs the list that a document has been renamed.
     *
     * @param oldName old name of document
     * @param newName new name of document
     */
    void documentRenamed(DocumentName oldName, DocumentName newName);   

    /**
     * Adds progress listener.
     *
     * @param listener progress listener
     */
    void addProgressListener(IProgressListener listener);

    /**
     * Removes progress listener.
     *
     * @param listener progress listener
     */
    void removeProgressListener(IProgressListener listener);
    
    /**
     * Returns the number of entries in the document list.
     * 
     * @return number of entries
     */
    int getDocumentCount();
    
    /**
     * Return an iterator over the document list.
     * @return iterator
     */
    Iterator<IDocumentInformation> iterator();
    
    /**
     * Return an iterator over the document list, starting at the given
     * position.
     * 
     * @param start start position
     * @return iterator 
     */
    Iterator<IDocumentInformation> iterator(int start);
}
