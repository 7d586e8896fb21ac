/*
 * Writes a Section. Its attributes are the inherited ones plus a localizable title. Its child
 * elements are the inherited ones, followed by the footnote container, the endnote container, the
 * style and then the section's children in iteration order. These element and attribute names are
 * the ones SectionDeserializer registers and reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the public element <code>Section</code>.
 *
 */
public class SectionSerializer extends AbstractSectionSerializer<Section> {

    /**
     * Returns a new SectionSerializer on every call.
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<Section> {

        @Override
        public SectionSerializer createSerializer() {
            return new SectionSerializer();
        }
    }

    public SectionSerializer() {
        super("Section");
    }

    @Override
    protected void serializeAttributes(final Section value, final Output output, final SerializerContext context)
        throws SerializationException {
        super.serializeAttributes(value, output, context);
        // Uses the "title" name and a LocalizableConverter, which
        // SectionDeserializer.deserializeAttributes reads back through deconvert.
        serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    }

    @Override
    protected void serializeElements(final Section value, final Output output, final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // The order is fixed: the three named single elements come before the children iterated
        // from getChildren().
        serializeElement("FootnoteContainer", value.getFootnoteContainer(), output, context);
        serializeElement("EndnoteContainer", value.getEndnoteContainer(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
