/*
 * Document-level extension attached to a PartRef, acting as a DocumentElement over DocumentChild
 * content. Instances come only from the nested Builder: builder(parent) stores the parent, and
 * build calls createInstance, which passes that parent to the protected constructor.
 * DocumentExtensionDef.getNewCorrespondingExtension builds one of these with the definition's id.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

/**
 * DocumentExtension represents a document element extension, which does not produce any special output. Only its
 * content is part of the output.
 *
 */
public class DocumentExtension extends Extension<PartRef, DocumentChild, DocumentExtension> implements
		DocumentElement<PartRef, DocumentChild> {
	protected DocumentExtension(PartRef parent) {
		super(parent);
	}

	@Override
	public Undelete<DocumentExtension> createUndelete() {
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
		return DocumentExtension.builder(parent);
	}

	/**
	 * Returns a fresh builder for the given parent, the same as getBuilder. When a copy is made
	 * through that builder, Extension.Builder.copyFrom decides whether it links back to its
	 * original.
	 */
	protected Builder createCopyBuilder(PartRef parent) {
		return DocumentExtension.builder(parent);
	}

	public static Builder builder(PartRef parent) {
		return new Builder(parent);
	}

	public static class Builder extends Extension.Builder<DocumentExtension, Builder, PartRef> {
		private Builder(PartRef parent) {
			super(parent);
		}

		@Override
		protected DocumentExtension createInstance() {
			// mParent is the PartRef that was passed to builder(parent).
			return new DocumentExtension(mParent);
		}
	}
}
