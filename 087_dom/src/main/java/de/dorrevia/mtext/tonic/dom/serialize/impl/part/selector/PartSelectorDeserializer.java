/*
 * Adds the selector-level attributes on top of what PartSelectorChildDeserializer reads. These are
 * constraint via PartSelectorConstraintConverter, a multi-language title via LocalizableConverter,
 * and optional via BooleanConverter. Each concrete selector deserializer extends this class and
 * supplies child processors and a builder bound to its parent type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraintConverter;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class PartSelectorDeserializer<T extends PartSelector<?,?,?>, 
                                               B extends PartSelector.Builder<T, B, ?>> 
    extends PartSelectorChildDeserializer<T, B> 
{
  protected PartSelectorDeserializer(String serializedClassName) {
    // Need to pass serialized class name to super-class constructor
    super(serializedClassName);
  }

  /**
   * Attributes reach mBuilder in the order selectorDefault, constraint, title, optional. The title
   * is read differently from the others: the converter gets the name "title" and the whole Input
   * instead of one attribute string. This matches the multi-language form in which
   * PartSelectorSerializer writes it.
   */
  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    // Deserialize attributes of super-class
    super.deserializeAttributes(input, context);
    
    // Deserialize attribute 'constraint'
    mBuilder.setConstraint(new PartSelectorConstraintConverter().
        deconvert(input.getAttributeValue("constraint")));

    // Deserialize multi-language attribute 'title'
    mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
    
    // Deserialize attribute 'optional'
    mBuilder.setOptional(new BooleanConverter().
        deconvert(input.getAttributeValue("optional")));
  }
}
