/*
 * Writes a NoteStyle as an element in the shared DOM namespace, extending the inherited style
 * elements with its variants and child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NoteStyleSerializer
        extends AbstractStyleSerializer<NoteStyle> {

    public static class Factory implements AbstractSerializer.SerializerFactory<NoteStyle> {

        public NoteStyleSerializer createSerializer() {
            return new NoteStyleSerializer();
        }
    }

    public NoteStyleSerializer() {
        super("NoteStyle");
    }

    @Override
    protected void serializeElements(NoteStyle value, Output output, SerializerContext context)
            throws SerializationException {
        // The call order fixes the output order: first the inherited style elements, then the
        // Variants wrapper that NoteStyleDeserializer's wrapper processor reads back, then the
        // child element styles.
        super.serializeElements(value, output, context);

        serializeIterable("Variants", value.getVariants(), output, context);
        serializeChildrenIterable(value.getChildElementsStyles(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
