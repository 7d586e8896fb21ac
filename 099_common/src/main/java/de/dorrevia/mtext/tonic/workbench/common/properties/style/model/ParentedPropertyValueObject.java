/*
 * Plays the same role one level down: it is a value object that holds child value objects and
 * receives their changes as their parent. Subclasses supply changeValue and getChildDefaultValue
 * to rebuild and default their composite value. Its own row has no cell editor and shows an empty
 * value text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * PropertyValueObject with children. <br/>
 * This can be used as base class for composite PropertyValueObjects.
 * </p>
 */
public abstract class ParentedPropertyValueObject<V> extends
   PropertyValueObject<V> implements
   PropertyValueObjectParent
{
   /**
    * getChildren returns this list as it is, so outside changes to the list affect this object.
    */
   protected List<PropertyValueObject> mChildren =
      new ArrayList<PropertyValueObject>();

   public ParentedPropertyValueObject(
         PropertyValueObjectParent parent,
         V value,
         String name)
   {
      super(parent, value, name);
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
      // A null child is ignored and false is returned, while duplicates are accepted.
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
   public CellEditor constructCellEditor(Composite parent)
   {
      // The composite row gets no editor of its own, and values change through its children
      // instead.
      return null;
   }

   @Override
   public String getValueString()
   {
      return ""; //$NON-NLS-1$
   }
}
