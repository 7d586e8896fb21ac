/*
 * Defines the document-level extension definition, the counterpart of DocumentExtension within the
 * document tree. getNewCorrespondingExtension builds a DocumentExtension under a part reference
 * and copies this definition's id onto it. Only DocumentExtension instances pass
 * isExtensionCompatible, and only DocumentChild objects pass isChildCompatible. Visitor calls are
 * dispatched to the document-specific start and end callbacks. An undelete records this element
 * together with its parent at the moment createUndelete is called.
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

public class DocumentExtensionDef extends ExtensionDef<DocumentElement, DocumentChild, DocumentExtensionDef>
		implements DocumentChild<DocumentElement, DocumentChild>, DocumentElement<DocumentElement, DocumentChild>
	{
	/**
	 * The element and its parent are captured together, so restoring does not depend on the
	 * deleted element's current parent link.
	 */
	private static class UndeleteImpl extends ExtensionDefUndeleteImpl<DocumentExtensionDef, DocumentExtensionDef.Builder>
		{
		protected UndeleteImpl(DocumentExtensionDef element, Element parent)
			{
			super(element, parent);
			}

		@Override
		protected DocumentExtensionDef.Builder createBuilder()
			{
			// The builder starts with a null parent; the parent recorded in the constructor is
			// kept by ExtensionDefUndeleteImpl.
			return DocumentExtensionDef.builder(null);
			}
		}

	public static class Builder extends ExtensionDef.Builder<DocumentExtensionDef, Builder, DocumentElement>
	    {
		private Builder(DocumentElement parent)
	    	{
	    	super(parent);
	    	}

	    @Override
	    protected DocumentExtensionDef createInstance()
	    	{
	    	return new DocumentExtensionDef(mParent);
	    	}
        }

	protected DocumentExtensionDef(DocumentElement parent)
		{
		super(parent);
		}

	@Override
	public Undelete<DocumentExtensionDef> createUndelete()
		{
		// getParent() is read now, so the undelete keeps the parent the definition had before
		// deletion.
		return new DocumentExtensionDef.UndeleteImpl(this, getParent());
		}

	@Override
	public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
		{
		// Double dispatch to the document-specific visitor callback, whose result is returned
		// as-is.
		return visitor.visitDocumentExtensionDefStart(this, userData);
		}

	@Override
	public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
		{
		return visitor.visitDocumentExtensionDefEnd(this, currentResult);
		}

	@Override
	protected Extension getNewCorrespondingExtension(final PartRef parent)
		{
		// The id is copied from this definition, which lets the definition and its extension be
		// matched by id.
		return DocumentExtension.builder(parent).setId(getId()).build();
		}

	@Override
	public Builder getBuilder(DocumentElement parent)
		{
		return builder(parent);
		}

	public static Builder builder(DocumentElement parent)
	    {
	    return new Builder(parent);
	    }

	@Override
	protected boolean isExtensionCompatible(final Extension extension)
		{
		// A null extension gives false, because instanceof is false for null.
		return (extension instanceof DocumentExtension);
		}

	@Override
	public boolean isChildCompatible(Object child)
		{
		// DocumentExtensionDef implements DocumentChild itself, so nested definitions are
		// accepted; null is rejected.
		return child instanceof DocumentChild;
		}

	@Override
	protected Builder createCopyBuilder(DocumentElement parent)
	    {
	    return builder(parent);
    	}
	}
