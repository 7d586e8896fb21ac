/*
 * Rebuilds a Section from serialized input. createBuilder starts a Section.Builder tied to the
 * parent DocumentElement. deserializeAttributes reads the inherited attributes plus a localizable
 * title. initChildElementProcessors maps each child element name to the class it is read as.
 * Footnote and endnote containers and the style go to dedicated builder setters, while every other
 * registered child carries no override and relies on the inherited processor behaviour. The parent
 * check methods accept only DocumentElement, the same type createBuilder casts to.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the public element <code>Section</code>.
 *
 */
public class SectionDeserializer extends AbstractSectionDeserializer<Section, Section.Builder> {

    /**
     * Returns a new SectionDeserializer on every call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Section> {

        @Override
        public SectionDeserializer createDeserializer() {
            return new SectionDeserializer();
        }
    }

    public SectionDeserializer() {
        super("Section");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws SerializationException {
        // The inherited attributes are read before the title. The title uses the attribute name
        // "title" and a LocalizableConverter, the same pair SectionSerializer writes with.
        super.deserializeAttributes(input, context);
        mBuilder.setTitle( new LocalizableConverter().deconvert("title", input));
    }

    @Override
    protected void initChildElementProcessors() {
        // The superclass registers its processors first, and the ones added below extend that set.
        super.initChildElementProcessors();

        // FootnoteContainer, EndnoteContainer and Style are passed to set methods on the builder
        // instead of being registered as plain children.
        registerChildElementProcessor(
            new ChildElementProcessor<FootnoteContainer>("FootnoteContainer", FootnoteContainer.class) {
                @Override
                public void processDeserializedChild(final FootnoteContainer child) throws SerializationException {
                    mBuilder.setFootnoteContainer(child);
                }
            }
        );
        registerChildElementProcessor(
            new ChildElementProcessor<EndnoteContainer>("EndnoteContainer", EndnoteContainer.class) {
                @Override
                public void processDeserializedChild(final EndnoteContainer child) throws SerializationException {
                    mBuilder.setEndnoteContainer(child);
                }
            }
        );
        registerChildElementProcessor(
            new ChildElementProcessor<SectionStyle>( "Style", SectionStyle.class) {
                @Override
                public void processDeserializedChild(final SectionStyle child) throws SerializationException {
                    mBuilder.setStyle(child);
                }
            }
        );
        // From here on, each processor supplies only the element name and target class, with no
        // processDeserializedChild override. What happens to these children is therefore decided
        // by the inherited ChildElementProcessor.
        registerChildElementProcessor(
            new ChildElementProcessor<Container>( "Container", Container.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<SectionExtensionDef>( "SectionExtensionDef", SectionExtensionDef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<OptionalContainer>( "OptionalContainer", OptionalContainer.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<SectionPartRef>(  "SectionPartRef", SectionPartRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<SectionPart>( "SectionPart", SectionPart.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<SectionPartSelector>(  "SectionPartSelector", SectionPartSelector.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<PDFFormEvents>("PDFFormEvents", PDFFormEvents.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<PDFRadioGroup>("PDFRadioGroup", PDFRadioGroup.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<StaticContainer>("StaticContainer", StaticContainer.class)
        );
    }

    @Override
    protected Section.Builder createBuilder(final Object parent) {
        // The cast throws ClassCastException if the parent is not a DocumentElement;
        // checkParentObject tests the same type.
        return Section.builder((DocumentElement) parent);
    }

    /*---------------------------------------------------------------------------------------------------------------------------
     * Validation
     *-------------------------------------------------------------------------------------------------------------------------*/

    protected Class<?> getParentObjectClass() {
        // Names DocumentElement as the required parent type, consistent with checkParentObject and
        // the cast in createBuilder.
        return DocumentElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        // Returns false for null, because instanceof is false for null.
        return parent instanceof DocumentElement;
    }

}
