/*
 * Reads the root descriptor element into an OMSInputDescriptor. Four wrapper elements, Parameters,
 * UserData, Targets and Documents, each hold children of one type. Every child is deserialized on
 * its own and appended to the matching builder list, so the result keeps the input order within
 * each list. No attributes are read, and the parent object is neither used nor checked.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.Target;
import de.dorrevia.mtext.tonic.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A deserializer for {@link OMSInputDescriptor} objects.
 */
public class OMSInputDescriptorDeserializer extends AbstractBuilderDeserializer<OMSInputDescriptor, OMSInputDescriptor.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<OMSInputDescriptor>  {
        @Override
        public OMSInputDescriptorDeserializer createDeserializer() {
            return new OMSInputDescriptorDeserializer();
        }
    }

    public OMSInputDescriptorDeserializer() {
        super("OMSInputDescriptor");
    }

    @Override
    protected void initChildElementProcessors() {
        // The base processors are registered first, then the four wrappers; a child name is only
        // handled inside its own wrapper, so a Target element outside Targets is not processed by
        // these handlers.
        super.initChildElementProcessors();

        registerChildElementProcessor(new WrapperChildElementProcessor("Parameters") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Parameter>("Parameter", Parameter.class) {
                    @Override
                    public void processDeserializedChild(Parameter child) throws SerializationException {
                        mBuilder.addParameter(child);
                    }
                });
            }
        });

        // The wrapper and its children both use the name UserData, and the nesting level decides
        // which is which, mirroring the serializeIterable("UserData", ...) call in
        // OMSInputDescriptorSerializer.
        registerChildElementProcessor(new WrapperChildElementProcessor("UserData") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<UserData>("UserData", UserData.class) {
                    @Override
                    public void processDeserializedChild(UserData child) throws SerializationException {
                        mBuilder.addUserData(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new WrapperChildElementProcessor("Targets") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<Target>("Target", Target.class) {
                    @Override
                    public void processDeserializedChild(Target child) throws SerializationException {
                        mBuilder.addTarget(child);
                    }
                });
            }
        });

        registerChildElementProcessor(new WrapperChildElementProcessor("Documents") {
            @Override
            protected void initChildElementProcessors() {
                // These are the documents that getDocumentById later searches; entries with
                // duplicate ids are all kept, in order.
                registerChildElementProcessor(new ChildElementProcessor<Document>("Document", Document.class) {
                    @Override
                    public void processDeserializedChild(Document child) throws SerializationException {
                        mBuilder.addDocument(child);
                    }
                });
            }
        });
    }

    @Override
    protected OMSInputDescriptor.Builder createBuilder(Object parent) {
        return OMSInputDescriptor.builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Returns true for any parent, and createBuilder ignores its argument, so a descriptor is read
     * the same way with or without an enclosing object.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
