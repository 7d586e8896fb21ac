/*
 * Reads a TableHeaderStyleVariant element into a TableHeaderStyleVariant.Builder that
 * createBuilder starts from the enclosing TableHeaderStyle. initChildElementProcessors adds, after
 * the base processors, one processor per box property, and each processDeserializedChild forwards
 * its parsed value to one builder setter. checkParentObject and getParentObjectClass both demand a
 * TableHeaderStyle parent, matching the cast in createBuilder. The Factory returns a fresh
 * deserializer on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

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

public class TableHeaderStyleVariantDeserializer extends AbstractStyleVariantDeserializer<TableHeaderStyleVariant, TableHeaderStyleVariant.Builder>
{
    public static class Factory implements DeserializerFactory<TableHeaderStyleVariant>
    {
        public TableHeaderStyleVariantDeserializer createDeserializer()
        {
            return new TableHeaderStyleVariantDeserializer();
        }
    }

    public TableHeaderStyleVariantDeserializer()
    {
        // The element name matches the one TableHeaderStyleVariantSerializer writes and the one
        // the Variants wrapper in TableHeaderStyleDeserializer expects.
        super("TableHeaderStyleVariant");
    }

    protected void initChildElementProcessors()
    {
        // Must run before the registrations below so the processors of the base variant
        // deserializer are present too; omitting it would drop those inherited elements.
        super.initChildElementProcessors();

        // Each processor pairs an element name with its value class, and processDeserializedChild
        // puts the parsed value on the builder in mBuilder, so a repeated element calls the same
        // setter again.
        registerChildElementProcessor(new ChildElementProcessor<Color>("BackgroundColor", Color.class) {
            public void processDeserializedChild(Color value) throws SerializationException
            {
                mBuilder.setBackgroundColor(value);
            }

            // Color is converted from string, so we must specify that
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<Color>(new ColorConverter());
            }
        });

        // Margin and Padding are both read as Indents; only the element name and the target setter
        // differ.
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

        // SpaceBefore and SpaceAfter both parse as Spacing and go to separate setters.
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

            // The value comes from a BackgroundThroughSpacingConverter inside a
            // ConverterDeserializer, replacing the deserializer the base processor would create
            // for the class.
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException
            {
                return new ConverterDeserializer<BackgroundThroughSpacing>(new BackgroundThroughSpacingConverter());
            }
        });
    }

    protected TableHeaderStyleVariant.Builder createBuilder(Object o)
    {
        // Casts the parent to TableHeaderStyle before starting the builder from it, so a non-null
        // parent of another type throws ClassCastException here; checkParentObject tests for that
        // case up front.
        return TableHeaderStyleVariant.builder((TableHeaderStyle) o);
    }

    protected boolean checkParentObject(Object parentObject)
    {
        // False for null and for any object that is not a TableHeaderStyle.
        return parentObject instanceof TableHeaderStyle;
    }

    protected Class<?> getParentObjectClass()
    {
        return TableHeaderStyle.class;
    }
}
