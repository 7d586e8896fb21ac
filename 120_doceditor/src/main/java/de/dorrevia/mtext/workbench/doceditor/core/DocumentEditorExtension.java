package de.dorrevia.mtext.workbench.doceditor.core;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.MTextModelType;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * The document editor could be extended by this interface. It prepares some of the editor methods which are dependent on the
 * document type.
 */


public interface DocumentEditorExtension
{
    /**
     * Callers can use isInplaceEditingSupported to check whether a model type supports in-place
     * editing before asking for it.
     */
    InplaceEditingSupport getInplaceEditing( final IFile modelFile, final MTextModelType modelType );
    InplaceEditingSupport createModelFromSelection( IFile file, Content selectedContent ) throws CoreException, IOException;
    boolean isInplaceEditingSupported( MTextModelType modelType );
}
