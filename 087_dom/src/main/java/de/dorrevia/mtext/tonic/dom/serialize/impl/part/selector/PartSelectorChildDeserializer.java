/*
 * Base deserializer for anything that can sit inside a part selector. After
 * AbstractPartDeserializer reads the common part attributes, it reads selectorDefault into the
 * builder through PartSelectorDefaultConverter. PartSelectorDeserializer extends it, so selectors
 * themselves also carry selectorDefault.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefaultConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.AbstractPartDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class PartSelectorChildDeserializer<T extends PartSelectorChild<?,?,?>, 
                                                    B extends PartSelectorChild.Builder<T, B, ?>> 
    extends AbstractPartDeserializer<T, B> 
{
  protected PartSelectorChildDeserializer(String serializedClassName) {
    // Need to pass serialized class name to super-class constructor
    super(serializedClassName);
  }

  /**
   * The super-class step runs first, then selectorDefault is read. The attribute string goes to
   * deconvert without a null check here, so how an absent attribute ends up is decided by
   * PartSelectorDefaultConverter.
   */
  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
    // Deserialize attributes of super-class
    super.deserializeAttributes(input, context);
    
    // Deserialize attribute 'selectorDefault'
    mBuilder.setSelectorDefault(new PartSelectorDefaultConverter().
        deconvert(input.getAttributeValue("selectorDefault")));
  }
}
