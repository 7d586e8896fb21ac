/*
 * Applies one edit-field property change as an undoable step, picking the property by comparing
 * the property id string against a fixed set of names. redo reads the current value into the
 * inherited old-value field before writing the new one, and undo writes that saved value back, so
 * undo must follow a redo for the same id. Alignment and font inputs of the wrong type are turned
 * into null rather than cast, while the other branches cast or convert the value directly. Each
 * direction notifies listeners once after a recognised property changes; an unknown id changes and
 * fires nothing.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.EditFieldObject;

/**
 * Sets a property of an edit field: maximum length, alignment, the three-state flags or font.
 */
public class EditFieldCommand extends AbstractFormFieldCommand
{
    public EditFieldCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
    {
        super(model, newValue, propertyId);
    }

    @Override
    public void redo()
    {
        EditFieldObject model = (EditFieldObject) mModel;
        if ("MAX_LENGTH_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getMaxLength();
            model.setMaxLength((Integer) mNewValue);
        }
        else if ("HORIZ_ALIGN_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getAlignment();
            // Any non-Integer value, null included, becomes -1 so it falls into the cleared case
            // below; for example 2 stays alignment 2, while null or -3 both end as a null
            // alignment.
            int alignment = mNewValue instanceof Integer ? ((Integer) mNewValue).intValue() : -1;
            model.setAlignment(alignment < 0 ? null : Integer.valueOf(alignment));
        }
        else if ("MULTI_LINE_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getMultiline();
            model.setMultiline(toBoolean(mNewValue));
        }
        else if ("DO_NOT_SCROLL_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getDoNotScroll();
            model.setDoNotScroll(toBoolean(mNewValue));
        }
        else if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getTransparent();
            model.setTransparent(toBoolean(mNewValue));
        }
        else if ("COMB_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getComb();
            model.setComb(toBoolean(mNewValue));
        }
        else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
        {
            mOldValue = model.getFont();
            // A value that is not a FontInformation, such as null, clears the font instead of
            // failing a cast.
            model.setFont(mNewValue instanceof FontInformation ? (FontInformation) mNewValue : null);
        }
        else
        {
            // Unknown ids leave the model untouched and skip the change notification.
            return;
        }
        model.firePropertyChange();
    }

    @Override
    public void undo()
    {
        EditFieldObject model = (EditFieldObject) mModel;
        if ("MAX_LENGTH_PROPERTY".equals(mPropertyId))
        {
            // mOldValue was set by the matching branch of redo; the cast back assumes the getter
            // returned the type this setter accepts.
            model.setMaxLength((Integer) mOldValue);
        }
        else if ("HORIZ_ALIGN_PROPERTY".equals(mPropertyId))
        {
            model.setAlignment((Integer) mOldValue);
        }
        else if ("MULTI_LINE_PROPERTY".equals(mPropertyId))
        {
            model.setMultiline((Boolean) mOldValue);
        }
        else if ("DO_NOT_SCROLL_PROPERTY".equals(mPropertyId))
        {
            model.setDoNotScroll((Boolean) mOldValue);
        }
        else if ("TRANSPARENT_PROPERTY".equals(mPropertyId))
        {
            model.setTransparent((Boolean) mOldValue);
        }
        else if ("COMB_PROPERTY".equals(mPropertyId))
        {
            model.setComb((Boolean) mOldValue);
        }
        else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
        {
            model.setFont((FontInformation) mOldValue);
        }
        else
        {
            // As in redo, an unknown id restores nothing and fires nothing.
            return;
        }
        model.firePropertyChange();
    }
}
