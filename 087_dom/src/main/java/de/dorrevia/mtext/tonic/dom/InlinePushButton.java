/*
 * Models a push button placed inline in a span, an inline field whose only own state is a
 * localizable title. The title is set when building through the Builder, copied by copyFrom and
 * restored by the undelete helper, while later edits go through setTitle, which routes the change
 * via setSpanItemProperty and TITLE_SETTER and returns an Operation. Field type is always
 * PUSHBUTTON, and visits go to the push-button callbacks of DOMVisitor.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class InlinePushButton extends AbstractInlineField<
		InlinePushButton, 
		InlinePushButtonStyle,
		AbstractContainer> {

	private Localizable mTitle;
		
	public InlinePushButton(Span parent) {
		super(parent);
	}
	
	@Override
	public Undelete createUndelete() {
		return new InlinePushButton.UndeleteImpl(this, getParent());
	}

	@Override
	public Class getStyleType() {
		return InlinePushButtonStyle.class;
	}
	
	/**
	 * Returns the title of this push button.
	 * @return the title
	 */
	@Attribute
	public Localizable getTitle() {
		return mTitle;
	}
	
	/**
	 * Sets the title for this push button.
	 * 
	 * @param sp span to change
	 * @param title the new title
	 * @return change operation
	 */
	public Operation setTitle(final Span sp, final Localizable title) {
		// Hands the current title, the new one and TITLE_SETTER to setSpanItemProperty; mTitle
		// changes only when that setter runs.
		return setSpanItemProperty(sp, mTitle, title, TITLE_SETTER);
	}
	
	@Override
	protected InlinePushButtonStyle createEmptyStyle() {
		return InlinePushButtonStyle.builder().setElement(this).build();
	}

	@Override
	public Builder getBuilder(Span parent) {
		return builder(parent);
	}

	public static Builder builder(SpanItemParent parent) {
		return new Builder(parent);
	}

	@Override
	protected Builder createCopyBuilder(Span parent) {
		return builder(parent);
	}

	public static class Builder extends AbstractInlineField.Builder<
			InlinePushButton, 
			Builder> {

		protected Builder(SpanItemParent parent) {
			super(parent);
		}

		@Override
		protected InlinePushButton createInstance() {
			// The instance starts without a parent even when the builder has one.
			return new InlinePushButton(null);
		}

		public Builder setTitle(Localizable title) {
			// Writes the field of the instance under construction directly, bypassing TITLE_SETTER
			// and any Operation.
			getBuiltInstance().mTitle = title;
			return this;
		}

		@Override
		public Builder copyFrom(InlinePushButton instanceToCopy) {
			super.copyFrom(instanceToCopy);
			setTitle(instanceToCopy.getTitle());
			return this;
		}
	}
	
	private static class UndeleteImpl extends 
			AbstractInlineField.UndeleteImpl<InlinePushButton, Builder> {

		public UndeleteImpl(InlinePushButton element, Span parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			return InlinePushButton.builder((Span) null);
		}

		@Override
		protected void initializeBuilder(InlinePushButton element, Builder builder) {
			// The title goes into the builder before the superclass fills in the inherited state.
			builder.setTitle(element.getTitle());
			super.initializeBuilder(element, builder);
		}
	}
	
	public static final String TITLE_PROPERTY = "InlinePushButton.Description";
	/**
	 * Writes mTitle and reports the change under TITLE_PROPERTY; declared raw, so its generic
	 * types are not checked where it is passed to setSpanItemProperty.
	 */
	private static final AbstractElement.PropertySetter TITLE_SETTER = new AbstractElement.PropertySetter<InlinePushButton, Localizable>() {
		@Override
		public void setProperty(InlinePushButton element, Localizable value) {
			element.mTitle = value;
		}
		@Override
		public String getPropertyName() {
			return TITLE_PROPERTY;
		}
	};
	
	@Override
	public SpanItem cloneSpanItem(Span parent) {
		return (SpanItem) clone(parent);
	}
	
	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitInlinePushButtonStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitInlinePushButtonEnd(this, currentResult);
	}

	@Override
	public InlineFieldType getFieldType() {
		return InlineFieldType.PUSHBUTTON;
	}

	@Override
	public InlineFieldType computeFieldType(DataNode dataNode) {
		return InlineFieldType.PUSHBUTTON;
	}
	
}
