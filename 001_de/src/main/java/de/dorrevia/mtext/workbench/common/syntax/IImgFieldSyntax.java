/*
 * Position as a dialog-unit point plus a string field type, each readable and writable.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;

public interface IImgFieldSyntax
{
    public DialogUnitPoint getPosition();
    public void setPosition(DialogUnitPoint position);

    public String getFieldType();
    public void setFieldType(String fieldType);
}
