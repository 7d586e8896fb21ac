/*
 * Writes a SectionStyle as a SectionStyle element. The base style serializer writes its elements
 * first, then each nested child element style is serialized in the iteration order of
 * getChildElementsStyles. getNamespace supplies the namespace for the element.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@code SectionStyle} element
 */
public class SectionStyleSerializer extends AbstractStyleSerializer<SectionStyle> {

    /**
     * Factory for {@code SectionStyleSerializer}
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<SectionStyle> {

        @Override
        public SectionStyleSerializer createSerializer() {
            // Returns a new serializer on every call.
            return new SectionStyleSerializer();
        }
    }

    /**
     * Creates a new instance
     */
    public SectionStyleSerializer() {
        super("SectionStyle");
    }

    @Override
    protected void serializeElements(SectionStyle value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Child styles follow the inherited elements, matching the nested style processors that
        // the deserializer registers.
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
