/*
 * Reads a serialized EndnoteContainer element into an EndnoteContainer built for a
 * ContainerParent. It accepts the same ten child element names as ContainerDeserializer but reads
 * Style as an EndnoteContainerStyle. createBuilder, getParentObjectClass and checkParentObject all
 * use ContainerParent. "EndnoteContainer" is also the name EndnoteContainerSerializer passes to
 * its base.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class EndnoteContainerDeserializer extends NonLeafContentElementDeserializer<EndnoteContainer,EndnoteContainer.Builder>
{
    /**
     * Returns a new EndnoteContainerDeserializer on each call, so reads do not share an instance
     * or its builder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<EndnoteContainer>
    {
        @Override
        public EndnoteContainerDeserializer createDeserializer()
        {
            return new EndnoteContainerDeserializer();
        }
    }

    public EndnoteContainerDeserializer()
    {
        super("EndnoteContainer");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Super runs first so processors from the parent classes stay registered alongside the
        // ones added below.
        super.initChildElementProcessors();

        // A Style child becomes an EndnoteContainerStyle passed to setStyle; the same element name
        // maps to ContainerStyle in ContainerDeserializer, so the enclosing element decides the
        // class.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle>("Style", de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle.class)
        {
            @Override
            public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
        // Nested content uses plain Container, not EndnoteContainer; this list mirrors the one in
        // ContainerDeserializer, so a child kind added to or removed from one list is not
        // reflected in the other.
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
    protected EndnoteContainer.Builder createBuilder(Object parent)
    {
        // Casting throws ClassCastException for any parent that checkParentObject rejects.
        return EndnoteContainer.builder((ContainerParent)parent);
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
