/*
 * Property source for memo fields. It adds height, width, maximum rows, a variable-per-line choice
 * and edit-field attributes to the inherited variable-field properties. Reads and writes go to the
 * element as a MemoFieldSyntax. Every handled setter fires a PropertyChangeEvent, and other ids
 * are passed to the superclass.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.MemoObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

public class MemoPropertySource extends VariableDialogItemPropertySource
{
  public final static String PROPERTY_HEIGHT = "height";

  public final static String PROPERTY_WIDTH = "width";

  protected static final String PROPERTY_MAX_ROWS = "maxrows";

  protected static final String PROPERTY_VARIABLE_PER_LINE = "variable_per_line";

  public MemoPropertySource(MemoObject memoObject)
  {
    super(memoObject);
  }

  protected String getHelpContextId()
  {
    return "ID_MemoFieldProperties";
  }

  void setupPropertyDescriptors()
  {
    super.setupPropertyDescriptors();
    addPropertyDescriptor(new Object[] { PROPERTY_HEIGHT, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT, mLocalizator.getString("HEIGHT"),
            DialogUnitValue.DialogUnit.RowsWidth, DialogUnitValue.ONE_ROW_WIDTH, null) });
    addPropertyDescriptor(new Object[] { PROPERTY_WIDTH, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"),
            DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null) });
    // The integer descriptor is given the bounds 1 and 89 for the maximum row count.
    addPropertyDescriptor(new Object[] { PROPERTY_MAX_ROWS, CATEGORY_BASIC,
        new IntegerPropertyDescriptor(PROPERTY_MAX_ROWS, mLocalizator.getString("MAX_ROWS"), 1, 89) });
    
    addPropertyDescriptor(new Object[] { PROPERTY_VARIABLE_PER_LINE, CATEGORY_BASIC, new BooleanPropertyDescriptor(PROPERTY_VARIABLE_PER_LINE, mLocalizator.getString("VARIABLE_PER_LINE"),true) });
    
    // The id "atributtes" is repeated as a literal in getPropertyValue and setPropertyValue, so
    // all three spellings must stay identical.
    addPropertyDescriptor(new Object[] { "atributtes", CATEGORY_BASIC,
        new EditFieldAttributesPropertyDescriptor("atributtes", mLocalizator.getString("ATTRIBUTES"),this) });
  }

  public Object getPropertyValue(Object id)
  {
    MemoFieldSyntax field = (MemoFieldSyntax)mModelObject.getElement();
    if (id.equals(PROPERTY_HEIGHT))
    {
      return field.getHeight();
    }
    else if (id.equals(PROPERTY_WIDTH))
    {
      return field.getWidth();
    }
    else if (PROPERTY_MAX_ROWS.equals(id))
    {
      // Returned as a String, which matches the String that setPropertyValue parses back.
      return Integer.valueOf(field.getMaxLines()).toString();
    }
    else if (PROPERTY_VARIABLE_PER_LINE.equals(id))
    {
      Boolean variablePerLine = field.getVariablePerLine();
      // Three states as indices: null gives 0, true gives 1, false gives 2.
      return variablePerLine == null ? Integer.valueOf(0) : variablePerLine.booleanValue() ? Integer.valueOf(1)
          : Integer.valueOf(2);
    }
    else if ("atributtes".equals(id))
    {
      ImgEditFieldAttributes attr = field.getAttributes();
      return attr;
    }
    else
    {
      return super.getPropertyValue(id);
    }
  }

  public void setPropertyValue(Object id, Object value)
  {
    MemoFieldSyntax field = (MemoFieldSyntax)mModelObject.getElement();
    if (id.equals(PROPERTY_HEIGHT))
    {
      field.setHeight((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (id.equals(PROPERTY_WIDTH))
    {
      field.setWidth((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_MAX_ROWS.equals(id))
    {
      // Integer.valueOf throws NumberFormatException if the string is not a whole number.
      field.setMaxLines(Integer.valueOf((String)value));
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_VARIABLE_PER_LINE.equals(id))
    {
      // Unboxing fails with NullPointerException if the value is null.
      int i = (Integer)value;
      // Inverse of the read mapping: 0 becomes null, 1 becomes TRUE, and any other index becomes
      // FALSE.
      field.setVariablePerLine(i == 0 ? null : i == 1 ? Boolean.TRUE : Boolean.FALSE);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if ("atributtes".equals(id))
    {
      field.setAttributes((ImgEditFieldAttributes)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else
    {
      super.setPropertyValue(id, value);
    }
  }
}
