/*
 * Holds a parameter's name and textual type name, and converts between that type name and a Java
 * class in both directions. The static getJavaType(String) compares the name, ignoring case,
 * against the six TYPE_ constants; getType(Class) does the reverse by exact class equality. Both
 * return null for null or unrecognised input.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;
import java.util.Date;

public class BaseParameter extends Node implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * The name used for String values is "Character": getJavaType("Character") yields String.class,
    * and getType(String.class) yields "Character".
    */
   public final static String TYPE_STRING = "Character";
   public final static String TYPE_INTEGER = "Integer";
   public final static String TYPE_LONG = "Long";
   public final static String TYPE_FLOAT = "Float";
   public final static String TYPE_BOOLEAN = "Boolean";
   /**
    * Timestamp maps to java.util.Date.
    */
   public final static String TYPE_TIMESTAMP = "Timestamp";

   protected String name;
   protected String type;

   public String toString()
   {
      return "Parameter name: " + name + ", type: " + type;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   /**
    * Returns null when the type is unset or is not one of the six names.
    */
   public Class<?> getJavaType()
   {
      return BaseParameter.getJavaType(this.getType());
   }

   public static Class<?> getJavaType(String type)
   {
      if (type == null)
      {
         return null;
      }

      // Because case is ignored, "integer" also yields Integer.class, while getType returns the
      // constant's own spelling, so a round trip can change the case.
      if (type.equalsIgnoreCase(BaseParameter.TYPE_STRING))
      {
         return String.class;
      }

      if (type.equalsIgnoreCase(BaseParameter.TYPE_INTEGER))
      {
         return Integer.class;
      }

      if (type.equalsIgnoreCase(BaseParameter.TYPE_LONG))
      {
         return Long.class;
      }

      if (type.equalsIgnoreCase(BaseParameter.TYPE_FLOAT))
      {
         return Float.class;
      }

      if (type.equalsIgnoreCase(BaseParameter.TYPE_BOOLEAN))
      {
         return Boolean.class;
      }

      if (type.equalsIgnoreCase(BaseParameter.TYPE_TIMESTAMP))
      {
         return java.util.Date.class;
      }

      return null;
   }

   public static String getType(Class<?> cls)
   {
      if (cls == null)
      {
         return null;
      }

      // Exact equality means a subclass such as java.sql.Timestamp, or a primitive such as
      // int.class, yields null.
      if (cls.equals(String.class))
      {
         return BaseParameter.TYPE_STRING;
      }

      if (cls.equals(Integer.class))
      {
         return BaseParameter.TYPE_INTEGER;
      }

      if (cls.equals(Long.class))
      {
         return BaseParameter.TYPE_LONG;
      }

      if (cls.equals(Float.class))
      {
         return BaseParameter.TYPE_FLOAT;
      }

      if (cls.equals(Boolean.class))
      {
         return BaseParameter.TYPE_BOOLEAN;
      }

      if (cls.equals(Date.class))
      {
         return BaseParameter.TYPE_TIMESTAMP;
      }

      return null;
   }
}
