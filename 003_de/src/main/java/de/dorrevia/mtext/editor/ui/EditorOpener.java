/*
 * Declares how the editor opens an existing document, or creates a new one in a folder with given
 * content and properties, through an MTextClient. Both methods report failure as
 * OperationFailedException. It also lets callers register callbacks that carry a no-argument
 * documentSaved notification.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Map;

public interface EditorOpener {

    public void openDocument (DocumentName documentName, MTextClient client, boolean overrideReadOnlyChecks, Object requester) throws OperationFailedException;

    public void createDocument (FolderName folderName, String name, SourceContent content, Map<DocumentProperty, Object> contentProperties, MTextClient client, Object requester) throws OperationFailedException;

    public void addDocumentSavedCalback(DocumentSavedCalback savedCallback);

    public interface DocumentSavedCalback {
        public void documentSaved();
    }
}
