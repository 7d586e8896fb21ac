/*
 * Form field that also holds an editor value string and an ApplyChangesOption, each with a getter
 * and a setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.ApplyChangesOption;

public interface IInteractiveAtomFormFieldSyntax extends IAtomFormFieldSyntax
{
	public String getEditorValue();
    public ApplyChangesOption getApplyChanges();
    public void setEditorValue(String editorValue);
    public void setApplyChanges(ApplyChangesOption applyChanges);
}
