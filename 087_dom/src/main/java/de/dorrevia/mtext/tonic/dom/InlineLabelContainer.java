/*
 * Defines a container element whose children are inline fields, with a Builder that creates it
 * under a ContainerParent, an undelete helper, an empty default InlineLabelContainerStyle, and
 * visitor dispatch to the inline-label-container callbacks of DOMVisitor.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class InlineLabelContainer extends AbstractContainer<InlineLabelContainer, InlineLabelContainerStyle, AbstractInlineField> {

	
	protected InlineLabelContainer(ContainerParent parent) {
		super(parent);
		
	}

	/**
	 * Returns a fresh builder for the given parent, not one prefilled with this container's
	 * content.
	 */
	@Override
	public InlineLabelContainer.Builder getBuilder(ContainerParent parent) {
		return builder(parent);
	}

	public static InlineLabelContainer.Builder builder(ContainerParent parent) {
		return new InlineLabelContainer.Builder(parent);
	}
	

	@Override
	protected Builder createCopyBuilder(ContainerParent parent) {
		return builder(parent);
	}

	public static class Builder extends AbstractContainer.Builder<InlineLabelContainer, InlineLabelContainer.Builder> {

		protected Builder(ContainerParent parent) {
			super(parent);
		}

		@Override
		protected InlineLabelContainer createInstance() {
			// Unlike the span item builders, the instance is constructed directly with the
			// builder's parent rather than with null.
			return new InlineLabelContainer(mParent);
		}

	}
	
	@Override
	public Undelete<InlineLabelContainer> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<InlineLabelContainer, InlineLabelContainer.Builder> {

		protected UndeleteImpl(InlineLabelContainer element, Element parent) {
			super(element, parent);
		}

		@Override
		protected InlineLabelContainer.Builder createBuilder() {
			// Starts from a builder with no parent, so the rebuilt container is not constructed
			// under any owner here.
			return InlineLabelContainer.builder((ContainerParent) null);
		}
	}

	@Override
	protected InlineLabelContainerStyle createEmptyStyle() {
		// Builds a style with nothing set except its element, which is this container.
		return InlineLabelContainerStyle.builder().setElement(this).build();
	}

	@Override
	public Class<InlineLabelContainerStyle> getStyleType() {
		return InlineLabelContainerStyle.class;
	}

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitInlineLabelContainerStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitInlineLabelContainerEnd(this, currentResult);
	}
}
