/*
 * Reads a "ParStyle" element into a ParStyle through ParStyle.Builder. initChildElementProcessors
 * extends the inherited processors with one processor per child element name, and each processor
 * turns its element into a typed value and hands it to the matching builder setter. Enum-like and
 * unit values are parsed by converter-based deserializers. Values such as Indents, Borders,
 * Spacing, LineStyle, LineSpacing and Tabs use whatever deserializer the inherited
 * createDeserializer gives for their type. Variants arrive nested inside a "Variants" wrapper and
 * are added one at a time. Unlike the variant deserializer, this one accepts any parent and stores
 * it as the builder's context.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrectionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirectionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Parameterised with ParStyle.Builder, which is the type of the mBuilder field that every
 * processor below writes to.
 */
public class ParStyleDeserializer extends AbstractStyleDeserializer<ParStyle, ParStyle.Builder> {
    /**
     * Creates a new ParStyleDeserializer on each call, so the mBuilder that each instance's
     * processors write to is not shared between readers.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParStyle> {

        @Override
        public ParStyleDeserializer createDeserializer() {
            return new ParStyleDeserializer();
        }
    }

    /**
     * "ParStyle" is the element name this deserializer answers to, the same name
     * ParStyleSerializer writes.
     */
    public ParStyleDeserializer() {
        super("ParStyle");
    }

    /**
     * Registers the ParStyle-specific child elements; each processor pairs an element name and
     * value type with the builder setter that receives the parsed value.
     */
    @Override
    protected void initChildElementProcessors() {
        // Base processors are registered first so the common style elements are still handled;
        // without this call only the ParStyle-specific names would be registered here.
        super.initChildElementProcessors();
        // Variants is only a container: its own processor list holds a single entry for
        // ParStyleVariant, matching the wrapper name that ParStyleSerializer passes to
        // serializeIterable.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<ParStyleVariant>("ParStyleVariant",
                        ParStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(ParStyleVariant child) throws SerializationException {
                        // addVariant is called once for each ParStyleVariant read inside the
                        // wrapper; an empty Variants element leads to no call.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // The class list is read as one String and passed on unchanged; nothing here splits it.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        // Colours are parsed from the element text by ColorConverter instead of by the type's
        // inherited deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type and its inherited deserializer; only the
        // setter differs.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });
        // Border has no converter override, so the inherited deserializer for Borders is used.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both produce Spacing values, which are stored by separate
        // setters.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });
        // BackgroundThroughSpacing gets its own converter; here the element name and the type name
        // are the same.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
                BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }

        });
        // The top and bottom borders at a page break are separate LineStyle values, each read by
        // the inherited deserializer.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class) {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class) {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });
        // KeepWithNext, KeepWithPrevious and KeepTogether are plain Boolean flags, each with its
        // own setter.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });
        // BreakBefore and BreakAfter each build their own BreakTypeConverter, so the same text
        // yields the same BreakType in both.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)   {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BreakTypeConverter());
            }
        });
        // The VerticalPosition element fills setVerticalPosition with an AlignmentInParent value
        // parsed by its converter; the element name differs from the type name.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
                AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // Orphans and Widows are read as Integer, and no range check is made here, so a value such
        // as 0 or -1 reaches the builder as read.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Orphans", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setOrphans(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Widows", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setWidows(child);
            }
        });
        // NextCaseCorrection is parsed by a converter, while IgnoreCaseCorrection below is a plain
        // Boolean.
        registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection",
                NextCaseCorrection.class) {
            @Override
            public void processDeserializedChild(NextCaseCorrection child) throws SerializationException {
                mBuilder.setNextCaseCorrection(child);
            }

            @Override
            public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new NextCaseCorrectionConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setIgnoreCaseCorrection(child);
            }
        });
        // Align text becomes an Align value through AlignConverter.
        registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class) {
            @Override
            public void processDeserializedChild(Align child) throws SerializationException {
                mBuilder.setAlign(child);
            }

            @Override
            public Deserializer<Align> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignConverter());
            }
        });
        // LeftIndent, RightIndent and FirstIndent are single UnitValue amounts parsed by
        // UnitValueConverter, unlike Margin and Padding, which use the Indents type.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("LeftIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setLeftIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("RightIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setRightIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("FirstIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setFirstIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        // LineSpacing and Tabs have no converter and use the inherited deserializer for their
        // types.
        registerChildElementProcessor(new ChildElementProcessor<LineSpacing>("LineSpacing", LineSpacing.class) {
            @Override
            public void processDeserializedChild(LineSpacing child) throws SerializationException {
                mBuilder.setLineSpacing(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Tabs>("Tabs", Tabs.class) {
            @Override
            public void processDeserializedChild(Tabs child) throws SerializationException {
                mBuilder.setTabs(child);
            }
        });
        // NextStyle is kept as the raw String; nothing here looks up a style of that name.
        registerChildElementProcessor(new ChildElementProcessor<String>("NextStyle", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setNextStyle(child);
            }
        });
        // AllowVerticalTruncation is read as an Integer, not a Boolean, and passed to the builder
        // as is.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("AllowVerticalTruncation", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setAllowVerticalTruncation(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Wrap", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setWrap(child);
            }
        });
        // The Role element is parsed by RoleTypeConverter into a RoleType.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new RoleTypeConverter());
            }
        });
        // Direction maps to TextDirection through its converter; the element is named Direction,
        // not TextDirection.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            @Override
            public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new TextDirectionConverter());
            }
        });
        // SpanStyle is registered with only its name and type, so no processDeserializedChild
        // override in this class passes it to a builder setter.
        registerChildElementProcessor(new ChildElementProcessor<SpanStyle>("SpanStyle", SpanStyle.class));
    }

    /**
     * Builds a new ParStyle.Builder and records the parent as its context; unlike the variant
     * deserializer, no cast is made, so any parent, including null, is passed through.
     */
    @Override
    protected ParStyle.Builder createBuilder(Object parent) {
        ParStyle.Builder result = ParStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * Returning null names no required parent type, which matches checkParentObject accepting
     * everything.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    /**
     * Always true, so a ParStyle can be read under any parent object, including null.
     */
    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
