package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import java.util.List;

/**
 * Interface to be implemented by parent instances of <code>PropertyValueObject</code>
 * objects.
 */
public interface PropertyValueObjectParent
{
   /**
    * Called by a child after it has set its own value. name identifies which part of the parent's
    * value changed, and sourceObjectPath is passed along with the change.
    */
   public void changeValue(
         PropertyValueObject child,
         String name,
         Object value,
         List<Integer> sourceObjectPath);

   /**
    * @return the children
    */
   @SuppressWarnings("rawtypes")
   public List<PropertyValueObject> getChildren();

   @SuppressWarnings("rawtypes")
   /**
    * @return boolean
    */
   public boolean addChild(PropertyValueObject child);

   @SuppressWarnings("rawtypes")
   /**
    * @return boolean
    */
   public boolean removeChild(PropertyValueObject child);

   public boolean hasChildren();

   /**
    * Default for the part called name; used when a child restores its default value.
    */
   public Object getChildDefaultValue(String name);
}
