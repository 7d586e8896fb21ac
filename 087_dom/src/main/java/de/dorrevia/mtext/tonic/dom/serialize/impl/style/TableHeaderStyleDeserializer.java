/*
 * Reads a TableHeaderStyle element into a TableHeaderStyle.Builder. After the base processors it
 * registers a Variants wrapper, whose nested TableHeaderStyleVariant elements are each added to
 * the builder, then processors for the CSS classes string and the box properties, each passing its
 * parsed value to one builder setter. Unlike the variant deserializers it accepts any parent:
 * createBuilder keeps the parent only as the builder's context, and checkParentObject puts no
 * limit on it.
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
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableHeaderStyleDeserializer extends AbstractStyleDeserializer<TableHeaderStyle, TableHeaderStyle.Builder>
{
    public static class Factory implements DeserializerFactory<TableHeaderStyle>
    {
        public TableHeaderStyleDeserializer createDeserializer()
        {
            return new TableHeaderStyleDeserializer();
        }
    }

    public TableHeaderStyleDeserializer()
    {
        super("TableHeaderStyle");
    }

    protected void initChildElementProcessors()
    {
        // Base processors are registered first so the ones below extend them rather than leaving
        // inherited elements unhandled.
        super.initChildElementProcessors();

        // Variants is a wrapper element with its own processor table that holds only
        // TableHeaderStyleVariant, so each variant element found inside it is passed to addVariant
        // once instead of being read at this level.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<TableHeaderStyleVariant>("TableHeaderStyleVariant", TableHeaderStyleVariant.class) {
                    public void processDeserializedChild(TableHeaderStyleVariant value) throws SerializationException
                    {
                        mBuilder.addVariant(value);
                    }
                });
            }
        });

        // AdditionalCssClasses is read as a plain String with no converter, unlike the Color and
        // BackgroundThroughSpacing values below.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            public void processDeserializedChild(String value) throws SerializationException
            {
                mBuilder.setAdditionalCssClasses(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            public void processDeserializedChild(Color value) throws SerializationException
            {
                mBuilder.setBackgroundColor(value);
            }

            // Supplies the string-to-Color conversion for BackgroundColor in place of the
            // deserializer the base processor would create.
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding both parse as Indents, and SpaceBefore and SpaceAfter below both
        // parse as Spacing; only the element name and the setter differ.
        registerChildElementProcessor(new ChildElementProcessor<Indents>("Margin", Indents.class) {
            public void processDeserializedChild(Indents value) throws SerializationException
            {
                mBuilder.setMargin(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Indents>("Padding", Indents.class) {
            public void processDeserializedChild(Indents value) throws SerializationException
            {
                mBuilder.setPadding(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Borders>("Border", Borders.class) {
            public void processDeserializedChild(Borders value) throws SerializationException
            {
                mBuilder.setBorder(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) {
            public void processDeserializedChild(Spacing value) throws SerializationException
            {
                mBuilder.setSpaceBefore(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) {
            public void processDeserializedChild(Spacing value) throws SerializationException
            {
                mBuilder.setSpaceAfter(value);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) {
            public void processDeserializedChild(BackgroundThroughSpacing value) throws SerializationException
            {
                mBuilder.setBackgroundThroughSpacing(value);
            }

            // BackgroundThroughSpacing is likewise built by its converter wrapped in a
            // ConverterDeserializer.
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });

        // RowStyle is registered as a known child element without a builder handler
        registerChildElementProcessor(new ChildElementProcessor("RowStyle", RowStyle.class));
    }

    protected TableHeaderStyle.Builder createBuilder(Object o)
    {
        // The builder starts empty and no cast is made on o, so unlike the variant deserializers
        // any object is accepted as context here.
        TableHeaderStyle.Builder result = TableHeaderStyle.builder();
        result.setContext(o);
        return result;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        // Always true, so a parent of any type passes this check.
        return true;
    }

    protected Class<?> getParentObjectClass()
    {
        // No single parent class is required, so none is reported.
        return null;
    }
}
