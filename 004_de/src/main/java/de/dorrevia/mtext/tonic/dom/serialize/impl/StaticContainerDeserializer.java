/*
 * Rebuilds a StaticContainer through a StaticContainer.Builder whose parent is a ContainerParent.
 * Only the Style child is passed to a builder setter. The remaining registered names (Container,
 * Par, Table, Image, Note, Numbering, container parts, references, selectors and extension
 * definitions) take the processor's default handling. The ContainerParent type is shared by the
 * cast in createBuilder, getParentObjectClass and checkParentObject, so all three change together.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class StaticContainerDeserializer extends NonLeafContentElementDeserializer<StaticContainer, StaticContainer.Builder> {
    /**
     * Each call returns a new StaticContainerDeserializer.
     */
    public static class Factory implements DeserializerFactory<StaticContainer> {
        public StaticContainerDeserializer createDeserializer() {
            return new StaticContainerDeserializer();
        }
    }

    public StaticContainerDeserializer() {
        super("StaticContainer");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base class's processors before the static-container names are added.
        super.initChildElementProcessors();

        // Style goes through setStyle. This pairs with StaticContainerSerializer, which writes
        // getStyle under this name before the children.
        registerChildElementProcessor(new ChildElementProcessor<StaticContainerStyle>("Style", StaticContainerStyle.class) {
            public void processDeserializedChild(final StaticContainerStyle deserializedChild) throws SerializationException {
                mBuilder.setStyle(deserializedChild);
            }
        });
        // A "Container" element is registered as a child name, so a Container nested inside a
        // StaticContainer is read.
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

    @Override
    protected StaticContainer.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException when the parent is not a ContainerParent, matching
        // the instanceof test in checkParentObject.
        return StaticContainer.builder((ContainerParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof ContainerParent;
    }
}
