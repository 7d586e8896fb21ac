package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import org.eclipse.gef.commands.Command;

/**
 * Sets one property of a model object to a new value and back on undo. Subclasses say how the
 * property is read ({@link #getOldValue()}) and written ({@link #setPropertyValue(Object)}); each
 * write is followed by a {@link PropertyChangeEvent}.
 */
public abstract class SetDesignObjectPropertyCommand extends Command
{
    protected final AbstractModelObject mModel;

    private final Object mNewValue;

    private Object mOldValue;

    public SetDesignObjectPropertyCommand(String label, AbstractModelObject model, Object newValue)
    {
        super(label);
        mModel = model;
        mNewValue = newValue;
    }

    /**
     * The current value of the property, read once when the command is executed.
     */
    protected abstract Object getOldValue();

    /**
     * Writes the value into the model object.
     */
    protected abstract void setPropertyValue(Object value);

    public void execute()
    {
        mOldValue = getOldValue();
        redo();
    }

    public void redo()
    {
        setPropertyValue(mNewValue);
        mModel.fireModelEvent(new PropertyChangeEvent(mModel));
    }

    public void undo()
    {
        setPropertyValue(mOldValue);
        mModel.fireModelEvent(new PropertyChangeEvent(mModel));
    }
}
