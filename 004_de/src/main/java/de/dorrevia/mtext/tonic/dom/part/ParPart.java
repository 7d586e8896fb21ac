/*
 * ParPart is a part node that holds paragraph children and can itself sit inside paragraphs and
 * part selectors. New nodes come from the static builder; its createInstance casts the builder's
 * parent to ParElement. Visitors are dispatched to the paragraph-part callbacks, and instances are
 * tied to ParPartInstance: getInstanceBuilder creates them and isValidInstanceType accepts only
 * them.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.resource.loader.Resource;

import java.util.List;
import java.util.Map;

public class ParPart extends Part<ParElement, ParChild, ParPart> implements ParElement<ParElement, ParChild>, ParChild<ParElement, ParChild>,
		ParPartSelectorChild<ParElement, ParChild> {

	private static class UndeleteImpl extends PartUndeleteImpl<ParPart, Builder> {

		protected UndeleteImpl(ParPart element, Element parent) {
			super(element, parent);
		}

		@Override
		protected Builder createBuilder() {
			// The builder gets a null parent; the parent handed to the constructor goes to the
			// superclass instead.
			return ParPart.builder(null);
		}
	}

	public static class Builder extends Part.Builder<ParPart, Builder, ParElement> {

		private Builder(ParElement parent) {
			super(parent);
		}

		public Builder setChildren(List<ParChild> children) {
			// Clearing first makes the given list replace the current children, so an empty list
			// leaves none; a null list throws after the old children are already gone.
			getBuiltInstance().clearChildren();
			for (ParChild child : children) {
				getBuiltInstance().addChild(child);
			}
			return this;
		}

		@Override
		protected ParPart createInstance() {
			return new ParPart((ParElement) mParent);
		}
	}

	public static final Resource.RepresentationKey<ParPart> PAR_PART = new Resource.RepresentationKey<ParPart>("par_part");

	static {
		// Runs once when the class is initialised, pairing ParPart with the PAR_PART key.
		registerRepresentationFactory(ParPart.class, PAR_PART);
	}

	/**
	 * Don't create ParPart instances directly but use the method
	 * <code>builder</code>.
	 * 
	 * @param parent
	 */
	protected ParPart(ParElement parent) {
		super(parent);
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitParPartStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitParPartEnd(this, currentResult);
	}

	public static Builder builder(ParElement parent) {
		return new Builder(parent);
	}

	@Override
	public Undelete<ParPart> createUndelete() {
		// The parent is captured now, at the moment the undelete is created, not when it is later
		// applied.
		return new UndeleteImpl(this, getParent());
	}

	@Override
	public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
		return ParPartInstance.builder(parent);
	}

	@Override
	public Builder getBuilder(ParElement parent) {
		return builder(parent);
	}

	@Override
	public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
		// Any other instance type, including other AbstractPartInstance subclasses, is rejected.
		return instance instanceof ParPartInstance;
	}

	@Override
	protected Builder createCopyBuilder(ParElement parent) {
		return builder(parent);
	}

	@Override
	public boolean canAcceptChild(Element child) {
		// Every ParChild is accepted outright; anything else falls back to the inherited rule.
		if (child instanceof ParChild) {
			return true;
		}

		return super.canAcceptChild(child);
	}
}
