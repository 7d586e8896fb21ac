/*
 * Reads a ParStyle element into a ParStyle.Builder. The Factory creates new instances, and the
 * constructor fixes the element name. initChildElementProcessors registers one processor per child
 * element name after the inherited ones, and each processor passes the deserialized child value to
 * one setter on mBuilder; ParStyleVariant children are reached only through a Variants wrapper and
 * are added rather than set. Enumerated and unit values are read through ConverterDeserializer
 * instances around the matching converter, while the rest have no createDeserializer override.
 * Parent handling is open: any parent object is accepted and merely stored as the builder context.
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

/** {@code Deserializer} for instances of {@link ParStyle} */
public class ParStyleDeserializer extends AbstractStyleDeserializer<ParStyle, ParStyle.Builder>
{
    /** {@code DeserializerFactory} for {@code ParStyleDeserializer} */
    public static class Factory implements DeserializerFactory<ParStyle>
    {
        @Override
        public ParStyleDeserializer createDeserializer()
        {
            // Each call returns a separate deserializer, because the builder it fills belongs to
            // the one element being read.
            return new ParStyleDeserializer();
        }
    }

    /**
     * Constructor. Creates instance with element name {@code ParStyle}
     */
    public ParStyleDeserializer()
    {
        super("ParStyle");
    }
    
    /**
     * Initializes all processors of child elements of type
     * 
     * <ul>
     * <li>Wrap-element {@code Variants} containing a child element {@code ParStyleVariant}
     * <li>{@code AdditionalCssClasses}
     * <li>{@code BackgroundColor}
     * <li>{@code Margin}
     * <li>{@code Padding}
     * <li>{@code Border}
     * <li>{@code SpaceBefore}
     * <li>{@code SpaceAfter}
     * <li>{@code BackgroundThroughSpacing}
     * <li>{@code TopBorderAtPageBreak}
     * <li>{@code BottomBorderAtPageBreak}
     * <li>{@code KeepWithNext}
     * <li>{@code KeepWithPrevious}
     * <li>{@code KeepTogether}
     * <li>{@code BreakBefore}
     * <li>{@code BreakAfter}
     * <li>{@code VerticalPosition}
     * <li>{@code Orphans}
     * <li>{@code Widows}
     * <li>{@code NextCaseCorrection}
     * <li>{@code IgnoreCaseCorrection}
     * <li>{@code Align}
     * <li>{@code LeftIndent}
     * <li>{@code RightIndent}
     * <li>{@code FirstIndent}
     * <li>{@code LineSpacing}
     * <li>{@code Tabs}
     * <li>{@code NextStyle}
     * <li>{@code AllowVerticalTruncation}
     * <li>{@code Wrap}
     * <li>{@code Role}
     * <li>{@code Direction}
     * <li>{@code SpanStyle}
     * </ul>
     * 
     * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#initChildElementProcessors()
     */
    @Override
    protected void initChildElementProcessors()
    {
        // Inherited processors are registered first, so the ones below are added to them rather
        // than replacing the whole set.
        super.initChildElementProcessors();

        // Variants is only a container with its own processor table, so ParStyleVariant is
        // recognised only when nested inside Variants, not as a direct child of ParStyle.
        this.registerChildElementProcessor(new WrapperChildElementProcessor("Variants")
            {
                @Override
                protected void initChildElementProcessors()
                {
                    // This registration goes into the wrapper's table, because the unqualified
                    // this here refers to the anonymous WrapperChildElementProcessor, not to
                    // ParStyleDeserializer.
                    this.registerChildElementProcessor(new ChildElementProcessor<ParStyleVariant>("ParStyleVariant", ParStyleVariant.class)
                        {
                            @Override
                            public void processDeserializedChild(ParStyleVariant child) throws SerializationException
                            {
                                // addVariant is called once per ParStyleVariant child, so a
                                // Variants element holding three variants makes three calls in
                                // document order, and an empty Variants element makes none.
                                ParStyleDeserializer.this.mBuilder.addVariant(child);
                            }
                        });
                }
            });

        // The class list arrives as a single String and is handed over as is; nothing here splits
        // it into separate class names.
        this.registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class)
            {
                @Override
                public void processDeserializedChild(String child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setAdditionalCssClasses(child);
                }
            });

        // Colour text is parsed by ColorConverter through the createDeserializer override below,
        // unlike structured values such as Indents that have no override.
        this.registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
            {
                @Override
                public void processDeserializedChild(Color child) throws SerializationException
                {
                    // The Color reaching this callback has already been produced by the converter
                    // deserializer, so setBackgroundColor receives a parsed value, not raw text.
                    ParStyleDeserializer.this.mBuilder.setBackgroundColor(child);
                }

                @Override
                public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<Color>(new ColorConverter());
                }
            });

        // Margin and Padding both read an Indents value and differ only in the setter called, so
        // swapping the two element names would swap the two properties.
        this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class)
            {
                @Override
                public void processDeserializedChild(Indents child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setMargin(child);
                }
            });

        this.registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class)
            {
                @Override
                public void processDeserializedChild(Indents child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setPadding(child);
                }
            });
        
        // Border has no createDeserializer override, so the inherited ChildElementProcessor
        // behaviour decides how the Borders value is read.
        this.registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
            {
                @Override
                public void processDeserializedChild(Borders child) throws SerializationException
                {
                    // setBorder takes the whole Borders object in one call rather than one side at
                    // a time.
                    ParStyleDeserializer.this.mBuilder.setBorder(child);
                }
            });
        
        // SpaceBefore and SpaceAfter share the Spacing type and differ only in the setter called.
        this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class)
            {
                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setSpaceBefore(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class)
            {
                @Override
                public void processDeserializedChild(Spacing child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setSpaceAfter(child);
                }
            });

        // BackgroundThroughSpacing is read from text with its own converter, like the other
        // enumerated settings further down.
        this.registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
            {
                @Override
                public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setBackgroundThroughSpacing(child);
                }
                
                @Override
                public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    // The context argument is not used; a new converter-backed deserializer is
                    // built on every request.
                    return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
                }
            });
        
        // Both page-break border elements carry a LineStyle that is passed straight to the
        // builder, with no converter attached.
        this.registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class)
            {
                @Override
                public void processDeserializedChild(LineStyle child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setTopBorderAtPageBreak(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class)
            {
                @Override
                public void processDeserializedChild(LineStyle child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setBottomBorderAtPageBreak(child);
                }
            });
        
        // KeepWithNext, KeepWithPrevious and KeepTogether are each read as a Boolean and mapped to
        // their own setter, with the boxed value passed through unchanged.
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class)
            {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setKeepWithNext(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class)
            {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setKeepWithPrevious(child);
                }
            });

        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class)
            {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setKeepTogether(child);
                }
            });

        // BreakBefore and BreakAfter use separate BreakTypeConverter instances, each created when
        // that element's deserializer is requested.
        this.registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
            {
                @Override
                public void processDeserializedChild(BreakType child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setBreakBefore(child);
                }
                
                @Override
                public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    // The conversion is the same as for BreakBefore, but the result goes to
                    // setBreakAfter.
                    return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class)
            {
                @Override
                public void processDeserializedChild(BreakType child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setBreakAfter(child);
                }
                
                @Override
                public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
                }
            });
        
        // The element name does not match the value type: a VerticalPosition child is an
        // AlignmentInParent read through AlignmentInParentConverter and stored with
        // setVerticalPosition.
        this.registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class)
            {
                @Override
                public void processDeserializedChild(AlignmentInParent child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setVerticalPosition(child);
                }
                
                @Override
                public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
                }
            });
        
        // Orphans and Widows are read as Integer and passed on as boxed values; no range check is
        // made here.
        this.registerChildElementProcessor(new ChildElementProcessor<Integer>("Orphans", Integer.class)
            {
                @Override
                public void processDeserializedChild(Integer child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setOrphans(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Integer>("Widows", Integer.class)
            {
                @Override
                public void processDeserializedChild(Integer child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setWidows(child);
                }
            });
        
        // NextCaseCorrection goes through a converter, whereas IgnoreCaseCorrection below is a
        // plain Boolean without one.
        this.registerChildElementProcessor(new ChildElementProcessor<NextCaseCorrection>("NextCaseCorrection", NextCaseCorrection.class)
            {
                @Override
                public void processDeserializedChild(NextCaseCorrection child) throws SerializationException
                {
                    // The converted value is passed to setNextCaseCorrection without further
                    // checks.
                    ParStyleDeserializer.this.mBuilder.setNextCaseCorrection(child);
                }
                
                @Override
                public Deserializer<NextCaseCorrection> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<NextCaseCorrection>(new NextCaseCorrectionConverter());
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("IgnoreCaseCorrection", Boolean.class)
            {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setIgnoreCaseCorrection(child);
                }
            });
        
        // Align text is converted by AlignConverter before it reaches setAlign.
        this.registerChildElementProcessor(new ChildElementProcessor<Align>("Align", Align.class)
            {
                @Override
                public void processDeserializedChild(Align child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setAlign(child);
                }
                
                @Override
                public Deserializer<Align> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<Align>(new AlignConverter());
                }
            });
        
        // LeftIndent, RightIndent and FirstIndent all use UnitValueConverter, and each
        // registration builds its own converter on every request.
        this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("LeftIndent", UnitValue.class)
            {
                @Override
                public void processDeserializedChild(UnitValue child) throws SerializationException
                {
                    // The UnitValue arrives already converted, so setLeftIndent never sees the raw
                    // text.
                    ParStyleDeserializer.this.mBuilder.setLeftIndent(child);
                }
                
                @Override
                public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("RightIndent", UnitValue.class)
            {
                @Override
                public void processDeserializedChild(UnitValue child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setRightIndent(child);
                }
                
                @Override
                public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<UnitValue>("FirstIndent", UnitValue.class)
            {
                @Override
                public void processDeserializedChild(UnitValue child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setFirstIndent(child);
                }
                
                @Override
                public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<UnitValue>(new UnitValueConverter());
                }
            });
        
        // LineSpacing and Tabs are structured values without a converter override and are passed
        // to their setters as deserialized.
        this.registerChildElementProcessor(new ChildElementProcessor<LineSpacing>("LineSpacing", LineSpacing.class)
            {
                @Override
                public void processDeserializedChild(LineSpacing child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setLineSpacing(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Tabs>("Tabs", Tabs.class)
            {
                @Override
                public void processDeserializedChild(Tabs child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setTabs(child);
                }
            });

        // NextStyle is kept as a String; this deserializer does not look up the style it names.
        this.registerChildElementProcessor(new ChildElementProcessor<String>("NextStyle", String.class)
            {
                @Override
                public void processDeserializedChild(String child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setNextStyle(child);
                }
            });
        
        // AllowVerticalTruncation is read as an Integer, not a Boolean, so the builder receives a
        // number.
        this.registerChildElementProcessor(new ChildElementProcessor<Integer>("AllowVerticalTruncation", Integer.class)
            {
                @Override
                public void processDeserializedChild(Integer child) throws SerializationException
                {
                    // The boxed Integer is forwarded as is, and any interpretation of the number
                    // is left to the builder.
                    ParStyleDeserializer.this.mBuilder.setAllowVerticalTruncation(child);
                }
            });
        
        this.registerChildElementProcessor(new ChildElementProcessor<Boolean>("Wrap", Boolean.class)
            {
                @Override
                public void processDeserializedChild(Boolean child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setWrap(child);
                }
            });
        
        // Role text is converted through RoleTypeConverter into a RoleType.
        this.registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class)
            {
                @Override
                public void processDeserializedChild(RoleType child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setRole(child);
                }
                
                @Override
                public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
                }
            });
        
        // Direction text becomes a TextDirection through TextDirectionConverter.
        this.registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class)
            {
                @Override
                public void processDeserializedChild(TextDirection child) throws SerializationException
                {
                    ParStyleDeserializer.this.mBuilder.setDirection(child);
                }
                
                @Override
                public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException
                {
                    return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
                }
            });

        // This processor is the plain ChildElementProcessor with no processDeserializedChild
        // override, so unlike the other ChildElementProcessor registrations here it calls no
        // builder setter itself; handling of the SpanStyle value rests with ChildElementProcessor.
        this.registerChildElementProcessor(new ChildElementProcessor<SpanStyle>("SpanStyle",SpanStyle.class));
    }
    
    /**
     * The parent is neither checked nor cast: ParStyle.builder() takes no parent, and setContext
     * attaches the parent afterwards, so a null parent is stored as null.
     */
    @Override
    protected ParStyle.Builder createBuilder(Object parent)
    {
        ParStyle.Builder result = ParStyle.builder();
        result.setContext(parent);
        return result;
    }
    
    @Override
    protected Class<?> getParentObjectClass()
    {
        // Returning null declares no parent class for this element, in line with checkParentObject
        // accepting everything.
        return null;
    }
    
    @Override
    protected boolean checkParentObject(Object parent)
    {
        // Every parent passes, null included, so a ParStyle can be read under any parent object,
        // and createBuilder then records that object as the context.
        return true;
    }
}
