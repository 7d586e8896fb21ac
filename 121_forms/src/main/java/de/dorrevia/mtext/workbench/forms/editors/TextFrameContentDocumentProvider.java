package de.dorrevia.mtext.workbench.forms.editors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.StorageDocumentProvider;

/**
 * <!-- begin-user-doc --> Document provider that saves content back to the
 * TextFrame while keeping the commands beside the TextFrame stored in the
 * related editor part.
 * <!-- end-user-doc -->
 */
public class TextFrameContentDocumentProvider extends StorageDocumentProvider {

    /**
     * Only TextFrameContentEditorInput elements are saved, by writing the document back into the
     * frame's source. Other elements are silently ignored.
     */
    @Override
    protected void doSaveDocument(final IProgressMonitor monitor, final Object element, final IDocument document, final boolean overwrite)
            throws CoreException {
        if (element instanceof TextFrameContentEditorInput) {
            TextFrameContentEditorInput documentInput = (TextFrameContentEditorInput) element;
            documentInput.replaceContent(document);
        }
    }
}
