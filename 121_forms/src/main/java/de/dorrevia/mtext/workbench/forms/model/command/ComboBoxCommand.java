package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.forms.model.AbstractFormFieldObject;
import de.dorrevia.mtext.workbench.forms.model.ComboBoxObject;

/**
 * This class represents a command that sets combo box properties.
 * 
 */
public class ComboBoxCommand extends AbstractFormFieldCommand
{
  private FontInformation mOldFont;

  /**
   * This constructor takes the property id and the new value.
   * @param newValue
   *          property value (depends on property id)
   */
  public ComboBoxCommand(AbstractFormFieldObject model, Object newValue, Object propertyId)
  {
    super(model, newValue, propertyId);
  }

  /**
   * Restores only the property that redo changed. The font is kept in mOldFont, while mOldValue
   * holds the other properties.
   */
  public void undo()
  {
    ComboBoxObject model = (ComboBoxObject) mModel;
    // Old value gets restored
    if ("EDITABLE_PROPERTY".equals(mPropertyId))
    {
      model.setEditable((Boolean) mOldValue);
    } else if ("DEFAULT_VALUE_PROPERTY".equals(mPropertyId))
    {
      model.setDefaultValue((String) mOldValue);
    } else if ("VALUES_PROPERTY".equals(mPropertyId))
    {
      model.setValues((String) mOldValue);
    } else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
    {
      model.setFont(mOldFont);
    }

  }

  @Override
  public void redo()
  {
    ComboBoxObject model = (ComboBoxObject) mModel;
    if ("EDITABLE_PROPERTY".equals(mPropertyId))
    {
      // Save the old value
      mOldValue = model.getEditable();
      // Set the new value: values <= 0 mean unset, 1 means editable
      Integer i = (Integer) mNewValue;
      // Example: 0 or -1 stores null, 1 stores true, and 2 stores false, since only the Integer 1
      // equals 1.
      model.setEditable(i.intValue() <= 0 ? null : mNewValue.equals(1));
    } else if ("DEFAULT_VALUE_PROPERTY".equals(mPropertyId))
    {
      // Save the old value
      mOldValue = model.getDefaultValue();
      // Set the new value or null if the value is empty
      String val = (String) mNewValue;
      // An empty default is stored as null; undo restores the saved value as it was.
      model.setDefaultValue(StringUtilities.isEmpty(val) ? null : val);
    } else if ("VALUES_PROPERTY".equals(mPropertyId))
    {
      // Save the old value
      mOldValue = model.getValues();
      // Set the new value
      model.setValues((String) mNewValue);
    } else if ("FORM_FIELD_FONT_PROPERTY".equals(mPropertyId))
    {
      // Save the old value
      mOldFont = model.getFont();
      // Set the new value
      if (mNewValue instanceof FontInformation)
      {
        // Any value that is neither a FontInformation nor null leaves the font unchanged, though
        // mOldFont is still saved for undo.
        FontInformation fi = (FontInformation) mNewValue;
        model.setFont(fi);
      } else if (mNewValue == null)
      {
        model.setFont(null);
      }
    }
  }
}
