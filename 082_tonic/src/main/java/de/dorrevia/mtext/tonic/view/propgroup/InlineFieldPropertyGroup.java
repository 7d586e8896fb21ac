package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

/**
 * {@link PropertyGroup} for all inline field properties that are contained in styles of type VInlineField.
 *
 * @see InlineFieldProperties
 */
public interface InlineFieldPropertyGroup extends PropertyGroup {
    /**
     * @return field id
     */
    String getFieldId();

    /**
     * @return value set in the inline-field
     */
    String getValue();

    /**
     * @return type of field
     */
    InlineFieldType getFieldType();

    /**
     * @return suggestions
     */
    ValidationValue[] getSuggestions();

    /**
     * @return title if displayed in field
     */
    String getTitle();

    /**
     * @return radio group id
     */
    String getRadioGroupId();

    /**
     * @return value for radio button if it is selected
     */
    Object getRadioButtonValue();

    /**
     * @return DataNode related to this style
     */
    DataNode getDataNode();

    /**
     * @return format pattern of field
     */
    String getFormatPattern();

    /**
     * @return possible reasons for signature style
     */
    String[] getSignatureReasons();

    /**
     * @return whether the signature reason is optional
     */
    Boolean getSignatureReasonOptional();

    /**
     * Defines whether an inline field is allowed or disallowed.
     *
     * @return whether an inline field is allowed or disallowed.
     */
    Boolean isAllowed();

    /**
     * Format pattern that is used for displaying the value of a time field.
     *
     * @return format pattern for time field
     */
    String getTimeFormat();

    /**
     * @return whether the rendered content is shown directly or rendered within same label container
     */
    Boolean isLabelContainer();
}
