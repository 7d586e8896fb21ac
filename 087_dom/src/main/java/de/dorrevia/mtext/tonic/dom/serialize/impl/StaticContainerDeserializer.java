/*
 * Rebuilds a StaticContainer whose parent is any ContainerParent. createBuilder ties a
 * StaticContainer.Builder to that parent. After the superclass's processors,
 * initChildElementProcessors adds a Style processor that stores a StaticContainerStyle through
 * setStyle. It also adds name-to-class registrations for Container, ContainerExtensionDef, Image,
 * Note, Numbering, Par, ContainerPart, ContainerPartRef, ContainerPartSelector and Table. Only
 * Style has an override; the others rely on the inherited processor handling. The parent checks
 * accept only ContainerParent.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the public element <code>StaticContainer</code>.
 *
 */
public class StaticContainerDeserializer
        extends NonLeafContentElementDeserializer<StaticContainer, StaticContainer.Builder> {

    /**
     * Returns a new StaticContainerDeserializer on every call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<StaticContainer> {

        @Override
        public StaticContainerDeserializer createDeserializer() {
            return new StaticContainerDeserializer();
        }
    }

    public StaticContainerDeserializer() {
        // Registers under the element name "StaticContainer", the name StaticContainerSerializer
        // also uses and SectionDeserializer registers for StaticContainer children.
        super("StaticContainer");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // "Style" resolves to StaticContainerStyle here, while the same element name maps to other
        // style classes in the Section, Span and Table deserializers.
        registerChildElementProcessor(
            new ChildElementProcessor<StaticContainerStyle>("Style", StaticContainerStyle.class) {
                @Override
                public void processDeserializedChild(final StaticContainerStyle child) throws SerializationException {
                    mBuilder.setStyle(child);
                }
            }
        );
        // No override follows from here on: each entry only binds an element name to the class the
        // child is read as.
        registerChildElementProcessor(
            new ChildElementProcessor<Container>(
                "Container", Container.class
            )
        );
        registerChildElementProcessor(
            new ChildElementProcessor<ContainerExtensionDef>(
                "ContainerExtensionDef", ContainerExtensionDef.class
            )
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Image>("Image", Image.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Note>("Note", Note.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Numbering>("Numbering", Numbering.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Par>("Par", Par.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<ContainerPartRef>("ContainerPartRef", ContainerPartRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector", ContainerPartSelector.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<Table>("Table", Table.class)
        );
    }

    @Override
    protected StaticContainer.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException when the parent is not a ContainerParent;
        // checkParentObject checks the same type and rejects null.
        return StaticContainer.builder((ContainerParent) parent);
    }

    /*---------------------------------------------------------------------------------------------------------------------------
     * Validation
     *-------------------------------------------------------------------------------------------------------------------------*/

    protected Class<?> getParentObjectClass() {
        // Names ContainerParent as the required parent type, consistent with checkParentObject and
        // createBuilder.
        return ContainerParent.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof ContainerParent;
    }

}
