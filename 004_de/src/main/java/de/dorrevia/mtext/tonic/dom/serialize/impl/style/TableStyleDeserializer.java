/*
 * Builds a TableStyle from a serialized "TableStyle" element by mapping each named child element
 * to one setter on a TableStyle.Builder. The constructor passes the element name,
 * initChildElementProcessors registers one processor per child name, and createBuilder supplies
 * the builder that every processor writes into through the inherited mBuilder field. Children
 * whose text needs parsing (colors, enums, alignments) get their own ConverterDeserializer; the
 * other children use the default deserializer for their declared class. The nested "Variants"
 * wrapper collects TableStyleVariant children, which TableStyleVariantDeserializer parses against
 * a TableStyle parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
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
 * The deserializer for {@link TableStyle}.
 */
public class TableStyleDeserializer extends AbstractStyleDeserializer<TableStyle, TableStyle.Builder> {
    /**
     * The factory to create instances of {@link TableStyleDeserializer}.
     */
    public static class Factory implements DeserializerFactory<TableStyle> {
        /**
         * Returns a new deserializer on every call, so the builder state of one parse is never
         * shared with another parse.
         */
        @Override public TableStyleDeserializer createDeserializer() {
            return new TableStyleDeserializer();
        }
    }
    
    /**
     * "TableStyle" is the element name this deserializer handles; the nested processor below uses
     * "TableStyleVariant", the same name TableStyleVariantDeserializer passes to its own
     * constructor.
     */
    public TableStyleDeserializer() {
        super("TableStyle");
    }

    /**
     * The superclass processors are registered first and the table-specific ones after them; each
     * registration pairs an element name with the setter that receives the parsed value.
     */
    @Override protected void initChildElementProcessors(){
        super.initChildElementProcessors();

        // "Variants" is only a container element: its own processor list accepts
        // "TableStyleVariant" children, so a variant written directly under TableStyle is not
        // matched by this entry.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants"){
            @Override protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<TableStyleVariant>("TableStyleVariant", TableStyleVariant.class){
                    @Override public void processDeserializedChild(TableStyleVariant child) throws SerializationException {
                        // addVariant is called once per parsed variant, so three TableStyleVariant
                        // children under Variants lead to three addVariant calls in document
                        // order.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The CSS class list is read as a single String and handed to the builder without any
        // splitting or trimming here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class){
            @Override public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // BackgroundColor is one of eight entries in this method that override createDeserializer;
        // the others rely on the default deserializer chosen for their class.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class){
            @Override public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                // A new ColorConverter and ConverterDeserializer are created on each call, so no
                // converter state carries over from one BackgroundColor element to the next.
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        
        // Margin and Padding share the Indents type; only the element name decides which setter
        // receives the value.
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

        // Border is parsed as a structured Borders value without a converter override, unlike the
        // single-token properties.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class){
            @Override public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter both produce Spacing values and differ only in the setter
        // they call.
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
                // BackgroundThroughSpacing is read through its converter from the element text
                // rather than from nested elements.
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // The two page-break borders take LineStyle values and have no createDeserializer
        // override, so each uses the default LineStyle deserializer.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class){
            @Override public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class){
            @Override public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });

        // The three keep flags arrive as boxed Boolean values and are passed on unchanged to the
        // builder.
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

        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class){
            @Override public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            @Override public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                // BreakBefore and BreakAfter each build their own BreakTypeConverter; the two
                // entries differ only in name and setter.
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

        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter, so they
        // accept the same set of textual values.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class){
            @Override public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            @Override public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // Orphans and Widows are read as Integer and reach the builder without any range check in
        // this class.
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

        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class){
            @Override public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            @Override public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                // Role text is turned into a RoleType by RoleTypeConverter before setRole receives
                // it.
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class){
            @Override public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            @Override public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
                // Direction text is turned into a TextDirection by TextDirectionConverter.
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
        
        // These four sub-style elements are registered with no processDeserializedChild override,
        // so what happens to the parsed RowStyle, header, footer and column styles is decided by
        // ChildElementProcessor's own handling, not by a setter here.
        registerChildElementProcessor(new ChildElementProcessor<RowStyle>("RowStyle", RowStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableHeaderStyle>("TableHeaderStyle", TableHeaderStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<TableFooterStyle>("TableFooterStyle", TableFooterStyle.class));
        registerChildElementProcessor(new ChildElementProcessor<ColumnStyle>("ColumnStyle", ColumnStyle.class));
    }

    /**
     * A fresh builder is made for each parse, and the parent object is stored on it as context
     * rather than being checked or cast.
     */
    @Override protected TableStyle.Builder createBuilder(Object parent) {
        TableStyle.Builder result = TableStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * No parent class is declared, because a TableStyle does not require any particular enclosing
     * object.
     */
    @Override protected Class<?> getParentObjectClass(){
        return null;
    }

    /**
     * Any parent is accepted here, including null, which matches the null returned by
     * getParentObjectClass.
     */
    @Override protected boolean checkParentObject(Object parent) {
        return true;
    }
}
