/*
 * Changes one button property, chosen by the property id string, and restores it on undo. Redo
 * stores the current value in mOldValue before it sets the new one, so undo can write it back.
 * Each direction fires one property change, and only when the id matched a known property.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.ButtonObject;

/**
 * Sets a property of a button: active colours, transparency, value or font.
 */
public class ButtonCommand extends AbstractFormFieldCommand
{
    public ButtonCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
    {
        super(model, newValue, propertyId);
    }

    @Override
    public void redo()
    {
        ButtonObject model = (ButtonObject) mModel;
        // Property ids are compared as strings; an unknown id reaches the final else and changes
        // nothing.
        if ("ACTIVE_COLOR_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getActiveColor();
            model.setActiveColor((Color) mNewValue);
        }
        else if ("ACTIVE_BORDER_COLOR_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getActiveBorderColor();
            model.setActiveBorderColor((Color) mNewValue);
        }
        else if ("ACTIVE_BACKGROUND_COLOR_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getActiveBackgroundColor();
            model.setActiveBackgroundColor((Color) mNewValue);
        }
        else if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            // Each branch saves the old value before setting the new one; every redo overwrites
            // the saved value.
            mOldValue = model.getTransparent();
            model.setTransparent(toBoolean(mNewValue));
        }
        else if ("VALUE_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getValue();
            String value = (String) mNewValue;
            // An empty string is stored as null, so "" and null leave the button in the same
            // state.
            model.setValue(value == null || value.length() == 0 ? null : value);
        }
        else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getFont();
            // Any new value that is not a FontInformation clears the font.
            model.setFont(mNewValue instanceof FontInformation ? (FontInformation) mNewValue : null);
        }
        else
        {
            // Returning here skips firePropertyChange, so listeners hear nothing for an unknown
            // id.
            return;
        }
        model.firePropertyChange();
    }

    @Override
    public void undo()
    {
        ButtonObject model = (ButtonObject) mModel;
        if ("ACTIVE_COLOR_PROPERTY".equals(mPropertyId))
        {
            model.setActiveColor((Color) mOldValue);
        }
        else if ("ACTIVE_BORDER_COLOR_PROPERTY".equals(mPropertyId))
        {
            model.setActiveBorderColor((Color) mOldValue);
        }
        else if ("ACTIVE_BACKGROUND_COLOR_PROPERTY".equals(mPropertyId))
        {
            model.setActiveBackgroundColor((Color) mOldValue);
        }
        else if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            // The saved transparency came from getTransparent and is cast back to Boolean.
            model.setTransparent((Boolean) mOldValue);
        }
        else if ("VALUE_PROPERTY".equals(mPropertyId))
        {
            // The saved value is restored as it was, without the empty-to-null conversion that
            // redo applies.
            model.setValue((String) mOldValue);
        }
        else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
        {
            model.setFont((FontInformation) mOldValue);
        }
        else
        {
            return;
        }
        model.firePropertyChange();
    }
}
