/*
 * Reads a table header style into a TableHeaderStyle builder. After the base class's handlers, it
 * registers a Variants wrapper whose TableHeaderStyleVariant children are added one at a time. It
 * then registers setters for additional CSS classes, background colour, margin, padding, border,
 * spacing and background-through-spacing, and finally a RowStyle child. Unlike the variant
 * deserializers, it places no restriction on its parent: checkParentObject returns true for
 * anything, and the parent is only stored as the builder's context. The TableHeaderStyleVariant
 * deserializer in this package, by contrast, accepts only a TableHeaderStyle parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableHeaderStyleDeserializer extends AbstractStyleDeserializer<TableHeaderStyle, TableHeaderStyle.Builder> {

    /**
     * Each call returns a fresh deserializer, so every read gets its own mBuilder.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TableHeaderStyle> {
        @Override
        public TableHeaderStyleDeserializer createDeserializer() {
            return new TableHeaderStyleDeserializer();
        }
    }

    public TableHeaderStyleDeserializer() {
        super("TableHeaderStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base class's child handlers; the registrations below are added after them.
        super.initChildElementProcessors();

        // Variants is a wrapper element with its own nested processor list, so this code registers
        // TableHeaderStyleVariant only as a child of Variants, not as a direct child of the style.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<TableHeaderStyleVariant>("TableHeaderStyleVariant",
                        TableHeaderStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(TableHeaderStyleVariant child) throws SerializationException {
                        // Variants use addVariant rather than a setter, so each variant element in
                        // the wrapper is handed to the builder and several can be collected. An
                        // empty Variants wrapper leads to no addVariant call at all.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });

        // The CSS classes arrive as one String and are passed to the builder as is; no splitting
        // or trimming happens here.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        // The colour is decoded by a ConverterDeserializer wrapping ColorConverter instead of the
        // processor's default deserializer for Color.class.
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

        // Margin and Padding both decode to Indents and are told apart only by element name and
        // the setter they call.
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

        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });

        // SpaceBefore and SpaceAfter share the Spacing type. Only the element name decides which
        // builder setter receives the value.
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

        // This handler is converter-backed like BackgroundColor: BackgroundThroughSpacingConverter
        // produces the value that is then set on the builder.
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

        // This handler is registered with only a name and a class and has no
        // processDeserializedChild override. Nothing in this file passes the decoded RowStyle to
        // mBuilder; what happens to it is left to ChildElementProcessor's own behaviour.
        registerChildElementProcessor(new ChildElementProcessor<RowStyle>("RowStyle", RowStyle.class));
    }

    @Override
    protected TableHeaderStyle.Builder createBuilder(Object parent) {
        // The builder is created without the parent. Instead, the parent, whatever its type and
        // even if null, is recorded through setContext.
        TableHeaderStyle.Builder result = TableHeaderStyle.builder();
        result.setContext(parent);
        return result;
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Returning null declares no required parent type, which matches checkParentObject
        // accepting every parent, including null.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
