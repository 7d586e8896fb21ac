/*
 * Writes an EscapeOptions under the urn:dorrevia:mtext:tonic:dom namespace, with each of its seven
 * retain flags as a boolean attribute. EscapeOptionsDeserializer reads the same attribute names
 * back into a builder.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation used to serialize instances of {@link EscapeOptions}.
 *
 */
public class EscapeOptionsSerializer extends AbstractSerializer<EscapeOptions> {

    public static class Factory implements AbstractSerializer.SerializerFactory<EscapeOptions> {

        public EscapeOptionsSerializer createSerializer() {
            return new EscapeOptionsSerializer();
        }

    }

    public EscapeOptionsSerializer() {
        super("EscapeOptions");
    }

    protected void serializeAttributes(EscapeOptions value, Output output, SerializerContext context) throws SerializationException {
        // The superclass writes its attributes first, and the seven flag attributes follow in a
        // fixed order.
        super.serializeAttributes(value, output, context);

        // Each getter's value goes through a new BooleanConverter. The attribute names must match
        // those read in EscapeOptionsDeserializer, or the flag is written under a name the
        // deserializer never reads.
        serializeAttribute("retain-apostrophe", new BooleanConverter(), value.isRetainApostrophe(), output);
        serializeAttribute("retain-caret", new BooleanConverter(), value.isRetainCaret(), output);
        serializeAttribute("retain-hash", new BooleanConverter(), value.isRetainHash(), output);
        serializeAttribute("retain-left-angle-bracket", new BooleanConverter(), value.isRetainLeftAngleBracket(), output);
        serializeAttribute("retain-semicolon", new BooleanConverter(), value.isRetainSemicolon(), output);
        serializeAttribute("retain-starting-dot", new BooleanConverter(), value.isRetainStartingDot(), output);
        serializeAttribute("retain-underscore", new BooleanConverter(), value.isRetainUnderscore(), output);
    }

    /**
     * This namespace URN is the same one LanguageSerializer returns.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
