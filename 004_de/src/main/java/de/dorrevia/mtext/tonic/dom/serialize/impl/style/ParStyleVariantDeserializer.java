/*
 * Reads a paragraph style variant from its serialized form by routing each recognized child
 * element, by name, to a setter on a ParStyleVariant.Builder. The base class's processors are
 * registered first, and then one processor is added per paragraph property. Each processor
 * receives the child value after it has been deserialized and writes it into mBuilder. Properties
 * held as enums or textual values override createDeserializer to wrap a matching converter in a
 * ConverterDeserializer. The others keep the deserializer the processor type supplies by default.
 * The builder is tied to a ParStyle parent, and the last three methods all use that same type to
 * describe and check the parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyleVariant;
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The two type arguments tie the base class to this variant type and its builder, so mBuilder in
 * every processor below is a ParStyleVariant.Builder.
 */
public class ParStyleVariantDeserializer extends AbstractStyleVariantDeserializer<ParStyleVariant, ParStyleVariant.Builder>
{
    /**
     * Returns a new deserializer on every call, so processors and builder access are never shared
     * between two callers of the factory.
     */
    public static class Factory implements DeserializerFactory<ParStyleVariant>
    {
        @Override
        public ParStyleVariantDeserializer createDeserializer()
        {
            return new ParStyleVariantDeserializer();
        }
    }

    /**
     * The constructor only gives the base class the name ParStyleVariant. No child element
     * processors are registered here.
     */
    public ParStyleVariantDeserializer()
    {
        super("ParStyleVariant");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Calling the base implementation first keeps the processors the base class registers.
        // Without it, every property handled there would be ignored for paragraph variants.
        super.initChildElementProcessors();

        // Colors use ColorConverter through a ConverterDeserializer rather than the processor's
        // default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }

            // A new ColorConverter and wrapper are built each time this is called, so no converter
            // state is shared across elements.
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both carry an Indents value but go to different setters. Neither
        // overrides createDeserializer, so they use the processor's default handling for Indents.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
        {
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException
            {
                mBuilder.setPadding(child);
            }
        });

        // The element is named Border and the type is Borders, and the setter follows the element
        // name.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type and default deserialization and differ
        // only in which builder setter receives the value.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
        {
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException
            {
                mBuilder.setSpaceAfter(child);
            }
        });

        // This property is converted from its textual form by BackgroundThroughSpacingConverter.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing",
            BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // The three Keep flags below are Boolean processors without a converter. Each passes the
        // boxed value straight to its setter.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithNext(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepWithPrevious(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each build their own BreakTypeConverter on every
        // createDeserializer call, even though the conversion is the same.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakBefore(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakAfter(child);
            }

            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // The element name VerticalPosition differs from its value type AlignmentInParent. The
        // builder setter follows the element name, and the converter follows the type.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition",
            AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalPosition(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });

        // Orphans and Widows are plain Integer counts with default deserialization, and no range
        // check happens here before they reach the builder.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Orphans", Integer.class)
        {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException
            {
                mBuilder.setOrphans(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Integer>("Widows", Integer.class)
        {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException
            {
                mBuilder.setWidows(child);
            }
        });

        // NextCaseCorrection values are produced by NextCaseCorrectionConverter.
        registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection",
            NextCaseCorrection.class)
        {
            @Override
            public void processDeserializedChild(NextCaseCorrection child) throws SerializationException
            {
                mBuilder.setNextCaseCorrection(child);
            }

            @Override
            public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<NextCaseCorrection>(new NextCaseCorrectionConverter());
            }
        });

        // This flag is a separate Boolean from the NextCaseCorrection value above, and each has
        // its own setter on the builder.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setIgnoreCaseCorrection(child);
            }
        });

        // Alignment is read through AlignConverter instead of the default deserializer.
        registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class)
        {
            @Override
            public void processDeserializedChild(Align child) throws SerializationException
            {
                mBuilder.setAlign(child);
            }

            // This override is declared on one line, unlike the others, but works the same way: a
            // new converter wrapped for each call.
            @Override
            public Deserializer<Align> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Align>(new AlignConverter());
            }
        });

        // LeftIndent, RightIndent and FirstIndent are single UnitValue amounts parsed by
        // UnitValueConverter. Margin and Padding above are Indents objects read with the default
        // deserializer instead.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("LeftIndent", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setLeftIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // Same conversion as LeftIndent, stored through setRightIndent.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("RightIndent", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setRightIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // Same conversion as LeftIndent, stored through setFirstIndent.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("FirstIndent", UnitValue.class)
        {
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException
            {
                mBuilder.setFirstIndent(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
            }
        });

        // LineSpacing has no createDeserializer override, so its value comes from the processor's
        // default handling for LineSpacing.
        registerChildElementProcessor(new ChildElementProcessor<LineSpacing>("LineSpacing", LineSpacing.class)
        {
            @Override
            public void processDeserializedChild(LineSpacing child) throws SerializationException
            {
                mBuilder.setLineSpacing(child);
            }
        });

        // Tabs are deserialized as one Tabs value and handed to the builder in a single call.
        registerChildElementProcessor(new ChildElementProcessor<Tabs>("Tabs", Tabs.class)
        {
            @Override
            public void processDeserializedChild(Tabs child) throws SerializationException
            {
                mBuilder.setTabs(child);
            }
        });

        // NextStyle stays a plain String here. It is passed to the builder as read, and nothing in
        // this class looks it up as a style.
        registerChildElementProcessor(new ChildElementProcessor<String>("NextStyle", String.class)
        {
            @Override
            public void processDeserializedChild(String child) throws SerializationException
            {
                mBuilder.setNextStyle(child);
            }
        });

        // AllowVerticalTruncation is read as an Integer, not a Boolean, so any integer the default
        // deserialization produces reaches the builder unchanged.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("AllowVerticalTruncation", Integer.class)
        {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException
            {
                mBuilder.setAllowVerticalTruncation(child);
            }
        });

        // Wrap is another Boolean flag with default deserialization.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("Wrap", Boolean.class)
        {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException
            {
                mBuilder.setWrap(child);
            }
        });

        // Role values come from RoleTypeConverter. Like Align, this override is written on a
        // single line.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
        {
            @Override
            public void processDeserializedChild(RoleType child) throws SerializationException
            {
                mBuilder.setRole(child);
            }

            @Override
            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });

        // The element name Direction maps to the TextDirection type through
        // TextDirectionConverter.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class)
        {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException
            {
                mBuilder.setDirection(child);
            }

            @Override
            public Deserializer<TextDirection> createDeserializer(DeserializerContext context)
                throws SerializationException
            {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
    }

    /**
     * Creates the builder bound to the parent style. The cast succeeds only for a ParStyle or
     * null, and any other parent type throws ClassCastException here.
     */
    @Override
    protected ParStyleVariant.Builder createBuilder(Object parent)
    {
        // A null parent passes the cast and reaches ParStyleVariant.builder as null, while
        // checkParentObject would reject it.
        return ParStyleVariant.builder((ParStyle) parent);
    }

    /**
     * Reports the same ParStyle type that createBuilder casts to and checkParentObject tests. All
     * three must change together, or the cast and the check will disagree.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return ParStyle.class;
    }

    /**
     * Uses instanceof, so it returns false for null as well as for any object that is not a
     * ParStyle. This is the same test that makes the cast in createBuilder safe to reach.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof ParStyle;
    }
}
