/*
 * Rebuilds a DocumentVersions from its path attribute and the DocumentVersionInfo elements nested
 * directly inside it. Each nested element is already deserialized to a DocumentVersionInfo when
 * the registered processor receives it, and the processor adds it to a Versions prop.
 * createDeserializedObject then pairs the path with those collected versions.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DocumentVersionInfo;
import de.dorrevia.mtext.tonic.resource.DocumentVersions;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentVersionsDeserializer extends AbstractPropDeserializer<DocumentVersions> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentVersions> {
        @Override
        public DocumentVersionsDeserializer createDeserializer() {
            return new DocumentVersionsDeserializer();
        }
    }

    public DocumentVersionsDeserializer() {
        super("DocumentVersions");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Path", input.getAttributeValue("path"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // The element name and class must match what DocumentVersionsSerializer writes for each
        // version; there is no wrapper element, unlike the Metadata group of
        // DocumentTreeResourceInfo.
        registerChildElementProcessor(new ChildElementProcessor<DocumentVersionInfo>("DocumentVersionInfo", DocumentVersionInfo.class) {
            @Override
            public void processDeserializedChild(DocumentVersionInfo child) throws SerializationException {
                addProp("Versions", child);
            }
        });
    }


    @Override
    protected DocumentVersions createDeserializedObject() {
        // Versions is cast to an Iterable because addProp gathered every version element into one
        // value.
        return new DocumentVersions(
                (String)getProp("Path"),
                (Iterable<DocumentVersionInfo>)getProp("Versions")
        );
    }

}
