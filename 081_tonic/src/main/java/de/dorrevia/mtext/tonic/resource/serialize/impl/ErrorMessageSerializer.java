/*
 * Writes an ErrorMessage as an ErrorMessage element with code and subcode as attributes and the
 * message and details as child elements. The code and subcode converters turn the enum values into
 * their constant names, which ErrorMessageDeserializer reverses.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ErrorMessageSerializer extends AbstractSerializer<ErrorMessage> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ErrorMessage> {
        @Override
        public ErrorMessageSerializer createSerializer() {
            return new ErrorMessageSerializer();
        }
    }

    public ErrorMessageSerializer() {
        super("ErrorMessage");
    }

    @Override
    protected void serializeAttributes(ErrorMessage value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("code", new ErrorMessageCodeConverter(), value.getCode(), output);
        serializeAttribute("subcode", new ErrorMessageSubcodeConverter(), value.getSubcode(), output);
    }

    @Override
    protected void serializeElements(ErrorMessage value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("Message", value.getMessage(), output, context);
        // Each detail is written under the name Detail, which the deserializer collects through
        // addProp; the message is a single Message element.
        serializeChildrenIterable("Detail", value.getDetails(), output, context);
    }
}
