package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

/**
 * Accessor for inline field properties that are contained in styles of type VInlineField.
 */
public interface InlineFieldProperties {
    /**
     * Every property below passes "InlineFieldPropertyGroup" as a literal rather than this
     * constant, so the two must be kept identical by hand when either changes.
     */
    String ID = "InlineFieldPropertyGroup";

    /**
     * Field ID that may be used during handling the data of the field.
     */
    Property<String, InlineFieldPropertyGroup> FIELD_ID = new Property("InlineFieldPropertyGroup",
        "InlineField.FIELD_ID", String.class, null, "FieldId", null, 171);

    /**
     * The value entered in the field.
     */
    Property<String, InlineFieldPropertyGroup> VALUE = new Property("InlineFieldPropertyGroup",
        "InlineField.VALUE", String.class, null, "Value", null, 172);

    /**
     * Defines the type of the field.
     */
    Property<InlineFieldType, InlineFieldPropertyGroup> FIELD_TYPE = new Property("InlineFieldPropertyGroup",
        "InlineField.FIELD_TYPE", InlineFieldType.class, null, "FieldType", null, 173);

    /**
     * Set of suggestions for entered text.
     */
    Property<ValidationValue[], InlineFieldPropertyGroup> SUGGESTIONS = new Property("InlineFieldPropertyGroup",
        "InlineField.SUGGESTIONS", ValidationValue[].class, null, "Suggestions", null, 174);

    /**
     * Text that is shown within a widget.
     */
    Property<String, InlineFieldPropertyGroup> TITLE = new Property("InlineFieldPropertyGroup",
        "InlineField.TITLE", String.class, null, "Title", null, 175);

    /**
     * ID of group of radio buttons.
     */
    Property<String, InlineFieldPropertyGroup> RADIO_GROUP_ID = new Property("InlineFieldPropertyGroup",
        "InlineField.RADIO_GROUP_ID", String.class, null, "RadioGroupId", null, 176);

    /**
     * Defines the value of the radio button if the radio button was selected
     */
    Property<Object, InlineFieldPropertyGroup> RADIO_BUTTON_VALUE = new Property("InlineFieldPropertyGroup",
        "InlineField.RADIO_BUTTON_VALUE", Object.class, null, "RadioButtonValue", null, 177);

    /**
     * DataNode related to this style.
     */
    Property<DataNode, InlineFieldPropertyGroup> DATA_NODE = new Property("InlineFieldPropertyGroup",
        "InlineField.DATA_NODE", DataNode.class, null, "DataNode", null, 178);

    /**
     * Format pattern of field.
     */
    Property<String, InlineFieldPropertyGroup> FORMAT_PATTERN = new Property("InlineFieldPropertyGroup",
        "InlineField.FORMAT_PATTERN", String.class, null, "FormatPattern", null, 179);

    /**
     * Contains possible reasons for signature style.
     */
    Property<String[], InlineFieldPropertyGroup> SIGNATURE_REASONS = new Property("InlineFieldPropertyGroup",
        "InlineField.SIGNATURE_REASONS", String[].class, null, "SignatureReasons", null, 180);

    /**
     * Defines whether the signature reason is optional.
     */
    Property<Boolean, InlineFieldPropertyGroup> SIGNATURE_REASON_OPTIONAL = new Property("InlineFieldPropertyGroup",
        "InlineField.SIGNATURE_REASON_OPTIONAL", Boolean.class, null, "SignatureReasonOptional", null, 181);

    /**
     * Defines that an inline field is allowed or disallowed.
     */
    Property<Boolean, InlineFieldPropertyGroup> ALLOWED = new Property("InlineFieldPropertyGroup",
        "InlineField.ALLOWED", Boolean.class, null, "Allowed", null, 182);

    /**
     * Defines the format pattern that is used for displaying the value of a time field.
     */
    Property<String, InlineFieldPropertyGroup> TIME_FORMAT = new Property("InlineFieldPropertyGroup",
        "InlineField.TIME_FORMAT", String.class, null, "TimeFormat", null, 183);

    /**
     * Defines whether the rendered content is shown directly or rendered within same label container.
     */
    Property<Boolean, InlineFieldPropertyGroup> LABEL_CONTAINER = new Property("InlineFieldPropertyGroup",
        "InlineField.LABEL_CONTAINER", Boolean.class, null, "LabelContainer", null, 184);

    /**
     * All fourteen properties appear here in declaration order. Their trailing numbers run from
     * 171 to 184 without gaps, continuing right after the image group's 170. A property declared
     * above but left out of this array is not part of ALL. SUGGESTIONS and SIGNATURE_REASONS hold
     * arrays, so a value can be empty as well as null. SIGNATURE_REASON_OPTIONAL and ALLOWED are
     * boxed Booleans, and their getters return Boolean, so unboxing an unset value throws a
     * NullPointerException. RADIO_BUTTON_VALUE is typed Object, so its type gives no restriction
     * on the stored value.
     */
    Property[] ALL = {
        FIELD_ID,
        VALUE,
        FIELD_TYPE,
        SUGGESTIONS,
        TITLE,
        RADIO_GROUP_ID,
        RADIO_BUTTON_VALUE,
        DATA_NODE,
        FORMAT_PATTERN,
        SIGNATURE_REASONS,
        SIGNATURE_REASON_OPTIONAL,
        ALLOWED,
        TIME_FORMAT,
        LABEL_CONTAINER
    };
}
