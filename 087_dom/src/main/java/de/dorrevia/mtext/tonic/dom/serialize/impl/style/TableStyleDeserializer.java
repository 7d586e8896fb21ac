/*
 * Reads a "TableStyle" element into a TableStyle by filling a TableStyle.Builder one child element
 * at a time. The constructor passes the element name to the base class, and createBuilder supplies
 * a new builder tied to the parent object. initChildElementProcessors maps each child element name
 * to a processor that hands the deserialized value to the matching setter on the shared mBuilder
 * field. Values with a converter (colors, break types, positions, role, direction,
 * background-through-spacing) are parsed through a ConverterDeserializer; the other values use the
 * deserializer chosen for their declared class. Variants are read from inside a "Variants" wrapper
 * element.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableStyleDeserializer extends AbstractStyleDeserializer<TableStyle, TableStyle.Builder> {
    
    /**
     * Factory used by the deserializer lookup; it builds a new TableStyleDeserializer on each call
     * rather than sharing one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TableStyle> {
        public TableStyleDeserializer createDeserializer() {
            return new TableStyleDeserializer();
        }
    }

    public TableStyleDeserializer() {
        super("TableStyle");
    }

    /**
     * Returns true for every parent, so a table style is accepted wherever it appears.
     */
    protected boolean checkParentObject(Object parent) {
        return true;
    }

    /**
     * Calls super first so the processors registered by AbstractStyleDeserializer stay in place;
     * without that call, shared style elements inside a TableStyle would no longer be handled. The
     * table-specific processors are then added alongside them.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Only elements named "TableStyleVariant" inside the "Variants" wrapper are handled here.
        // Each variant is passed to addVariant as it is read, so several variants arrive in
        // document order.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<TableStyleVariant>("TableStyleVariant", TableStyleVariant.class) {
                    public void processDeserializedChild(TableStyleVariant child) throws SerializationException {
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // The class string is handed over exactly as deserialized, with no splitting or checks
        // here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        // Overrides createDeserializer so the color text is parsed by a ColorConverter instead of
        // the default deserializer for the Color class.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });
        // Margin and Padding share the Indents type, so only the element name decides which setter
        // receives the value.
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
        // The whole Borders value goes to setBorder in one call rather than one side at a time.
        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter both carry Spacing values and differ only in the element name
        // and the setter they feed.
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });
        // This value is read as text through BackgroundThroughSpacingConverter rather than as a
        // nested element structure.
        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
        // TopBorderAtPageBreak and BottomBorderAtPageBreak both take a LineStyle, presumably for
        // table edges split across a page break; the setter name is the only guide to that use.
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("TopBorderAtPageBreak", LineStyle.class) {
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setTopBorderAtPageBreak(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("BottomBorderAtPageBreak", LineStyle.class) {
            public void processDeserializedChild(LineStyle child) throws SerializationException {
                mBuilder.setBottomBorderAtPageBreak(child);
            }
        });
        // The keep flags (KeepWithNext, KeepWithPrevious, KeepTogether) arrive as boxed Boolean
        // values and are passed to their setters unchanged.
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithNext", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithNext(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepWithPrevious", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepWithPrevious(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("KeepTogether", Boolean.class) {
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setKeepTogether(child);
            }
        });
        // BreakBefore and BreakAfter parse their values the same way. Each createDeserializer call
        // builds a new BreakTypeConverter, so no converter state is shared between the two
        // elements.
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakBefore", BreakType.class) {
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakBefore(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<BreakType>("BreakAfter", BreakType.class) {
            public void processDeserializedChild(BreakType child) throws SerializationException {
                mBuilder.setBreakAfter(child);
            }

            public Deserializer<BreakType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<BreakType>(new BreakTypeConverter());
            }
        });
        // VerticalPosition and HorizontalPosition both use AlignmentInParentConverter, so one set
        // of textual values serves both axes.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalPosition", AlignmentInParent.class) {
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // Orphans and Widows are boxed Integer counts forwarded as read; no range check is made
        // here.
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Orphans", Integer.class) {
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setOrphans(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("Widows", Integer.class) {
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setWidows(child);
            }
        });
        // The role text is mapped to a RoleType by RoleTypeConverter before it reaches setRole.
        registerChildElementProcessor(new ChildElementProcessor<RoleType>("Role", RoleType.class) {
            public void processDeserializedChild(RoleType child) throws SerializationException {
                mBuilder.setRole(child);
            }

            public Deserializer<RoleType> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<RoleType>(new RoleTypeConverter());
            }
        });
        // Direction text becomes a TextDirection via TextDirectionConverter.
        registerChildElementProcessor(new ChildElementProcessor<TextDirection>("Direction", TextDirection.class) {
            public void processDeserializedChild(TextDirection child) throws SerializationException {
                mBuilder.setDirection(child);
            }

            public Deserializer<TextDirection> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<TextDirection>(new TextDirectionConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalPosition", AlignmentInParent.class) {
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalPosition(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<AlignmentInParent>(new AlignmentInParentConverter());
            }
        });
        // The four nested style types are registered with the raw ChildElementProcessor and no
        // processDeserializedChild override. Whatever happens to a deserialized RowStyle,
        // TableHeaderStyle, TableFooterStyle or ColumnStyle is therefore left to
        // ChildElementProcessor itself.
        registerChildElementProcessor(new ChildElementProcessor("RowStyle", RowStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("TableHeaderStyle", TableHeaderStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("TableFooterStyle", TableFooterStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ColumnStyle", ColumnStyle.class));
    }

    /**
     * Each call returns a new builder whose context is set to the parent object passed in, so the
     * finished style is linked to where it was read.
     */
    protected TableStyle.Builder createBuilder(Object parent) {
        TableStyle.Builder result = TableStyle.builder();
        result.setContext(parent);

        return result;
    }

    /**
     * Returns null instead of naming a required parent class; checkParentObject above accepts any
     * parent regardless.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }
}
