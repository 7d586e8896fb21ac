/*
 * Rebuilds a Section using a Section.Builder bound to the enclosing DocumentElement.
 * deserializeAttributes lets the base class read its attributes, then reads the title through a
 * LocalizableConverter, mirroring SectionSerializer's multi-attribute write.
 * initChildElementProcessors adds section-specific child names on top of the base ones.
 * FootnoteContainer, EndnoteContainer and Style are stored through builder setters, while
 * containers, parts, PDF form items and extension definitions take the processor's default
 * handling. The parent type is named in createBuilder, getParentObjectClass and checkParentObject,
 * which must stay in agreement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SectionDeserializer extends AbstractSectionDeserializer<Section, Section.Builder> {
    /**
     * Each call returns a new SectionDeserializer.
     */
    public static class Factory implements DeserializerFactory<Section> {
        public SectionDeserializer createDeserializer() {
            return new SectionDeserializer();
        }
    }

    public SectionDeserializer() {
        super("Section");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws SerializationException {
        // super runs first, so the base attributes are read before the title.
        super.deserializeAttributes(input, context);

        // A new converter is made per call. deconvert reads "title" from the input, the same
        // attribute name SectionSerializer passes when writing it.
        final LocalizableConverter converter = new LocalizableConverter();
        mBuilder.setTitle(converter.deconvert("title", input));
    }

    @Override
    protected void initChildElementProcessors() {
        // Keeps the base class's processors; the section-specific names below are added to them.
        super.initChildElementProcessors();

        // The footnote and endnote containers each go to their own builder slot. SectionSerializer
        // writes them under these names, before Style and the children.
        registerChildElementProcessor(new ChildElementProcessor<FootnoteContainer>("FootnoteContainer",
                FootnoteContainer.class) {
            public void processDeserializedChild(final FootnoteContainer deserializedChild) throws SerializationException {
                mBuilder.setFootnoteContainer(deserializedChild);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<EndnoteContainer>("EndnoteContainer",
                EndnoteContainer.class) {
            public void processDeserializedChild(final EndnoteContainer deserializedChild) throws SerializationException {
                mBuilder.setEndnoteContainer(deserializedChild);
            }
        });
        // Style is stored through setStyle and pairs with the "Style" element SectionSerializer
        // writes from getStyle.
        registerChildElementProcessor(new ChildElementProcessor<SectionStyle>("Style", SectionStyle.class) {
            public void processDeserializedChild(final SectionStyle deserializedChild) throws SerializationException {
                mBuilder.setStyle(deserializedChild);
            }
        });
        // The remaining names use the processor's default handling, each typed by its class. An
        // element whose name appears neither here nor in the base registration gets no processor
        // from this class.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionExtensionDef>("SectionExtensionDef", SectionExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<OptionalContainer>("OptionalContainer", OptionalContainer.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionPartRef>("SectionPartRef", SectionPartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart", SectionPart.class));
        registerChildElementProcessor(new ChildElementProcessor<SectionPartSelector>("SectionPartSelector", SectionPartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<PDFFormEvents>("PDFFormEvents", PDFFormEvents.class));
        registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroup>("PDFRadioGroup", PDFRadioGroup.class));
        registerChildElementProcessor(new ChildElementProcessor<StaticContainer>("StaticContainer", StaticContainer.class));
    }

    @Override
    protected Section.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException when the parent is not a DocumentElement, the same
        // type test checkParentObject applies.
        return Section.builder((DocumentElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return DocumentElement.class;
    }

    @Override
    protected boolean checkParentObject(final Object parent) {
        return parent instanceof DocumentElement;
    }
}
