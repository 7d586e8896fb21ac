/*
 * Rebuilds a Reference from a single attribute that holds its URI string. deserializeAttributes
 * stores the attribute under the prop key URI, and createDeserializedObject wraps that string in a
 * new Reference.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Reference;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for Reference objects.
 */
public class ReferenceDeserializer extends AbstractPropDeserializer<Reference<?>> {

    /**
     * Declares Reference<?> as its type, whereas ReferenceSerializer uses the raw Reference type.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Reference<?>> {

        /**
         * @see DeserializerFactory#createDeserializer()
         */
        public ReferenceDeserializer createDeserializer() {
            return new ReferenceDeserializer();
        }

    }


    public ReferenceDeserializer() {
        super("Reference");
    }

    /**
     * @see AbstractDeserializer#deserializeAttributes(de.dorrevia.mtext.tonic.serialize.Input, DeserializerContext)
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The attribute name uRI, spelled exactly as here, is the one ReferenceSerializer writes.
        // Changing the spelling on only one side breaks round trips.
        setProp("URI", input.getAttributeValue("uRI"));
    }

    /**
     * @see AbstractPropDeserializer#createDeserializedObject()
     */
    @Override
    protected Reference createDeserializedObject() {
        // The type argument is inferred and the declared return type is raw, so no element type is
        // checked here.
        return new Reference<>((String) getProp("URI"));
    }

}
