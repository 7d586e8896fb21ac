/*
 * Reads one AttachmentSectionStyleVariant element into a variant builder tied to its enclosing
 * AttachmentSectionStyle. It is read inside the Variants wrapper that
 * AttachmentSectionStyleDeserializer registers, and the enclosing style must be the parent object.
 * The processors added here cover only the sizing, stretch, alignment and page size properties.
 * Page layout, numbering, duplex and region properties have processors only on the style itself.
 * Measurement and alignment values are parsed from text through converters, and booleans through
 * the default deserializer.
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

/**
 * Deserializer of {@link AttachmentSectionStyleVariant} objects.
 *
 */
public class AttachmentSectionStyleVariantDeserializer extends AbstractStyleVariantDeserializer<AttachmentSectionStyleVariant,
        AttachmentSectionStyleVariant.Builder> {

    /**
     * Each call returns a new instance.
     */
    public static class Factory implements DeserializerFactory<AttachmentSectionStyleVariant> {
        @Override
        public AttachmentSectionStyleVariantDeserializer createDeserializer() {
            return new AttachmentSectionStyleVariantDeserializer();
        }
    }

    /**
     * The element name matches both the processor name inside the Variants wrapper and the name
     * AttachmentSectionStyleVariantSerializer writes.
     */
    public AttachmentSectionStyleVariantDeserializer() {
        super("AttachmentSectionStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Base variant processors are registered before these, so the common variant properties
        // are still read.
        super.initChildElementProcessors();

        // Width and Height use UnitValueConverter to turn element text into a UnitValue. The raw
        // Deserializer cast lets the untyped ConverterDeserializer be returned under the generic
        // signature, which holds only if the converter yields UnitValue.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(final UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(final UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
            }
        });
        // Boolean flags use the default deserializer for Boolean, and each processed element sets
        // its flag on the variant builder.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setFillContainerWidth(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setFillContainerHeight(child);
            }
        });
        // Stretch and both alignments are parsed by the same converter classes used on the style
        // itself, so a variant accepts the same text forms.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(final Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new StretchConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(final AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(final AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("OriginalPageSizes", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setOriginalPageSizes(child);
            }
        });
    }

    @Override
    protected AttachmentSectionStyleVariant.Builder createBuilder(final Object parent) {
        // The cast succeeds only for an AttachmentSectionStyle or a null parent, and any other
        // type throws ClassCastException. That is the same type checkParentObject below tests for.
        return AttachmentSectionStyleVariant.builder((AttachmentSectionStyle) parent);
    }

    /**
     * Declares AttachmentSectionStyle as the required parent type, consistent with the instanceof
     * test in checkParentObject, which rejects null and every other type.
     */
    protected Class<?> getParentObjectClass() {
        return AttachmentSectionStyle.class;
    }

    protected boolean checkParentObject(Object parent) {
        return parent instanceof AttachmentSectionStyle;
    }
}
