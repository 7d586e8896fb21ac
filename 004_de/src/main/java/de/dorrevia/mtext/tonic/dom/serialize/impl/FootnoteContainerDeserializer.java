/*
 * Reads a "FootnoteContainer" element back into a FootnoteContainer by overriding the hooks of
 * NonLeafContentElementDeserializer. initChildElementProcessors maps each accepted child element
 * name to the type it is read as. createBuilder starts a FootnoteContainer.Builder attached to the
 * parent object, and the processors fill in that builder through mBuilder. A "Style" child is
 * stored with setStyle. The other registered children (containers, paragraphs, tables, images,
 * notes, numberings, extension definitions and container parts) go through the default
 * ChildElementProcessor. The parent must be a ContainerParent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FootnoteContainerDeserializer
        extends NonLeafContentElementDeserializer<FootnoteContainer, FootnoteContainer.Builder> {

    /**
     * Returns a new deserializer on every call, because each instance keeps the builder of the
     * element it is currently reading in mBuilder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<FootnoteContainer> {
        public FootnoteContainerDeserializer createDeserializer() {
            return new FootnoteContainerDeserializer();
        }
    }

    public FootnoteContainerDeserializer() {
        // The element name must equal the one FootnoteContainerSerializer writes, or written
        // containers cannot be read back.
        super("FootnoteContainer");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        // The base processors are registered first, and the footnote-specific child names below
        // are added on top of them.
        super.initChildElementProcessors();
        // This is the only child here that overrides processDeserializedChild: the deserialized
        // style goes straight into the builder as the container's style.
        registerChildElementProcessor(new ChildElementProcessor<FootnoteContainerStyle>("Style", FootnoteContainerStyle.class) {
            @Override
            public void processDeserializedChild(FootnoteContainerStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        // From here on the processors use the raw ChildElementProcessor type, which is why the
        // method suppresses unchecked warnings; the default processor handles each of these child
        // types.
        registerChildElementProcessor(new ChildElementProcessor("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("Image", Image.class));
        registerChildElementProcessor(new ChildElementProcessor("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Table", Table.class));
    }

    @Override
    protected FootnoteContainer.Builder createBuilder(Object parent) {
        // Any parent that is not a ContainerParent makes this cast throw ClassCastException;
        // checkParentObject and getParentObjectClass test the same type.
        return FootnoteContainer.builder((ContainerParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // This must stay in step with the cast in createBuilder and with getParentObjectClass.
        return parent instanceof ContainerParent;
    }
}
