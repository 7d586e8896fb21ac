package de.dorrevia.mtext.api.editor;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The context of an editor showing a compound document.
 *
 */
public interface EditorContext extends UIWindowContext {

    /**
     * Returns the folder and document name of the current document.
     *
     * @return The document name object, never <code>null</code>.
     */
    DocumentName getDocumentName();

    /**
     * @return <code>true</code> if the document is opened in read-only mode,
     * <code>false</code> otherwise.
     * @see #isModified()
     */
    boolean isReadOnly();

    /**
     * @return <code>true</code> if the current document is modified,
     * <code>false</code> otherwise.
     * @see #isReadOnly()
     */
    boolean isModified();

    /**
     * @return Configuration information, never <code>null</code>.
     */
    Configuration getConfiguration();

    /**
     * Returns the {@link DataProvider} with the given name. It's the object to
     * access the used data in the document.
     *
     * @param dataName the name. Never <code>null</code>.
     * @return the DataProvider or <code>null</code> if not found.
     */
    DataProvider getDataProvider(String dataName);

    /**
     * @return an {@link Iterator} for the names of all available
     * {@link DataProvider}s, never <code>null</code>.
     */
    Iterator<String> getDataProviderNames();

    /**
     * Returns an {@link Iterator} of the {@link ModelLine} instances which
     * represent the contents of this document.
     *
     * @return The {@link Iterator}, never <code>null</code>.
     */
    Iterator<ModelLine> getModelLines();

    /**
     * Returns an {@link Iterator} over the document's key-value-pairs
     * (metadata associated with the document).
     *
     * @return the {@link Iterator}, never <code>null</code>.
     */
    Iterator<KeyValuePair> getKeys();
    
    /**
     * Exports this document to the given destination.
     * 
     * @param destination the destination output stream
     * @throws IOException in case of a communication error
     * @throws OperationFailedException in case of an error
     */
    void exportDocument(OutputStream destination) throws IOException, OperationFailedException;
    
    /**
     * Exports this document to the given destination / format.
     * 
     * @param exportFormat the {@link ExportFormat}, never <code>null</code>.
     * @param destination the destination output stream
     * @throws IOException in case of a communication error
     * @throws OperationFailedException in case of an error
     */
    void exportDocument(ExportFormat exportFormat, OutputStream destination) throws IOException, OperationFailedException;
    
    /**
     * Focuses the editor's main window.
     */
    void focusEditor();
    
    /**
     * Closes the editor.
     * 
     * @param doSave <code>true</code> -> if the document is modified, save it, <code>false</code> -> don't save it
     * 
     * @throws OperationFailedException in case of an error
     */
    void closeEditor(boolean doSave) throws OperationFailedException;
    
    /**
     * Returns whether the editor is executing an explain.
     * 
     * @return <code>true</code> if the editor is executing an explain, <code>false</code> otherwise.
     */
    boolean isExplaining();
    
    /**
     * Returns the current program settings and sessions.
     * 
     * @return the mtext client, never <code>null</code>.
     */
    @Override
    MTextClient getMTextClient();

}
