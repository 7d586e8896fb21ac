/*
 * Models a radio button group of a PDF form as a section child whose name and localizable
 * description are held in fields, while all other properties live in its PDFRadioGroupStyle.
 * getProperty routes the NAME and DESCRIPTION properties to those fields and everything else to
 * the style, and getPropertyNames returns both property groups merged into one array built once
 * when the class loads. The fields are written in two ways: directly by the Builder while an
 * instance is built or copied, and through setName and setDescription, which go through
 * setProperty with a PropertySetter and return an Operation.
 */
package de.dorrevia.mtext.tonic.dom.pdf;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.AbstractExternalObject;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.pdf.propgroup.PDFRadioGroupPropertiesGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio button group.
 */
public class PDFRadioGroup
        extends AbstractExternalObject<SectionElement, PDFRadioGroup, PDFRadioGroupStyle, Section>
        implements SectionChild<SectionElement, EmptyListElement>
{
    public static class Builder
        extends ContentElement.Builder<PDFRadioGroup, Builder, SectionElement>
    {

        private Builder(SectionElement parent)
        {
            super(parent);
        }


        @Override
        protected PDFRadioGroup createInstance()
        {
            return new PDFRadioGroup(mParent);
        }


        /**
         * Writes the field of the instance under construction directly, with no Operation, unlike
         * PDFRadioGroup.setName.
         */
        public void setName(String name)
        {
            getBuiltInstance().mName = name;
        }


        public void setDescription(Localizable description)
        {
            getBuiltInstance().mDescription = description;
        }


        @Override
        public Builder copyFrom(PDFRadioGroup instanceToCopy)
        {
            // The inherited copy runs first; name and description are then assigned as references,
            // so the copy shares the same Localizable object as the source.
            super.copyFrom(instanceToCopy);

            setName(instanceToCopy.mName);
            setDescription(instanceToCopy.mDescription);

            return this;
        }
    }


    private static class UndeleteImpl
        extends ContentElement.ContentElementUndeleteImpl<PDFRadioGroup, Builder>
    {
        public UndeleteImpl(PDFRadioGroup element, Element parent)
        {
            super(element, parent);
        }


        @Override
        protected Builder createBuilder()
        {
            // Null parent, as in the other undelete builders; the parent is held by the
            // superclass.
            return builder(null);
        }


        @Override
        protected void initializeBuilder(PDFRadioGroup element, Builder builder)
        {
            super.initializeBuilder(element, builder);
        }
    }


    /**
     * Union of the group properties and the style properties, with the group entries first.
     */
    private static final Property[] ALL_PROPERTIES;
    static
    {
        List<Property> all = new ArrayList<Property>();
        all.addAll(Arrays.asList(PDFRadioGroupPropertiesGroupProperties.ALL));
        all.addAll(Arrays.asList(PDFRadioGroupProperties.ALL));

        ALL_PROPERTIES = all.toArray(new Property[all.size()]);
    }

    protected String mName;

    protected Localizable mDescription;


    public PDFRadioGroup(SectionElement parent)
    {
        super(parent);
    }


    public String getName()
    {
        return mName;
    }


    public Localizable getDescription()
    {
        return mDescription;
    }


    public String getDescription(Language language)
    {
        // A missing description yields an empty string; otherwise the Localizable supplies the
        // value for the given language.
        return mDescription == null ? "" : mDescription.getValue(language);
    }


    @Override
    public Undelete<PDFRadioGroup> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }


    @Override
    public Class<PDFRadioGroupStyle> getStyleType()
    {
        return PDFRadioGroupStyle.class;
    }


    @Override
    protected PDFRadioGroupStyle createEmptyStyle()
    {
        return PDFRadioGroupStyle.builder().setElement(this).build();
    }


    @Override
    public Property[] getPropertyNames()
    {
        return ALL_PROPERTIES;
    }


    @Override
    public <T> T getProperty(Property<T, ?> property)
    {
        // NAME and DESCRIPTION are answered from the fields, so the style is never asked for them;
        // the unchecked casts rely on the requested property's type being String or Localizable
        // respectively.
        if(PDFRadioGroupPropertiesGroupProperties.NAME.equals(property))
        {
            return (T) mName;
        }
        else if(PDFRadioGroupPropertiesGroupProperties.DESCRIPTION.equals(property))
        {
            return (T) mDescription;
        }
        else
        {
            return getStyle().getProperty(property);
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


    /**
     * Key reported by NAME_SETTER, taken from the NAME property so that the field, the setter and
     * getProperty share one name.
     */
    public static final String PDF_RADIO_GROUP_NAME_PROPERTY = PDFRadioGroupPropertiesGroupProperties.NAME.getName();
    /**
     * Setter passed to setProperty; it writes the field on the given element, so setProperty can
     * change the name without knowing the field.
     */
    private static final AbstractElement.PropertySetter<PDFRadioGroup, String> NAME_SETTER = new AbstractElement.PropertySetter<PDFRadioGroup, String>()
    {
        @Override
        public void setProperty(PDFRadioGroup element, String value)
        {
            element.mName = value;
        }


        @Override
        public String getPropertyName()
        {
            return PDF_RADIO_GROUP_NAME_PROPERTY;
        }
    };


    public Operation setName(String name)
    {
        // Hands both the current name and the new one to setProperty, whose Operation is returned
        // to the caller.
        return setProperty(mName, name, NAME_SETTER);
    }


    public static final String PDF_RADIO_GROUP_DESCRIPTION_PROPERTY = PDFRadioGroupPropertiesGroupProperties.DESCRIPTION
            .getName();
    private static final AbstractElement.PropertySetter<PDFRadioGroup, Localizable> DESCRIPTION_SETTER = new AbstractElement.PropertySetter<PDFRadioGroup, Localizable>()
    {
        @Override
        public void setProperty(PDFRadioGroup element, Localizable value)
        {
            element.mDescription = value;
        }


        @Override
        public String getPropertyName()
        {
            return PDF_RADIO_GROUP_DESCRIPTION_PROPERTY;
        }
    };


    public Operation setDescription(Localizable description)
    {
        // Same pattern as setName, applied to the Localizable description.
        return setProperty(mDescription, description, DESCRIPTION_SETTER);
    }

}
