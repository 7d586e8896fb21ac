/*
 * Reads a "PDFRadioGroupStyleVariant" element back into a PDFRadioGroupStyleVariant through its
 * Builder. The inherited variant processors are set up first. Then two child elements, Shape and
 * InteractiveShape, are each parsed with a RadioButtonShapeConverter and stored on the builder.
 * The builder is created from the enclosing PDFRadioGroupStyle, so the parent passed in must be
 * such a style; that is the type checkParentObject tests and getParentObjectClass reports.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShapeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PDFRadioGroupStyleVariantDeserializer extends AbstractStyleVariantDeserializer<PDFRadioGroupStyleVariant,
        PDFRadioGroupStyleVariant.Builder> {
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PDFRadioGroupStyleVariant> {

        @Override
        public PDFRadioGroupStyleVariantDeserializer createDeserializer() {
            return new PDFRadioGroupStyleVariantDeserializer();
        }
    }

    public PDFRadioGroupStyleVariantDeserializer() {
        super("PDFRadioGroupStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Shape text is turned into a RadioButtonShape by the converter instead of by the
        // inherited deserializer lookup for the type, and the result goes to setShape.
        registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("Shape", RadioButtonShape.class) {
            @Override
            public void processDeserializedChild(RadioButtonShape child) throws SerializationException {
                mBuilder.setShape(child);
            }

            @Override
            public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RadioButtonShapeConverter());
            }
        });
        // Parsed exactly like Shape; only the builder setter differs, so the two values are kept
        // apart.
        registerChildElementProcessor(new ChildElementProcessor<RadioButtonShape>("InteractiveShape",
                RadioButtonShape.class) {
            @Override
            public void processDeserializedChild(RadioButtonShape child) throws SerializationException {
                mBuilder.setInteractiveShape(child);
            }

            @Override
            public Deserializer<RadioButtonShape> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RadioButtonShapeConverter());
            }
        });
    }

    /**
     * The cast throws ClassCastException for any parent that is not a PDFRadioGroupStyle;
     * checkParentObject tests exactly this type.
     */
    @Override
    protected PDFRadioGroupStyleVariant.Builder createBuilder(Object parent) {
        return PDFRadioGroupStyleVariant.builder((PDFRadioGroupStyle) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return PDFRadioGroupStyle.class;
    }

    /**
     * Also returns false for a null parent, since instanceof is false for null.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof PDFRadioGroupStyle;
    }
}
