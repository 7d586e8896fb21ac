/*
 * Rebuilds a Note from its serialized element. The builder is created from the parent object,
 * which is cast to ContainerParent. The type attribute is decoded into that builder, and child
 * elements are matched by name to the processors registered in initChildElementProcessors. Only
 * the Style processor overrides processDeserializedChild and stores its result on the builder. The
 * other registered names, such as Par, Table, Image and nested Note, rely on the default behaviour
 * of ChildElementProcessor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteTypeConverter;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector;
import de.dorrevia.mtext.tonic.dom.serialize.impl.NonLeafContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for Note.
 * 
 */
public class NoteDeserializer extends NonLeafContentElementDeserializer<Note, Note.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<Note> {
		@Override
		public NoteDeserializer createDeserializer() {
			return new NoteDeserializer();
		}
	}

	public NoteDeserializer() {
		super("Note");
	}
	
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The type text is decoded by NoteTypeConverter, the same converter NoteSerializer uses to
        // write this attribute.
        mBuilder.setType(new NoteTypeConverter().deconvert(input.getAttributeValue("type")));
    }
    
    @Override
    protected void initChildElementProcessors() {
        // The superclass setup runs first, and this class's registrations are added after it.
        super.initChildElementProcessors();
        // Style is handled specially: the deserialized NoteStyle becomes the builder's style
        // instead of going down the default child path.
        registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("Style", NoteStyle.class) {
            @Override
            public void processDeserializedChild(NoteStyle child) throws SerializationException {
                mBuilder.setStyle(child);
            }
        });
        // In each registration the first argument is the element name to match and the second is
        // the class the deserialized child is expected to have. Note appears among these names, so
        // notes may contain notes.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerExtensionDef>("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<Image>("Image", Image.class));
        registerChildElementProcessor(new ChildElementProcessor<Note>("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor<Numbering>("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor<Par>("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartRef>("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<ContainerPartSelector>("ContainerPartSelector",
                ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<Table>("Table", Table.class));
    }

    @Override
    protected Note.Builder createBuilder(Object parent) {
        // The cast assumes the parent is a ContainerParent, as checkParentObject tests. Any other
        // parent would make this line throw ClassCastException.
        return Note.builder((ContainerParent) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerParent.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // This must stay in agreement with getParentObjectClass and the cast in createBuilder,
        // which all name ContainerParent.
        return parent instanceof ContainerParent;
    }
}
