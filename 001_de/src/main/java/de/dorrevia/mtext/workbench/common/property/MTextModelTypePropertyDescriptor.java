package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * This class represents a property descriptor for a model type attribute.
 * It uses a combo box for editing.
 */
public class MTextModelTypePropertyDescriptor extends AbstractComboPropertyDescriptor
    implements IPropertyValueConverter
{

  /**
   * Constructor.
   * @param id The id of the property.
   * @param displayName The name to display for the property.
   */
  public MTextModelTypePropertyDescriptor(Object id, String displayName)
  {
    // Label order defines the combo indices 0 normal, 1 form, 2 plain, 3 watermark. Both switches
    // below must keep this order.
    super(id, displayName, new String[] {
        Messages.getString("MTextModelTypePropertyDescriptor.MODEL_TYPE_NORMAL"), //$NON-NLS-1$
        Messages.getString("MTextModelTypePropertyDescriptor.MODEL_TYPE_FORM"), //$NON-NLS-1$
        Messages.getString("MTextModelTypePropertyDescriptor.MODEL_TYPE_PLAIN"), //$NON-NLS-1$
        Messages.getString("MTextModelTypePropertyDescriptor.MODEL_TYPE_WATERMARK") }); //$NON-NLS-1$
  }

  @Override
  public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
  {
    // A missing value shows the first entry, the same as NORMAL.
    if (value == null)
    {
      return 0;
    }

    MTextModelType modelType = (MTextModelType) value;

    switch (modelType)
    {
      case NORMAL:
        return 0;
      case FORM:
        return 1;
      case PLAIN:
        return 2;
      case WATERMARK:
        return 3;
      default:
        return 0;
    }
  }

  @Override
  public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
  {
    // The value must be a non-null Integer, since unboxing otherwise throws. Indices outside 0 to
    // 3 give null.
    int type = (Integer) value;

    switch (type)
    {
      case 0:
        return MTextModelType.NORMAL;
      case 1:
        return MTextModelType.FORM;
      case 2:
        return MTextModelType.PLAIN;
      case 3:
        return MTextModelType.WATERMARK;
      default:
        return null;
    }
  }
}
