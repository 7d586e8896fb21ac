package de.dorrevia.mtext.tonic.workbench.formiodesigner.editors;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Source code page for FormIODesigner editor
 */
public class FormIODesignerSourcePage extends TextEditor
{
    /**
     * @return the textual content of the source page
     */
    String getContent( )
    {
        String content = getDocument().get();
        return content;
    }

    /**
     * Set the source page content
     * @param content New content of the source page
     */
    void setContent( String content )
    {
        String oldContent = getContent();
    
        // Unchanged content is not set again, so the designer sending back the same text fires no
        // document change and does not mark the editor dirty.
        if (!oldContent.equals(content))
        {
            getDocument().set(content);
        }
    }

    /**
     * @return the document of the source page
     */
    IDocument getDocument( )
    {
        IEditorInput editorInput = getEditorInput();
        // The document is looked up from the provider for the current input, so it follows input
        // changes such as Save As.
        IDocument document = getDocumentProvider().getDocument(
            editorInput);
        return document;
    }
}
