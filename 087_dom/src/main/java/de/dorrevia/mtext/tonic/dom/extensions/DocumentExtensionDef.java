/*
 * Defines a document extension that sits among DocumentElement content and can hold DocumentChild
 * children, while its content lives in a DocumentExtension attached to a PartRef.
 * isExtensionCompatible accepts only DocumentExtension instances, and getNewCorrespondingExtension
 * builds one under a given PartRef with this definition's id. Visits go to the visitor's
 * document-definition callbacks, and a deleted definition is restored through UndeleteImpl.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * DocumentExtensionDef represents the definition of a document extension. The actual implementation is defined
 * as extension of DocumentExtension type, which is attached to a PartRef.
 *
 */
public class DocumentExtensionDef extends ExtensionDef<DocumentElement, DocumentChild, DocumentExtensionDef>
		implements DocumentChild<DocumentElement, DocumentChild>, DocumentElement<DocumentElement, DocumentChild> {
	protected DocumentExtensionDef(DocumentElement parent) {
		super(parent);
	}

	/**
	 * @return An undelete object for restoring a deleted DocumentExtensionDef.
	 */
	public Undelete<DocumentExtensionDef> createUndelete() {
		// The parent is read now, when the undelete is created, and passed to the undelete base
		// class with this element.
		return new UndeleteImpl(this, getParent());
	}

	@Override
	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		// Double dispatch: the visitor's document-definition start callback receives this element
		// and the caller's userData unchanged.
		return visitor.visitDocumentExtensionDefStart(this, userData);
	}

	@Override
	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		// currentResult is passed through unchanged, and the visitor's return value becomes the
		// end-visit result.
		return visitor.visitDocumentExtensionDefEnd(this, currentResult);
	}

	public Builder getBuilder(DocumentElement parent) {
		return DocumentExtensionDef.builder(parent);
	}

	protected Builder createCopyBuilder(DocumentElement parent) {
		return DocumentExtensionDef.builder(parent);
	}

	@Override
	protected boolean isExtensionCompatible(Extension extension) {
		// Only DocumentExtension and its subclasses pass; a ContainerExtension yields false.
		return (extension instanceof DocumentExtension);
	}

	public boolean isChildCompatible(Object child) {
		// Any DocumentChild passes, including another DocumentExtensionDef; null fails instanceof
		// and yields false.
		return (child instanceof DocumentChild);
	}

	protected Extension getNewCorrespondingExtension(PartRef parent) {
		// The extension is created under the given PartRef, not under this definition, and takes
		// this definition's id.
		return DocumentExtension.builder(parent).setId(getId()).build();
	}

	public static Builder builder(DocumentElement parent) {
		return new Builder(parent);
	}

	public static class Builder extends ExtensionDef.Builder<DocumentExtensionDef, Builder, DocumentElement> {
		private Builder(DocumentElement parent) {
			super(parent);
		}

		@Override
		protected DocumentExtensionDef createInstance() {
			return new DocumentExtensionDef(mParent);
		}
	}

	private static class UndeleteImpl extends ExtensionDefUndeleteImpl<DocumentExtensionDef, Builder> {
		protected UndeleteImpl(DocumentExtensionDef element, Element parent) {
			super(element, parent);
		}

		protected Builder createBuilder() {
			// The builder starts with a null parent; the parent read in createUndelete goes to the
			// ExtensionDefUndeleteImpl constructor instead.
			return DocumentExtensionDef.builder(null);
		}
	}
}
