/*
 * Adds height, width and sorted properties to the inherited list-field properties, and drops the
 * inherited "checking" one. getPropertyValue and setPropertyValue read and write these on the
 * element as a ListboxFieldSyntax. Each setter fires a PropertyChangeEvent. Any other id goes to
 * the superclass.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;
import de.dorrevia.mtext.workbench.modeldesigner.model.property.UniversalListItemDialog.ListItemDialogType;

import java.util.Set;

public class ListboxPropertySource extends ListDialogItemPropertySource
{
  public final static String PROPERTY_HEIGHT = "height";

  public final static String PROPERTY_WIDTH = "width";

  protected static final String PROPERTY_SORTED = "sorted";

  public ListboxPropertySource(AbstractModelObject modelObject)
  {
    super(modelObject);
  }

  protected String getHelpContextId()
  {
    return "ID_ListboxProperties";
  }

  void setupPropertyDescriptors()
  {
    super.setupPropertyDescriptors();
    // The descriptor is added by super.setupPropertyDescriptors(), so it must be removed after
    // that call.
    removePropertyDescriptor("checking");
    // Height is measured in rows and width in columns, using the DialogUnitValue row and column
    // constants.
    addPropertyDescriptor(new Object[] { PROPERTY_HEIGHT, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT, mLocalizator.getString("HEIGHT"),
            DialogUnitValue.DialogUnit.RowsWidth, DialogUnitValue.ONE_ROW_WIDTH, null) });
    addPropertyDescriptor(new Object[] { PROPERTY_WIDTH, CATEGORY_POSITION,
        new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"),
            DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null) });
    addPropertyDescriptor(new Object[] { PROPERTY_SORTED, CATEGORY_BASIC,
        new BooleanPropertyDescriptor(PROPERTY_SORTED, mLocalizator.getString("SORTED")) });
  }

  public Object getPropertyValue(Object id)
  {
    ListboxFieldSyntax listbox = (ListboxFieldSyntax)mModelObject.getElement();
    if (id.equals(PROPERTY_HEIGHT))
    {
      return listbox.getHeight();
    }
    else if (PROPERTY_WIDTH.equals(id))
    {
      return listbox.getWidth();
    }
    else if (PROPERTY_SORTED.equals(id))
    {
      // The boolean is shown as an index: sorted gives 0, unsorted gives 1.
      if (listbox.isSorted())
      {
        return Integer.valueOf(0);
      }
      return Integer.valueOf(1);
    }
    return super.getPropertyValue(id);
  }

  /**
   * Each handled id changes the element and then fires a PropertyChangeEvent on the model object.
   */
  public void setPropertyValue(Object id, Object value)
  {
    ListboxFieldSyntax listbox = (ListboxFieldSyntax)mModelObject.getElement();
    if (id.equals(PROPERTY_HEIGHT))
    {
      listbox.setHeight((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_WIDTH.equals(id))
    {
      listbox.setWidth((DialogUnitValue)value);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else if (PROPERTY_SORTED.equals(id))
    {
      // Inverse of the read mapping: index 0 sets sorted to true, and any other index sets it to
      // false.
      boolean sorted = ((Integer)value).intValue() == 0;
      listbox.setSorted(sorted);
      mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    else
    {
      super.setPropertyValue(id,value);
    }
  }

  /**
   * Ermittelt die zulässigen {@link ListItemDialogType}'s. <br>
   * In dieser (erbenden) Klasse wird zusätzlich der Typ DATABASE hinzugefügt.
   * 
   * @return Set der zulässigen Typen
   */
  protected Set<ListItemDialogType> getSupportedListItemTypes()
  {
    // Adds DATABASE to the set the superclass returns, so that set must be modifiable.
    Set<ListItemDialogType> types = super.getSupportedListItemTypes();
    types.add(ListItemDialogType.DATABASE);

    return types;
  }
}
