/*
 * Builds an InlineFieldStyle from serialized child elements by mapping each known child name to a
 * processor that deserializes the child and hands the result to one setter on the shared builder
 * mBuilder. createBuilder supplies that builder, with the parent object as its context.
 * initChildElementProcessors registers one processor per property, and the base class then feeds
 * it the children it reads. Processors for enum-like values, colors and unit values override
 * createDeserializer so the child is turned into its value by a converter. The others rely on the
 * default deserializer the base picks for the declared class. A nested Variants wrapper collects
 * InlineFieldStyleVariant children into the builder through addVariant.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for inline field styles whose state lives in the builder created per parse, so
 * every processor below reads and writes the same mBuilder instance rather than keeping values of
 * its own.
 */
public class InlineFieldStyleDeserializer extends
        AbstractStyleDeserializer<InlineFieldStyle, InlineFieldStyle.Builder> {
    /**
     * Factory registered with the serialization framework; it keeps no state and hands out a new
     * deserializer on each call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlineFieldStyle> {
        /**
         * A fresh instance per request matters because processors write into mBuilder, so sharing
         * one deserializer across parses would mix properties of different styles.
         */
        public InlineFieldStyleDeserializer createDeserializer() {
            return new InlineFieldStyleDeserializer();
        }
    }

    public InlineFieldStyleDeserializer() {
        // Passes the fixed name "InlineFieldStyle" to the style deserializer base; child names
        // registered below are matched separately by each processor.
        super("InlineFieldStyle");
    }

    /**
     * Accepts any parent, including null, so an inline field style can be read wherever it appears
     * in the surrounding document.
     */
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }

    /**
     * Returns null rather than a class, so no parent type is named; together with
     * checkParentObject this places no restriction on the parent.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Registers all child processors; each maps one child element name and its declared value
     * class to a builder call, and a child named here is applied as soon as it is deserialized.
     */
    protected void initChildElementProcessors() {
        // Runs first so the processors registered by AbstractStyleDeserializer stay in place;
        // leaving this call out would drop them for this style.
        super.initChildElementProcessors();

        // Variants is only a wrapper element: its own processors run for the children inside it,
        // so variants must be nested under Variants to be picked up.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                // Each InlineFieldStyleVariant uses the default deserializer for its class, since
                // no createDeserializer override is given here.
                registerChildElementProcessor(new ChildElementProcessor<InlineFieldStyleVariant>(
                        "InlineFieldStyleVariant", InlineFieldStyleVariant.class) {
                    public void processDeserializedChild(InlineFieldStyleVariant child)
                            throws SerializationException {
                        // addVariant runs once per variant element read, so a Variants wrapper
                        // holding two InlineFieldStyleVariant elements leads to two addVariant
                        // calls.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The CSS class text is passed to the builder as deserialized, with no splitting or
        // checking done here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // Color children are not read with the default deserializer; the override below routes
        // them through ColorConverter instead.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor",
                Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                // A second BackgroundColor child calls the setter again, so the outcome of
                // duplicates depends on the builder's setter.
                mBuilder.setBackgroundColor(child);
            }

            // ConverterDeserializer is created as a raw type, so the compiler does not check that
            // the converter yields Color; converter and declared type must be kept matching by
            // hand whenever a processor is edited.
            public de.dorrevia.mtext.tonic.serialize.Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // Margin and Padding share the Indents type and its default deserializer; only the setter
        // they call differs.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });

        // Borders has no converter override, so the base chooses its deserializer from
        // Borders.class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both carry a Spacing value read by the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore",
                Spacing.class) {
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter",
                Spacing.class) {
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });

        // Spacing-background setting read through its own converter rather than the default
        // deserializer.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>(
                "BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            public void processDeserializedChild(BackgroundThroughSpacing child)
                    throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // Same raw ConverterDeserializer pattern as the colors; the converter's output must be
            // a BackgroundThroughSpacing.
            public de.dorrevia.mtext.tonic.serialize.Deserializer<BackgroundThroughSpacing> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new BackgroundThroughSpacingConverter());
            }
        });

        // Width and Height text goes through UnitValueConverter, and the resulting UnitValue goes
        // to the matching setter.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // A new converter and deserializer are built each time this method is called, so
                // no converter state is shared between children.
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // Uses UnitValueConverter like Width; CharWidth further down is the one unit value
                // that uses DualUnitValueConverter.
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        // Boolean flags use the default deserializer for Boolean.class and are passed on
        // unchanged.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth",
                Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerWidth(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight",
                Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerHeight(child);
            }
        });

        // Stretch is read through StretchConverter rather than the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            public void processDeserializedChild(Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Stretch> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new StretchConverter());
            }
        });

        // Vertical and horizontal alignment share the AlignmentInParent type, and each builds its
        // own AlignmentInParentConverter.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>(
                "VerticalAlignment", AlignmentInParent.class) {
            public void processDeserializedChild(AlignmentInParent child)
                    throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // Must stay an AlignmentInParentConverter; swapping in AlignConverter would yield
                // Align values that the raw deserializer type does not catch.
                return new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>(
                "HorizontalAlignment", AlignmentInParent.class) {
            public void processDeserializedChild(AlignmentInParent child)
                    throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<AlignmentInParent> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });

        // The eight PDF event children that follow are plain strings stored as read; each element
        // name is tied to one setter, so renaming a child breaks only that mapping.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnBlur", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnBlur(child);
            }
        });
        // Same pattern as PdfOnBlur, for the focus event.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFocus",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnFocus(child);
            }
        });
        // Same string handling, stored through setPdfOnValidate.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnValidate",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnValidate(child);
            }
        });
        // Mouse-pressed and mouse-released texts are kept in two separate builder properties.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMousePressed",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnMousePressed(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnMouseReleased",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnMouseReleased(child);
            }
        });
        // Stored through setPdfOnModify with no conversion.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnModify",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnModify(child);
            }
        });
        // Stored through setPdfOnClick with no conversion.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnClick", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnClick(child);
            }
        });
        // Last of the PDF event strings; stored through setPdfOnFormat.
        registerChildElementProcessor(new ChildElementProcessor<String>("PdfOnFormat",
                String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setPdfOnFormat(child);
            }
        });

        // Field border and field background colors use ColorConverter, just as BackgroundColor
        // does, but set distinct builder properties.
        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBorderColor",
                Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setFieldBorderColor(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // Kept apart from BackgroundColor; each name reaches only its own setter.
        registerChildElementProcessor(new ChildElementProcessor<Color>("FieldBackgroundColor",
                Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setFieldBackgroundColor(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // Hidden, ReadOnly, Printable, Transparent and Required are independent Boolean flags,
        // each read with the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Hidden", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setHidden(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ReadOnly", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setReadOnly(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Printable", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setPrintable(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Transparent",
                Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setTransparent(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Required", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setRequired(child);
            }
        });

        // Align has its own converter, distinct from the AlignmentInParentConverter used for the
        // two alignment children above.
        registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class) {
            public void processDeserializedChild(Align child) throws SerializationException {
                mBuilder.setAlign(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Align> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new AlignConverter());
            }
        });

        // MaxLength uses the default Integer deserializer and is passed on with no range check
        // here.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("MaxLength", Integer.class) {
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setMaxLength(child);
            }
        });

        // CharWidth is the only UnitValue child read through DualUnitValueConverter; every other
        // unit value below uses UnitValueConverter.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CharWidth",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCharWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // Changing this to UnitValueConverter would change how CharWidth text is parsed,
                // while the declared type stays UnitValue.
                return new ConverterDeserializer(new DualUnitValueConverter());
            }
        });

        // The comb type is read through CombTypeConverter; the other Comb* children below hold the
        // comb's line color, sizes and zones.
        registerChildElementProcessor(new ChildElementProcessor<CombType>("Comb", CombType.class) {
            public void processDeserializedChild(CombType child) throws SerializationException {
                mBuilder.setComb(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<CombType> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new CombTypeConverter());
            }
        });

        // Multiline, SuppressScrollbar and Password are further Boolean flags read with the
        // default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Multiline", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setMultiline(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("SuppressScrollbar",
                Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setSuppressScrollbar(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Password", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setPassword(child);
            }
        });

        // Comb line color uses the same ColorConverter as the other colors.
        registerChildElementProcessor(new ChildElementProcessor<Color>("CombLineColor", Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setCombLineColor(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Color> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new ColorConverter());
            }
        });

        // The first- and last-line height and width children each use their own UnitValueConverter
        // and set separate builder properties.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombFirstLineHeight",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombFirstLineHeight(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombFirstLineWidth",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombFirstLineWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        // Same converter as the first-line sizes; only the target setter changes.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLastLineHeight",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombLastLineHeight(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLastLineWidth",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombLastLineWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        // CombZones is the only array-valued child; IntegerArrayConverter turns its text into
        // Integer[] before setCombZones receives it.
        registerChildElementProcessor(new ChildElementProcessor<Integer[]>("CombZones",
                Integer[].class) {
            public void processDeserializedChild(Integer[] child) throws SerializationException {
                mBuilder.setCombZones(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<Integer[]> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                // The raw ConverterDeserializer must produce Integer[]; the array goes to the
                // builder as returned.
                return new ConverterDeserializer(new IntegerArrayConverter());
            }
        });

        // Zone line width and height, and then the general comb line height and width, repeat the
        // UnitValueConverter pattern.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombZoneLineWidth",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombZoneLineWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombZoneLineHeight",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombZoneLineHeight(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        // Shares the converter type with the zone and first/last-line sizes but sets its own
        // property.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLineHeight",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombLineHeight(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("CombLineWidth",
                UnitValue.class) {
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setCombLineWidth(child);
            }

            public de.dorrevia.mtext.tonic.serialize.Deserializer<UnitValue> createDeserializer(
                    DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer(new UnitValueConverter());
            }
        });

        // Boolean flag read with the default deserializer and passed to setProduceValidationInPdf.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("ProduceValidationInPdf",
                Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setProduceValidationInPdf(child);
            }
        });

        // HTMLEvents is a structured value read by the default deserializer for its class, not by
        // a converter.
        registerChildElementProcessor(new ChildElementProcessor<HTMLEvents>("HTMLEvents",
                HTMLEvents.class) {
            public void processDeserializedChild(HTMLEvents child) throws SerializationException {
                mBuilder.setHTMLEvents(child);
            }
        });

        // Overrides neither processDeserializedChild nor createDeserializer, so how this child is
        // handled rests entirely on ChildElementProcessor's defaults.
        registerChildElementProcessor(new ChildElementProcessor<InlineLabelContainerStyle>(
                "InlineLabelContainerStyle", InlineLabelContainerStyle.class));
    }

    /**
     * Called by the base to obtain the builder that mBuilder refers to while children are
     * processed.
     */
    protected InlineFieldStyle.Builder createBuilder(Object parentObject) {
        InlineFieldStyle.Builder result = InlineFieldStyle.builder();
        // Stores the parent object on the builder as its context; checkParentObject accepts any
        // value, so the context can be any object, including null.
        result.setContext(parentObject);
        return result;
    }
}
