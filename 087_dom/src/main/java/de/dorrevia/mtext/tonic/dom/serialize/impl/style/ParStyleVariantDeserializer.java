/*
 * Reads a paragraph style variant element into a ParStyleVariant builder. The constructor hands
 * the element name to the shared style-variant base, and createBuilder starts a builder bound to
 * the owning ParStyle. initChildElementProcessors first keeps the base class's processors, then
 * registers one processor per paragraph property, and each processor maps a child element name and
 * value class to a single builder setter. Properties written as text that needs parsing (colors,
 * enums, unit values) supply a converter-based deserializer. The rest use whatever the processor
 * provides by default for their value class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.ParStyleVariant.Builder;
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
 * Deserializer for the {@link ParStyleVariant} object.
 */
public class ParStyleVariantDeserializer extends
        AbstractStyleVariantDeserializer<ParStyleVariant, Builder> {
    /**
     * Each call returns a new deserializer, so separate reads never share one instance or the
     * builder it fills.
     */
    public static class Factory implements
            AbstractDeserializer.DeserializerFactory<ParStyleVariant> {
        @Override
        public ParStyleVariantDeserializer createDeserializer() {
            return new ParStyleVariantDeserializer();
        }
    }

    public ParStyleVariantDeserializer() {
        // ParStyleVariantSerializer passes the same string to its own base, which keeps writing
        // and reading paired on one element name.
        super("ParStyleVariant");
    }

    @Override
    protected Builder createBuilder(Object parent) {
        // If a parent other than a ParStyle gets here, the cast throws ClassCastException; a null
        // parent passes the cast and is handed to the builder as is.
        return ParStyleVariant.builder((ParStyle) parent);
    }

    protected Class<?> getParentObjectClass() {
        // Names ParStyle as the owner type, which matches the cast in createBuilder and the
        // instanceof test in checkParentObject.
        return ParStyle.class;
    }

    protected boolean checkParentObject(Object parent) {
        // instanceof is false for null, so this check rejects a missing parent even though the
        // cast in createBuilder would let null through.
        return (parent instanceof ParStyle);
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps every child element the base style-variant deserializer
        // already handles; the paragraph-only properties are added after those.
        super.initChildElementProcessors();

        // Each processor pairs an element name with a value class; processDeserializedChild
        // receives the parsed value and forwards it unchanged to the matching setter on mBuilder.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            // This override makes ColorConverter turn the element's text into a Color instead of
            // relying on the processor's default for that class.
            public Deserializer<Color> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both arrive as Indents and differ only in element name and the
        // builder setter they feed.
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

        // Borders has no createDeserializer override, so its value is read by the processor's
        // default deserializer for that class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type, and only the element name decides
        // which setter receives the value.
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

        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            // The text form is parsed by BackgroundThroughSpacingConverter before it reaches the
            // builder.
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(
                        new BackgroundThroughSpacingConverter());
            }
        });

        // KeepWithNext, KeepWithPrevious and KeepTogether are boxed Boolean values passed on as
        // read, with no converter override.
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

        // BreakBefore and BreakAfter each build their own BreakTypeConverter, so a change to how
        // breaks are parsed must be made in both processors.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition is stored as an AlignmentInParent, parsed from text by its own
        // converter.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // Orphans and Widows are read as Integer, and no range check happens here; whatever number
        // is read goes straight to the builder.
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

        // NextCaseCorrection is parsed by its converter, while IgnoreCaseCorrection below is a
        // separate Boolean flag with its own setter.
        registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection", NextCaseCorrection.class) {
            @Override
            public void processDeserializedChild(NextCaseCorrection child) throws SerializationException {
                mBuilder.setNextCaseCorrection(child);
            }

            public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<NextCaseCorrection>(new NextCaseCorrectionConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setIgnoreCaseCorrection(child);
            }
        });

        // Align is parsed from text by AlignConverter before it reaches setAlign.
        registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class) {
            @Override
            public void processDeserializedChild(Align child) throws SerializationException {
                mBuilder.setAlign(child);
            }

            public Deserializer<Align> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<Align>(new AlignConverter());
            }
        });

        // LeftIndent, RightIndent and FirstIndent each create their own UnitValueConverter, so all
        // three indents are parsed the same way from text into a UnitValue.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("LeftIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setLeftIndent(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("RightIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setRightIndent(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("FirstIndent", UnitValue.class) {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setFirstIndent(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // LineSpacing and Tabs are structured values with no converter override, so the
        // processor's default deserializer for their class reads them.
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

        // NextStyle is kept as the plain string read from the element; nothing here checks that a
        // style with that name exists.
        registerChildElementProcessor(new ChildElementProcessor<String>("NextStyle", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setNextStyle(child);
            }
        });

        // AllowVerticalTruncation is read as an Integer, not a Boolean, and is passed on without
        // any range check.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("AllowVerticalTruncation", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setAllowVerticalTruncation(child);
            }
        });

        // Wrap is a boxed Boolean handed to the builder as read.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Wrap", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setWrap(child);
            }
        });

        // Role text is parsed into a RoleType by RoleTypeConverter.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // Direction text is parsed into a TextDirection by TextDirectionConverter, which makes it
        // the last property registered for paragraph variants.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            public Deserializer<TextDirection> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
    }

}
