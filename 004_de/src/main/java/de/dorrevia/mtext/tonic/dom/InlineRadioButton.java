package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * A <tt>InlineRadioButton</tt> is a special inline field that is used to select exactly one value from
 * a set of values.
 */
public class InlineRadioButton extends AbstractInlineField<InlineRadioButton, InlineRadioButtonStyle, AbstractContainer> {

    /**
     * The data node kept as a parsed Script. It is null when none is set, and getDataNode() then
     * returns null.
     */
    private Script mDataNode;

    private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineRadioButton, InlineRadioButton.Builder> {


        public UndeleteImpl(InlineRadioButton element, Span parent) {
            super(element, parent);
        }

        @Override
        protected InlineRadioButton.Builder createBuilder() {
            return InlineRadioButton.builder(null);
        }

        @Override
        protected void initializeBuilder(InlineRadioButton element, InlineRadioButton.Builder builder) {
            // Script, group id and value index are all copied, so the rebuilt button stays in the
            // same group at the same position.
            builder.setDataNodeScript(element.getDataNodeScript());
            builder.setGroupId(element.getGroupId());
            builder.setValueIndex(element.getValueIndex());
            super.initializeBuilder(element, builder);
        }
    }

    /**
     * Builder for InlineRadioButton instances.
     * @see de.dorrevia.mtext.tonic.dom.InlineRadioButton#builder
     */
    public static class Builder extends AbstractInlineField.Builder<InlineRadioButton, InlineRadioButton.Builder> {

        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        @Override
        protected InlineRadioButton createInstance() {
            return new InlineRadioButton(null);
        }

        /**
         * Sets the data node of this radio button.
         */
        public InlineRadioButton.Builder setDataNode(String dataNode) {
            // Parses the string once here, so getDataNodeScript() can hand out the Script without
            // parsing again.
            getBuiltInstance().mDataNode = Script.fromString(dataNode);
            return this;
        }

        /**
         * Sets the data node of this radio button (as script object)
         */
        public InlineRadioButton.Builder setDataNodeScript(Script dataNode) {
            getBuiltInstance().mDataNode = dataNode;
            return this;
        }

        /**
         * Sets the index of the value for this radio button within the same radio button group.
         */
        public void setValueIndex(Integer value) {
            // A null index is stored as -1, the same value as the field default. Passing null
            // therefore resets the index.
            getBuiltInstance().mValueIndex = (value == null) ? -1 : value.intValue();
        }

        /**
         * Sets the group id of this radio button.
         */
        public void setGroupId(String value) {
            // Returns void, so this cannot be chained as setDataNode can.
            getBuiltInstance().mGroupId = value;
        }

        @Override
        public InlineRadioButton.Builder copyFrom(InlineRadioButton instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setDataNodeScript(instanceToCopy.getDataNodeScript());
            setValueIndex(instanceToCopy.getValueIndex());
            // getValueIndex() returns an int that is boxed here. -1 is copied as -1, not as null.
            setGroupId(instanceToCopy.getGroupId());
            return this;
        }
    }

    /**
     * The index of the value for this radio button within the radio button group controlled by {@link #mGroupId}.
     */
    private int mValueIndex = -1;

    /**
     * The group id of this radio button.
     */
    private String mGroupId;
    public static final String DATA_NODE_PROPERTY = "InlineRadioButton.DataNode";

    public InlineRadioButton(Span parent) {
        super(parent);
    }

    /**
     * Returns the data node of this input field
     */
    public String getDataNode() {
        // Returns the script text. It is null only when no Script is set.
        return (mDataNode == null) ? null : mDataNode.getScript();
    }

    /**
     * Returns the data node script of this input field. This is the same script
     * as {@link #getDataNode()} but can be directly used for data operations.
     */
    public Script getDataNodeScript() {
        return mDataNode;
    }

    /**
     * Returns the index of the value for this radio button within the same radio button group.
     */
    public int getValueIndex() {
        return mValueIndex;
    }

    /**
     * Returns the group id of this radio button.
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Sets the data node of this input field
     */
    public Operation setDataNode(Span span, String dataNode) {
        // The old value is passed as a string. DATA_NODE_SETTER parses strings back with
        // Script.fromString, so old and new values take the same form.
        return setSpanItemProperty(span, getDataNode(), dataNode, DATA_NODE_SETTER);
    }

    /**
     * Sets the group id of this radio button.
     */
    public Operation setGroupId(Span span, String groupId) {
        return setSpanItemProperty(span, mGroupId, groupId, GROUP_ID_SETTER);
    }

    /**
     * Sets the value index for this radio button.
     */
    public Operation setValueIndex(Span span, Integer valueIndex) {
        // mValueIndex is boxed to Integer. An unset index is passed as -1, and a null new value
        // becomes -1 in VALUE_INDEX_SETTER.
        return setSpanItemProperty(span, mValueIndex, valueIndex, VALUE_INDEX_SETTER);
    }

    @Override
    public Undelete createUndelete() {
        return new InlineRadioButton.UndeleteImpl(this, getParent());
    }

    @Override
    public Class getStyleType() {
        return InlineRadioButtonStyle.class;
    }

    @Override
    protected InlineRadioButtonStyle createEmptyStyle() {
        return InlineRadioButtonStyle.builder()
                .setElement(this).build();
    }

    @Override
    public InlineRadioButton.Builder getBuilder(Span parent) {
        return builder(parent);
    }

    /**
     * Creates a {@link de.dorrevia.mtext.tonic.dom.InlineRadioButton.Builder} instance.
     */
    public static InlineRadioButton.Builder builder(SpanItemParent parent) {
        return new InlineRadioButton.Builder(parent);
    }

    private static final AbstractElement.PropertySetter<InlineRadioButton, String> DATA_NODE_SETTER =
            new AbstractElement.PropertySetter<InlineRadioButton, String>() {
                @Override
                public void setProperty(InlineRadioButton element, String value) {
                    // Converts the string back into a Script, matching Builder.setDataNode.
                    element.mDataNode = Script.fromString(value);
                }

                @Override
                public String getPropertyName() {
                    return DATA_NODE_PROPERTY;
                }
            };

    public static final String GROUP_ID_PROPERTY = "InlineRadioButton.GroupId";
    private static final AbstractElement.PropertySetter GROUP_ID_SETTER =
            new AbstractElement.PropertySetter<InlineRadioButton, String>() {
                @Override
                public void setProperty(InlineRadioButton element, String value) {
                    element.mGroupId = value;
                }

                @Override
                public String getPropertyName() {
                    return GROUP_ID_PROPERTY;
                }
            };

    public static final String VALUE_INDEX_PROPERTY = "InlineRadioButton.ValueIndex";
    private static final AbstractElement.PropertySetter VALUE_INDEX_SETTER =
            new AbstractElement.PropertySetter<InlineRadioButton, Integer>() {
                @Override
                public void setProperty(InlineRadioButton element, Integer value) {
                    // Null maps to -1, the same rule as Builder.setValueIndex.
                    element.mValueIndex = (value == null) ? -1 : value.intValue();
                }

                @Override
                public String getPropertyName() {
                    return VALUE_INDEX_PROPERTY;
                }
            };

    @Override
    protected InlineRadioButton.Builder createCopyBuilder(Span parent) {
        return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return clone(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
            throws DOMVisitorException {
        return visitor.visitInlineRadioButtonStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return visitor.visitInlineRadioButtonEnd(this, currentResult);
    }

    @Override
    public InlineFieldType getFieldType() {
        return InlineFieldType.RADIOBUTTON;
    }

    @Override
    public InlineFieldType computeFieldType(DataNode dataNode) {
        return InlineFieldType.RADIOBUTTON;
    }
}
