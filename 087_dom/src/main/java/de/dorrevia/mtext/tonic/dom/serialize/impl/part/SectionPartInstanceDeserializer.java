package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;

/**
 * Custom deserializer implementation for the corresponding DOM class.
 */
public class SectionPartInstanceDeserializer extends AbstractPartInstanceDeserializer<SectionPartInstance, SectionPartInstance.Builder> {

    /**
     * The class provides the deserialize method for the corresponding object.
     */
    public static class Factory implements DeserializerFactory<SectionPartInstance> {

        @Override
        public SectionPartInstanceDeserializer createDeserializer() {
            return new SectionPartInstanceDeserializer();
        }

    }

    /**
     * The element name must match the one the section instance serializer writes.
     */
    public SectionPartInstanceDeserializer() {
        super("SectionPartInstance");
    }


    /**
     * These are the same seven instance types accepted by the root and row instance deserializers.
     * Any instance type may nest under a section instance, including another RootPartInstance.
     * Keep the three lists identical when adding a type.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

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
     * The parent is any AbstractPartInstanceParent, as for row instances. The cast,
     * getParentObjectClass and checkParentObject must name the same type.
     */
    protected SectionPartInstance.Builder createBuilder(Object parent) {
        return SectionPartInstance.builder((AbstractPartInstanceParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return AbstractPartInstanceParent.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof AbstractPartInstanceParent;
    }

}
