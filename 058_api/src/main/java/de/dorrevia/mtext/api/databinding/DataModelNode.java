package de.dorrevia.mtext.api.databinding;

import java.util.Locale;

/**
 * Interface for tree structure of data model.
 */
public interface DataModelNode 
{
   /**
    * Converts between the string form of a node's value and its typed form; only formatting takes
    * a locale.
    */
   interface ValueFormat 
   {
      /**
       * Parses the given value to the corresponding object.
       * On errors, a corresponding exception is raised.
       * @param value The input value as string.
       * @return The parsed value. This can be a string or e.g. a number
       * @throws IllegalArgumentException If value cannot be parsed.
       */
      Object parse(String value) throws IllegalArgumentException;
      
      /**
       * Formats the given value in the given locale. 
       * @param value The given value.
       * @param locale The given locale.
       * @return The formatted string.
       */
      String format(Object value, Locale locale);
   }
   
   /**
    * Data type of the element, attribute or model object.
    */
   enum DataType {
      TEXT,
      NUMBER,
      DATETIME,
      BOOLEAN
   }
   
   String getName();
   
   /**
    * Multiplicity is not part of the type: a text-multiple node still reports TEXT, so check
    * isMultiple too.
    */
   DataType getDataType();
   
   /**
    * If <code>true</code> this object is structure-multiple.
    * Is this object is text-multiple, <code>getDataType()</code>
    * returns <code>DataType.TEXT</code>.
    */
   boolean isMultiple();
   
   boolean isSearchable();
   
   boolean isDeprecated();
   
   String getDeprecation();
   
   String getDescription();
   
   String getScript();
   
   ValueFormat getValueFormat();
   
   /**
    * Gets the direct children of this model object.
    * The children are iterated in schema order.
    */
   Iterable<DataModelNode> getChildren();
   
   /**
    * If this object has a child with the given name,
    * this non-<code>null</code> value is returned.
    * If no such child exists, <code>null</code> is returned.
    * Should allow access even if this node is not resolved.
    * 
    * @param name The child node name or <code>null</code>.
    * @return The child node or <code>null</code>.
    */
   DataModelNode getChildByName(String name);
   
   /**
    * The description for dialogs or tooltips.
    * @return Get the dialog label.
    */
   String getDialogLabel();
   
   /**
    * Gets the validation defined for this data model node, or
    * <code>null</code> if no validation has been defined.
    */
   DataModelNodeValidation getValidation();

   String getPath();
   
   String getResourceName();
   
   /**
    * Gets if this node is model (<code>true</code>) or descendant.
    * @return If this node is model or not.
    */
   boolean isFromReference();
   
   String getReferenceResourceName();
   
   /**
    * Gets if this node is "leaf" or "element" node.
    * @return If leaf node.
    */
   boolean isLeaf();
   
}
