/*
 * Builds an AttachmentSectionStyleVariant from child elements, with an AttachmentSectionStyle as
 * the parent. initChildElementProcessors adds eight processors after the ones the base class
 * registers. Each processor maps one element name to a value type and passes the decoded value to
 * the matching setter on the inherited mBuilder. Width, Height, Stretch and the two alignments are
 * decoded through converter-backed deserializers, while the three Boolean elements use
 * ChildElementProcessor's default reading. createBuilder, getParentObjectClass and
 * checkParentObject all fix the parent to AttachmentSectionStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class AttachmentSectionStyleVariantDeserializer extends AbstractStyleVariantDeserializer<AttachmentSectionStyleVariant, AttachmentSectionStyleVariant.Builder>
{
    /**
     * Each call returns a new deserializer, so the factory never hands the same instance out
     * twice.
     */
    public static class Factory implements DeserializerFactory<AttachmentSectionStyleVariant>
    {
        public AttachmentSectionStyleVariantDeserializer createDeserializer()
        {
            return new AttachmentSectionStyleVariantDeserializer();
        }
    }

    public AttachmentSectionStyleVariantDeserializer()
    {
        super("AttachmentSectionStyleVariant");
    }

    protected void initChildElementProcessors()
    {
        // Calling the base first keeps whatever processors it registers; the ones below are added
        // after them.
        super.initChildElementProcessors();

        // The setter runs once per matching element, so a second Width element calls setWidth
        // again with the later value.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class)
        {
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setWidth(child);
            }

            // Builds a new ConverterDeserializer around a new UnitValueConverter on every call.
            // Height below does the same, so both sizes are decoded by one converter type.
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class)
        {
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setHeight(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });

        // There is no createDeserializer override here, so how the Boolean is read comes from
        // ChildElementProcessor's default. The same holds for FillContainerHeight and
        // OriginalPageSizes.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class)
        {
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerWidth(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class)
        {
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setFillContainerHeight(child);
            }
        });

        // Stretch is decoded through StretchConverter, wrapped in ConverterDeserializer the same
        // way as the sizes.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class)
        {
            public void processDeserializedChild(Stretch child) throws SerializationException
            {
                mBuilder.setStretch(child);
            }

            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new StretchConverter());
            }
        });

        // Vertical and horizontal alignment share the type AlignmentInParent and the converter
        // AlignmentInParentConverter; only the setter they call differs. Cell styles use Alignment
        // instead.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class)
        {
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class)
        {
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setHorizontalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("OriginalPageSizes", Boolean.class)
        {
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setOriginalPageSizes(child);
            }
        });
    }

    /**
     * The cast requires the parent to be an AttachmentSectionStyle. Any other non-null object
     * throws ClassCastException here, while a null parent passes the cast and reaches builder as
     * null.
     */
    protected AttachmentSectionStyleVariant.Builder createBuilder(Object parent)
    {
        return AttachmentSectionStyleVariant.builder((AttachmentSectionStyle)parent);
    }

    protected Class<?> getParentObjectClass()
    {
        return AttachmentSectionStyle.class;
    }

    /**
     * Applies the same type test as the cast in createBuilder, but returns it as a boolean; a null
     * parent gives false.
     */
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof AttachmentSectionStyle;
    }
}
