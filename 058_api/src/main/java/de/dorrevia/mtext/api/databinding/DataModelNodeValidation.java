package de.dorrevia.mtext.api.databinding;

/**
 * A validation is a type, an operator and operand values; the Java type of each value follows the
 * validation type.
 */
public interface DataModelNodeValidation {
   enum ValidationType {
      ANY_VALUE,
      WHOLE_NUMBER,
      DECIMAL_NUMBER,
      DATE,
      TIME,
      TEXT_LENGTH,
      LIST,
      PATTERN,
      DATAMODEL_NODE
   }

   /**
    * Marker class for current date.
    */
   class CurrentDateTime {
      // Empty
   }

   enum ValidationOperator {
      ANY,
      EQUAL,
      LESS,
      LESS_OR_EQUAL,
      GREATER,
      GREATER_OR_EQUAL,
      NOT_EQUAL, 
      BETWEEN,
      NOT_BETWEEN
   }
   
   interface ValidationValue {
      /**
       * The value of the validation validationValue.
       * The type depends on the value validationType.
       * 
       * @return The value of the validation validationValue.
       */
      Object getValue();
      
      /**
       * A description of the validation validationValue for dialogs. This
       * may be <code>null</code>, if no description exists.
       * @return The description
       */
      String getDescription();
   }
   
   ValidationType getValidationType();
   
   ValidationOperator getValidationOperator();
   
   DataModelNodeValidation.ValidationValue[] getValdationValues();
   
   /**
    * Gets if an empty value should be treated as valid. 
    * @return If 'empty' should be treated as valid.
    */
   boolean isEmptyValueAllowed(); 
   
   /**
    * Gets the description of the validation values in data model. The string can
    * be split by ';'.
    * @return The description of the validation validationValue.
    */
   String getValuesDataModelNode();

}
