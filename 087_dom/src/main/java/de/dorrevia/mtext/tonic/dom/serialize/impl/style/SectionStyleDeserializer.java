/*
 * Reads a SectionStyle element into a SectionStyle.Builder. The constructor fixes the element
 * name, createBuilder makes a builder tied to the parent object, and initChildElementProcessors
 * maps each child element name to a processor. Typed processors pass their deserialized value
 * straight to the matching builder setter. Three of them supply a converter-backed deserializer of
 * their own. Nested container and PDF styles are registered without handlers of their own, and any
 * parent object is accepted.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageNumberStartConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for {@code SectionStyle} element
 *
 */
public class SectionStyleDeserializer extends AbstractStyleDeserializer<SectionStyle, SectionStyle.Builder> {

    /**
     * Factory for {@code SectionStyleDeserializer}
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionStyle> {

        /**
         * Returns a new deserializer on every call rather than a shared instance.
         */
        @Override
        public SectionStyleDeserializer createDeserializer() {
            return new SectionStyleDeserializer();
        }
    }

    /**
     * Creates a new instance
     */
    public SectionStyleDeserializer() {
        // The element name given to the base class matches the one SectionStyleSerializer passes
        // to its own base.
        super("SectionStyle");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs first so the processors registered by the base style deserializer stay in place
        // alongside the section-specific ones added below.
        super.initChildElementProcessors();

        // Each processor pairs an element name with the Java type its content is read as, and
        // processDeserializedChild stores the resulting value on the builder being filled.
        registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setAdditionalCssClasses(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageLayouts>("PageLayouts", PageLayouts.class) {
            @Override
            public void processDeserializedChild(PageLayouts child) throws SerializationException {
                mBuilder.setPageLayouts(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Integer>("PageNumberStart", Integer.class) {
            @Override
            public void processDeserializedChild(Integer child) throws SerializationException {
                mBuilder.setPageNumberStart(child);
            }

            // Replaces how this child is read: a ConverterDeserializer wrapping
            // PageNumberStartConverter produces the Integer instead of the processor's own choice
            // for Integer.class.
            public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
                return new ConverterDeserializer<>(new PageNumberStartConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<PageSide>("PageSide", PageSide.class) {
            @Override
            public void processDeserializedChild(PageSide child) throws SerializationException {
                mBuilder.setPageSide(child);
            }

            // Same pattern as PageNumberStart: PageSideConverter turns the element content into a
            // PageSide.
            public Deserializer<PageSide> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<>(new PageSideConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<DuplexMode>("DuplexMode", DuplexMode.class) {
            @Override
            public void processDeserializedChild(DuplexMode child) throws SerializationException {
                mBuilder.setDuplexMode(child);
            }

            // DuplexModeConverter likewise turns the element content into a DuplexMode.
            public Deserializer<DuplexMode> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                return new ConverterDeserializer<>(new DuplexModeConverter());
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<Boolean>("EnforceLastBackPage", Boolean.class) {
            @Override
            public void processDeserializedChild(Boolean child) throws SerializationException {
                // The Boolean is passed to the setter as it arrives, and no default is applied
                // here.
                mBuilder.setEnforceLastBackPage(child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<ResponsiveLayoutRef>("ResponsiveLayoutRef", ResponsiveLayoutRef.class) {
            @Override
            public void processDeserializedChild(ResponsiveLayoutRef child) throws SerializationException {
                mBuilder.setResponsiveLayoutRef(child);
            }
        });

        // These raw-typed processors override nothing, so both reading and handling of each nested
        // style are left to ChildElementProcessor's own methods.
        registerChildElementProcessor(new ChildElementProcessor("EndnoteContainerStyle", EndnoteContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("FootnoteContainerStyle", FootnoteContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("ContainerStyle", ContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("OptionalContainerStyle", OptionalContainerStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("PDFFormEventsStyle", PDFFormEventsStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("PDFRadioGroupStyle", PDFRadioGroupStyle.class));
        registerChildElementProcessor(new ChildElementProcessor("StaticContainerStyle", StaticContainerStyle.class));
    }

    @Override
    protected SectionStyle.Builder createBuilder(Object parent) {
        // Records the parent object, which may be of any type, as the builder's context.
        SectionStyle.Builder result = SectionStyle.builder();
        result.setContext(parent);
        return result;
    }

    protected Class<?> getParentObjectClass() {
        // No parent class is required, and with checkParentObject returning true for every
        // argument, a section style can be read under any parent object.
        return null;
    }

    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
