/*
 * Writes a SectionPart as a "SectionPart" element in the dom namespace. PartSerializer supplies
 * the common part content, and the part's children are appended after it. Factory hands out a new
 * instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SectionPartSerializer extends PartSerializer<SectionPart> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SectionPart> {

        @Override
        public SectionPartSerializer createSerializer() {
            return new SectionPartSerializer();
        }
    }

    public SectionPartSerializer() {
        super("SectionPart");
    }

    protected void serializeElements(SectionPart value, Output output, SerializerContext context) throws SerializationException {
        // Running the inherited step first keeps the shared part elements ahead of the child
        // elements.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
