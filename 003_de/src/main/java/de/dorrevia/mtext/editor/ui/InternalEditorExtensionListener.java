package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Special listener methods for an application using the M/TEXT editor. They are called by the
 * application to indicate runtime actions as for example opening a file.
 */
public interface InternalEditorExtensionListener
{

    /**
     * Method called to indicate that the document currently being displayed by the
     * editor is reopened. 
     * @param oldDocumentName Name of document as it was and which is not valid anymore.
     * @param newDocumentName Name of document which the old document is renamed to. 
     * null if the old document was not saved before.
     */
    public void onDocumentReopen( DocumentName oldDocumentName, DocumentName newDocumentName );
    
}
