/*
 * An editor part that can take new input, be told about saves and source-base changes, reload its
 * content, take a scenarios model, and update its source, which can fail with CoreException.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.property.ScenariosModel;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

public interface IVisualEditorPart extends IEditorPart
{
    void setInput(IEditorInput input);

    void notifySaved();

    void notifySourceBaseChanged();

    IAction getAction(String id);

    void reloadEditorContent();

    void updateSource() throws CoreException;

    void setScenariosModel(ScenariosModel scenariosModel);
}
