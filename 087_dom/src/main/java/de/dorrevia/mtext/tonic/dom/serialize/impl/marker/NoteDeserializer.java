/*
 * Reads a Note element into a Note.Builder created for a ContainerParent, unlike the marker
 * deserializers, which take a SpanItemParent. The type attribute is converted by
 * NoteTypeConverter, and a Style child is stored on the builder as the note's style. The other
 * registered tags name block-level content such as paragraphs, tables, images, numberings,
 * container parts and nested notes.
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
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NoteDeserializer extends NonLeafContentElementDeserializer<Note, Note.Builder>
{
    public static class Factory implements DeserializerFactory<Note>
    {
        @Override
        public NoteDeserializer createDeserializer()
        {
            return new NoteDeserializer();
        }
    }

    public NoteDeserializer()
    {
        super("Note");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        mBuilder.setType(new NoteTypeConverter().deconvert(input.getAttributeValue("type")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        // Style is the only processor with its own handling. The deserialized NoteStyle goes
        // straight to setStyle instead of through the default processing the other entries get,
        // and each Style element calls setStyle again with its child.
        registerChildElementProcessor(new ChildElementProcessor<NoteStyle>("Style", NoteStyle.class)
        {
            @Override
            public void processDeserializedChild(NoteStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
        // The remaining entries use the default ChildElementProcessor, keyed by tag name and
        // target class.
        registerChildElementProcessor(new ChildElementProcessor("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerExtensionDef", ContainerExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("Image", Image.class));
        // Note lists itself, so a note may contain another note.
        registerChildElementProcessor(new ChildElementProcessor("Note", Note.class));
        registerChildElementProcessor(new ChildElementProcessor("Numbering", Numbering.class));
        registerChildElementProcessor(new ChildElementProcessor("Par", Par.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPart", ContainerPart.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartRef", ContainerPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartSelector", ContainerPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("Table", Table.class));
    }

    @Override
    protected Note.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for a parent that is not a ContainerParent.
        // checkParentObject and getParentObjectClass test the same type and must stay in step with
        // it.
        return Note.builder((ContainerParent)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return ContainerParent.class;
    }

    protected boolean checkParentObject(Object parent)
    {
        return (parent instanceof ContainerParent);
    }
}
