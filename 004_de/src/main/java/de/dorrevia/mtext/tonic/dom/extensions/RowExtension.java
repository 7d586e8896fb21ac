/*
 * Concrete extension kept under a PartRef whose children are row children (RowChild). Its builder
 * creates instances for a given part reference, and getBuilder and createCopyBuilder both go
 * through the static builder method. It supplies no undelete and no visitor results:
 * createUndelete, startVisit and endVisit all return null.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class RowExtension extends Extension<PartRef, RowChild, RowExtension>
	implements RowElement<PartRef, RowChild> {
	public static class Builder extends
		Extension.Builder<RowExtension, RowExtension.Builder, PartRef> {
		/**
		 * Private, so instances are obtained through builder(parent).
		 */
		private Builder(PartRef parent) {
			super(parent);
		}

		@Override
		protected RowExtension createInstance() {
			return new RowExtension(mParent);
		}
	}

	protected RowExtension(PartRef parent) {
		super(parent);
	}

	@Override
	public Undelete<RowExtension> createUndelete() {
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
	public RowExtension.Builder getBuilder(PartRef parent) {
		return builder(parent);
	}

	public static RowExtension.Builder builder(PartRef parent) {
		return (RowExtension.Builder) new RowExtension.Builder(parent);
	}

	@Override
	protected RowExtension.Builder createCopyBuilder(PartRef parent) {
		return (RowExtension.Builder) builder(parent);
	}
}
