package de.dorrevia.mtext.editor.model;

/**
 * Interface for property values that support serialization as string, (as used by the
 * various persistent storage mechanisms).
 * IMPORTANT: property values must also implement a "static X fromString(String)"
 * method, which can be used to create a property value from its string representation as
 * it is created with getAsString()
 */
public interface IPropertyValue
{
   /**
    * Must round-trip through the implementing class's static fromString. ImageLayer, for example,
    * writes its ident and parses it back.
    */
   String getAsString();
   String toMTextString();

}
