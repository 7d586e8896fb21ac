/*
 * Defines the extension element that holds container content under a part reference. Instances are
 * made only through the nested Builder, whose createInstance calls the protected constructor with
 * the builder's parent. Both getBuilder and createCopyBuilder route to the static builder(parent),
 * so a fresh build and a copy start the same way. Copy-time behaviour, such as linking to the
 * original and taking children from a definition, comes from Extension.Builder.copyFrom.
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
 * Concrete document element extension that acts as a container for other document elements.
 */
public class ContainerExtension extends Extension<PartRef, ContainerChild, ContainerExtension>
        implements ContainerElement<PartRef, ContainerChild>, ContainerParent<PartRef, ContainerChild>
	{
    /**
     * The constructor is private, so code outside this class gets a Builder only through
     * builder(parent).
     */
    public static class Builder extends Extension.Builder<ContainerExtension, Builder, PartRef>
	    {
	    private Builder(PartRef parent)
	    	{
	    	super(parent);
        	}

	    @Override
	    protected ContainerExtension createInstance()
	    	{
	    	// mParent is the part reference handed to the builder's constructor, so the new
	    	// extension is tied to the parent the builder was created with.
	    	return new ContainerExtension(mParent);
	    	}
        }

	protected ContainerExtension(PartRef parent)
		{
		super(parent);
		}

	@Override
    public Undelete<ContainerExtension> createUndelete() {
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
        return ContainerExtension.builder(parent);
        }

	public static Builder builder(PartRef parent)
	    {
	    return new Builder(parent);
	    }

	/**
	 * A copy gets a builder bound to the new parent; the copied state is then filled in by
	 * Extension.Builder.copyFrom.
	 */
	@Override
	protected Builder createCopyBuilder(PartRef parent)
	    {
	    return builder(parent);
    	}
	}
