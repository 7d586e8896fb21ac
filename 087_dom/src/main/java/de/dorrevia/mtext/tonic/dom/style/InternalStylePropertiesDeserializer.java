/*
 * Adds the diff-type property to style deserialization by hooking a child-element processor onto
 * the style deserializer that is currently running; it reads no input itself. When that
 * deserializer meets a child element named after DOMDiffProperties.DIFF_TYPE, a
 * ConverterDeserializer wrapping DiffTypeConverter turns it into a DiffType. The result is then
 * stored directly in the local property values of the style being built.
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

public class InternalStylePropertiesDeserializer<T extends AbstractStyle<? extends ContentElement>, B extends AbstractStyle.Builder<T, B, ?>> implements Deserializer<T> {

    @Override
    public T deserialize(Input input, DeserializerContext context) throws SerializationException {
        // The cast assumes the context's delegating deserializer is an AbstractStyleDeserializer;
        // any other kind throws a ClassCastException here.
        AbstractStyleDeserializer<T, B> delegatingDeserializer = (AbstractStyleDeserializer<T, B>) context.getDelegatingDeserializer();
        registerDiffTypeElementProcessor(delegatingDeserializer);
        // The input is left untouched and null is returned, because the registration is the only
        // effect; each call adds one more processor.
        return null;
    }

    protected void registerDiffTypeElementProcessor(AbstractStyleDeserializer<T, B> delegatingDeserializer) {
        delegatingDeserializer.registerChildElementProcessor(
                new AbstractDeserializer.ChildElementProcessor<DiffType>(DOMDiffProperties.DIFF_TYPE.getSerializedName(), DiffType.class) {

                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public Deserializer<DiffType> createDeserializer(DeserializerContext context) throws SerializationException {
                        // The raw cast adapts the untyped ConverterDeserializer to
                        // Deserializer<DiffType>.
                        return (Deserializer) new ConverterDeserializer(new DiffTypeConverter());
                    }

                    // Writes straight into getLocalPropertyValues instead of going through a
                    // builder setter; the raw cast to AbstractStyle makes that map reachable
                    // whatever T is.
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    @Override
                    public void processDeserializedChild(DiffType child) throws SerializationException {
                        ((AbstractStyle)delegatingDeserializer.getBuilder().getBuiltInstance()).getLocalPropertyValues()
                                .put(DOMDiffProperties.DIFF_TYPE, child);
                    }
                });
    }
}
