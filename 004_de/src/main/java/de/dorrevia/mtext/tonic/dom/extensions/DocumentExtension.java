/*
 * Defines the extension element that holds document-level content under a part reference. Unlike
 * ContainerExtension, it implements DocumentElement only and not ContainerParent. Instances come
 * only from the nested Builder, and getBuilder and createCopyBuilder both return builder(parent).
 * Copying, including the link back to the original, is handled by Extension.Builder.copyFrom.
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

public class DocumentExtension extends Extension<PartRef, DocumentChild, DocumentExtension>
		implements DocumentElement<PartRef, DocumentChild>
	{
    /**
     * The Builder's constructor is private, so builder(parent) is the only way to obtain one.
     */
    public static class Builder extends Extension.Builder<DocumentExtension, Builder, PartRef>
	    {
	    private Builder(PartRef parent)
	    	{
	    	super(parent);
        	}

	    @Override
	    protected DocumentExtension createInstance()
	    	{
	    	// Uses the part reference passed to the builder as the new extension's parent.
	    	return new DocumentExtension(mParent);
	    	}
        }

	protected DocumentExtension(PartRef parent)
		{
		super(parent);
		}

	@Override
    public Undelete<DocumentExtension> createUndelete() {
        return null;
    }

    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException {
        return null;
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException {
        return null;
    }

    @Override
    public Builder getBuilder(PartRef parent)
        {
        return DocumentExtension.builder(parent);
        }

	public static Builder builder(PartRef parent)
	    {
	    return new Builder(parent);
	    }

	@Override
	protected Builder createCopyBuilder(PartRef parent)
	    {
	    // A copy starts from a builder bound to the new parent; Extension.Builder.copyFrom then
	    // fills it from the source extension.
	    return builder(parent);
    	}
	}
