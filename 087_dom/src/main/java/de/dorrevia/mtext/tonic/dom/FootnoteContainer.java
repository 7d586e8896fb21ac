/*
 * Models a footnote container as a container element with its own FootnoteContainerStyle, created
 * through a nested Builder and restorable through an undelete object. Visitors reach it through
 * the generic container callbacks, so a DOMVisitor treats it like other containers unless it
 * checks the type. The Builder hands the parent to the constructor, but its addToParent does
 * nothing, so building does not insert the container into that parent's children. Copies use the
 * same Builder, obtained from createCopyBuilder.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class FootnoteContainer extends AbstractContainer<FootnoteContainer, FootnoteContainerStyle, ContainerParentContentElement> implements INoteContainer {
	protected FootnoteContainer(ContainerParent parent) {
		super(parent);
	}

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitContainerStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitContainerEnd(this, currentResult);
	}

    @Override
    protected FootnoteContainerStyle createEmptyStyle() {
        // The empty default style is built already bound to this container through setElement.
        return FootnoteContainerStyle.builder().setElement(this).build();
    }

    @Override
    public Class<FootnoteContainerStyle> getStyleType() {
        return FootnoteContainerStyle.class;
    }

    public Builder getBuilder(ContainerParent parent) {
		return builder(parent);
	}

	public static Builder builder(ContainerParent parent) {
		return new Builder(parent);
	}

	@Override
	protected Builder createCopyBuilder(ContainerParent parent) {
		return builder(parent);
	}

	public static class Builder extends AbstractContainer.Builder<FootnoteContainer, Builder> {
		protected Builder(ContainerParent parent) {
			super(parent);
		}

		@Override
		protected FootnoteContainer createInstance() {
			return new FootnoteContainer(mParent);
		}

		@Override
		public void addToParent(FootnoteContainer builtInstance) {
			// the built container is not added to a parent
		}
	}
	
	@Override
	public Undelete<FootnoteContainer> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<FootnoteContainer, Builder> {
		protected UndeleteImpl(FootnoteContainer element, Element parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			// The undelete builder starts without a parent; the parent given to the constructor
			// goes to the base class instead.
			return FootnoteContainer.builder(null);
		}
	}
}
