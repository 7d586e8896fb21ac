package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.ForwardUndoCompoundCommand;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheetEntry;

/**
 * Special property sheet entry implementation that uses commands to change the property values.
 * To support an undo/redo stack the commands are passed to the command stack of this view.
 *
 * This class extends the PropertySheetEntry implementation that allows multiple selections to provide
 * undo/redo support when editing property values and to limit the editable properties. This class is the
 * root entry for this view and child entries are created as instances of
 * {@link de.dorrevia.mtext.workbench.common.property.UndoableMultiValuePropertySheetEntry}
 */
public class UndoableMultiValuePropertySheetEntry extends PropertySheetEntry
{
    /**
     * Set only on the root entry. Child entries keep null here and reach the root's stack through
     * getCommandStack().
     */
    private CommandStack stack;
    private CommandStackListener commandStackListener;

    /**
     * Create a child entry without an own command stack.
     */
    private UndoableMultiValuePropertySheetEntry()
    {
    }

    /**
     * Create a property view root entry and use the given command stack to pass commands to.
     *
     * @param stack
     *            the command stack to use for operations.
     */
    public UndoableMultiValuePropertySheetEntry(CommandStack stack)
    {
        setCommandStack(stack);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.PropertySheetEntry#createChildEntry()
     */
    @Override
    protected PropertySheetEntry createChildEntry()
    {
        // Children get no stack of their own, so no listener is registered for them. Every parent
        // is therefore of this class, which the casts to the parent type below rely on.
        return new UndoableMultiValuePropertySheetEntry();
    }

    /**
     * Uses the property source's editable value if there is one, otherwise the object itself, so
     * that plain values can be compared in setValues().
     */
    private Object getValue(Object object)
    {
        IPropertySource property = getPropertySource(object);
        if (property != null)
        {
            return property.getEditableValue();
        }
        return object;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.PropertySheetEntry#isDefault()
     */
    public boolean isDefault()
    {
        // An entry with child entries is never reported as default, whatever its descriptor says.
        if (this.hasChildEntries())
        {
            return false;
        }

        IPropertyDescriptor descriptor = getDescriptor();
        if (descriptor instanceof IDefaultPropertyDescriptor)
        {
            return ((IDefaultPropertyDescriptor) descriptor).isDefault();
        }
        else
        {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.PropertySheetEntry#setValues(java.lang.Object[])
     */
    public void setValues(Object[] values)
    {

        // If the selected objects disagree, values[0] is replaced in the caller's array by a
        // neutral value so the sheet shows no single object's value. For example, "a" and "b" show
        // "", 3 and 5 show -1, lists show an empty list, and other types show null. The check is
        // skipped when the first value is null or a property source, and it stops at the first
        // mismatch.
        if (values.length > 0)
        {
            Object firstValue = getValue(values[0]);
            if (!(firstValue instanceof IPropertySource) && firstValue != null)
            {
                for (int i = 1; i < values.length; i++)
                {
                    Object val = getValue(values[i]);
                    if (!firstValue.equals(val))
                    {

                        // replace value for display purpose
                        if (firstValue instanceof String)
                        {
                            values[0] = "";
                        }
                        else if (firstValue instanceof Integer)
                        {
                            values[0] = Integer.valueOf(-1);
                        }
                        else if (firstValue instanceof List)
                        {
                            values[0] = new ArrayList<>();
                        }
                        else
                        {
                            values[0] = null;
                        }
                        break;
                    }
                }
            }
        }
        // pass changed values on to base class
        super.setValues(values);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.PropertySheetEntry#dispose()
     */
    public void dispose()
    {
        // Only the root holds a stack. Unregister before the base dispose so the listener no
        // longer refreshes a disposed tree.
        if (stack != null)
        {
            stack.removeCommandStackListener(commandStackListener);
        }

        super.dispose();
    }

    /**
     * Return the command stack.
     *
     * @return the command stack
     */
    CommandStack getCommandStack()
    {
        // Walks up to the root, so every entry in the tree uses the same command stack.
        if (getParent() != null)
        {
            return ((UndoableMultiValuePropertySheetEntry) getParent()).getCommandStack();
        }
        return stack;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.views.properties.IPropertySheetEntry#resetPropertyValue
     * ()
     */
    public void resetPropertyValue()
    {
        CompoundCommand cc = new CompoundCommand();
        // The root entry has no parent values to reset, so it does nothing.
        if (getParent() == null)
        {
            return;
        }

        boolean change = false;
        Object[] objects = getParent().getValues();
        for (int i = 0; i < objects.length; i++)
        {
            IPropertySource source = getPropertySource(objects[i]);
            // Only properties that are actually set get a reset command. If none are set, nothing
            // is executed, so no empty command lands on the undo stack.
            if (source.isPropertySet(getDescriptor().getId()))
            {
                ResetValueCommand restoreCmd = new ResetValueCommand();
                restoreCmd.setTarget(source);
                restoreCmd.setPropertyId(getDescriptor().getId());
                cc.add(restoreCmd);
                change = true;
            }
        }

        if (change)
        {
            getCommandStack().execute(cc);
            refreshFromRoot();
        }
    }

    /**
     * Set the command stack associated with this root entry.
     *
     * @param stack
     *            the command stack to set in this entry.
     */
    void setCommandStack(CommandStack stack)
    {
        // The stack must not be null. The listener refreshes the whole tree on every stack change,
        // including undo and redo.
        this.stack = stack;
        commandStackListener = new CommandStackListener()
        {
            public void commandStackChanged(EventObject event)
            {
                refreshFromRoot();
            }
        };
        stack.addCommandStackListener(commandStackListener);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.views.properties.PropertySheetEntry#valueChanged
     * (org.eclipse.ui.views.properties.PropertySheetEntry)
     */
    protected void valueChanged(PropertySheetEntry child)
    {
        // The outermost command. Each level up the parent chain appends its own compound, and the
        // root executes it all once, so one edit is one undo step. ForwardUndoCompoundCommand
        // undoes its parts in the order they were executed.
        valueChanged((UndoableMultiValuePropertySheetEntry) child, new ForwardUndoCompoundCommand());
    }

    void valueChanged(UndoableMultiValuePropertySheetEntry child, CompoundCommand command)
    {
        CompoundCommand cc = new CompoundCommand();
        // Added before recursing, so this level's commands run before those of its ancestors.
        command.add(cc);

        final boolean isCompoundPropertyDescriptor = isCompoundPropertyDescriptor(child.getDescriptor());
        // Index i pairs this entry's i-th object with the child's i-th value. The child must hold
        // at least as many values as this entry.
        for (int i = 0; i < this.getValues().length; i++)
        {
            IPropertySource source = getPropertySource(getValues()[i]);
            addSetValueCommandIfValid(child, cc, i, source);
            // For compound descriptors, each dependent property of the same source is reloaded
            // after the main value is set.
            if (isCompoundPropertyDescriptor)
            {
                CompoundProperty compoundProperty =
                    ((CompoundPropertyProvider) child.getDescriptor()).getCompoundProperty();

                for (DependentProperty dependentProperty : compoundProperty.getDependentProperties())
                {
                    cc.add(createSetLoadedValueCommand(dependentProperty, child.getDisplayName(), source));
                }
            }
        }

        if (getParent() != null)
        {
            // The parent takes care of adding the command to the CommandStack.
            ((UndoableMultiValuePropertySheetEntry) getParent()).valueChanged(this, command);
        }
        else
        {
            // Execute command after the whole chain is constructed.
            try
            {
                // A failing command is logged as a warning and not rethrown, so the editor keeps
                // running.
                stack.execute(command);
            }
            catch (RuntimeException e)
            {
                CommonPlugin.logWarning(this.getClass(), "Error setting property value. Command '"
                    + command.getLabel() + "' failed: " + e.toString());
            }
        }
    }

    private boolean isCompoundPropertyDescriptor(Object descriptor)
    {
        if (descriptor instanceof CompoundPropertyProvider &&
            ((CompoundPropertyProvider) descriptor).isCompoundPropertyDescriptor())
        {
            return true;
        }
        return false;
    }

    private void addSetValueCommandIfValid(UndoableMultiValuePropertySheetEntry child, CompoundCommand cc, int index,
        IPropertySource source)
    {
        Object id = child.getDescriptor().getId();
        Object currentValue = source.getPropertyValue(id);
        Object newValue = child.getValues()[index];

        if (isNewValueValid(currentValue, newValue))
        {
            SetValueCommand setCommand = new SetValueCommand(child.getDisplayName());
            setCommand.setTarget(source);
            setCommand.setPropertyId(id);
            setCommand.setPropertyValue(newValue);
            cc.add(setCommand);
        }
    }

    /**
     * True only when the values differ. null to null gives false, null to non-null gives true, and
     * non-null values are compared with newValue.equals().
     */
    private boolean isNewValueValid(Object currentValue, Object newValue)
    {
        if (newValue != null && !newValue.equals(currentValue) || newValue == null && currentValue != null)
        {
            return true;
        }
        return false;
    }

    private Command createSetLoadedValueCommand(DependentProperty dependentProperty, String displayName,
        IPropertySource source)
    {
        // No property value is set on this command; only the dependent property is passed along.
        SetValueCommand setCommand = new SetLoadedValueCommand(displayName, dependentProperty);
        setCommand.setTarget(source);
        setCommand.setPropertyId(dependentProperty.getPropertyId());
        return setCommand;
    }
}
