/*
 * Replaces the text of an edit field as an undoable step. execute saves the current text once
 * before applying the new one through redo; redo and undo each write a text and then fire a
 * property change, so listeners see both directions.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.EditFieldObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the text of an edit field.
 */
public class SetFormFieldTextCommand extends Command implements IDesignerObjectCommand
{
    private EditFieldObject mModel;
    private final String mNewValue;
    private String mOldValue;

    public SetFormFieldTextCommand(EditFieldObject model, String text)
    {
        mModel = model;
        mNewValue = text;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getText();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setText(mNewValue);
        mModel.firePropertyChange();
    }

    @Override
    public void undo()
    {
        mModel.setText(mOldValue);
        mModel.firePropertyChange();
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // A replacement that is not an edit field is ignored and the current one kept.
        if (value instanceof EditFieldObject)
        {
            mModel = (EditFieldObject) value;
        }
    }
}
