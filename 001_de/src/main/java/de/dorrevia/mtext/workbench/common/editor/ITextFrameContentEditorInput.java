/*
 * An editor input on storage that is tied to a model file. The constants hold a generated-content
 * marker and the same marker after a ".DSC " prefix.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IStorageEditorInput;

public interface ITextFrameContentEditorInput extends IStorageEditorInput
{
    public static final String GENERATED_CONTENT = "==== Generated Content ===";

    public static final String GENERATED_CONTENT_DSC = ".DSC " + GENERATED_CONTENT;

    IFile getModelFile();
}
