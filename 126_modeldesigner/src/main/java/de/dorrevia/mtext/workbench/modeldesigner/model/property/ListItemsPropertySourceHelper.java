/*
 * Exposes a dialog list field's items as a plain list, and writes an edited list back through a
 * SetDesignObjectPropertyCommand. getValueList copies items out of an IDialogListItems.
 * setListValues builds an anonymous command whose getOldValue snapshots the element's current
 * items and whose setPropertyValue pushes the new list into the element as an array. It then
 * executes the command at once.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.IDialogListItems.ListItem;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.SetDesignObjectPropertyCommand;

import java.util.ArrayList;
import java.util.List;

public class ListItemsPropertySourceHelper
{
  /**
   * Copies items by index into a ListItemList, so the result is both a java.util.List and an
   * IDialogListItems.
   */
  public static List<ListItem> getValueList(IDialogListItems listItems)
  {
    List<IDialogListItems.ListItem> result = new ListItemList();
    for (int i = 0; i < listItems.getItemCount(); i++)
    {
      result.add(listItems.getItem(i));
    }
    return result;
  }

  /**
   * ArrayList adapter whose IDialogListItems methods delegate to the list's own storage.
   */
  private static class ListItemList extends ArrayList<ListItem> implements IDialogListItems
  {
    public void addItem(ListItem item)
    {
      add(item);
    }

    public int getItemCount()
    {
      return size();
    }

    public ListItem getItem(int index)
    {
      return get(index);
    }

    public void prepare()
    {
      // do nothing
    }

    public void clearItems()
    {
      clear();
    }

    /**
     * Appends each array element after any items already present.
     */
    public void setItems(ListItem[] items)
    {
      for (ListItem listItem : items)
      {
        add(listItem);
      }
    }
  }

  /**
   * Setzt die neuen Werte des Listfeldes
   * 
   * @param newValue
   */
  public static void setListValues(final AbstractModelObject model, List<ListItem> newValue)
  {
    List<ListItem> updateValue = newValue;
    // A null list becomes an empty list, so the command's setter never casts or converts null.
    if (updateValue == null)
    {
      updateValue = new ArrayList<ListItem>();
    }

    SetDesignObjectPropertyCommand command = new SetDesignObjectPropertyCommand("", model, updateValue)
    {
      // Builds a fresh list from the element's items before the new value is set, giving the
      // command a separate copy of the prior state.
      protected Object getOldValue()
      {
        List<IDialogListItems.ListItem> result = new ArrayList<IDialogListItems.ListItem>();
        IDialogListItems listItems = (IDialogListItems)mModel.getElement();
        for (int i = 0; i < listItems.getItemCount(); i++)
        {
          result.add(listItems.getItem(i));
        }
        return result;
      }

      protected void setPropertyValue(Object value)
      {
        IDialogListItems listItems = (IDialogListItems)mModel.getElement();
        List<ListItem> list = (List<ListItem>)value;
        // The element accepts only an array, so the list is converted with toArray sized to the
        // list.
        ListItem[] items = list.toArray(new ListItem[list.size()]);
        listItems.setItems(items);
      }
    };
    // Runs the change immediately; callers do not need to execute the command themselves.
    command.execute();
  }

}
