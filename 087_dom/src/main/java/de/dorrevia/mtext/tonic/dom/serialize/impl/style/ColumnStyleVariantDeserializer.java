/*
 * Reads a ColumnStyleVariant element by registering one child processor for each property element
 * name. Each processor passes its deserialized value to a setter on mBuilder, which createBuilder
 * makes from the parent ColumnStyle. BackgroundColor, BackgroundThroughSpacing and ColumnWidth are
 * parsed through converter-based deserializers. Margin, Padding, Border, SpaceBefore and
 * SpaceAfter use whatever deserializer the processor picks for their class. getParentObjectClass
 * and checkParentObject tie this deserializer to ColumnStyle parents, matching the cast in
 * createBuilder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ColumnStyleVariantDeserializer extends
        AbstractStyleVariantDeserializer<ColumnStyleVariant, ColumnStyleVariant.Builder> {

    public ColumnStyleVariantDeserializer() {
        super("ColumnStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // The inherited processors are registered first, and the ones below are added to them,
        // keyed by element name.
        super.initChildElementProcessors();

        // Overrides createDeserializer so the BackgroundColor value is parsed by a ColorConverter
        // wrapped in a ConverterDeserializer. Each call builds a new converter and deserializer.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color deserializedObject) throws SerializationException {
                mBuilder.setBackgroundColor(deserializedObject);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext ctx) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry Indents, so only the element name decides whether
        // setMargin or setPadding receives the value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents deserializedObject) throws SerializationException {
                mBuilder.setMargin(deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents deserializedObject) throws SerializationException {
                mBuilder.setPadding(deserializedObject);
            }
        });

        // Border is read with the processor's own deserializer for Borders, because no
        // createDeserializer override is given here.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders deserializedObject) throws SerializationException {
                mBuilder.setBorder(deserializedObject);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type. As with Margin and Padding, only the
        // element name routes the value to setSpaceBefore or setSpaceAfter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing deserializedObject) throws SerializationException {
                mBuilder.setSpaceBefore(deserializedObject);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing deserializedObject) throws SerializationException {
                mBuilder.setSpaceAfter(deserializedObject);
            }
        });

        // Like BackgroundColor, this value is parsed by a converter rather than read as nested
        // elements; here the converter is BackgroundThroughSpacingConverter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing deserializedObject) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(deserializedObject);
            }
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext ctx) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // ColumnWidth is also parsed through a converter-based deserializer, built anew on each
        // createDeserializer call.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ColumnWidth>("ColumnWidth", ColumnWidth.class) {
            @Override
            public void processDeserializedChild(ColumnWidth deserializedObject) throws SerializationException {
                mBuilder.setColumnWidth(deserializedObject);
            }

            public Deserializer<ColumnWidth> createDeserializer(DeserializerContext ctx) throws SerializationException {
                return new ConverterDeserializer<ColumnWidth>(new ColumnWidthConverter());
            }
        });

    }

    @Override
    protected ColumnStyleVariant.Builder createBuilder(Object parentObject) {
        // The cast accepts only a ColumnStyle parent; any other type throws ClassCastException
        // here. The variant builder is bound to that parent style.
        return ColumnStyleVariant.builder((ColumnStyle) parentObject);
    }

    /**
     * Gives the expected parent type, the same class that createBuilder casts to.
     */
    protected Class<?> getParentObjectClass() {
        return ColumnStyle.class;
    }

    /**
     * Returns false for null as well as for non-ColumnStyle parents, because instanceof is false
     * for null.
     */
    protected boolean checkParentObject(Object parentObject) {
        return (parentObject instanceof ColumnStyle);
    }

    /**
     * Each call returns a new deserializer, which registers its own processors in
     * initChildElementProcessors.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnStyleVariant> {
        @Override
        public ColumnStyleVariantDeserializer createDeserializer() {
            return new ColumnStyleVariantDeserializer();
        }
    }


}
