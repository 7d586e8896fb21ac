package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * Adds four flags to the persistent parameter, all false until set.
 */
public class Parameter extends PersistentParameter implements Serializable
{
   private static final long serialVersionUID = 1L;

   private boolean nullable; // hinterlegt ob das Parameter NULL werden darf
   private boolean system; // hinterlegt ob das Parameter ein SystemParameter ist
   private boolean indexed; // hinterlegt ob das Parameter indiziert wird
   private boolean editable; // hinterlegt ob der Parameter grundsätzlich geändert werden darf

   /**
    * Appends the flags to the superclass text, for example "... nullable=false system=true
    * indexed=false editable=true".
    */
   public String toString()
   {
      return super.toString() + " nullable=" + this.nullable + " system=" + this.system +
            " indexed=" + this.indexed + " editable=" + this.editable;
   }

   public boolean getNullable()
   {
      return nullable;
   }

   public void setNullable(boolean nullable)
   {
      this.nullable = nullable;
   }

   public boolean getSystem()
   {
      return system;
   }

   public void setSystem(boolean system)
   {
      this.system = system;
   }

   public boolean getIndexed()
   {
      return indexed;
   }

   public void setIndexed(boolean indexed)
   {
      this.indexed = indexed;
   }

   /**
    * isEditable and getEditable read the same field, so both accessor styles always agree.
    */
   public boolean isEditable()
   {
      return editable;
   }

   public boolean getEditable()
   {
      return editable;
   }

   public void setEditable(boolean editable)
   {
      this.editable = editable;
   }
}
