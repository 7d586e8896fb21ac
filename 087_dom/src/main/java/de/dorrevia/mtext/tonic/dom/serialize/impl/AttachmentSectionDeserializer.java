/*
 * Rebuilds an AttachmentSection from XML on top of the section handling of
 * AbstractSectionDeserializer. It reads url and pageRange attributes and routes mapping, data URI
 * and style children into the shared builder. The builder is created for a DocumentElement parent.
 * The nested Factory is how the deserializer registry obtains fresh instances, so no builder state
 * is shared between reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes an .xml file into a AttachmentSection object.
 */
public class AttachmentSectionDeserializer extends
    AbstractSectionDeserializer<AttachmentSection, AttachmentSection.Builder>
{
    /**
     * Factory for this deserializer. Used to register this deserializer with the AbstractDeserializer class.
     */
    public static class Factory implements DeserializerFactory<AttachmentSection>
    {
        @Override
        public AttachmentSectionDeserializer createDeserializer()
        {
            // A new instance per call keeps each deserialization's mBuilder separate.
            return new AttachmentSectionDeserializer();
        }
    }


    public AttachmentSectionDeserializer()
    {
        // Must match the element name written by AttachmentSectionSerializer.
        super("AttachmentSection");
    }


    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
    throws SerializationException
    {
        // The superclass reads the inherited attributes before url and pageRange are added.
        super.deserializeAttributes(input, context);
        // Both values are stored as raw strings; the page range is not parsed here.
        mBuilder.setURL(input.getAttributeValue("url"));
        mBuilder.setPageRange(input.getAttributeValue("pageRange"));
    }


    @Override
    protected void initChildElementProcessors()
    {
        // The superclass registers the OutputSettings and OutputSettingsRef processors first.
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<PDFFormFieldMapping>(
            "PDFFormFieldMapping", PDFFormFieldMapping.class)
        {
            @Override
            public void processDeserializedChild(PDFFormFieldMapping child)
            throws SerializationException
            {
                mBuilder.setPDFFormFieldMapping(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DataUri>(
                "DataUri", DataUri.class)
            {
                @Override
                public void processDeserializedChild(DataUri child) throws SerializationException
                {
                    mBuilder.setDataUri(child);
                }
            });

        // The "Style" element is read specifically as AttachmentSectionStyle.
        registerChildElementProcessor(new ChildElementProcessor<AttachmentSectionStyle>(
            "Style", AttachmentSectionStyle.class)
        {
            @Override
            public void processDeserializedChild(AttachmentSectionStyle child)
            throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
        // These four processors have no callback override, so their element types are accepted but
        // handled by the base ChildElementProcessor behaviour. They match the children the
        // serializer writes through serializeChildrenIterable.
        registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>(
            "SectionPartRef", SectionPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionPart>(
            "SectionPart", SectionPart.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>(
            "SectionPartSelector", SectionPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<StaticContainer>(
            "StaticContainer", StaticContainer.class));
    }


    @Override
    protected AttachmentSection.Builder createBuilder(Object parent)
    {
        // The cast requires a DocumentElement parent; any other non-null parent fails here with
        // ClassCastException.
        return AttachmentSection.builder((DocumentElement)parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return DocumentElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // Reports whether a parent is acceptable, using the same type that createBuilder casts to.
        return parent instanceof DocumentElement;
    }
}
