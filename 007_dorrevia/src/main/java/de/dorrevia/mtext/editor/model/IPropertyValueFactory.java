/*
 * Declares conversion of a property value into another form, and two checked exceptions for
 * failures. One reports a property name with no registered class. The other carries the rejected
 * value, the expected class and the property name.
 */
package de.dorrevia.mtext.editor.model;

public interface IPropertyValueFactory
{
   Object valueFromString(Object value)
      throws PropertyConversionException;

   class PropertyClassNotRegisteredException extends Exception
   {
      public PropertyClassNotRegisteredException(String propertyName)
      {
         super("No property class registered for " + propertyName);
      }
   }

   class PropertyConversionException extends Exception
   {
      private final Object mValue;
      private final Class mExpected;
      private final String mPropertyName;
      
      /**
       * The value must be non-null because the message calls value.getClass(). The property name
       * is stored as an empty string, not null.
       */
      public PropertyConversionException(Object value, Class expected)
      {
         super("Invalid property value. Expected " + expected.getName() +
            " found " + value + " (" + value.getClass().getName() + ")");
         
         mValue = value;
         mExpected = expected;
         mPropertyName = "";
      }
      
      public PropertyConversionException(String propertyName, Object value, Class expected)
      {
         super("Invalid value for property " + propertyName + ". Expected " + expected.getName() +
            " found " + value + " (" + value.getClass().getName() + ")");
         
         mValue = value;
         mExpected = expected;
         mPropertyName = propertyName;
      }
      
      /**
       * Uses the caller's message as given and never calls getClass, so a null value is accepted
       * here. A null property name is also kept as is.
       */
      public PropertyConversionException(String message, String propertyName,
                                            Object value, Class expected)
      {
         super(message);
         
         mPropertyName = propertyName;
         mValue = value;
         mExpected = expected;
      }
      
      public Object getValue()
      {
         return mValue;
      }
      
      public Class getExpected()
      {
         return mExpected;
      }
      
      public String getPropertyName()
      {
         return mPropertyName;
      }
   }

}
