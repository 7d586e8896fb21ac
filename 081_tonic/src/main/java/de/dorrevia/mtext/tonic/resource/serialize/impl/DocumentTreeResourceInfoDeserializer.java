/*
 * Rebuilds a DocumentTreeResourceInfo from the element written by
 * DocumentTreeResourceInfoSerializer. Attribute values are read by the same lowercase names the
 * serializer writes, converted where needed, and parked as named props. Strings inside the
 * Metadata wrapper are added one by one to a Metadata prop. createDeserializedObject then reads
 * all props back and passes them to the constructor. Prop keys are internal and need only agree
 * between setProp/addProp and getProp.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.sql.Timestamp;
import java.util.List;

public class DocumentTreeResourceInfoDeserializer extends AbstractPropDeserializer<DocumentTreeResourceInfo> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentTreeResourceInfo> {
        @Override
        public DocumentTreeResourceInfoDeserializer createDeserializer() {
            return new DocumentTreeResourceInfoDeserializer();
        }
    }

    public DocumentTreeResourceInfoDeserializer() {
        super("DocumentTreeResourceInfo");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
        setProp("Path", input.getAttributeValue("path"));
        setProp("Description", input.getAttributeValue("description"));
        // The three time attributes go through TimestampConverter, so the props already hold
        // Timestamp values when createDeserializedObject casts them.
        setProp("CreationTime", new TimestampConverter().deconvert(input.getAttributeValue("creationTime")));
        setProp("CreationUser", input.getAttributeValue("creationUser"));
        setProp("LastModificationTime", new TimestampConverter().deconvert(input.getAttributeValue("lastModificationTime")));
        setProp("LastModificationUser", input.getAttributeValue("lastModificationUser"));
        setProp("PrintedTime", new TimestampConverter().deconvert(input.getAttributeValue("printedTime")));
        setProp("PrintedUser", input.getAttributeValue("printedUser"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Matches the serializer's Metadata group: a Metadata element whose String children are
        // each handed to the inner processor.
        registerChildElementProcessor(new WrapperChildElementProcessor("Metadata") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<String>("String", String.class) {
                    @Override
                    public void processDeserializedChild(String child) throws SerializationException {
                        // Qualified with the outer class so each string is added to this
                        // deserializer's props, even though the call sits inside two nested
                        // anonymous classes. addProp collects repeated values, which is why the
                        // prop is later cast to a List.
                        DocumentTreeResourceInfoDeserializer.this.addProp("Metadata", child);
                    }
                });
            }
        });
    }

    @Override
    protected DocumentTreeResourceInfo createDeserializedObject() {
        // The argument order differs from the attribute order: Path comes before Name here, so
        // swapping them would silently exchange the two strings.
        return new DocumentTreeResourceInfo(
                (String)getProp("Path"),
                (String)getProp("Name"),
                (String)getProp("Description"),
                (Timestamp)getProp("CreationTime"),
                (String)getProp("CreationUser"),
                (Timestamp)getProp("LastModificationTime"),
                (String)getProp("LastModificationUser"),
                (Timestamp)getProp("PrintedTime"),
                (String)getProp("PrintedUser"),
                (List<String>)getProp("Metadata")
        );
    }
}
