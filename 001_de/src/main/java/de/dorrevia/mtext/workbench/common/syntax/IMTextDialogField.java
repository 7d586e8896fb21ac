/*
 * Dialog field with a target variable and a count of them, a size and position in dialog units,
 * and a bookmark; the target variable and its count have no setters.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.VariableName;

public interface IMTextDialogField
{
	public VariableName getTargetVariable();
    public int getTargetVariableCount();
    public DialogUnitPoint getSize();
    public void setSize(DialogUnitPoint size);
    public DialogUnitPoint getPosition();
    public void setPosition(DialogUnitPoint position);
    public String getBookmark();
    public void setBookmark(String bookmark);
}
