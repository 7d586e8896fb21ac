/*
 * Writes a SectionPartInstance as a "SectionPartInstance" element in the dom namespace. The
 * inherited part-instance elements come first, followed by each child from getChildren(). The
 * nested Factory gives the framework a fresh serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SectionPartInstanceSerializer extends AbstractPartInstanceSerializer<SectionPartInstance> {

    public static class Factory implements AbstractSerializer.SerializerFactory<SectionPartInstance> {

        @Override
        public SectionPartInstanceSerializer createSerializer() {
            return new SectionPartInstanceSerializer();
        }
    }

    public SectionPartInstanceSerializer() {
        super("SectionPartInstance");
    }

    protected void serializeElements(SectionPartInstance value, Output output, SerializerContext context) throws SerializationException {
        // The base elements go out before the children, so in the output the children always
        // follow them.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
