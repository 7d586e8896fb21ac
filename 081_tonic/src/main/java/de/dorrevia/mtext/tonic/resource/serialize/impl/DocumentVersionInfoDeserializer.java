/*
 * Rebuilds a DocumentVersionInfo from four attributes: the id parsed as a long, a description, a
 * creation time parsed as a Timestamp, and a creation user. deserializeAttributes stores them as
 * props, and createDeserializedObject casts each back to the type the constructor needs. No child
 * elements are handled beyond what the base class registers.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.LongConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.sql.Timestamp;

public class DocumentVersionInfoDeserializer extends AbstractPropDeserializer<DocumentVersionInfo> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentVersionInfo> {
        @Override
        public DocumentVersionInfoDeserializer createDeserializer() {
            return new DocumentVersionInfoDeserializer();
        }
    }

    public DocumentVersionInfoDeserializer() {
        super("DocumentVersionInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // LongConverter turns the id text into the Long that createDeserializedObject casts it to;
        // the attribute name matches what DocumentVersionInfoSerializer writes.
        setProp("Id", new LongConverter().deconvert(input.getAttributeValue("id")));
        setProp("Description", input.getAttributeValue("description"));
        setProp("CreationTime", new TimestampConverter().deconvert(input.getAttributeValue("creationTime")));
        setProp("CreationUser", input.getAttributeValue("creationUser"));
    }

    @Override
    protected DocumentVersionInfo createDeserializedObject() {
        return new DocumentVersionInfo(
            (Long)getProp("Id"),
            (String)getProp("Description"),
            (Timestamp)getProp("CreationTime"),
            (String)getProp("CreationUser")
        );
    }

}
