/*
 * Writes UserData as a "UserData" element that has the expression script merged into it. In each
 * of the three phases (attributes, element text, child elements), the superclass output comes
 * first and the matching part of the Script follows. The three overrides must stay in step for the
 * script to be written completely. UserDataDeserializer reads the script back through an adopted
 * processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UserDataSerializer extends AbstractSerializer<UserData> {

    public static class Factory implements SerializerFactory<UserData> {

        public UserDataSerializer createSerializer() {
            return new UserDataSerializer();
        }
    }

    public UserDataSerializer() {
        super("UserData");
    }

    @Override
    protected void serializeAttributes(UserData value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The script's own attributes land on the UserData element, after the name attribute.
        serializeAdoptedAttributes(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(UserData value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The script's text becomes the UserData element's text, after any text from the
        // superclass.
        serializeAdoptedElementText(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(UserData value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // The script's child elements are appended after the superclass elements; this completes
        // the third part of the merged script.
        serializeAdoptedElements(value.getExpressionScript(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
