/*
 * Writes a Section as a "Section" element in the tonic DOM namespace. Attributes come from the
 * base serializer plus the localizable title, written as a multi-attribute through
 * LocalizableConverter. Child elements follow in a fixed order: base elements, FootnoteContainer,
 * EndnoteContainer, Style, then each child from getChildren. SectionDeserializer registers
 * processors under these same names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SectionSerializer extends AbstractSectionSerializer<Section> {
    public static class Factory implements SerializerFactory<Section> {
        public SectionSerializer createSerializer() {
            return new SectionSerializer();
        }
    }

    public SectionSerializer() {
        super("Section");
    }

    @Override
    protected void serializeAttributes(final Section value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // A fresh LocalizableConverter encodes the title under "title". SectionDeserializer
        // decodes that attribute with the same converter type.
        serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
    }

    @Override
    protected void serializeElements(final Section value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("FootnoteContainer", value.getFootnoteContainer(), output, context);
        serializeElement("EndnoteContainer", value.getEndnoteContainer(), output, context);
        serializeElement("Style", value.getStyle(), output, context);
        // The children come last, in the iteration order of getChildren.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
