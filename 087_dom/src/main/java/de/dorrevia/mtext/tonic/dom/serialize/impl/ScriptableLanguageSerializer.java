/*
 * Writes a ScriptableLanguage element by running each of the base class's attribute, element-text
 * and child-element steps first and then the matching adopted step on the object returned by
 * getScriptObject(). Within each phase, the element's own output therefore comes before the script
 * object's output. A nested Factory hands out serializers, and getNamespace fixes the namespace
 * URN.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the abstract base element <code>ScriptableLanguage</code>.
 *
 */
public class ScriptableLanguageSerializer extends AbstractSerializer<ScriptableLanguage> {

    /**
     * Builds a new serializer on every call, so no state is shared through the factory.
     */
    public static class Factory implements SerializerFactory<ScriptableLanguage> {

        @Override
        public ScriptableLanguageSerializer createSerializer() {
            return new ScriptableLanguageSerializer();
        }
    }

    public ScriptableLanguageSerializer() {
        super("ScriptableLanguage");
    }

    @Override
    protected void serializeAttributes(final ScriptableLanguage value, final Output output, final SerializerContext context)
            throws SerializationException {
        // Base attributes go out first and the script object's adopted attributes follow them; the
        // text and element steps below keep the same order.
        super.serializeAttributes(value, output, context);
        serializeAdoptedAttributes(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElementText(final ScriptableLanguage value, final Output output, final SerializerContext context)
            throws SerializationException {
        super.serializeElementText(value, output, context);
        serializeAdoptedElementText(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElements(final ScriptableLanguage value, final Output output, final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        serializeAdoptedElements(value.getScriptObject(), output, context);
    }

    /**
     * Returns the same namespace URN string as the Section, Span and StaticContainer serializers.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
