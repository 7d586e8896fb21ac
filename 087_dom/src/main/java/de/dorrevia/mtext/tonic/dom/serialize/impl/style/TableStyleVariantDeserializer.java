/*
 * Builds a TableStyleVariant from its serialized form by registering one child-element processor
 * per table style property, on top of those the inherited style-variant deserializer already
 * registers. Each processor gives an element name and the Java type of its value, and hands the
 * deserialized value to a matching setter on the shared builder field mBuilder. Properties stored
 * as encoded text values (color, break types, alignments, role, direction,
 * background-through-spacing) get a ConverterDeserializer built around the matching converter. The
 * rest keep whatever deserializer the inherited processor supplies for their type. The builder is
 * created from the parent object, which has to be a TableStyle.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyleVariant;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirectionConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer class for {@link TableStyleVariant} instances.
 * 
 *
 */
public class TableStyleVariantDeserializer extends AbstractStyleVariantDeserializer<TableStyleVariant, TableStyleVariant.Builder>
{
    /**
     * Hands out a new deserializer on every call, so each use gets its own instance and its own
     * builder field instead of sharing one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TableStyleVariant>
    {
        @Override
        public TableStyleVariantDeserializer createDeserializer()
        {
            return new TableStyleVariantDeserializer();
        }
    }
    
    
    public TableStyleVariantDeserializer()
    {
        // Passes "TableStyleVariant" to the base class, the same string
        // TableStyleVariantSerializer passes, so reading and writing agree on the name.
        super("TableStyleVariant");
    }

    @Override
    protected void initChildElementProcessors()
    {
        // Runs the inherited registrations first, so the table-specific processors below are added
        // alongside the common style-variant ones rather than in place of them.
        super.initChildElementProcessors();

        // Background color arrives as encoded text, so this processor supplies its own
        // deserializer that turns it into a Color through ColorConverter; the other
        // createDeserializer overrides below follow the same pattern for their types.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class)
        {
            @Override
            public void processDeserializedChild(Color child) throws SerializationException
            {
                mBuilder.setBackgroundColor(child);
            }
            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                // A new converter and ConverterDeserializer are built each time a deserializer is
                // requested, so nothing from one BackgroundColor element carries over to the next.
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        
        // Margin and Padding share the Indents type and differ only in element name and the setter
        // they reach; with no createDeserializer override they use the deserializer the inherited
        // processor provides.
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
        
        // The element name "Border" differs from the type name Borders; name and class are passed
        // separately, so the name is not derived from the class.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class)
        {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException
            {
                mBuilder.setBorder(child);
            }
        });
        
        // SpaceBefore and SpaceAfter both carry Spacing values, and only the element name and
        // setter tell them apart, so swapping the names here would silently swap the two spacings.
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
        
        // Element name and type are both BackgroundThroughSpacing; the value is read through
        // BackgroundThroughSpacingConverter rather than a structured deserializer.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class)
        {
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(child);
            }
            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
        
        // The three keep flags are plain Boolean children; each occurrence of an element calls its
        // setter, so an element given twice reaches the builder twice.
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
        
        // BreakBefore and BreakAfter share BreakType and its converter, and each processor builds
        // its own BreakTypeConverter when asked for a deserializer.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class)
        {
            @Override
            public void processDeserializedChild(BreakType child) throws SerializationException
            {
                mBuilder.setBreakBefore(child);
            }
            @Override
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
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
            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        
        // VerticalPosition and HorizontalPosition both use AlignmentInParent with
        // AlignmentInParentConverter; only the element name and setter separate them.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setVerticalPosition(child);
            }
            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        
        // Orphans and Widows are Integer children handed straight to the builder, with no range
        // check applied here.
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
        
        // Role and Direction are encoded values read through RoleTypeConverter and
        // TextDirectionConverter respectively.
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
        
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class)
        {
            @Override
            public void processDeserializedChild(TextDirection child) throws SerializationException
            {
                mBuilder.setDirection(child);
            }
            @Override
            public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
        
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class)
        {
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException
            {
                mBuilder.setHorizontalPosition(child);
            }
            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
    }

    /**
     * Casts the parent to TableStyle to start the builder; a parent that would fail
     * checkParentObject makes this cast throw ClassCastException.
     */
    @Override
    protected TableStyleVariant.Builder createBuilder(Object parent)
    {
        return TableStyleVariant.builder((TableStyle)parent);
    }
    
    /**
     * TableStyle here, the cast in createBuilder and the instanceof test in checkParentObject must
     * all name the same type.
     */
    @Override
    protected Class<?> getParentObjectClass()
    {
        return TableStyle.class;
    }

    /**
     * Accepts TableStyle and its subclasses; a null parent fails the instanceof test and yields
     * false.
     */
    @Override
    protected boolean checkParentObject(Object parent)
    {
        return parent instanceof TableStyle;
    }
}
