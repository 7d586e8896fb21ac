/*
 * Reads an "OptionalContainer" element into an OptionalContainer through its Builder. The
 * constructor fixes the element name, deserializeAttributes copies the groupId attribute onto the
 * builder, and initChildElementProcessors registers the child element names this element accepts.
 * createBuilder, getParentObjectClass and checkParentObject all require the parent object to be a
 * ContainerParent, and the cast in createBuilder relies on the parent having passed that check.
 * Only the Style child is routed to the builder here; the other registered children use processors
 * with no override, so ChildElementProcessor's default handling decides what happens to them.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class OptionalContainerDeserializer
        extends NonLeafContentElementDeserializer<OptionalContainer, OptionalContainer.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<OptionalContainer>
    {
        @Override
        public OptionalContainerDeserializer createDeserializer()
        {
            return new OptionalContainerDeserializer();
        }
    }

    public OptionalContainerDeserializer()
    {
        super("OptionalContainer");
    }

    /**
     * Calls super first, so the attributes shared by non-leaf content elements are applied to
     * mBuilder before groupId is set.
     */
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        mBuilder.setGroupId(
                input.getAttributeValue("groupId"));
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Keeps the processors the superclass registers and adds these element names on top of
        // them.
        super.initChildElementProcessors();

        // This is the only processor here that overrides processDeserializedChild: it sends the
        // style to setStyle instead of the default child handling.
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyle>("Style", OptionalContainerStyle.class) {
            @Override
            public void processDeserializedChild(OptionalContainerStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });

        // Each accepted element name is paired with its DOM class, so the matching deserializer
        // can be chosen by type; together these names form the content allowed inside an optional
        // container.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerExtensionDef>("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<Image>("Image", Image.class));
        registerChildElementProcessor(new ChildElementProcessor<Note>("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor<Numbering>("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor<Par>("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartRef>("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector", ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<Table>("Table", Table.class));
    }

    /**
     * The cast holds only because checkParentObject accepts ContainerParent instances, so the two
     * methods and getParentObjectClass must be changed together.
     */
    @Override
    protected OptionalContainer.Builder createBuilder(Object parent)
    {
        return OptionalContainer.builder((ContainerParent)parent);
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
