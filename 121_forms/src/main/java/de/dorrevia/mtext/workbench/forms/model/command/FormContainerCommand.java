/*
 * Changes whether a form field container is interactive in the output format, as an undoable step
 * that acts for one property id only. execute saves the current three-state value (true, false or
 * null) once and then delegates to redo, which maps a combo index to that value; undo restores the
 * saved value. Other property ids leave the container unchanged and fire nothing.
 */
package de.dorrevia.mtext.workbench.forms.model.command;


import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.FormFieldContainerObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Sets a property (named by its property id) of a form field container.
 */
public class FormContainerCommand extends Command implements IDesignerObjectCommand
{
    private FormFieldContainerObject mModel;
    private final Object mNewValue;
    private final Object mPropertyId;
    private Boolean mOldInteractive;

    public FormContainerCommand(FormFieldContainerObject model, Object newValue, Object propertyId)
    {
        mModel = model;
        mNewValue = newValue;
        mPropertyId = propertyId;
    }

    @Override
    public void execute()
    {
        mOldInteractive = mModel.isInteractiveInOutputFormat();
        redo();
    }

    @Override
    public void redo()
    {
        if ("INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY".equals(mPropertyId))
        {
            // three-state combo index: 0 is unset, 1 true, 2 false
            int index = mNewValue instanceof Integer ? ((Integer) mNewValue).intValue() : 0;
            // Worked values: 1 gives true, 2 gives false, and 0, a negative number or a
            // non-Integer give null; any index above 1 also gives false.
            mModel.setInteractiveInOutputFormat(index <= 0 ? null : Boolean.valueOf(index == 1));
            mModel.firePropertyChange();
        }
    }

    @Override
    public void undo()
    {
        if ("INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY".equals(mPropertyId))
        {
            mModel.setInteractiveInOutputFormat(mOldInteractive);
            mModel.firePropertyChange();
        }
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof FormFieldContainerObject)
        {
            // Only a replacement of the matching type is taken; otherwise the command keeps its
            // current container.
            mModel = (FormFieldContainerObject) value;
        }
    }
}
