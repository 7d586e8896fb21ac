/*
 * Rebuilds a ParPartInstance from serialized input into a builder attached to an
 * AbstractPartInstanceParent. After the inherited part-instance processors, it registers one child
 * processor for each of seven part instance kinds. A paragraph instance may therefore nest
 * containers, documents, roots, rows, sections, tables and further paragraph instances.
 * getParentObjectClass and checkParentObject name the same parent type that createBuilder casts
 * to.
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

/**
 * Deserializer for the class {@link ParPartInstance}.
 */
public class ParPartInstanceDeserializer extends AbstractPartInstanceDeserializer<ParPartInstance, ParPartInstance.Builder>
{
    @Override
    protected ParPartInstance.Builder createBuilder(Object parentObject)
    {
        // The cast throws ClassCastException for any parent outside AbstractPartInstanceParent,
        // the only type checkParentObject accepts.
        return ParPartInstance.builder((AbstractPartInstanceParent) parentObject);
    }

    protected Class<?> getParentObjectClass()
    {
        return AbstractPartInstanceParent.class;
    }

    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPartInstance>
    {
        @Override
        public ParPartInstanceDeserializer createDeserializer()
        {
            return new ParPartInstanceDeserializer();
        }
    }

    public ParPartInstanceDeserializer()
    {
        super("ParPartInstance");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // The inherited processors are registered before the instance kinds below.
        super.initChildElementProcessors();

        // Each entry pairs an element name with the class it is read as. None overrides a
        // callback, so the processor's default behaviour decides what happens to the child. A new
        // instance kind needs its own line here before it can appear inside a paragraph instance.
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartInstance", ContainerPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentPartInstance", DocumentPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartInstance", ParPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("RootPartInstance", RootPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("RowPartInstance", RowPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("SectionPartInstance", SectionPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("TablePartInstance", TablePartInstance.class));
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof AbstractPartInstanceParent;
    }
}
