/*
 * Replaces the value list of a combo box, held as a single string, as an undoable step. execute
 * saves the current string once and applies the new one through redo; redo and undo each write a
 * value and then fire a property change so listeners see both directions.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.ComboBoxObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets the values of a combo box.
 */
public class SetComboboxValuesCommand extends Command implements IDesignerObjectCommand
{
    private ComboBoxObject mModel;
    private final String mNewValue;
    private String mOldValue;

    public SetComboboxValuesCommand(ComboBoxObject model, String values)
    {
        mModel = model;
        mNewValue = values;
    }

    @Override
    public void execute()
    {
        mOldValue = mModel.getValues();
        redo();
    }

    @Override
    public void redo()
    {
        mModel.setValues(mNewValue);
        mModel.firePropertyChange();
    }

    @Override
    public void undo()
    {
        mModel.setValues(mOldValue);
        mModel.firePropertyChange();
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        // Only a combo box replacement is taken; anything else leaves the current model.
        if (value instanceof ComboBoxObject)
        {
            mModel = (ComboBoxObject) value;
        }
    }
}
