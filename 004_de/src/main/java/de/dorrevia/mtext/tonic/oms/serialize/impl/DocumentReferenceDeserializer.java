/*
 * Reads a DocumentReference element back into an object: its id attribute, Parameter children
 * inside a Parameters wrapper, and an InternalCopies element deserialized as an Integer. Child
 * processors are registered after the base class's own, and each deserialized child is passed
 * straight to the shared builder mBuilder.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentReferenceDeserializer extends AbstractBuilderDeserializer<DocumentReference, DocumentReference.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentReference> {
        @Override
        public DocumentReferenceDeserializer createDeserializer() {
            return new DocumentReferenceDeserializer();
        }
    }

    public DocumentReferenceDeserializer() {
        super("DocumentReference");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        mBuilder.setId(input.getAttributeValue("id"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Parameters are handled only inside the Parameters wrapper and are appended in order,
        // matching the serializeIterable("Parameters", ...) call in DocumentReferenceSerializer.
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

        // InternalCopies is a direct child, not a wrapped one, and its content is read as an
        // Integer. setInternalCopies overwrites the stored value, so a later occurrence replaces
        // an earlier one.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("InternalCopies", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setInternalCopies(child);
            }
        });
    }

    @Override
    protected DocumentReference.Builder createBuilder(Object parent) {
        return DocumentReference.builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Accepts every parent object, and createBuilder also ignores its parent argument.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
