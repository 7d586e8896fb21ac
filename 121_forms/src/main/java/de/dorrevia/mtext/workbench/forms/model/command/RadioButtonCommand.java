/*
 * Changes one radio-button property as an undoable step, choosing the property by matching the id
 * string. Checked value, group and size are stored on the button itself, while the print and
 * interactive representations are set on its radio-group syntax, so those two branches first look
 * that syntax up and do nothing if the button has none. redo saves the current value in the
 * inherited old-value field before writing, and undo writes it back, so undo depends on an earlier
 * redo for the same id. A change notification is fired only after a property was actually written.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.FormFieldProperty.PrintRepresentation;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldRadioGroupSyntax;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;

/**
 * Sets a property of a radio button: checked value, group, size or the print or interactive
 * representation of its group.
 */
public class RadioButtonCommand extends AbstractFormFieldCommand
{
    public RadioButtonCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
    {
        super(model, newValue, propertyId);
    }

    @Override
    public void redo()
    {
        RadioButtonObject model = (RadioButtonObject) mModel;
        if ("CHECKED_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getChecked();
            model.setChecked((String) mNewValue);
        }
        else if ("GROUP_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getGroup();
            model.setGroup((String) mNewValue);
        }
        else if ("SIZE_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getSize();
            model.setSize((UnitValue) mNewValue);
        }
        else if ("FORM_PRINT_REPRESENTATION_PROPERTY".equals(mPropertyId))
        {
            // Looked up again on every call rather than kept in a field, so the group syntax the
            // button has at that moment is the one read and written.
            AtomFormFieldRadioGroupSyntax groupSyntax = model.getRadioGroupSyntax();
            if (groupSyntax == null)
            {
                // Without a group syntax nothing is saved or changed and no notification is fired.
                return;
            }
            mOldValue = groupSyntax.getPrintRepresentation();
            groupSyntax.setPrintRepresentation((PrintRepresentation) mNewValue);
        }
        else if ("INTERACTIVE_REPRESENTATION_PROPERTY".equals(mPropertyId))
        {
            AtomFormFieldRadioGroupSyntax groupSyntax = model.getRadioGroupSyntax();
            if (groupSyntax == null)
            {
                return;
            }
            mOldValue = groupSyntax.getInteractiveRepresentation();
            groupSyntax.setInteractiveRepresentation((PrintRepresentation) mNewValue);
        }
        else
        {
            // Unknown property ids leave the button unchanged and skip the notification.
            return;
        }
        model.firePropertyChange();
    }

    @Override
    public void undo()
    {
        RadioButtonObject model = (RadioButtonObject) mModel;
        if ("CHECKED_PROPERTY".equals(mPropertyId))
        {
            model.setChecked((String) mOldValue);
        }
        else if ("GROUP_PROPERTY".equals(mPropertyId))
        {
            model.setGroup((String) mOldValue);
        }
        else if ("SIZE_PROPERTY".equals(mPropertyId))
        {
            model.setSize((UnitValue) mOldValue);
        }
        else if ("FORM_PRINT_REPRESENTATION_PROPERTY".equals(mPropertyId))
        {
            // Same lookup as in redo; if the button has no group syntax now, undo leaves
            // everything as it is.
            AtomFormFieldRadioGroupSyntax groupSyntax = model.getRadioGroupSyntax();
            if (groupSyntax == null)
            {
                return;
            }
            groupSyntax.setPrintRepresentation((PrintRepresentation) mOldValue);
        }
        else if ("INTERACTIVE_REPRESENTATION_PROPERTY".equals(mPropertyId))
        {
            AtomFormFieldRadioGroupSyntax groupSyntax = model.getRadioGroupSyntax();
            if (groupSyntax == null)
            {
                return;
            }
            groupSyntax.setInteractiveRepresentation((PrintRepresentation) mOldValue);
        }
        else
        {
            return;
        }
        model.firePropertyChange();
    }
}
