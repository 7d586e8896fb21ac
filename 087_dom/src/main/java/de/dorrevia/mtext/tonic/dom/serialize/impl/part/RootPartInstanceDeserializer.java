package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Custom deserializer implementation for the corresponding DOM class.
 */
public class RootPartInstanceDeserializer extends AbstractPartInstanceDeserializer<RootPartInstance, RootPartInstance.Builder> {

    /**
     * The class provides the deserialize method for the corresponding object.
     */
    public static class Factory implements DeserializerFactory<RootPartInstance> {

        /**
         * A new deserializer is returned on every call because each one keeps the object under
         * construction in its own builder field, so instances must not be shared between elements
         * being read.
         */
        @Override
        public RootPartInstanceDeserializer createDeserializer() {
            return new RootPartInstanceDeserializer();
        }

    }

    /**
     * The element name must stay equal to the one RootPartInstanceSerializer writes, or documents
     * it produces will not be read back by this class.
     */
    public RootPartInstanceDeserializer() {
        super("RootPartInstance");
    }

    /**
     * The base attributes are read first, then the root-specific ones. The serializer writes
     * regressionTest, needRecomputeChildren and needRecomputeOnJvm only when they are true. A
     * missing attribute here must therefore read back as false for those flags to survive a round
     * trip.
     */
    protected void deserializeAttributes(final Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // attribute "systemDestination" is set via the builder
        mBuilder.setSystemDestination(input.getAttributeValue("systemDestination"));

        // attribute "currentUser" is set via the builder
        mBuilder.setCurrentUser(input.getAttributeValue("currentUser"));

        // attribute "documentName" is set via the builder
        mBuilder.setDocumentName(input.getAttributeValue("documentName"));

        // attribute "regressionTest" is set via the builder
        mBuilder.setRegressionTest(new BooleanConverter().deconvert(input.getAttributeValue("regressionTest")));

        // attribute "systemEnvPropertiesHash" is set via the builder
        mBuilder.setSystemEnvPropertiesHash(input.getAttributeValue("systemEnvPropertiesHash"));

        // attribute "needRecomputeChildren" is set via the builder
        mBuilder.setNeedRecomputeChildren(new BooleanConverter().deconvert(input.getAttributeValue("needRecomputeChildren")));

        // attribute "needRecomputeOnJvm" is set via the builder
        mBuilder.setNeedRecomputeOnJvm(new BooleanConverter().deconvert(input.getAttributeValue("needRecomputeOnJvm")));
    }

    /**
     * Every element name registered here must match what RootPartInstanceSerializer writes:
     * FrozenCurrentUser, ResourceHashes with ResourceHash items, and FragmentsInstance with
     * Fragment items. An unmatched name on either side drops that data on the way back in.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // element "FrozenCurrentUser" is set via the builder
        registerChildElementProcessor(new ChildElementProcessor<DataWithDefinition>("FrozenCurrentUser", DataWithDefinition.class) {
            @Override
            public void processDeserializedChild(final DataWithDefinition child) throws SerializationException {
                mBuilder.setFrozenCurrentUser(child);
            }
        });
        // construct collection variable as builder element
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("ResourceHashes") {
            // The wrapper element is written only when the list is non-empty. When it is absent,
            // addResourceHash is never called and the builder keeps whatever it starts with. Only
            // ResourceHash children inside ResourceHashes are handled by this nested processor.
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<String>("ResourceHash", String.class) {
                    @Override
                    public void processDeserializedChild(final String child) throws SerializationException {
                        // Hashes are added in document order, which is the order the serializer
                        // took from getResourceHashes.
                        mBuilder.addResourceHash(child);
                    }
                });
            }
        });
        // construct collection variable as builder element
        registerChildElementProcessor(new AbstractDeserializer.WrapperChildElementProcessor("FragmentsInstance") {
            // The wrapper is named FragmentsInstance here, while RootPartSerializer writes
            // Fragments. Both use Fragment as the item name, so the wrapper name alone tells the
            // two lists apart.
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<String>("Fragment", String.class) {
                    @Override
                    public void processDeserializedChild(final String child) throws SerializationException {
                        mBuilder.addFragment(child);
                    }
                });
            }
        });
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
    }

    /**
     * The parent is cast without a check. createBuilder, getParentObjectClass and
     * checkParentObject must all name Root, otherwise a mismatched parent fails here with
     * ClassCastException.
     */
    protected RootPartInstance.Builder createBuilder(Object parent) {
        return RootPartInstance.builder((Root) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return Root.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof Root;
    }

}
