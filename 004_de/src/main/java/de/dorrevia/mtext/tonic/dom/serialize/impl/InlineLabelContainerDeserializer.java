/*
 * Reads a "Label" element into an InlineLabelContainer, the label children that
 * InlineFieldDeserializer accepts. It overrides the NonLeafContentElementDeserializer hooks just
 * as FootnoteContainerDeserializer does. A "Style" child is stored with setStyle. The same set of
 * block children (containers, paragraphs, tables, images, notes, numberings, extension definitions
 * and container parts) is registered with default processors. createBuilder attaches the new
 * container to a ContainerParent, and checkParentObject and getParentObjectClass check for that
 * same type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class InlineLabelContainerDeserializer
        extends NonLeafContentElementDeserializer<InlineLabelContainer, InlineLabelContainer.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineLabelContainer> {
        public InlineLabelContainerDeserializer createDeserializer() {
            return new InlineLabelContainerDeserializer();
        }
    }

    public InlineLabelContainerDeserializer() {
        // The element name is "Label", not the class name; it must match the name
        // InlineFieldDeserializer registers for InlineLabelContainer.
        super("Label");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The style type is InlineLabelContainerStyle; a style child of another type does not
        // match this processor's declared class.
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>("Style", InlineLabelContainerStyle.class) {
            @Override
            public void processDeserializedChild(InlineLabelContainerStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
        // These registrations list the same child names and types as
        // FootnoteContainerDeserializer, so a child type added to one list does not reach the
        // other.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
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
    protected InlineLabelContainer.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not a ContainerParent;
        // checkParentObject tests the same type.
        return InlineLabelContainer.builder((ContainerParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // This must stay consistent with the cast in createBuilder and with the class
        // getParentObjectClass returns.
        return parent instanceof ContainerParent;
    }
}
