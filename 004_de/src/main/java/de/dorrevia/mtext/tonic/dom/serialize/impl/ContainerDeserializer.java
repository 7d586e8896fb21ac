/*
 * Reads a serialized Container element back into a Container built for a ContainerParent.
 * initChildElementProcessors adds a Style handler and ten child element names to the inherited
 * processors. createBuilder supplies the Container.Builder that the Style handler writes into
 * through mBuilder. getParentObjectClass and checkParentObject name ContainerParent, the same type
 * createBuilder casts its parent to, and "Container" is also the name ContainerSerializer passes
 * to its base.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ContainerDeserializer extends NonLeafContentElementDeserializer<Container, Container.Builder>
{
    /**
     * Returns a new ContainerDeserializer on every call, so separate reads never share one
     * deserializer instance or its builder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Container>
    {
        @Override
        public ContainerDeserializer createDeserializer()
        {
            return new ContainerDeserializer();
        }
    }

    public ContainerDeserializer()
    {
        super("Container");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Super runs first so the processors registered by the parent classes stay in place next
        // to the ones added here; leaving this call out would drop them.
        super.initChildElementProcessors();

        // A Style child is read as a ContainerStyle and handed to setStyle; a second Style element
        // in the same Container would call setStyle again.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<de.dorrevia.mtext.tonic.dom.style.ContainerStyle>("Style", de.dorrevia.mtext.tonic.dom.style.ContainerStyle.class)
        {
            @Override
            public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.style.ContainerStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
        // These processors override no callback here, so what is done with each deserialized child
        // is left to ChildElementProcessor itself; a nested Container is accepted, so containers
        // can nest as deep as the input does.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Container", de.dorrevia.mtext.tonic.dom.Container.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("ContainerExtensionDef", de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Image", de.dorrevia.mtext.tonic.dom.Image.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Note", de.dorrevia.mtext.tonic.dom.marker.Note.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Numbering", de.dorrevia.mtext.tonic.dom.Numbering.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Par", de.dorrevia.mtext.tonic.dom.Par.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("ContainerPart", de.dorrevia.mtext.tonic.dom.part.ContainerPart.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("ContainerPartRef", de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("ContainerPartSelector", de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Table", de.dorrevia.mtext.tonic.dom.Table.class));
    }

    @Override
    protected Container.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a ContainerParent, the
        // same test checkParentObject makes.
        return Container.builder((ContainerParent)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof ContainerParent;
    }
}
