/*
 * Represents the global event handler settings of a PDF form as a section child element whose
 * values live entirely in its PDFFormEventsStyle. Instances are created and copied through
 * builders: builder, getBuilder and createCopyBuilder each return a new Builder for the given
 * parent, and the undelete path builds one with a null parent. Property lookups go straight to the
 * style, and the property names are the fixed PDFGlobalEventsProperties.ALL array.
 */
package de.dorrevia.mtext.tonic.dom.pdf;

import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsProperties;

/**
 * Element holding the global event handler properties of a PDF form.
 */

public class PDFFormEvents
        extends AbstractExternalObject<SectionElement, PDFFormEvents, PDFFormEventsStyle, Section>
        implements SectionChild<SectionElement, EmptyListElement>
{
    /**
     * Builder that ContentElement uses to create instances; its constructor is private, so other
     * code obtains one through builder or getBuilder.
     */
    public static class Builder
        extends ContentElement.Builder<PDFFormEvents, Builder, SectionElement>
    {
        private Builder(SectionElement parent)
        {
            super(parent);
        }


        @Override
        protected PDFFormEvents createInstance()
        {
            // mParent is the parent given to the builder, which is null when the builder comes
            // from UndeleteImpl.
            return new PDFFormEvents(mParent);
        }
    }


    private static class UndeleteImpl
        extends ContentElement.ContentElementUndeleteImpl<PDFFormEvents, Builder>
    {
        public UndeleteImpl(PDFFormEvents element, Element parent)
        {
            super(element, parent);
        }


        @Override
        protected Builder createBuilder()
        {
            // Uses a null parent here; the parent of the deleted element is the one passed to the
            // superclass constructor.
            return builder(null);
        }


        @Override
        protected void initializeBuilder(PDFFormEvents element, Builder builder)
        {
            // Adds nothing to the inherited initialization, because this element keeps no fields
            // outside its style.
            super.initializeBuilder(element, builder);
        }
    }


    public PDFFormEvents(SectionElement parent)
    {
        super(parent);
    }


    @Override
    public Undelete<PDFFormEvents> createUndelete()
    {
        // Captures the current parent so the undelete object knows which element this one belonged
        // to.
        return new UndeleteImpl(this, getParent());
    }


    @Override
    public Class<PDFFormEventsStyle> getStyleType()
    {
        return PDFFormEventsStyle.class;
    }


    @Override
    protected PDFFormEventsStyle createEmptyStyle()
    {
        // The empty style is bound to this element through setElement.
        return PDFFormEventsStyle.builder().setElement(this).build();
    }


    @Override
    public Property[] getPropertyNames()
    {
        return PDFGlobalEventsProperties.ALL;
    }


    @Override
    public <T> T getProperty(Property<T, ?> property)
    {
        // No property is kept in a field, so every lookup is answered by the style.
        return getStyle().getProperty(property);
    }


    @Override
    public Builder getBuilder(SectionElement parent)
    {
        return builder(parent);
    }


    public static Builder builder(SectionElement parent)
    {
        return new Builder(parent);
    }


    @Override
    protected Builder createCopyBuilder(SectionElement parent)
    {
        return builder(parent);
    }
}
