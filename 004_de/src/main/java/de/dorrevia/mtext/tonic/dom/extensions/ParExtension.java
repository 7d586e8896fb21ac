/*
 * Concrete extension kept under a PartRef whose children are paragraph children (ParChild). Its
 * builder creates instances for a given part reference, and getBuilder and createCopyBuilder both
 * go through the static builder method. It supplies no undelete and no visitor results:
 * createUndelete, startVisit and endVisit all return null.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class ParExtension extends Extension<PartRef, ParChild, ParExtension>
	implements ParElement<PartRef, ParChild> {
	public static class Builder extends
		Extension.Builder<ParExtension, ParExtension.Builder, PartRef> {
		/**
		 * Private, so instances are obtained through builder(parent).
		 */
		private Builder(PartRef parent) {
			super(parent);
		}

		@Override
		protected ParExtension createInstance() {
			return new ParExtension(mParent);
		}
	}

	protected ParExtension(PartRef parent) {
		super(parent);
	}

	@Override
	public Undelete<ParExtension> createUndelete() {
		return null;
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData)
			throws DOMVisitorException {
		return null;
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor,
			DOMVisitorResult currentResult) throws DOMVisitorException {
		return null;
	}

	@Override
	public ParExtension.Builder getBuilder(PartRef parent) {
		return builder(parent);
	}

	public static ParExtension.Builder builder(PartRef parent) {
		return (ParExtension.Builder) new ParExtension.Builder(parent);
	}

	@Override
	protected ParExtension.Builder createCopyBuilder(PartRef parent) {
		return (ParExtension.Builder) builder(parent);
	}
}
