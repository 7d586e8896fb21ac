/*
 * Represents an inline field inside a span that is bound to a data node script, with an optional
 * spellchecking flag and a field type derived from the data node's definition. Live edits go
 * through setDataNode and setSpellchecking, which return span item operations whose setters write
 * the private fields, while the Builder writes them directly during construction. The field type
 * is computed on demand and cached in mFieldType; changing the data node through its setter clears
 * that cache, so the next getFieldType call recomputes it from the part instance found in the
 * ContextRegistry.
 */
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

public class InlineField extends AbstractInlineField<InlineField, InlineFieldStyle, AbstractContainer> {
	private Script mDataNode;
	private Boolean mSpellchecking;
    /**
     * Cached result of the data node lookup; while it is null, readers get EDITFIELD.
     */
    private InlineFieldType mFieldType;

	protected InlineField(Span parent) {
		super(parent);
	}

	public String getDataNode() {
		return mDataNode == null ? null : mDataNode.getScript();
	}
	
	public Script getDataNodeScript() {
		return mDataNode;
	}
	
	@Attribute
	public Boolean isSpellchecking() {
	    return mSpellchecking;
	}

	public Undelete createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	public Class getStyleType() {
		return InlineFieldStyle.class;
	}

    @Override
    protected InlineFieldStyle createEmptyStyle() {
        return InlineFieldStyle.builder().setElement(this).build();
    }

    public Operation setDataNode(Span span, String dataNode) {
		// The current data node text is passed as the old value; applying the operation also
		// clears the cached field type.
		return setSpanItemProperty(span, getDataNode(), dataNode, DATA_NODE_SETTER);
	}

	public Builder getBuilder(Span parent) {
		return builder(parent);
	}

	public static Builder builder(SpanItemParent parent) {
		return new Builder(parent);
	}

	public static class Builder extends AbstractInlineField.Builder<InlineField, Builder> {
		protected Builder(SpanItemParent parent) {
			super(parent);
		}

		protected InlineField createInstance() {
			return new InlineField(null);
		}

		public Builder setDataNode(String dataNode) {
			getBuiltInstance().mDataNode = Script.fromString(dataNode);
			return this;
		}

		public Builder setDataNodeScript(Script dataNode) {
			getBuiltInstance().mDataNode = dataNode;
			return this;
		}
		
	    public Builder setSpellchecking(Boolean spellchecking) {
	        getBuiltInstance().mSpellchecking = spellchecking;
	        return this;
	    }
	    
		/**
		 * Copies the data node script and spellchecking flag from the given field before the base
		 * class copies the rest.
		 */
		public Builder setElement(InlineField element) {
		    setDataNodeScript(element.getDataNodeScript());
		    setSpellchecking(element.isSpellchecking());
			return super.setElement(element);
		}

		public Builder copyFrom(InlineField instanceToCopy) {
		    super.copyFrom(instanceToCopy);
			return this;
		}
	}

	private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineField, Builder> {
		public UndeleteImpl(InlineField element, Span parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			return InlineField.builder(null);
		}

		@Override
		protected void initializeBuilder(InlineField element, Builder builder) {
			super.initializeBuilder(element, builder);
			// Restores the data node script on top of what the base undelete implementation
			// restores.
			builder.setDataNodeScript(element.getDataNodeScript());
		}
	}

	private static final AbstractElement.PropertySetter<InlineField, String> DATA_NODE_SETTER = new AbstractElement.PropertySetter<InlineField, String>() {
		public void setProperty(InlineField element, String value) {
			// Resetting mFieldType keeps the cached type from describing the previous data node.
			element.mDataNode = Script.fromString(value);
			element.mFieldType = null;
		}

		@Override
		public String getPropertyName() {
			return DATA_NODE_PROPERTY;
		}
	};

	public static final String DATA_NODE_PROPERTY = "InlineField.DataNode";
	
	 public Operation setSpellchecking(Span span, Boolean spellchecking) {
	        return setSpanItemProperty(span, mSpellchecking, spellchecking, SPELLCHECKING_SETTER);
	    }

	    private static final AbstractElement.PropertySetter<InlineField, Boolean> SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<InlineField, Boolean>() {
	        @Override
	        public void setProperty(InlineField element, Boolean value) {
	            // Unlike the data node setter, this leaves the cached field type alone, since the
	            // type is computed from the data node only.
	            element.mSpellchecking = value;
	        }

	        @Override
	        public String getPropertyName() {
	            return SPELLCHECKING_PROPERTY;
	        }
	    };

	public static final String SPELLCHECKING_PROPERTY = "InlineField.Spellchecking";

	@Override
	protected InlineField.Builder createCopyBuilder(Span parent) {
		return builder(parent);
	}

	@Override
	public SpanItem cloneSpanItem(Span parent) {
		return (SpanItem) clone(parent);
	}

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitInlineFieldStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitInlineFieldEnd(this, currentResult);
	}

	public InlineFieldType getFieldType() {
		// The type is cached only when a data node script exists, a PartInstancePath is registered
		// and the node resolves; otherwise EDITFIELD is returned uncached, so a later call inside
		// a context can still compute it.
		if (mFieldType == null) {
			if (mDataNode != null) {
				PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
				if (partInstancePath != null) {
					computeFieldType(resolveDataNode(partInstancePath.getCurrent()));
				}
			}
		}
		return mFieldType == null ? InlineFieldType.EDITFIELD : mFieldType;
	}

	public InlineFieldType computeFieldType(DataNode dataNode) {
		// A null data node leaves any earlier cached type in place.
		if (dataNode != null) {
			mFieldType = getFieldType(dataNode);
		}
		return mFieldType == null ? InlineFieldType.EDITFIELD : mFieldType;
	}

	private static InlineFieldType getFieldType(DataNode dataNode) {
		DataNodeValidation.DataNodeFieldType fieldType = DataNodeValidation.DataNodeFieldType.EDITFIELD;
		AbstractDataNodeDef def = dataNode.getDefinition();
		DataNodeValidation validation = def.getValidation();

		// When a validation exists, its dialog field decides; otherwise the data type's default
		// field type is used.
		if (validation != null) {
			fieldType = validation.getDialogField(def.getDataType());
		} else {
			fieldType = DataNodeValidation.DataNodeFieldType.getDefaultFieldType(def.getDataType());
		}

		switch (fieldType) {
			case CHECKBOX:
				return InlineFieldType.CHECKBOX;
			case COMBOBOX:
			case RADIOGROUP:
			{
				// Choice fields become a fixed COMBOBOX only for LIST or DATA_NODE validations;
				// any other validation, or none at all, maps them to EDITABLE_COMBOBOX.
				if (validation != null &&
					(DataNodeValidation.ValidationType.LIST.equals(validation.getValidationType()) ||
					 DataNodeValidation.ValidationType.DATA_NODE.equals(validation.getValidationType()))) {
					return InlineFieldType.COMBOBOX;
				}
				return InlineFieldType.EDITABLE_COMBOBOX;
			}
			case DATEFIELD: {
				// A date field whose default-language output format is a DateValueFormat of type
				// TIME is shown as TIMEFIELD; any other format keeps DATEFIELD.
				AbstractValueFormat outputFormat = def.getOutputFormat(Language.DEFAULT);
				if ((Object) outputFormat instanceof DateValueFormat) {
					DateValueFormat.DateValueType type = ((DateValueFormat) (Object) outputFormat).getType();
					if (DateValueFormat.DateValueType.TIME.equals(type)) {
						return InlineFieldType.TIMEFIELD;
					}
				}
				return InlineFieldType.DATEFIELD;
			}
			case TIMEFIELD:
				return InlineFieldType.TIMEFIELD;
			case DATETIMEFIELD:
				return InlineFieldType.DATETIMEFIELD;
		}

        // all other field types are shown as edit field
		return InlineFieldType.EDITFIELD;
	}

    public DataNode resolveDataNode(AbstractPartInstance currentInstance) {
        // Returns null for a missing or empty script and for a null instance; otherwise the
        // instance's data container resolves the script text, with this field and its generated
        // script ID passed along.
        if (mDataNode == null || mDataNode.isEmpty()) {
            return null;
        } else if (currentInstance != null) {
            String scriptID = AbstractElement.generateScriptID(this);
            return currentInstance.getDataContainer().resolveDataNodeReference(mDataNode.getScript(), this, scriptID);
        } else {
            return null;
        }
    }
}
