/*
 * The base for top-level style properties whose value appears in the tree as a list of child value
 * objects. It stores those children and acts as their PropertyValueObjectParent, so child edits
 * come back through the parent callbacks that subclasses implement. Its own row has no cell editor
 * and shows empty text, so editing happens through the children.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public abstract class ParentedPropertyObject<V> extends
   PropertyObject<V> implements
   PropertyValueObjectParent
{
   /**
    * getChildren hands out this list itself, so callers can change the children directly.
    */
   protected List<PropertyValueObject> mChildren =
      new ArrayList<PropertyValueObject>();

   public ParentedPropertyObject(
         IStyleObject parent,
         Property property,
         V propertyValue)
   {
      super(parent, property, propertyValue);
   }

   /**
    * @return the children
    */
   public List<PropertyValueObject> getChildren()
   {
      return mChildren;
   }

   /**
    * @return boolean
    */
   public boolean addChild(PropertyValueObject child)
   {
      // A null child is refused and reported as false. Duplicates are added, because the list does
      // not check for them.
      if (child != null)
      {
         return mChildren.add(child);
      }
      return false;
   }

   /**
    * @return boolean
    */
   public boolean removeChild(PropertyValueObject child)
   {
      return mChildren.remove(child);
   }

   public boolean hasChildren()
   {
      return !mChildren.isEmpty();
   }

   @Override
   protected CellEditor constructCellEditor(Composite parent)
   {
      return null;
   }

   @Override
   public String getValueString()
   {
      return ""; //$NON-NLS-1$
   }
}
