/*
 * Hooks the parsing of a diff-type child element into the style deserializer that is currently
 * running. deserialize produces no value of its own. It casts the context's delegating
 * deserializer and registers a child-element processor on it. When that child appears, a
 * ConverterDeserializer backed by a DiffTypeConverter parses it, and the result goes straight into
 * the local property values of the style being built.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.diff.propgroup.DOMDiffProperties;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AbstractStyleDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DiffTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InternalStylePropertiesDeserializer<T extends AbstractStyle<? extends ContentElement>, B extends AbstractStyle.Builder<T, B, ?>>
      implements Deserializer<T> {
   
   @Override
   public T deserialize(Input input, DeserializerContext context) throws SerializationException {
      // Unchecked cast: the context must hold an AbstractStyleDeserializer, or the line throws
      // ClassCastException.
      AbstractStyleDeserializer<T, B> delegatingDeserializer = (AbstractStyleDeserializer<T, B>) context.getDelegatingDeserializer();
      
      registerDiffTypeElementProcessor(delegatingDeserializer);
      
      // Returns null on purpose, because the only effect is the registration above; callers must
      // not expect a style from this call.
      return null;
   }
   
   protected void registerDiffTypeElementProcessor(final AbstractStyleDeserializer<T, B> delegatingDeserializer) {
      delegatingDeserializer.registerChildElementProcessor(
         new AbstractDeserializer.ChildElementProcessor<DiffType>(DOMDiffProperties.DIFF_TYPE.getSerializedName(), DiffType.class) {
            @Override
            public void processDeserializedChild(DiffType child) throws SerializationException {
               // Writes into the local property value map directly instead of going through a
               // builder setter, storing the parsed DiffType under DOMDiffProperties.DIFF_TYPE.
               delegatingDeserializer.getBuilder().getBuiltInstance().getLocalPropertyValues().put(DOMDiffProperties.DIFF_TYPE, child);
            }
   
            @Override
            public Deserializer<DiffType> createDeserializer(DeserializerContext context) throws SerializationException {
               return new ConverterDeserializer<>(new DiffTypeConverter());
            }
         }
      );
   }
}
