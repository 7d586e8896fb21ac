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
public class RowPartInstanceDeserializer extends AbstractPartInstanceDeserializer<RowPartInstance, RowPartInstance.Builder> {

    /**
     * The class provides the deserialize method for the corresponding object.
     */
    public static class Factory implements DeserializerFactory<RowPartInstance> {

        @Override
        public RowPartInstanceDeserializer createDeserializer() {
            return new RowPartInstanceDeserializer();
        }

    }

    /**
     * The element name must match the one RowPartInstanceSerializer writes.
     */
    public RowPartInstanceDeserializer() {
        super("RowPartInstance");
    }


    /**
     * This list of seven instance types is the same as in RootPartInstanceDeserializer and
     * SectionPartInstanceDeserializer. Adding a new part instance type means registering it in all
     * three, or it will not be read when nested.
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
     * The parent is any AbstractPartInstanceParent rather than one concrete type, so a row
     * instance may sit under any part instance parent. The cast matches getParentObjectClass and
     * checkParentObject, and the three must change together.
     */
    protected RowPartInstance.Builder createBuilder(Object parent) {
        return RowPartInstance.builder((AbstractPartInstanceParent) parent);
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
