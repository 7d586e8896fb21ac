package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.Map;

import org.eclipse.gef.commands.Command;

/**
 * Base of the commands that set one property (named by its property id) of a form field.
 * Subclasses keep the current value in mOldValue in redo and restore it in undo.
 */
public abstract class AbstractFormFieldCommand extends Command implements IDesignerObjectCommand
{
    protected AbstractFormFieldObject mModel;
    protected final Object mNewValue;
    protected Object mOldValue;
    protected final Object mPropertyId;

    public AbstractFormFieldCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
    {
        mModel = model;
        mNewValue = newValue;
        mPropertyId = propertyId;
    }

    @Override
    public void execute()
    {
        redo();
    }

    @Override
    public abstract void redo();

    @Override
    public abstract void undo();

    /**
     * A three-state combo index as the property pages show it: 0 is unset, 1 true, 2 false.
     */
    protected static Boolean toBoolean(Object index)
    {
        int i = index instanceof Integer ? ((Integer) index).intValue() : 0;
        return i <= 0 ? null : Boolean.valueOf(i == 1);
    }

    public DesignerObject[] getDesignerObjects()
    {
        return new DesignerObject[] { mModel };
    }

    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        DesignerObject value = objects.get(mModel);
        if (value instanceof AbstractFormFieldObject)
        {
            mModel = (AbstractFormFieldObject) value;
        }
    }
}
