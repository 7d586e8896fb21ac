/*
 * Joins an image field and a dialog field, adding the setter for the target variable.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;

public interface IImgEditFieldSyntax extends IImgFieldSyntax, IMTextDialogField
{
    public void setTargetVariable(VariableName targetVariable);
}
