/*
 * Models the global PDF form events element, which sits in a section and has no children of its
 * own. It keeps no fields of its own, so every property read is answered by its style, and
 * getPropertyNames reports the global events property set. Instances are made through Builder,
 * which getBuilder, copying and undelete all obtain from the static builder method.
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
 * Contains global PDF events and actions
 <br>
 */
public class PDFFormEvents extends AbstractExternalObject<SectionElement, PDFFormEvents, PDFFormEventsStyle, Section> implements SectionChild<SectionElement, EmptyListElement>
{

    public PDFFormEvents(SectionElement parent)
    {
        super(parent);
    }

    @Override
    public Undelete<PDFFormEvents> createUndelete()
    {
        // Captures the element together with its current parent, so that UndeleteImpl can later
        // rebuild it.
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
        // No property is handled locally: each lookup goes straight to the style, including
        // lookups for properties outside getPropertyNames.
        return getStyle().getProperty(property);
    }


    private static class UndeleteImpl extends ContentElement.ContentElementUndeleteImpl<PDFFormEvents, Builder>
    {

        public UndeleteImpl(PDFFormEvents element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The undelete builder is created with a null parent, whereas getBuilder and
            // createCopyBuilder pass one.
            return PDFFormEvents.builder(null);
        }

        @Override
        protected void initializeBuilder(PDFFormEvents element, Builder builder)
        {
            super.initializeBuilder(element, builder);
        }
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

    public static class Builder extends ContentElement.Builder<PDFFormEvents, Builder, SectionElement>
    {
        private Builder(SectionElement parent)
        {
            super(parent);
        }

        @Override
        protected PDFFormEvents createInstance()
        {
            // mParent is the parent given to the Builder constructor, so the new element is
            // created under that section element.
            return new PDFFormEvents(mParent);
        }
    }
}
