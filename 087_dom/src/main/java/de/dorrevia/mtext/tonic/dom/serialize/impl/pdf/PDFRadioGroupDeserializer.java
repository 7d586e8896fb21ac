/*
 * Rebuilds a PDFRadioGroup from XML through a PDFRadioGroup.Builder created for a SectionElement
 * parent. The attribute step reads the plain "name" attribute and a localizable "description"
 * decoded by LocalizableConverter. A "Style" child element is read as a PDFRadioGroupStyle and set
 * on the builder. These attribute and tag names mirror the ones PDFRadioGroupSerializer writes, so
 * renaming one side means renaming the other.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.pdf;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * XML Deserializer for PDFRadioGroup objects. Part of Tonic - mtext content editor.
 *
 * @see PDFRadioGroup
 */
public class PDFRadioGroupDeserializer extends ContentElementDeserializer<PDFRadioGroup, PDFRadioGroup.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PDFRadioGroup>
    {
        @Override
        public PDFRadioGroupDeserializer createDeserializer ()
        {
            return new PDFRadioGroupDeserializer();
        }
    }

    public PDFRadioGroupDeserializer ()
    {
        super("PDFRadioGroup");
    }

    @Override
    protected void deserializeAttributes (Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The name is passed to the builder exactly as the attribute string, with no conversion.
        mBuilder.setName(input.getAttributeValue("name"));
        // Unlike the name, the description is decoded by giving the converter both the attribute
        // name and the whole input, not a single value. This matches the multi-attribute form the
        // serializer writes through serializeMultiAttribute.
        mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
    }

    @Override
    protected void initChildElementProcessors ()
    {
        super.initChildElementProcessors();

        // Each Style child is deserialized as a PDFRadioGroupStyle and handed straight to the
        // builder's setStyle.
        registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroupStyle>("Style", PDFRadioGroupStyle.class)
        {
            @Override
            public void processDeserializedChild (PDFRadioGroupStyle child) throws SerializationException
            {
                mBuilder.setStyle(child);
            }
        });
    }

    protected Class<?> getParentObjectClass ()
    {
        return SectionElement.class;
    }

    protected boolean checkParentObject (Object parent)
    {
        // The check accepts only a SectionElement, which is the type createBuilder casts the
        // parent to.
        return parent instanceof SectionElement;
    }

    @Override
    protected PDFRadioGroup.Builder createBuilder (Object parent)
    {
        // Any parent that is not a SectionElement makes this cast throw a ClassCastException.
        return PDFRadioGroup.builder((SectionElement)parent);
    }
}
