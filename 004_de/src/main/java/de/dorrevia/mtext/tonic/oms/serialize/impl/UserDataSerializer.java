/*
 * Writes a UserData as a UserData element with name and value attributes in the OMS
 * input-descriptor namespace. Its attribute handling mirrors ParameterSerializer and differs only
 * in the model type and the element name.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class UserDataSerializer extends AbstractSerializer<UserData> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected void serializeAttributes(UserData object, Output out, SerializerContext context)
            throws SerializationException {
        // Base attributes are written first, followed by name and value, both without a converter.
        super.serializeAttributes(object, out, context);

        serializeAttribute("name", object.getName(), out);
        serializeAttribute("value", object.getValue(), out);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:oms:input-descriptor";
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements SerializerFactory<UserData> {

        @Override
        public UserDataSerializer createSerializer() {
            return new UserDataSerializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public UserDataSerializer() {
        // "UserData" is the element name, and it is paired with UserData.class in
        // SerializerRegistrar.
        super("UserData");
    }
}
