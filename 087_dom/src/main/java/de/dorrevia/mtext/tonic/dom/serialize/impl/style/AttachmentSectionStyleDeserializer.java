/*
 * Reads an attachment section style from its serialized element form into an
 * AttachmentSectionStyle builder. The constructor fixes the element name.
 * initChildElementProcessors maps each expected child element name to a processor that hands the
 * decoded value to mBuilder, and createBuilder supplies that builder with the parent as its
 * context. Nested AttachmentSectionStyleVariant elements arrive inside a Variants wrapper and are
 * added one by one. Measurement, alignment and page values are parsed from text by property
 * converters, and any parent object is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageNumberStartConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.StretchConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer of {@link AttachmentSectionStyle} objects.
 *
 */
public class AttachmentSectionStyleDeserializer extends AbstractStyleDeserializer<AttachmentSectionStyle,
        AttachmentSectionStyle.Builder> {

    /**
     * Returns a new deserializer instance on every call rather than a shared one.
     */
    public static class Factory implements DeserializerFactory<AttachmentSectionStyle> {

        @Override
        public AttachmentSectionStyleDeserializer createDeserializer() {
            return new AttachmentSectionStyleDeserializer();
        }
    }

    /**
     * The element name passed here is the same one AttachmentSectionStyleSerializer writes, so
     * that serializer's output is read back by this class.
     */
    public AttachmentSectionStyleDeserializer() {
        super("AttachmentSectionStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Registers the base style deserializer's processors before the ones below, so the shared
        // style properties stay readable; leaving this call out would drop whatever the base class
        // registers.
        super.initChildElementProcessors();

        // Variants is only a wrapper element with its own processors. Each nested
        // AttachmentSectionStyleVariant inside it is deserialized and added to the outer builder,
        // matching the Variants iterable that the serializer writes.
        registerChildElementProcessor(new WrapperChildElementProcessor("Variants") {
            protected void initChildElementProcessors() {
                registerChildElementProcessor(new ChildElementProcessor<AttachmentSectionStyleVariant>(
                        "AttachmentSectionStyleVariant", AttachmentSectionStyleVariant.class) {
                    @Override
                    public void processDeserializedChild(final AttachmentSectionStyleVariant child) throws SerializationException {
                        // Called once per deserialized variant, so three nested variant elements
                        // lead to three addVariant calls.
                        mBuilder.addVariant(child);
                    }
                });
            }
        });
        // String, Boolean and object-valued elements such as this one keep the base processor's
        // default deserializer for the given class. Only the processors that override
        // createDeserializer parse their text through a converter.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(final String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PageLayouts>("PageLayouts", PageLayouts.class) {
            @Override
            public void processDeserializedChild(final PageLayouts child) throws SerializationException {
                mBuilder.setPageLayouts(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Integer>("PageNumberStart", Integer.class) {
            @Override
            public void processDeserializedChild(final Integer child) throws SerializationException {
                mBuilder.setPageNumberStart(child);
            }

            public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
                // ConverterDeserializer is used as a raw type, and the cast to raw Deserializer
                // lets it be returned as Deserializer<Integer> without a compile-time check.
                // PageNumberStartConverter must therefore produce Integer values for
                // setPageNumberStart to receive the right type.
                return (Deserializer) new ConverterDeserializer(new PageNumberStartConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<PageSide>("PageSide", PageSide.class) {
            @Override
            public void processDeserializedChild(final PageSide child) throws SerializationException {
                mBuilder.setPageSide(child);
            }

            public Deserializer<PageSide> createDeserializer(DeserializerContext context) throws SerializationException {
                // The same raw-type cast pattern applies here: PageSideConverter turns the element
                // text into the PageSide passed to setPageSide.
                return (Deserializer) new ConverterDeserializer(new PageSideConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<DuplexMode>("DuplexMode", DuplexMode.class) {
            @Override
            public void processDeserializedChild(final DuplexMode child) throws SerializationException {
                mBuilder.setDuplexMode(child);
            }

            public Deserializer<DuplexMode> createDeserializer(DeserializerContext context) throws SerializationException {
                // DuplexModeConverter parses the element text into the DuplexMode value given to
                // the builder.
                return (Deserializer) new ConverterDeserializer(new DuplexModeConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("EnforceLastBackPage", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setEnforceLastBackPage(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ResponsiveLayoutRef>("ResponsiveLayoutRef", ResponsiveLayoutRef.class) {
            @Override
            public void processDeserializedChild(final ResponsiveLayoutRef child) throws SerializationException {
                mBuilder.setResponsiveLayoutRef(child);
            }
        });
        // Width and Height share UnitValueConverter but are separate processors, so each element
        // name routes to its own setter.
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Width", UnitValue.class) {
            @Override
            public void processDeserializedChild(final UnitValue child) throws SerializationException {
                mBuilder.setWidth(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<UnitValue>("Height", UnitValue.class) {
            @Override
            public void processDeserializedChild(final UnitValue child) throws SerializationException {
                mBuilder.setHeight(child);
            }

            public Deserializer<UnitValue> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new UnitValueConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerWidth", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setFillContainerWidth(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("FillContainerHeight", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setFillContainerHeight(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Stretch>("Stretch", Stretch.class) {
            @Override
            public void processDeserializedChild(final Stretch child) throws SerializationException {
                mBuilder.setStretch(child);
            }

            public Deserializer<Stretch> createDeserializer(DeserializerContext context) throws SerializationException {
                // Stretch values are parsed from text by StretchConverter.
                return (Deserializer) new ConverterDeserializer(new StretchConverter());
            }
        });
        // Vertical and horizontal alignment both parse through AlignmentInParentConverter; only
        // the element name decides which setter receives the value.
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("VerticalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(final AlignmentInParent child) throws SerializationException {
                mBuilder.setVerticalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<AlignmentInParent>("HorizontalAlignment", AlignmentInParent.class) {
            @Override
            public void processDeserializedChild(final AlignmentInParent child) throws SerializationException {
                mBuilder.setHorizontalAlignment(child);
            }

            public Deserializer<AlignmentInParent> createDeserializer(DeserializerContext context) throws SerializationException {
                return (Deserializer) new ConverterDeserializer(new AlignmentInParentConverter());
            }
        });
        // RegionRef carries a string reference, while Region below carries a full Region object.
        // Both are registered and each calls its own setter, so this deserializer accepts either
        // element or both.
        registerChildElementProcessor(new ChildElementProcessor<String>("RegionRef", String.class) {
            @Override
            public void processDeserializedChild(final String child) throws SerializationException {
                mBuilder.setRegionRef(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Region>("Region", Region.class) {
            @Override
            public void processDeserializedChild(final Region child) throws SerializationException {
                mBuilder.setRegion(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Boolean>("OriginalPageSizes", Boolean.class) {
            @Override
            public void processDeserializedChild(final Boolean child) throws SerializationException {
                mBuilder.setOriginalPageSizes(child);
            }
        });
        // Registered with only a name and class and without a processDeserializedChild override,
        // so a StaticContainerStyle child is deserialized but this class passes nothing on to the
        // builder; the base processor's default handling applies. The raw type leaves the generic
        // parameter unchecked.
        registerChildElementProcessor(new ChildElementProcessor("StaticContainerStyle", StaticContainerStyle.class));
    }

    @Override
    protected AttachmentSectionStyle.Builder createBuilder(final Object parent) {
        // A new builder is made for each deserialized element. The parent is stored as its context
        // without any type check, in line with this style accepting any parent.
        final AttachmentSectionStyle.Builder result = AttachmentSectionStyle.builder();
        result.setContext(parent);
        return result;
    }

    /**
     * Returning null here pairs with checkParentObject always returning true: this style declares
     * no required parent type.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
