/*
 * Reads a serialized Document element into a Document whose builder is attached to a RootPart.
 * Beyond the inherited processors it handles inline output settings, an output settings reference,
 * a DocumentStyle and six child element kinds. Each of the three single-valued items goes to its
 * own builder setter. Their element names match the ones DocumentSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentDeserializer extends NonLeafContentElementDeserializer<Document,Document.Builder>
{
    /**
     * Every call builds a new DocumentDeserializer instance.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Document>
    {
        @Override
        public DocumentDeserializer createDeserializer()
        {
            return new DocumentDeserializer();
        }
    }

    public DocumentDeserializer()
    {
        super("Document");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Super runs first so the processors registered higher up the class chain stay in place
        // next to these.
        super.initChildElementProcessors();

        // Inline OutputSettings and OutputSettingsRef arrive as separate elements and go to
        // separate setters, setOutputSettingsInline and setOutputSettingsRef, so the builder can
        // receive either one or both.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<de.dorrevia.mtext.tonic.dom.oms.OutputSettings>("OutputSettings", de.dorrevia.mtext.tonic.dom.oms.OutputSettings.class)
        {
            @Override
            public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.oms.OutputSettings child) throws SerializationException
            {
                mBuilder.setOutputSettingsInline(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<de.dorrevia.mtext.tonic.dom.OutputSettingsRef>("OutputSettingsRef", de.dorrevia.mtext.tonic.dom.OutputSettingsRef.class)
        {
            @Override
            public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.OutputSettingsRef child) throws SerializationException
            {
                mBuilder.setOutputSettingsRef(child);
            }
        });
        // The Style child here is a DocumentStyle, not the ContainerStyle that
        // ContainerDeserializer reads under the same element name; the expected class depends on
        // which deserializer handles the enclosing element.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<de.dorrevia.mtext.tonic.dom.style.DocumentStyle>("Style", de.dorrevia.mtext.tonic.dom.style.DocumentStyle.class)
        {
            @Override
            public void processDeserializedChild(de.dorrevia.mtext.tonic.dom.style.DocumentStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
        // The remaining children have no callback override, so their handling is left to
        // ChildElementProcessor itself.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("AttachmentSection", de.dorrevia.mtext.tonic.dom.AttachmentSection.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("DocumentExtensionDef", de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("DocumentPart", de.dorrevia.mtext.tonic.dom.part.DocumentPart.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("DocumentPartRef", de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("DocumentPartSelector", de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<> ("Section", de.dorrevia.mtext.tonic.dom.Section.class));
    }

    /**
     * The parent must be a RootPart; any other parent makes the cast throw ClassCastException,
     * matching the test in checkParentObject and the class getParentObjectClass reports.
     */
    @Override
    protected Document.Builder createBuilder(Object parent)
    {
        // return builder attached to parent part
        return Document.builder((RootPart)parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return RootPart.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof RootPart;
    }
}
