/*
 * Rebuilds an EscapeOptions from seven boolean attributes: createBuilder supplies an
 * EscapeOptions.Builder, and deserializeAttributes fills the inherited mBuilder. The attribute
 * names mirror those written by EscapeOptionsSerializer, so renaming one side breaks the round
 * trip.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation used to deserialize instances of {@link EscapeOptions}.
 *
 */
public class EscapeOptionsDeserializer extends AbstractBuilderDeserializer<EscapeOptions, EscapeOptions.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<EscapeOptions> {

        /**
         * Returns a new deserializer on each call, so builder state is not carried between the
         * deserializers it creates.
         */
        public EscapeOptionsDeserializer createDeserializer() {
            return new EscapeOptionsDeserializer();
        }

    }

    public EscapeOptionsDeserializer() {
        super("EscapeOptions");
    }

    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // The superclass handles its own attributes before the escape flags are read.
        super.deserializeAttributes(input, context);

        // Each flag is read by its own attribute name and turned into a boolean by a fresh
        // BooleanConverter. These names must stay identical to those in EscapeOptionsSerializer.
        mBuilder.setRetainApostrophe(new BooleanConverter().deconvert(input.getAttributeValue("retain-apostrophe")));
        mBuilder.setRetainCaret(new BooleanConverter().deconvert(input.getAttributeValue("retain-caret")));
        mBuilder.setRetainHash(new BooleanConverter().deconvert(input.getAttributeValue("retain-hash")));
        mBuilder.setRetainLeftAngleBracket(new BooleanConverter().deconvert(input.getAttributeValue("retain-left-angle-bracket")));
        mBuilder.setRetainSemicolon(new BooleanConverter().deconvert(input.getAttributeValue("retain-semicolon")));
        mBuilder.setRetainStartingDot(new BooleanConverter().deconvert(input.getAttributeValue("retain-starting-dot")));
        mBuilder.setRetainUnderscore(new BooleanConverter().deconvert(input.getAttributeValue("retain-underscore")));
    }

    /**
     * The parent argument is ignored, and every call returns a new builder.
     */
    protected EscapeOptions.Builder createBuilder(Object parent) {
        return new EscapeOptions.Builder();
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Returns true for any parent, including null, so this check never rejects one. Together with
     * the null parent class above, EscapeOptions is not tied to a particular owner type.
     */
    protected boolean checkParentObject(Object parent) {
        return true;
    }

}
