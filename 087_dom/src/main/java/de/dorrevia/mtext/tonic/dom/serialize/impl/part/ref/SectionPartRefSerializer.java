/*
 * Writes a SectionPartRef as the shared part reference attributes and elements, followed by its
 * params.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SectionPartRefSerializer extends PartRefSerializer<SectionPartRef> {
    public static class Factory implements AbstractSerializer.SerializerFactory<SectionPartRef> {
        @Override
        public SectionPartRefSerializer createSerializer() {
            return new SectionPartRefSerializer();
        }
    }

    public SectionPartRefSerializer() {
        // This must equal the name SectionPartRefDeserializer passes, or written sections could
        // not be matched when they are read back.
        super("SectionPartRef");
    }

    @Override
    protected void serializeElements(final SectionPartRef value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Params follow Annotations and are written without a wrapper name, which matches the
        // deserializer's processor for direct Param children.
        serializeChildrenIterable(value.getParams(), output, context);
    }

    @Override
    protected String getNamespace() {
        // Repeats the base namespace; since this override is the one used, changing only
        // PartRefSerializer would not change SectionPartRef output.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
