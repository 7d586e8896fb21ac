/*
 * Reads a ContainerPart element back into the DOM through a ContainerPart builder. The child
 * processor registrations tell the base deserializer which nested element names it accepts and the
 * DOM class tied to each. These cover containers, container extension definitions, images, notes,
 * numberings, paragraphs and tables, plus nested container parts, part refs and part selectors.
 * The builder is created for a parent that must be a ContainerElement, and the parent class and
 * check methods declare this type to the base class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerPartDeserializer extends PartDeserializer<ContainerPart, ContainerPart.Builder>
{
    /**
     * Each createDeserializer call returns a fresh deserializer.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerPart> {
        @Override
        public ContainerPartDeserializer createDeserializer()
        {
            return new ContainerPartDeserializer();
        }
    }

    public ContainerPartDeserializer()
    {
        super(ContainerPart.class.getSimpleName());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initChildElementProcessors()
    {
        // Calling the superclass first keeps the child processors it registers; the ones below are
        // added to them.
        super.initChildElementProcessors();
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Container>("Container", Container.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerExtensionDef>("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Image>("Image", Image.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Note>("Note", Note.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Numbering>("Numbering", Numbering.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Par>("Par", Par.class));
        // Registering ContainerPart itself lets a container part contain further container parts.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerPartRef>("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector", ContainerPartSelector.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Table>("Table", Table.class));
    }

    @Override
    protected ContainerPart.Builder createBuilder(Object parent)
    {
        // The cast holds for any parent that passes checkParentObject; a parent of another type
        // would throw a ClassCastException here.
        return ContainerPart.builder((ContainerElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return ContainerElement.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof ContainerElement;
    }
}
