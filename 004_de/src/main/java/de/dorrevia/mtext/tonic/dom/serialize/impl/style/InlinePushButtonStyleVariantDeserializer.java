/*
 * Builds an InlinePushButtonStyleVariant from a serialized element by filling a builder that is
 * tied to the parent InlinePushButtonStyle. The constructor hands the base class a name, and
 * initChildElementProcessors maps each child element name to a processor whose only job is to pass
 * the deserialized value to one setter on the inherited mBuilder field. Processors for colors,
 * alignments, sizes, stretch and background-through-spacing supply their own ConverterDeserializer
 * wrapping a type-specific converter. The rest leave deserializer creation to
 * ChildElementProcessor. The parent hooks at the end limit the variant to an InlinePushButtonStyle
 * parent and build the builder from that parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacingConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The two type arguments are the finished variant and its Builder, so mBuilder in the processors
 * below is typed as InlinePushButtonStyleVariant.Builder and its setters can be called without
 * casts.
 */
public class InlinePushButtonStyleVariantDeserializer extends AbstractStyleVariantDeserializer<InlinePushButtonStyleVariant, InlinePushButtonStyleVariant.Builder> {
    /**
     * Each createDeserializer call returns a new instance, so every variant element is read with
     * its own processors and its own builder state rather than a shared one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<InlinePushButtonStyleVariant> {
        @Override
        public InlinePushButtonStyleVariantDeserializer createDeserializer() {
            return new InlinePushButtonStyleVariantDeserializer();
        }
    }

    public InlinePushButtonStyleVariantDeserializer() {
        // The name given to the base class is the same string as the produced type's simple name;
        // keep them in step if either is renamed.
        super("InlinePushButtonStyleVariant");
    }

    @Override
    protected void initChildElementProcessors() {
        // Calling super first keeps every processor the base style-variant deserializer registers;
        // leaving it out would drop those children while the ones below still worked.
        super.initChildElementProcessors();

        // Color children are parsed through ColorConverter inside a ConverterDeserializer, so the
        // element's value is turned into a Color before processDeserializedChild hands it to the
        // builder.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("BackgroundColor", Color.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // Margin and Padding both carry Indents and do not override createDeserializer, so the
        // default ChildElementProcessor creation is used. Only the element name decides which of
        // the two setters receives the value.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Margin", Indents.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setMargin(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Indents>("Padding", Indents.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Indents child) throws SerializationException {
                mBuilder.setPadding(child);
            }
        });
        // Border also relies on the default deserializer creation, here for the Borders type.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Borders>("Border", Borders.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Borders child) throws SerializationException {
                mBuilder.setBorder(child);
            }
        });
        // SpaceBefore and SpaceAfter share the Spacing type; as with Margin and Padding, the
        // registered name alone routes the value to the right builder setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceBefore", Spacing.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceBefore(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Spacing>("SpaceAfter", Spacing.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Spacing child) throws SerializationException {
                mBuilder.setSpaceAfter(child);
            }
        });
        // BackgroundThroughSpacing is read through its own converter, the same pattern as the
        // color children.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<BackgroundThroughSpacing>("BackgroundThroughSpacing", BackgroundThroughSpacing.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(BackgroundThroughSpacing child) throws SerializationException {
                mBuilder.setBackgroundThroughSpacing(child);
            }

            @Override
            public Deserializer<BackgroundThroughSpacing> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new BackgroundThroughSpacingConverter());
            }
        });

        // Width and Height each build a fresh UnitValueConverter every time createDeserializer
        // runs, so no converter instance is shared between the two children or between calls.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Width", UnitValue.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<UnitValue>("Height", UnitValue.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            @Override
            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new UnitValueConverter());
            }
        });
        // The two fill flags arrive as boxed Boolean values and are forwarded unchanged; there is
        // no converter override, so the default deserializer decides how the text becomes a
        // Boolean.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerWidth(child);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                mBuilder.setFillContainerHeight(child);
            }
        });
        // Stretch values go through StretchConverter before reaching setStretch.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Stretch>("Stretch", Stretch.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            @Override
            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new StretchConverter());
            }
        });
        // VerticalAlignment and HorizontalAlignment use the same AlignmentInParent type and the
        // same converter. Exchanging the two names would silently swap the axes, because nothing
        // else tells the values apart.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            @Override
            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new AlignmentInParentConverter());
            }
        });
        // The three Active* colors are read exactly like BackgroundColor and differ only in
        // element name and target setter.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("ActiveColor", Color.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setActiveColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("ActiveBorderColor", Color.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setActiveBorderColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Color>("ActiveBackgroundColor", Color.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(Color child) throws SerializationException {
                mBuilder.setActiveBackgroundColor(child);
            }

            @Override
            public Deserializer<Color> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new ColorConverter());
            }
        });
        // HTMLEvents has no converter override and is built by the default deserializer for its
        // type before being set on the builder.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<HTMLEvents>("HTMLEvents", HTMLEvents.class) { // $NON-NLS-1$
            @Override
            public void processDeserializedChild(HTMLEvents child) throws SerializationException {
                mBuilder.setHTMLEvents(child);
            }
        });
    }

    @Override
    protected InlinePushButtonStyleVariant.Builder createBuilder(Object parent) {
        // The cast throws ClassCastException for any parent that is not an InlinePushButtonStyle.
        // checkParentObject tests that same type, and the builder is created from the parent so
        // the variant is bound to it.
        return InlinePushButtonStyleVariant.builder((InlinePushButtonStyle) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // Returns the same class that checkParentObject tests and createBuilder casts to; all
        // three must name the same type or the parent checks and the cast would disagree.
        return InlinePushButtonStyle.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        // instanceof is false for null, so a missing parent is rejected here just like a parent of
        // the wrong type.
        return parent instanceof InlinePushButtonStyle;
    }

}
