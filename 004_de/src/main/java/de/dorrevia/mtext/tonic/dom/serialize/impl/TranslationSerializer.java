/*
 * Writes a Translation as a Translation element. The superclass attributes come first, then the
 * outdated flag. Elements follow in this order: superclass elements, the Language element, then
 * the paragraph content children. TranslationDeserializer reads the result back using the same
 * names.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TranslationSerializer extends AbstractElementSerializer<Translation> {

    public static class Factory implements SerializerFactory<Translation> {

        @Override
        public TranslationSerializer createSerializer() {
            return new TranslationSerializer();
        }

    }

    //#####################################################################

    public TranslationSerializer() {
        super("Translation");
    }

    //#####################################################################

    @Override
    protected void serializeAttributes(Translation value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // Unlike header and footer occurrence, outdated has no default that gets skipped. It is
        // passed to the converter for every translation.
        serializeAttribute("outdated", new BooleanConverter(), value.getOutdated(), output);
    }

    @Override
    protected void serializeElements(Translation value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Language precedes the content children, the same order in which the deserializer
        // registers its processors.
        serializeElement("Language", value.getLanguage(), output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
