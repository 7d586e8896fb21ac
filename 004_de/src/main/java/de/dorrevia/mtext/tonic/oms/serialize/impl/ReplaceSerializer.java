/*
 * Writes a Replace as a Replace element with from, to, type and scope attributes, plus an optional
 * replaceToParameter flag. from and to are written without a converter, while type and scope each
 * pass through their own converter. TargetSerializer emits a Target's replacements under a
 * Replacements element.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplaceSerializer extends AbstractSerializer<Replace> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected void serializeAttributes(Replace object, Output out, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(object, out, context);

        serializeAttribute("from", object.getFrom(), out);
        serializeAttribute("to", object.getTo(), out);

        serializeAttribute("type", new ReplaceTypeConverter(), object.getType(), out);
        serializeAttribute("scope", new ReplaceScopeConverter(), object.getScope(), out);

        // The flag is written only when it is true. For example, a Replace with replaceToParameter
        // false produces no replaceToParameter attribute at all, so an absent attribute and a
        // false value give the same output.
        if (object.isReplaceToParameter())
            serializeAttribute("replaceToParameter", new BooleanConverter(),
                    object.isReplaceToParameter(), out);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:oms:input-descriptor";
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements SerializerFactory<Replace> {

        @Override
        public ReplaceSerializer createSerializer() {
            return new ReplaceSerializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public ReplaceSerializer() {
        // TargetDeserializer's Replacements processor expects this element name.
        super("Replace");
    }
}
