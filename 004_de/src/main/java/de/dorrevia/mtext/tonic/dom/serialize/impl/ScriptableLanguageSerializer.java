/*
 * Writes a ScriptableLanguage as a "ScriptableLanguage" element whose attributes, text and child
 * elements come from two sources. In each of the three phases, the base serializer's output for
 * the value itself comes first, followed by the adopted output of the object returned by
 * getScriptObject. All three overrides follow the same pattern, so a change to how the script
 * object is embedded has to be made in each of them.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ScriptableLanguage;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ScriptableLanguageSerializer extends AbstractSerializer<ScriptableLanguage> {
    public static class Factory implements SerializerFactory<ScriptableLanguage> {
        public ScriptableLanguageSerializer createSerializer() {
            return new ScriptableLanguageSerializer();
        }
    }

    public ScriptableLanguageSerializer() {
        super("ScriptableLanguage");
    }

    @Override
    protected void serializeAttributes(final ScriptableLanguage value, final Output output, final SerializerContext context) throws SerializationException {
        // Base attributes are written before the script object's attributes.
        super.serializeAttributes(value, output, context);
        serializeAdoptedAttributes(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElementText(final ScriptableLanguage value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The value's own text is written before the script object's text.
        serializeAdoptedElementText(value.getScriptObject(), output, context);
    }

    @Override
    protected void serializeElements(final ScriptableLanguage value, final Output output, final SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Base child elements come first, then the script object's elements.
        serializeAdoptedElements(value.getScriptObject(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
