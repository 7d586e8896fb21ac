/*
 * A nested tree node for one named part of a property value, sitting below a
 * PropertyValueObjectParent. An edit stores the local value and hands it to the parent's
 * changeValue under this node's name. Composite parents rebuild their own value and pass it
 * further up until a PropertyObject writes it to the style. Edits run with a CaretFocusContext
 * pushed and carry a path to the enclosing PropertyObject. Deletion applies only under list
 * parents.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.List;

/**
 * <p>
 * Abstract base class for model elements representing a property value of an Abstract
 * style.
 * </p>
 */
public abstract
   class
   PropertyValueObject<V>
   extends
   AbstractPropertyObject<PropertyValueObjectParent, V>

{
   /**
    * Parents compare the name with keys such as "Height" or "Distance" to decide which part of
    * their value a change replaces.
    */
   private String mName = ""; //$NON-NLS-1$

   public PropertyValueObject(
         PropertyValueObjectParent parent,
         V value,
         String name)
   {
      super(parent, value);
      mName = name;
   }

   //interface: ITreeObject
   public String getName()
   {
      return mName;
   }

   @SuppressWarnings("unchecked")
   public PropertyObject getParentPropertyObject()
   {
      Object parent = getParent();
      // Climbs through PropertyValueObject parents until a PropertyObject is found. Reaching an
      // IStyleObject ends the search with null.
      while (!(parent instanceof IStyleObject))
      {
         if (parent instanceof PropertyObject)
         {
            return (PropertyObject)parent;
         }
         else if (parent instanceof PropertyValueObject)
         {
            parent = ((PropertyValueObject)parent).getParent();
         }
      }
      return null;
   }

   @Override
   protected void applyValue(V value, List<Integer> sourceObjectPath)
   {
      // The value is stored locally first, and then the parent is told this node's name so it
      // knows which part changed.
      setValue(value);
      PropertyValueObjectParent parent = getParent();
      parent.changeValue(this, getName(), value, sourceObjectPath);
   }

   public void changeValue(V value)
   {
      ContextRegistry.getInstance().push(
            CaretFocusContext.class,
            CaretFocusContext.INSTANCE);
      try
      {
         // The path from this node to its PropertyObject travels with the change all the way up
         // the parent chain.
         List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
         applyValue(value, path);
      }
      finally
      {
         ContextRegistry.getInstance().pop(CaretFocusContext.class);
      }
   }

   @SuppressWarnings("rawtypes")
   public void deleteValue()
   {
      // Only a parent that is an IListAbstractPropertyObject can remove the child. Under any other
      // parent the call does nothing.
      if (canDelete())
      {
         ((IListAbstractPropertyObject)this.getParent()).deleteChild(this);
      }
   }

   public boolean canDelete()
   {
      return getParent() instanceof IListAbstractPropertyObject;
   }

   public void restoreDefaultValue()
   {
      V defaultValue = getDefaultValue();
      changeValue(defaultValue);
   }

   @SuppressWarnings("unchecked")
   @Override
   public V getDefaultValue()
   {
      V result = null;
      // A composite value object gets a fresh default of its value type from the factory. A leaf
      // asks its parent for the default of its named part, so a Width child under
      // PageSizeValueObject receives the default PageSize's width.
      if (this instanceof ParentedPropertyValueObject)
      {
         result = DefaultValueFactories.createDefaultValue(getValueType(), null);
      }
      else
      {
         // get the default value from the current PropertyValueObject's parent
         result =
               (V)getParent().getChildDefaultValue(mName);
      }
      return result;
   }

}
