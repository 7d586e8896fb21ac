/*
 * Rebuilds a Target from a Target element by filling a Target.Builder. medium and instanceId are
 * read as attributes. Parameter, DocumentReference and Replace items are read from inside their
 * Parameters, DocumentReferences and Replacements wrapper elements, and the Copies element is read
 * as an Integer. Every nested processor writes into the outer deserializer's mBuilder, so
 * attributes and child elements all end up on the one Target. The element names match what
 * TargetSerializer writes.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.Target;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TargetDeserializer extends AbstractBuilderDeserializer<Target, Target.Builder> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected Class<?> getParentObjectClass() {
        // Null here, together with checkParentObject returning true, lets a Target appear under
        // any parent.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }

    @Override
    protected Target.Builder createBuilder(Object parentObject) {
        // The parent is ignored, and each deserializer run starts with a fresh builder.
        return Target.builder();
    }

    @Override
    protected void deserializeAttributes(Input in, DeserializerContext context) throws SerializationException {
        // medium and instanceId are copied as raw strings, with no converter.
        super.deserializeAttributes(in, context);

        mBuilder.setMedium(in.getAttributeValue("medium"));
        mBuilder.setInstanceId(in.getAttributeValue("instanceId"));
    }

    @Override
    protected void initChildElementProcessors() {
        // The inherited processors are kept by calling super first, and the Target-specific ones
        // are registered after them.
        super.initChildElementProcessors();

        // <Parameters>
        registerChildElementProcessor(new WrapperChildElementProcessor("Parameters") {

            // The wrapper's own initChildElementProcessors declares what may appear inside
            // Parameters, and only Parameter children get a processor here.
            @Override
            protected void initChildElementProcessors() {
                // <Parameter>
                registerChildElementProcessor(new ChildElementProcessor<Parameter>("Parameter",
                        Parameter.class) {

                    @Override
                    public void processDeserializedChild(Parameter parameter) throws SerializationException {
                        // mBuilder belongs to the enclosing TargetDeserializer, so each parameter
                        // is added to the same Target whose attributes were read above. For
                        // example, two Parameter children lead to two addParameter calls, made in
                        // the order the children are processed.
                        mBuilder.addParameter(parameter);
                    }
                });
            }
        });

        // <DocumentReferences>
        registerChildElementProcessor(new WrapperChildElementProcessor("DocumentReferences") {
            @Override
            protected void initChildElementProcessors() {
                // <DocumentReference>
                registerChildElementProcessor(new ChildElementProcessor<DocumentReference>(
                        "DocumentReference", DocumentReference.class) {
                    @Override
                    public void processDeserializedChild(DocumentReference documentReference)
                            throws SerializationException {
                        // Each DocumentReference child is added to the enclosing Target's builder,
                        // the same way parameters are.
                        mBuilder.addDocumentReference(documentReference);
                    }
                });
            }
        });

        // <Replacements>
        registerChildElementProcessor(new WrapperChildElementProcessor("Replacements") {
            @Override
            protected void initChildElementProcessors() {
                // <Replace>
                registerChildElementProcessor(new ChildElementProcessor<Replace>("Replace",
                        Replace.class) {
                    @Override
                    public void processDeserializedChild(Replace replacement) throws SerializationException {
                        // Replacements follow the same pattern, with each Replace child going
                        // through one addReplacement call.
                        mBuilder.addReplacement(replacement);
                    }
                });
            }
        });

        // <Copies>
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Copies", Integer.class) {
            // Copies has no wrapper, and the Integer deserialized from the element is set directly
            // on the builder.
            @Override
            public void processDeserializedChild(Integer copies) throws SerializationException {
                mBuilder.setCopies(copies);
            }
        });
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements AbstractDeserializer.DeserializerFactory<Target> {

        @Override
        public TargetDeserializer createDeserializer() {
            return new TargetDeserializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public TargetDeserializer() {
        // "Target" matches the element name that TargetSerializer writes.
        super("Target");
    }
}
