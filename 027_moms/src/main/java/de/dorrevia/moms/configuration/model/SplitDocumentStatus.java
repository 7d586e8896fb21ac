package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A user defined split document status of the configuration: a name and its numeric value.
 */
public class SplitDocumentStatus extends Node implements Serializable
{
   private static final long serialVersionUID = 1L;

   private String name;
   private int value;

   public String toString()
   {
      return "SplitDocumentStatus name: " + name + ", value: " + value;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public int getValue()
   {
      return value;
   }

   public void setValue(int value)
   {
      this.value = value;
   }
}
