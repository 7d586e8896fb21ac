/*
 * Declares fourteen inline field properties keyed "InlineField." plus the constant name, numbered
 * 171 to 184 in declaration order, each with a null default and no converter. Most hold Strings or
 * Booleans; the rest carry a ValidationValue array, a String array, a DataNode from the data
 * package, an InlineFieldType or a plain Object. ALL lists the fourteen in the same order.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

public interface InlineFieldProperties {
  String ID="InlineFieldPropertyGroup";

  Property<String,InlineFieldPropertyGroup> FIELD_ID
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.FIELD_ID",String.class,null,"FieldId",null,171);
  Property<String,InlineFieldPropertyGroup> VALUE
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.VALUE",String.class,null,"Value",null,172);
  /**
   * Unlike PageSide and DuplexMode in OutputControlProperties, this dom.style.proptypes type is
   * registered without a converter.
   */
  Property<InlineFieldType,InlineFieldPropertyGroup> FIELD_TYPE
    =new Property<InlineFieldType,InlineFieldPropertyGroup>(ID,"InlineField.FIELD_TYPE",InlineFieldType.class,null,"FieldType",null,173);
  /**
   * The value is an array of ValidationValue, so one entry holds several suggestions; the null
   * default means no array at all, not an empty one.
   */
  Property<ValidationValue[],InlineFieldPropertyGroup> SUGGESTIONS
    =new Property<ValidationValue[],InlineFieldPropertyGroup>(ID,"InlineField.SUGGESTIONS",ValidationValue[].class,null,"Suggestions",null,174);
  Property<String,InlineFieldPropertyGroup> TITLE
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.TITLE",String.class,null,"Title",null,175);
  Property<String,InlineFieldPropertyGroup> RADIO_GROUP_ID
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.RADIO_GROUP_ID",String.class,null,"RadioGroupId",null,176);
  /**
   * Typed as Object, so any value can be stored and readers must cast; it is a separate key from
   * the String RADIO_GROUP_ID above.
   */
  Property<Object,InlineFieldPropertyGroup> RADIO_BUTTON_VALUE
    =new Property<Object,InlineFieldPropertyGroup>(ID,"InlineField.RADIO_BUTTON_VALUE",Object.class,null,"RadioButtonValue",null,177);
  Property<DataNode,InlineFieldPropertyGroup> DATA_NODE
    =new Property<DataNode,InlineFieldPropertyGroup>(ID,"InlineField.DATA_NODE",DataNode.class,null,"DataNode",null,178);
  Property<String,InlineFieldPropertyGroup> FORMAT_PATTERN
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.FORMAT_PATTERN",String.class,null,"FormatPattern",null,179);
  /**
   * A String array, kept as a key independent of the Boolean SIGNATURE_REASON_OPTIONAL below.
   */
  Property<String[],InlineFieldPropertyGroup> SIGNATURE_REASONS
    =new Property<String[],InlineFieldPropertyGroup>(ID,"InlineField.SIGNATURE_REASONS",String[].class,null,"SignatureReasons",null,180);
  Property<Boolean,InlineFieldPropertyGroup> SIGNATURE_REASON_OPTIONAL
    =new Property<Boolean,InlineFieldPropertyGroup>(ID,"InlineField.SIGNATURE_REASON_OPTIONAL",Boolean.class,null,"SignatureReasonOptional",null,181);
  Property<Boolean,InlineFieldPropertyGroup> ALLOWED
    =new Property<Boolean,InlineFieldPropertyGroup>(ID,"InlineField.ALLOWED",Boolean.class,null,"Allowed",null,182);
  Property<String,InlineFieldPropertyGroup> TIME_FORMAT
    =new Property<String,InlineFieldPropertyGroup>(ID,"InlineField.TIME_FORMAT",String.class,null,"TimeFormat",null,183);
  Property<Boolean,InlineFieldPropertyGroup> LABEL_CONTAINER
    =new Property<Boolean,InlineFieldPropertyGroup>(ID,"InlineField.LABEL_CONTAINER",Boolean.class,null,"LabelContainer",null,184);

  /**
   * Order follows the declarations, and the field must stay below them since its initializer names
   * them directly.
   */
  Property[] ALL=new Property[] {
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
