/*
 * Models a PDF radio button group placed in a section. Its name and localizable description are
 * plain fields, and a style carries every other property. getProperty answers those two
 * field-backed properties itself and passes all others to the style, while getPropertyNames lists
 * both property sets together. Edits on a live element go through setName and setDescription,
 * which hand the old value, the new value and a matching PropertySetter to setProperty. Builder
 * instead writes the fields straight into the instance it is building, and copyFrom carries them
 * over after the base copy.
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
 * Radio button group of PDF forms.
 */
public class PDFRadioGroup extends AbstractExternalObject<SectionElement, PDFRadioGroup, PDFRadioGroupStyle, Section> implements SectionChild<SectionElement, EmptyListElement>
{
    /**
     * Lists the name and description properties first, then the style properties; getPropertyNames
     * returns this same array on every call.
     */
    private static final Property[] ALL_PROPERTIES;

    static
    {
        final List<Property> all = new ArrayList<>();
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

    /**
     * Retrieves name of PDFRadioGroup.
     *
     * @return String
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Retrieves description of PDFRadioGroup.
     *
     * @return Localizable
     */
    public Localizable getDescription()
    {
        return mDescription;
    }

    /**
     * Retrieves description of PDFRadioGroup for the specified language.
     *
     * @param language Language
     * @return String
     */
    public String getDescription(Language language)
    {
        // A missing description yields an empty string rather than null; otherwise the Localizable
        // supplies the text for the given language.
        return mDescription == null ? "" : mDescription.getValue(language);
    }

    @Override
    public Undelete<PDFRadioGroup> createUndelete()
    {
        return new PDFRadioGroup.UndeleteImpl(this, getParent());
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
        // Properties are matched with equals, so name and description are read from the fields and
        // never from the style. The unchecked cast relies on the property's value type being
        // String or Localizable respectively.
        if (PDFRadioGroupPropertiesGroupProperties.NAME.equals(property))
            return (T) mName;
        if (PDFRadioGroupPropertiesGroupProperties.DESCRIPTION.equals(property))
            return (T) mDescription;
        return getStyle().getProperty(property);
    }


    private static class UndeleteImpl extends ContentElement.ContentElementUndeleteImpl<PDFRadioGroup, PDFRadioGroup.Builder>
    {

        public UndeleteImpl(PDFRadioGroup element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected PDFRadioGroup.Builder createBuilder()
        {
            // The undelete builder is created without a parent.
            return PDFRadioGroup.builder(null);
        }

        @Override
        protected void initializeBuilder(PDFRadioGroup element, PDFRadioGroup.Builder builder)
        {
            super.initializeBuilder(element, builder);
        }
    }

    @Override
    public PDFRadioGroup.Builder getBuilder(SectionElement parent)
    {
        return builder(parent);
    }

    public static PDFRadioGroup.Builder builder(SectionElement parent)
    {
        return new PDFRadioGroup.Builder(parent);
    }

    @Override
    protected PDFRadioGroup.Builder createCopyBuilder(SectionElement parent)
    {
        return builder(parent);
    }

    public static class Builder extends ContentElement.Builder<PDFRadioGroup, Builder, SectionElement>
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
         * Sets the name of the built instance.
         *
         * @param name String
         *             Name
         */
        public void setName(String name)
        {
            // Assigns the field directly, so no Operation is produced, unlike the element method
            // of the same name.
            getBuiltInstance().mName = name;
        }

        /**
         * Sets the description of the built instance.
         *
         * @param description Localizable
         *                    Description
         */
        public void setDescription(Localizable description)
        {
            getBuiltInstance().mDescription = description;
        }


        @Override
        public PDFRadioGroup.Builder copyFrom(PDFRadioGroup instanceToCopy)
        {
            // The base copy runs first. Then name and description are taken from the source's
            // fields, and the same Localizable reference is passed on.
            super.copyFrom(instanceToCopy);
            setName(instanceToCopy.mName);
            setDescription(instanceToCopy.mDescription);
            return this;
        }
    }

    /**
     * When setProperty runs it, this setter writes a name into the given element; it reports the
     * NAME property's name as its property name.
     */
    private static final AbstractElement.PropertySetter NAME_SETTER = new AbstractElement.PropertySetter<PDFRadioGroup, String>()
    {
        @Override
        public void setProperty(PDFRadioGroup element, String value)
        {
            element.mName = value;
        }

        @Override
        public String getPropertyName()
        {
            // The constant is declared further down, but it is read only when this method is
            // called, after class initialization has assigned it.
            return PDFRadioGroup.PDF_RADIO_GROUP_NAME_PROPERTY;
        }
    };

    /**
     * Name of the name property.
     */
    public static final String PDF_RADIO_GROUP_NAME_PROPERTY = PDFRadioGroupPropertiesGroupProperties.NAME.getName();

    public Operation setName(String name)
    {
        // Passes the current name along with the new one, and NAME_SETTER performs the write;
        // returns whatever Operation setProperty builds.
        return setProperty(mName, name, NAME_SETTER);
    }

    private static final AbstractElement.PropertySetter DESCRIPTION_SETTER = new AbstractElement.PropertySetter<PDFRadioGroup, Localizable>()
    {
        @Override
        public void setProperty(PDFRadioGroup element, Localizable value)
        {
            element.mDescription = value;
        }

        @Override
        public String getPropertyName()
        {
            return PDFRadioGroup.PDF_RADIO_GROUP_DESCRIPTION_PROPERTY;
        }
    };

    /**
     * Name of the description property.
     */
    public static final String PDF_RADIO_GROUP_DESCRIPTION_PROPERTY = PDFRadioGroupPropertiesGroupProperties.DESCRIPTION.getName();

    public Operation setDescription(Localizable description)
    {
        // Follows the same pattern as setName: the current Localizable, the new one and
        // DESCRIPTION_SETTER go to setProperty.
        return setProperty(mDescription, description, DESCRIPTION_SETTER);
    }



}
