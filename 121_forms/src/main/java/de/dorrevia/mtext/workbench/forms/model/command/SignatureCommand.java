/*
 * Form-field command for signature fields that dispatches on the property id string to one of four
 * getter/setter pairs. Redo reads the field's current value into mOldValue just before writing the
 * new value, so the old value is captured again on every redo; undo writes that captured value
 * back. A property change fires only when the id matched; an unknown id returns without touching
 * the model.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.SignatureObject;

/**
 * Sets a property of a signature field: transparency, optional reason, the reasons or the font.
 */
public class SignatureCommand extends AbstractFormFieldCommand
{
    public SignatureCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
    {
        super(model, newValue, propertyId);
    }

    @Override
    public void redo()
    {
        // The cast requires that the model passed to the constructor is a SignatureObject.
        SignatureObject model = (SignatureObject) mModel;
        if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getTransparent();
            model.setTransparent(toBoolean(mNewValue));
        }
        else if ("REASON_OPTIONAL_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getReasonOptional();
            model.setReasonOptional(toBoolean(mNewValue));
        }
        else if ("REASONS_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getReasons();
            model.setReasons((String[]) mNewValue);
        }
        else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getFont();
            // Any new value that is not a FontInformation, null included, clears the font.
            model.setFont(mNewValue instanceof FontInformation ? (FontInformation) mNewValue : null);
        }
        else
        {
            return;
        }
        model.firePropertyChange();
    }

    @Override
    public void undo()
    {
        // Undo depends on a previous redo with the same property id, since only redo fills
        // mOldValue with a value of the matching type for the casts below.
        SignatureObject model = (SignatureObject) mModel;
        if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            model.setTransparent((Boolean) mOldValue);
        }
        else if ("REASON_OPTIONAL_PROPERTY".equals(mPropertyId))
        {
            model.setReasonOptional((Boolean) mOldValue);
        }
        else if ("REASONS_PROPERTY".equals(mPropertyId))
        {
            model.setReasons((String[]) mOldValue);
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
