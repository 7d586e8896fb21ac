/*
 * Builds a TableStyleVariant from a serialized "TableStyleVariant" element, in the same way the
 * table-style deserializer builds a TableStyle. Each registered child element name maps to one
 * setter on a TableStyleVariant.Builder, reached through the inherited mBuilder field, and the
 * eight text-valued properties get their own ConverterDeserializer. The accepted names are those
 * of the table style minus AdditionalCssClasses, the two page-break borders, the Variants wrapper
 * and the four sub-style elements. A variant can only be built for a TableStyle parent:
 * getParentObjectClass and checkParentObject both state this, and createBuilder casts the parent
 * to TableStyle.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The deserializer for {@link TableStyleVariant}.
 */
public class TableStyleVariantDeserializer extends AbstractStyleVariantDeserializer<TableStyleVariant, TableStyleVariant.Builder> {
    /**
     * The factory to create instances of {@link TableStyleVariantDeserializer}.
     */
    public static class Factory implements DeserializerFactory<TableStyleVariant> {
        /**
         * Returns a new instance per call, so each variant parse starts with its own builder.
         */
        @Override public TableStyleVariantDeserializer createDeserializer() {
            return new TableStyleVariantDeserializer();
        }
    }
    
    /**
     * "TableStyleVariant" matches the child name registered inside the table style's Variants
     * wrapper.
     */
    public TableStyleVariantDeserializer() {
        super("TableStyleVariant");
    }

    /**
     * The superclass processors are registered first; the variant-specific registrations that
     * follow add no processors for nested sub-styles.
     */
    @Override protected void initChildElementProcessors(){
        super.initChildElementProcessors();
        
        // BackgroundColor is parsed by ColorConverter, the same way as on the table style itself.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class){
            @Override public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both take Indents, so the element name alone selects the setter.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class){
            @Override public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class){
            @Override public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });

        // Border uses the default Borders deserializer, since this entry has no createDeserializer
        // override.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class){
            @Override public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type and differ only in their setters.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class){
            @Override public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class){
            @Override public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });
        
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class){
            @Override public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                // A new BackgroundThroughSpacingConverter is created on each call, so nothing is
                // cached between elements.
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // The keep flags arrive as boxed Boolean values and are passed on unchanged.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class){
            @Override public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class){
            @Override public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class){
            @Override public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });

        // BreakBefore and BreakAfter each build a separate BreakTypeConverter per element.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class){
            @Override public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            @Override public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class){
            @Override public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            @Override public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });

        // VerticalPosition and HorizontalPosition share AlignmentInParentConverter, so both accept
        // the same textual values.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class){
            @Override public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            @Override public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // Orphans and Widows are read as Integer with no range check in this class.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Orphans", Integer.class){
            @Override public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setOrphans(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Widows", Integer.class){
            @Override public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setWidows(child);
            }
        });

        // Role text becomes a RoleType through RoleTypeConverter before setRole is called.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class){
            @Override public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            @Override public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });
        // Direction text becomes a TextDirection through TextDirectionConverter.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class){
            @Override public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            @Override public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class){
            @Override public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            @Override public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
    }

    /**
     * The cast throws ClassCastException for any parent that is not a TableStyle;
     * checkParentObject below uses the same instanceof test, while a null parent would pass the
     * cast and reach TableStyleVariant.builder as null.
     */
    @Override protected TableStyleVariant.Builder createBuilder(Object parent) {
        return TableStyleVariant.builder((TableStyle)parent);
    }
    
    /**
     * Declares TableStyle as the required parent type, in contrast to the table style
     * deserializer, which declares none.
     */
    @Override protected Class<?> getParentObjectClass(){
        return TableStyle.class;
    }

    /**
     * Returns false for null, because instanceof is false for null, and for every parent type
     * other than TableStyle and its subclasses.
     */
    @Override protected boolean checkParentObject(Object parent) {
        return parent instanceof TableStyle;
    }
}
