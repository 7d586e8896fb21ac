/*
 * Reads a ContainerPartInstance element into the DOM through its builder, which is created for a
 * parent of type AbstractPartInstanceParent. Beyond the processors its superclass registers, it
 * accepts nested part instances of seven kinds: container, document, paragraph, root, row, section
 * and table instances. Because ContainerPartInstance is among them, container instances can nest
 * inside one another. The parent class and check methods tell the base deserializer which parent
 * objects are allowed.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerPartInstanceDeserializer
    extends AbstractPartInstanceDeserializer<ContainerPartInstance, ContainerPartInstance.Builder>
{
    /**
     * Returns a new deserializer on each call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerPartInstance> {
        @Override
        public ContainerPartInstanceDeserializer createDeserializer()
        {
            return new ContainerPartInstanceDeserializer();
        }
    }

    public ContainerPartInstanceDeserializer()
    {
        super(ContainerPartInstance.class.getSimpleName());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initChildElementProcessors()
    {
        // The superclass processors stay registered; the seven below are added to them.
        super.initChildElementProcessors();
        // DocumentPartInstanceDeserializer registers the same seven part-instance types, so both
        // instance kinds accept identical children.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
    }

    @Override
    protected ContainerPartInstance.Builder createBuilder(Object parent)
    {
        // The cast is valid for any parent accepted by checkParentObject below.
        return ContainerPartInstance.builder((AbstractPartInstanceParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return AbstractPartInstanceParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof AbstractPartInstanceParent;
    }
}
