package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;

/**
 * This class represents a property descriptor for a model singleton type.
 * It uses a combo box for editing.
 */
public class MTextModelSingletonTypePropertyDescriptor extends AbstractComboPropertyDescriptor
    implements IPropertyValueConverter
{

  /**
   * Constructor.
   * @param id The id of the property.
   * @param displayName The name to display for the property.
   */
  public MTextModelSingletonTypePropertyDescriptor(Object id, String displayName)
  {
    // Label order defines the combo indices 0 none, 1 physical, 2 logical. Both switches below
    // must keep this order.
    super(id, displayName, new String[] {
        Messages.getString("MTextModelSingletonTypePropertyDescriptor.SINGLETON_NONE"), //$NON-NLS-1$
        Messages.getString("MTextModelSingletonTypePropertyDescriptor.SINGLETON_PHYSICAL"), //$NON-NLS-1$
        Messages.getString("MTextModelSingletonTypePropertyDescriptor.SINGLETON_LOGICAL") }); //$NON-NLS-1$
  }

  @Override
  public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
  {
    // A missing value shows the first entry, the same as NONE.
    if (value == null)
    {
      return 0;
    }

    MTextModelSingletonType singletonType = (MTextModelSingletonType) value;

    switch (singletonType)
    {
      case NONE:
        return 0;
      case PHYSICALDOCUMENT:
        return 1;
      case LOGICALDOCUMENT:
        return 2;
      default:
        return 0;
    }
  }

  @Override
  public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
  {
    // The value must be a non-null Integer, since unboxing otherwise throws. Indices outside 0 to
    // 2 give null.
    int type = (Integer) value;

    switch (type)
    {
      case 0:
        return MTextModelSingletonType.NONE;
      case 1:
        return MTextModelSingletonType.PHYSICALDOCUMENT;
      case 2:
        return MTextModelSingletonType.LOGICALDOCUMENT;
      default:
        return null;
    }
  }
}
