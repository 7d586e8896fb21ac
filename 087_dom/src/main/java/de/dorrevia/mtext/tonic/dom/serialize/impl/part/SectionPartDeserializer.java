package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;

/**
 * Custom deserializer implementation for the corresponding DOM class.
 */
public class SectionPartDeserializer extends PartDeserializer<SectionPart, SectionPart.Builder> {

    /**
     * The class provides the deserialize method for the corresponding object.
     */
    public static class Factory implements DeserializerFactory<SectionPart> {

        @Override
        public SectionPartDeserializer createDeserializer() {
            return new SectionPartDeserializer();
        }

    }

    /**
     * The element name must match the one the section part serializer writes.
     */
    public SectionPartDeserializer() {
        super("SectionPart");
    }


    /**
     * These are the child elements a section part accepts beyond those of the base class. They
     * include the PDF form events, the radio groups and the three container kinds. Nested
     * SectionPart, SectionPartRef and SectionPartSelector make sections recursive. An element
     * whose name is not registered here is not handed to the builder.
     */
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<SectionExtensionDef>("SectionExtensionDef", SectionExtensionDef.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainer>("OptionalContainer", OptionalContainer.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>("SectionPartRef", SectionPartRef.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart", SectionPart.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>("SectionPartSelector", SectionPartSelector.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<PDFFormEvents>("PDFFormEvents", PDFFormEvents.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroup>("PDFRadioGroup", PDFRadioGroup.class));
        // enable that the builder accepts the deserialized child object(s)
        registerChildElementProcessor(new ChildElementProcessor<StaticContainer>("StaticContainer", StaticContainer.class));
    }

    /**
     * The parent is cast to SectionElement without a check. It must stay in step with
     * getParentObjectClass and checkParentObject, or a wrong parent throws ClassCastException.
     */
    protected SectionPart.Builder createBuilder(Object parent) {
        return SectionPart.builder((SectionElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return SectionElement.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof SectionElement;
    }

}
