/*
 * Reads a DocumentPart element into the DOM through a DocumentPart builder whose parent must be a
 * DocumentElement. On top of the part attributes it reads the logicalDocument flag. Inline output
 * settings and output-settings references go to their own builder setters. Sections, attachment
 * sections, document extension definitions and nested document parts, part refs and part selectors
 * are registered as plain children. It is the reading side of DocumentPartSerializer, which writes
 * the same attribute and the two output-settings elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DocumentPartDeserializer extends PartDeserializer<DocumentPart, DocumentPart.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentPart> {
        @Override
        public DocumentPartDeserializer createDeserializer()
        {
            return new DocumentPartDeserializer();
        }
    }

    public DocumentPartDeserializer()
    {
        super(DocumentPart.class.getSimpleName());
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context)
        throws SerializationException
    {
        super.deserializeAttributes(input, context);
        // DocumentPartSerializer writes logicalDocument only when it is true, so this attribute is
        // often absent. In that case the builder receives whatever BooleanConverter.deconvert
        // yields for the missing value.
        mBuilder.setLogicalDocument(new BooleanConverter().deconvert(input.getAttributeValue("logicalDocument")));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<OutputSettings>("OutputSettings", OutputSettings.class)
        {
            @Override
            public void processDeserializedChild(OutputSettings child)
                throws SerializationException
            {
                // The processor is overridden so that the child is stored on the builder as the
                // part's inline output settings. This matches the OutputSettings element written
                // from getOutputSettingsInline.
                mBuilder.setOutputSettingsInline(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<OutputSettingsRef>("OutputSettingsRef", OutputSettingsRef.class)
        {
            @Override
            public void processDeserializedChild(OutputSettingsRef child)
                throws SerializationException
            {
                // Likewise, a reference child becomes the part's output-settings reference, the
                // counterpart of the OutputSettingsRef element written from getOutputSettingsRef.
                mBuilder.setOutputSettingsRef(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AttachmentSection>("AttachmentSection", AttachmentSection.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentExtensionDef>("DocumentExtensionDef", DocumentExtensionDef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentPart>("DocumentPart", DocumentPart.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentPartRef>("DocumentPartRef", DocumentPartRef.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DocumentPartSelector>("DocumentPartSelector", DocumentPartSelector.class));
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Section>("Section", Section.class));
    }

    @Override
    protected DocumentPart.Builder createBuilder(Object parent)
    {
        // The cast succeeds for any parent that passes checkParentObject, which only accepts
        // DocumentElement instances.
        return DocumentPart.builder((DocumentElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass()
    {
        return DocumentElement.class;
    }

    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof DocumentElement;
    }
}
