package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Map;

/**
 * An inline field contains some data (script) that is resolved when used.
 * The data is usually simple text but could also be formatted, e.g. a decimal number.
 */
public class InlineField extends AbstractInlineField<InlineField, InlineFieldStyle,
        AbstractContainer>
{
    /** Data node script. */
    private Script mDataNode;

    /** Spellchecking flag. */
    private Boolean mSpellchecking;

    /** The field type. */
    private InlineFieldType mFieldType;

    /** Property name to set a data node script. */
    @SuppressWarnings("WeakerAccess")
    public static final String DATA_NODE_PROPERTY = "InlineField.DataNode";

    protected InlineField(Span parent)
    {
        super(parent);
    }

    /**
     * Return the data node this field is mapped to.
     *
     * @return The data node script or null
     * @see #getDataNodeScript()
     */
    @SuppressWarnings("unused")
    public String getDataNode()
    {
        return mDataNode == null ? null : mDataNode.getScript();
    }

    /**
     * Return the data node script this field is mapped to.
     *
     * @return The data node script or null
     * @see #getDataNode()
     */
    public Script getDataNodeScript()
    {
        return mDataNode;
    }

    /**
     * Get the spellchecking flag.
     *
     * @return True if this field should be spellchecked, false otherwise.
     */
    @Attribute
    @SuppressWarnings("unused")
    public Boolean isSpellchecking()
    {
        return mSpellchecking;
    }

    @Override
    public Undelete createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    @Override
    public Class getStyleType()
    {
        return InlineFieldStyle.class;
    }

    @Override
    protected InlineFieldStyle createEmptyStyle()
    {
        return InlineFieldStyle.builder().setElement(this).build();
    }

    private static final AbstractElement.PropertySetter<InlineField, String> DATA_NODE_SETTER = new
            AbstractElement.PropertySetter<InlineField, String>()
    {
        @Override
        public void setProperty(InlineField element, String value)
        {
            // The setter takes the string form and wraps it with Script.fromString. That is why
            // setDataNode passes getDataNode(), not the Script, as the old value.
            element.mDataNode = Script.fromString(value);
            element.mFieldType = null;
        }

        @Override
        public String getPropertyName()
        {
            return DATA_NODE_PROPERTY;
        }
    };

    /**
     * Set a data node script for the field.
     *
     * @param span     Span that contains this field.
     * @param dataNode The data node script or null to reset the previous value.
     * @return The operation that was performed to change the value.
     */
    @SuppressWarnings("unused")
    public Operation setDataNode(Span span, String dataNode)
    {
        // The change goes through the containing span because this field is a span item.
        return setSpanItemProperty(span, getDataNode(), dataNode, DATA_NODE_SETTER);
    }

    public Builder getBuilder(Span parent)
    {
        return InlineField.builder(parent);
    }

    /**
     * Create a new builder for a inline field.
     *
     * @param parent The parent or null
     * @return The new builder.
     */
    @SuppressWarnings("WeakerAccess")
    public static Builder builder(SpanItemParent parent)
    {
        return new Builder(parent);
    }

    /**
     * Property name to set the spellchecking flag.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String SPELLCHECKING_PROPERTY = "InlineField.Spellchecking";

    private static final AbstractElement.PropertySetter SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<InlineField,
            Boolean>()
    {
        @Override
        public void setProperty(InlineField element, Boolean value)
        {
            element.mSpellchecking = value;
        }

        @Override
        public String getPropertyName()
        {
            return SPELLCHECKING_PROPERTY;
        }
    };

    /**
     * Set spellchecking for the field.
     *
     * @param span          Span that contains this field
     * @param spellchecking The spellchecking flag or null to reset the previous value.
     * @return The operation that was performed to change the value.
     */
    public Operation setSpellchecking(Span span, Boolean spellchecking)
    {
        return setSpanItemProperty(span, mSpellchecking, spellchecking, SPELLCHECKING_SETTER);
    }

    /**
     * Builder for {@link InlineField}.
     */
    public static class Builder
            extends AbstractInlineField.Builder<InlineField, Builder>
    {
        protected Builder(SpanItemParent parent)
        {
            super(parent);
        }

        @Override
        protected InlineField createInstance()
        {
            // The instance is always created without a parent, whatever parent the builder was
            // given.
            return new InlineField(null);
        }

        /**
         * Set a data node script for the field.
         *
         * @param dataNode The data node script or null to reset the previous value.
         * @return This
         * @see InlineField#getDataNode()
         * @see #setDataNodeScript(Script)
         */
        public Builder setDataNode(String dataNode)
        {
            getBuiltInstance().mDataNode = Script.fromString(dataNode);
            return this;
        }

        /**
         * Set a data node script for the field.
         *
         * @param dataNode The data node script or null to reset the previous value.
         * @return This
         * @see InlineField#getDataNodeScript()
         * @see #setDataNode(String)
         */
        public Builder setDataNodeScript(Script dataNode)
        {
            getBuiltInstance().mDataNode = dataNode;
            return this;
        }

        /**
         * Set spellchecking for the field.
         *
         * @param spellchecking The spellchecking flag or null to reset the
         *                      previous value.
         * @return This
         */
        @SuppressWarnings("SameParameterValue")
        public Builder setSpellchecking(Boolean spellchecking)
        {
            getBuiltInstance().mSpellchecking = spellchecking;
            return this;
        }

        /**
         * Set properties from an object that should be copied.
         *
         * @param element Element to copy
         * @return This
         */
        @SuppressWarnings("unused")
        @Override
        public Builder setElement(InlineField element)
        {
            // Copies the data node script and spellchecking flag before the base class copies the
            // rest. The cached field type is not copied and is computed again when needed.
            setDataNodeScript(element.getDataNodeScript());
            setSpellchecking(element.isSpellchecking());
            return super.setElement(element);
        }

        /**
         * Copy over data from another element.
         *
         * @param instanceToCopy The element to copy.
         * @return This
         */
        @SuppressWarnings("unused")
        public Builder copyFrom(InlineField instanceToCopy)
        {
            super.copyFrom(instanceToCopy);
            return this;
        }
    }

    @Override
    protected Builder createCopyBuilder(Span parent)
    {
        return InlineField.builder(parent);
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    public SpanItem cloneSpanItem(Span parent)
    {
        // Relies on clone(parent) returning a SpanItem.
        return (SpanItem)clone(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitInlineFieldStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException
    {
        return visitor.visitInlineFieldEnd(this, currentResult);
    }

    /**
     * Returns the cached field type, or computes it lazily from the data node. The node is
     * resolved in the current part instance taken from the ContextRegistry. With no data node
     * script, or no PartInstancePath in the registry, nothing is cached and EDITFIELD is returned.
     */
    public InlineFieldType getFieldType()
    {
        // compute field type if not yet set
        if (mFieldType == null && mDataNode != null)
        {
            PartInstancePath instancePath = ContextRegistry.getInstance().get
                    (PartInstancePath.class);
            if (instancePath != null)
            {
                AbstractPartInstance currentInstance = instancePath.getCurrent();
                DataNode dataNode = resolveDataNode(currentInstance);
                computeFieldType(dataNode);
            }
        }

        return mFieldType == null ? InlineFieldType.EDITFIELD : mFieldType;
    }

    /**
     * Caches and returns the field type for the given node. A null node leaves any earlier cached
     * type unchanged.
     */
    public InlineFieldType computeFieldType(DataNode dataNode)
    {
        // mFieldType caches the computed field type
        if (dataNode != null)
        {
            mFieldType = getFieldType(dataNode);
        }

        return (mFieldType == null ? InlineFieldType.EDITFIELD : mFieldType);
    }

    /**
     * Derives the editor type from the node definition. An explicit validation decides the dialog
     * field; without one, the data type's default applies. Any dialog field not handled below
     * falls back to EDITFIELD.
     */
    private static InlineFieldType getFieldType(DataNode dataNode)
    {
        // This default is always overwritten by one of the two branches below.
        DataNodeValidation.DataNodeFieldType dialogField = DataNodeValidation.DataNodeFieldType.EDITFIELD;
        AbstractDataNodeDef nodeDef = dataNode.getDefinition();
        DataNodeValidation validation = nodeDef.getValidation();
        if (validation != null)
        {
            dialogField = validation.getDialogField(nodeDef.getDataType());
        }
        else
        {
            dialogField = DataNodeValidation.DataNodeFieldType.getDefaultFieldType(nodeDef.getDataType());
        }

        switch (dialogField)
        {
            // Radio groups map to the same types as comboboxes.
            case COMBOBOX:
            case RADIOGROUP:
                // check if we can edit the combobox or not
                if (validation != null && (DataNodeValidation.ValidationType.LIST.
                        equals(validation.getValidationType()) || DataNodeValidation.ValidationType.DATA_NODE.equals
                        (validation.getValidationType())))
                {
                    return InlineFieldType.COMBOBOX;
                }
                else
                {
                    return InlineFieldType.EDITABLE_COMBOBOX;
                }

            case CHECKBOX:
                return InlineFieldType.CHECKBOX;
            case DATEFIELD:
                // check if it is a datefield or a timefield
                AbstractValueFormat outputFormat = nodeDef.getOutputFormat(Language.DEFAULT);
                if (outputFormat instanceof DateValueFormat)
                {
                    DateValueFormat.DateValueType type = ((DateValueFormat)outputFormat).getType();
                    if (DateValueFormat.DateValueType.TIME.equals(type))
                    {
                        return InlineFieldType.TIMEFIELD;
                    }
                }

                return InlineFieldType.DATEFIELD;
            case DATETIMEFIELD:
                return InlineFieldType.DATETIMEFIELD;
            case TIMEFIELD:
                return InlineFieldType.TIMEFIELD;
        }

        // all other fields that are not supported should be treated as edit fields
        return InlineFieldType.EDITFIELD;
    }

    @SuppressWarnings("unused")
    public DataNode resolveDataNode(AbstractPartInstance currentInstance)
    {
        // A null or empty script resolves to no node, without touching the part instance.
        if (mDataNode == null || mDataNode.isEmpty())
        {
            return null;
        }

        if (currentInstance != null)
        {
            // The reference is resolved in the instance's data container, using a script ID
            // generated for this element.
            String scriptID = AbstractElement.generateScriptID(this);
            return currentInstance.getDataContainer().resolveDataNodeReference(mDataNode.getScript
                    (), this, scriptID);
        }

        return null;
    }

    private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineField,
            InlineField.Builder>
    {
        public UndeleteImpl(InlineField element, Span parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return InlineField.builder(null);
        }

        @Override
        protected void initializeBuilder(InlineField element, InlineField.Builder builder)
        {
            super.initializeBuilder(element, builder);

            // Only the data node script is restored here. All other state comes from the base
            // initializer.
            builder.setDataNodeScript(element.getDataNodeScript());
        }
    }
}
