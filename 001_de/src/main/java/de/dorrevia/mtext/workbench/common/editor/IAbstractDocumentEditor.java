/*
 * Lets callers open an in-place editor for a model type, found by position or by file, and force
 * focus.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.PositionInfo;

import org.eclipse.core.resources.IFile;

public interface IAbstractDocumentEditor
{
    void performOpenInplaceEditor(PositionInfo position, MTextModelType modelType);

    void performOpenInplaceEditor(IFile file, MTextModelType modelType);

    void forceFocus();
}
