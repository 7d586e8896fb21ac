/*
 * Writes the selector-level attributes after selectorDefault from PartSelectorChildSerializer:
 * constraint, a multi-language title and optional. It uses the same converter classes
 * PartSelectorDeserializer reads them with. Concrete selector serializers extend it and append the
 * child elements themselves.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraintConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class PartSelectorSerializer<T extends PartSelector> 
    extends PartSelectorChildSerializer<T> 
{
  /**
   * Constructor that expects serialized class name.
   */
  protected PartSelectorSerializer(String serializedClassName) {
    // Need to pass serialized class name to super-class constructor
    super(serializedClassName);
  }

  /**
   * Attribute order is the inherited ones, then constraint, then title, then optional. The casts
   * to raw MultiConverter and Converter let the converters be passed to serializeMultiAttribute
   * and serializeAttribute whatever their declared type parameters are.
   */
  @Override
  protected void serializeAttributes(T value, Output output,
                                     SerializerContext context) throws SerializationException {
    // Serialize attributes of super-class
    super.serializeAttributes(value, output, context);

    // Serialize 'constraint' attribute
    serializeAttribute("constraint", new PartSelectorConstraintConverter(), value.getConstraint(), output);

    // Serialize multi-language 'title' attribute
    serializeMultiAttribute("title", (MultiConverter) new LocalizableConverter(), value.getTitle(), output);
    
    // Serialize 'optional' attribute
    if (value.getOptional() != Boolean.TRUE)
      serializeAttribute("optional", (Converter) new BooleanConverter(), value.getOptional(), output);
  }

  @Override
  protected String getNamespace() {
    return "urn:dorrevia:mtext:tonic:dom";
  }
}
