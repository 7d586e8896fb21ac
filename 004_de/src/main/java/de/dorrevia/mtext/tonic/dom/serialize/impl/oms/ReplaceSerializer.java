/*
 * Writes a Replace as the type and scope attributes, an optional replaceToParameter attribute, and
 * then the From, To and ForEach child elements, in that order. The from and to scripts are written
 * only as elements, never as attributes, although ReplaceDeserializer accepts both forms. This
 * class extends AbstractSerializer directly, so it writes ForEach itself rather than through the
 * OMS logic element base.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceScopeConverter;
import de.dorrevia.mtext.tonic.dom.oms.ReplaceTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplaceSerializer extends AbstractSerializer<Replace> {
    public static class Factory implements AbstractSerializer.SerializerFactory<Replace> {
        public ReplaceSerializer createSerializer() {
            return new ReplaceSerializer();
        }
    }

    public ReplaceSerializer() {
        super("Replace");
    }

    protected void serializeAttributes(Replace value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("type", new ReplaceTypeConverter(), value.getType(), output);
        serializeAttribute("scope", new ReplaceScopeConverter(), value.getScope(), output);
        // replaceToParameter is written only when it is true; a false value leaves the attribute
        // out entirely.
        if (value.isReplaceToParameter()) {
            serializeAttribute("replaceToParameter", new BooleanConverter(), value.isReplaceToParameter(), output);
        }
    }

    protected void serializeElements(Replace value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("From", value.getFromScript(), output, context);
        serializeElement("To", value.getToScript(), output, context);
        serializeElement("ForEach", value.getForEach(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
