package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Writes the attributes and elements common to all part references. Subclasses append their own
 * children after these.
 */
public abstract class PartRefSerializer<T extends PartRef> extends PartSelectorChildSerializer<T> {
    protected PartRefSerializer(final String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(final T value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("uri", value.getUri(), output);
        serializeAttribute("modelEditingTarget", value.getModelEditingTarget(), output);
    }

    @Override
    protected void serializeElements(final T value, final Output output, final SerializerContext context) throws SerializationException {
        // Common elements come first. DataUri, FallbackContent, the Extensions wrapper and
        // Annotations then follow in this fixed order, under the names PartRefDeserializer reads.
        super.serializeElements(value, output, context);

        serializeElement("DataUri", value.getDataUri(), output, context);
        serializeElement("FallbackContent", value.getFallbackContent(), output, context);
        serializeIterable("Extensions", value.getExtensions(), output, context);
        serializeElement("Annotations", value.getAnnotations(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
