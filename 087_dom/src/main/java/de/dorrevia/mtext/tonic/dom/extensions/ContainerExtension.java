/*
 * Document-level extension attached to a PartRef, acting as a DocumentElement over DocumentChild
 * content. Instances come only from the nested Builder: builder(parent) stores the parent, and
 * build calls createInstance, which hands that parent to the protected constructor.
 * DocumentExtensionDef.getNewCorrespondingExtension uses this path to make an extension carrying
 * the definition's id.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * ContainerExtension represents a container, which does not produce any special output. Only its content is part of
 * the output.
 *
 */
public class ContainerExtension extends Extension<PartRef, ContainerChild, ContainerExtension> implements
		ContainerElement<PartRef, ContainerChild>, ContainerParent<PartRef, ContainerChild> {
	protected ContainerExtension(PartRef parent) {
		super(parent);
	}

	@Override
	public Undelete<ContainerExtension> createUndelete() {
		return null;
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return null;
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return null;
	}

	public Builder getBuilder(PartRef parent) {
		return ContainerExtension.builder(parent);
	}

	/**
	 * Returns a fresh builder for the given parent, the same as getBuilder. When a copy is made
	 * through that builder, Extension.Builder.copyFrom decides whether it links back to its
	 * original.
	 */
	protected Builder createCopyBuilder(PartRef parent) {
		return ContainerExtension.builder(parent);
	}

	public static Builder builder(PartRef parent) {
		return new Builder(parent);
	}

	public static class Builder extends Extension.Builder<ContainerExtension, Builder, PartRef> {
		private Builder(PartRef parent) {
			super(parent);
		}

		/**
		 * mParent is the PartRef that was passed to builder(parent).
		 */
		@Override
		protected ContainerExtension createInstance() {
			return new ContainerExtension(mParent);
		}
	}
}
