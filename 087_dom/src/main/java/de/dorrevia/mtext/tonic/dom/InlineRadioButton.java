/*
 * Models a radio button inline in a span, an inline field that stores a data node path as a
 * Script, a value index and a group id. Each property can be set when building through the
 * Builder, is copied by copyFrom and restored by the undelete helper, and is changed later through
 * a setter that returns an Operation from setSpanItemProperty paired with a PropertySetter. The
 * value index uses -1 for none, and both the Builder and VALUE_INDEX_SETTER turn a null Integer
 * into -1. Field type is always RADIOBUTTON.
 */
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

public class InlineRadioButton extends AbstractInlineField<
		InlineRadioButton, 
		InlineRadioButtonStyle,
		AbstractContainer> {

	/**
	 * Parsed script of the data node path; getDataNode exposes its text and getDataNodeScript the
	 * object itself.
	 */
	private Script mDataNode;
	/**
	 * -1 means no value index is set.
	 */
	private int mValueIndex = -1;
	private String mGroupId;
	
	public InlineRadioButton(Span parent) {
		super(parent);
	}
	
	/**
	 * Return the path pointing to the data node this field does store its data to.
	 * 
	 * @return the path of the data node or <code>null</code> if no path is set.
	 */
	public String getDataNode() {
		// A missing script gives null rather than an empty string.
		return (mDataNode == null) ? null : mDataNode.getScript();
	}
	
	public Script getDataNodeScript() {
		return mDataNode;
	}
	
	/**
	 * Return the value index used with this radio button.
	 * 
	 * @return the value index, -1 if none is set.
	 */
	public int getValueIndex() {
		return mValueIndex;
	}
	
	/**
	 * Returns the identifier of the radio button group this radio button belongs to.
	 * @return the group identifier
	 */
	public String getGroupId() {
		return mGroupId;
	}
	
	public Operation setDataNode(Span span, String dataNode) {
		// The old value is passed as the script's text, not the Script, and DATA_NODE_SETTER
		// reparses whatever string it gets with Script.fromString.
		return setSpanItemProperty(span, getDataNode(), dataNode, DATA_NODE_SETTER);
	}
	
	public Operation setGroupId(Span span, String groupId) {
		return setSpanItemProperty(span, mGroupId, groupId, GROUP_ID_SETTER);
	}
	
	public Operation setValueIndex(Span span, Integer valueIndex) {
		// mValueIndex is boxed to Integer for the old value, so -1 is handed over as a number, not
		// as null.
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
		return InlineRadioButtonStyle.builder().setElement(this).build();
	}

	@Override
	public InlineRadioButton.Builder getBuilder(Span parent) {
		return builder(parent);
	}
	
	public static Builder builder(SpanItemParent parent) {
		return new Builder(parent);
	}
	
	/**
	 * Builder for inline radio buttons.
	 * 
	 */
	public static class Builder extends AbstractInlineField.Builder<
			InlineRadioButton, 
			Builder> {

		protected Builder(SpanItemParent parent) {
			super(parent);
		}

		@Override
		protected InlineRadioButton createInstance() {
			return new InlineRadioButton(null);
		}
			
		public Builder setDataNode(String dataNode) {
			// Parses the path with Script.fromString; use setDataNodeScript to keep an already
			// parsed Script.
			getBuiltInstance().mDataNode = Script.fromString(dataNode);
			return this;
		}

		public Builder setDataNodeScript(Script dataNode) {
			getBuiltInstance().mDataNode = dataNode;
			return this;
		}
		
		/**
		 * Returns void, unlike the data node setters, so it cannot be chained; null is stored as
		 * -1.
		 */
		public void setValueIndex(Integer value) {
			getBuiltInstance().mValueIndex = (value == null) ? -1 : value;
		}
		
		public void setGroupId(String value) {
			getBuiltInstance().mGroupId = value;
		}

		@Override
		public Builder copyFrom(InlineRadioButton instanceToCopy) {
			super.copyFrom(instanceToCopy);
			// The Script reference itself is reused, so source and copy share one object instead
			// of reparsing the text.
			setDataNodeScript(instanceToCopy.getDataNodeScript());
			setValueIndex(instanceToCopy.getValueIndex());
			setGroupId(instanceToCopy.getGroupId());
			return this;
		}
	}

	private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineRadioButton, Builder> {

		public UndeleteImpl(InlineRadioButton element, Span parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			return InlineRadioButton.builder((Span) null);
		}

		@Override
		protected void initializeBuilder(InlineRadioButton element, Builder builder) {
			// Follows copyFrom's order except that group id comes before value index; all three
			// are set before the superclass fills in inherited state.
			builder.setDataNodeScript(element.getDataNodeScript());
			builder.setGroupId(element.getGroupId());
			builder.setValueIndex(element.getValueIndex());
			super.initializeBuilder(element, builder);
		}
	}

	public static final String DATA_NODE_PROPERTY = "InlineRadioButton.DataNode";
	private static final AbstractElement.PropertySetter<InlineRadioButton, String> DATA_NODE_SETTER = new AbstractElement.PropertySetter<InlineRadioButton, String>() {
		@Override
		public void setProperty(InlineRadioButton element, String value) {
			element.mDataNode = Script.fromString(value);
		}
		@Override
		public String getPropertyName() {
			return DATA_NODE_PROPERTY;
		}
	};
	
	public static final String GROUP_ID_PROPERTY = "InlineRadioButton.GroupId";
	/**
	 * Raw type, unlike DATA_NODE_SETTER, so the String value type is not checked where setGroupId
	 * passes it on.
	 */
	private static final AbstractElement.PropertySetter GROUP_ID_SETTER = new AbstractElement.PropertySetter<InlineRadioButton, String>() {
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
	private static final AbstractElement.PropertySetter VALUE_INDEX_SETTER = new AbstractElement.PropertySetter<InlineRadioButton, Integer>() {
		@Override
		public void setProperty(InlineRadioButton element, Integer value) {
			// Mirrors the Builder: a null index is stored as -1.
			element.mValueIndex = (value == null) ? -1 : value;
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
		return (SpanItem) clone(parent);
	}


	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitInlineRadioButtonStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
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
