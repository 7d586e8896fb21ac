/*
 * Rebuilds a Container from a "Container" element under any ContainerParent. Besides its Style, it
 * accepts a fixed set of ten child element kinds, each registered by element name and target
 * class. These are nested containers, container extension definitions, images, notes, numberings,
 * paragraphs, tables, and the container part, part reference and part selector elements. Only the
 * Style processor overrides processDeserializedChild to write into mBuilder; the other
 * registrations rely on ChildElementProcessor's own handling of the deserialized child.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ContainerDeserializer extends NonLeafContentElementDeserializer<Container, Container.Builder> {

    public static class Factory implements DeserializerFactory<Container> {
        @Override
        public ContainerDeserializer createDeserializer() {
            return new ContainerDeserializer();
        }
    }

    public ContainerDeserializer() {
        super("Container");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps the inherited processors registered before the
        // container-specific ones are added.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("Style", ContainerStyle.class) {
            @Override
            public void processDeserializedChild(ContainerStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
        // No processDeserializedChild override is given here, so unlike Style this child is not
        // set on mBuilder in this class; what happens to it is decided by ChildElementProcessor
        // itself.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerExtensionDef>("ContainerExtensionDef",
                ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<Image>("Image", Image.class));
        registerChildElementProcessor(new ChildElementProcessor<Note>("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor<Numbering>("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor<Par>("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartRef>("ContainerPartRef",
                ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector",
                ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<Table>("Table", Table.class));
    }

    @Override
    protected Container.Builder createBuilder(Object parent) {
        // The cast assumes the parent is a ContainerParent, the type checkParentObject tests for
        // and getParentObjectClass reports; any other parent throws ClassCastException here.
        return Container.builder((ContainerParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof ContainerParent;
    }
}
