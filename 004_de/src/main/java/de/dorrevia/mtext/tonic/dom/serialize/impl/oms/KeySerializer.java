/*
 * Writes a Key as the scope and ignoreWhenEmpty attributes, followed by the child elements ForEach
 * (from the base), Name and Expression. The name and the expression go out only as Script child
 * elements, and KeyDeserializer reads them through its Name and Expression processors.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class KeySerializer extends AbstractOmsLogicElementSerializer<Key> {
    public static class Factory implements AbstractSerializer.SerializerFactory<Key> {
        public KeySerializer createSerializer() {
            return new KeySerializer();
        }
    }

    public KeySerializer() {
        super("Key");
    }

    protected void serializeAttributes(Key value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // A new converter is created for each call, and each one matches the converter
        // KeyDeserializer uses to read that attribute back.
        serializeAttribute("scope", new KeyScopeConverter(), value.getScope(), output);
        serializeAttribute("ignoreWhenEmpty", new BooleanConverter(), value.getIgnoreWhenEmpty(), output);
    }

    protected void serializeElements(Key value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The order of these calls fixes the element order in the output: Name comes before
        // Expression.
        serializeElement("Name", value.getNameScript(), output, context);
        serializeElement("Expression", value.getExpressionScript(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
