/*
 * A BaseParameter with a display name, a description, a length and a default value, all kept in
 * protected fields that subclasses can set directly.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A parameter that is stored with a length, a default value, a display name and a description.
 */
public class PersistentParameter extends BaseParameter implements Serializable
{
   private static final long serialVersionUID = 1L;

   protected String displayName;
   protected String description;
   /**
    * Stays 0 until setLength is called.
    */
   protected int length;
   /**
    * Kept as text, null until set.
    */
   protected String defaultValue;

   /**
    * Appends display name, length and default value to the BaseParameter text; the description is
    * not part of it.
    */
   public String toString()
   {
      return super.toString() + ", displayName: " + displayName + ", length: " + length + ", defaultValue: " + defaultValue;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public int getLength()
   {
      return length;
   }

   public void setLength(int length)
   {
      this.length = length;
   }

   public String getDefaultValue()
   {
      return defaultValue;
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue = defaultValue;
   }
}
