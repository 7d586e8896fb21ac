/*
 * Defines a container that sits among ContainerElement content and can itself hold ContainerChild
 * children, while its content lives in a ContainerExtension attached to a PartRef.
 * isExtensionCompatible accepts only ContainerExtension instances, and
 * getNewCorrespondingExtension builds one under a given PartRef with this definition's id, so both
 * carry the same id. Visits go to the visitor's container-definition callbacks, and a deleted
 * definition is restored through UndeleteImpl.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * ContainerExtensionDef represents the definition of a container. The actual implementation of the container is defined
 * as extension of ContainerExtension type, which is attached to a PartRef.
 *
 */
public class ContainerExtensionDef extends ExtensionDef<ContainerElement, ContainerChild, ContainerExtensionDef>
		implements ContainerChild<ContainerElement, ContainerChild>,
		ContainerElement<ContainerElement, ContainerChild>, ContainerParent<ContainerElement, ContainerChild> {
	protected ContainerExtensionDef(ContainerElement parent) {
		super(parent);
	}

	/**
	 * @return An undelete object for restoring a deleted ContainerExtensionDef.
	 */
	public Undelete<ContainerExtensionDef> createUndelete() {
		// The parent is read now, when the undelete is created, and passed to the undelete base
		// class together with this element.
		return new UndeleteImpl(this, getParent());
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		// Double dispatch: the visitor's container-definition start callback receives this element
		// and the caller's userData unchanged.
		return visitor.visitContainerExtensionDefStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		// currentResult is passed through unchanged, and the visitor's return value becomes the
		// result of the end visit.
		return visitor.visitContainerExtensionDefEnd(this, currentResult);
	}

	public Builder getBuilder(ContainerElement parent) {
		return ContainerExtensionDef.builder(parent);
	}

	protected Builder createCopyBuilder(ContainerElement parent) {
		return ContainerExtensionDef.builder(parent);
	}

	@Override
	protected boolean isExtensionCompatible(Extension extension) {
		return (extension instanceof ContainerExtension);
	}

	public boolean isChildCompatible(Object child) {
		// Any ContainerChild passes, including another ContainerExtensionDef, since this class
		// implements ContainerChild; null fails instanceof and yields false.
		return (child instanceof ContainerChild);
	}

	protected Extension getNewCorrespondingExtension(PartRef parent) {
		// The new extension is created under the given PartRef, not under this definition, and
		// takes this definition's id.
		return ContainerExtension.builder(parent).setId(getId()).build();
	}

	public static Builder builder(ContainerElement parent) {
		return new Builder(parent);
	}

	public static class Builder extends ExtensionDef.Builder<ContainerExtensionDef, Builder, ContainerElement> {
		private Builder(ContainerElement parent) {
			super(parent);
		}

		@Override
		protected ContainerExtensionDef createInstance() {
			return new ContainerExtensionDef(mParent);
		}
	}

	private static class UndeleteImpl extends ExtensionDefUndeleteImpl<ContainerExtensionDef, Builder> {
		protected UndeleteImpl(ContainerExtensionDef element, Element parent) {
			super(element, parent);
		}

		protected Builder createBuilder() {
			// The builder starts with no parent; the parent read in createUndelete is handed to
			// the ExtensionDefUndeleteImpl constructor instead.
			return ContainerExtensionDef.builder(null);
		}
	}
}
