/*
 * Writes an AnnotationStart as its id and type attributes, followed by one child element per
 * message. This mirrors what AnnotationStartDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.annotations;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class AnnotationStartSerializer extends AnnotationSerializer<AnnotationStart> {

    public static class Factory implements AbstractSerializer.SerializerFactory<AnnotationStart> {

        @Override
        public AnnotationStartSerializer createSerializer() {
            return new AnnotationStartSerializer();
        }
    }

    public AnnotationStartSerializer() {
        super("AnnotationStart");
    }

    @Override
    protected void serializeAttributes(AnnotationStart value, Output output, SerializerContext context) throws SerializationException {
        // Super writes the id first; the type is then turned into its string form with
        // AnnotationTypeConverter, the same converter the deserializer uses in the other
        // direction.
        super.serializeAttributes(value, output, context);
        serializeAttribute("type", new AnnotationTypeConverter(), value.getType(), output);
    }

    @Override
    protected void serializeElements(AnnotationStart value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Each message becomes a child element, in the iteration order of getMessages, which the
        // deserializer passes to addMessage.
        serializeChildrenIterable(value.getMessages(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
