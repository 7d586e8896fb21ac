/*
 * Defines the container-level extension definition, which sits in the container tree and stands
 * for a ContainerExtension held under a part reference. getNewCorrespondingExtension builds that
 * extension with the definition's id, so the two can be matched by id. isExtensionCompatible
 * accepts only ContainerExtension instances, and isChildCompatible accepts any ContainerChild.
 * Visitor calls are passed on to the container-specific start and end callbacks. Deletion is
 * reversed through UndeleteImpl, which records the element and the parent it had when
 * createUndelete was called.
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
 * Document element extension definition for {@link ContainerExtension} that handles the creation
 * of the related extension element.
 */
public class ContainerExtensionDef extends ExtensionDef<ContainerElement, ContainerChild, ContainerExtensionDef>
		implements ContainerChild<ContainerElement, ContainerChild>, ContainerElement<ContainerElement, ContainerChild>,
		ContainerParent<ContainerElement, ContainerChild>
	{
	/**
	 * The parent is recorded in the constructor rather than read later, because after deletion the
	 * element's own parent link may no longer lead back to where it stood.
	 */
	private static class UndeleteImpl extends ExtensionDefUndeleteImpl<ContainerExtensionDef, ContainerExtensionDef.Builder>
		{
		protected UndeleteImpl(ContainerExtensionDef element, Element parent)
			{
			super(element, parent);
			}

		@Override
		protected ContainerExtensionDef.Builder createBuilder()
			{
			// The builder is created with a null parent; the parent recorded for the undelete is
			// held by ExtensionDefUndeleteImpl rather than by the builder.
			return ContainerExtensionDef.builder(null);
			}
		}

	public static class Builder extends ExtensionDef.Builder<ContainerExtensionDef, Builder, ContainerElement>
	    {
		private Builder(ContainerElement parent)
	    	{
	    	super(parent);
	    	}

	    @Override
	    protected ContainerExtensionDef createInstance()
	    	{
	    	return new ContainerExtensionDef(mParent);
	    	}
        }

	protected ContainerExtensionDef(ContainerElement parent)
		{
		super(parent);
		}

	@Override
	public Undelete<ContainerExtensionDef> createUndelete()
		{
		// getParent() is read at this moment, so the undelete keeps the parent the definition had
		// when the undelete was created.
		return new ContainerExtensionDef.UndeleteImpl(this, getParent());
		}

	@Override
	public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData) throws DOMVisitorException
		{
		// Double dispatch: the element picks the visitor method for its own type, and the
		// visitor's result is returned unchanged.
		return visitor.visitContainerExtensionDefStart(this, userData);
		}

	@Override
	public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult) throws DOMVisitorException
		{
		return visitor.visitContainerExtensionDefEnd(this, currentResult);
		}

	@Override
	protected Extension getNewCorrespondingExtension(final PartRef parent)
		{
		// The new extension is built under the given part reference and takes this definition's
		// id, so the definition and its extension share one id.
		return ContainerExtension.builder(parent).setId(getId()).build();
		}

	@Override
	public Builder getBuilder(ContainerElement parent)
		{
		return builder(parent);
		}

	public static Builder builder(ContainerElement parent)
	    {
	    return new Builder(parent);
	    }

	@Override
	protected boolean isExtensionCompatible(final Extension extension)
		{
		// instanceof is false for null, so a null extension is never compatible; subclasses of
		// ContainerExtension are accepted.
		return (extension instanceof ContainerExtension);
		}

	@Override
	public boolean isChildCompatible(Object child)
		{
		// Because this class itself implements ContainerChild, another ContainerExtensionDef is an
		// accepted child; null is rejected.
		return (child instanceof ContainerChild);
		}

	@Override
	protected Builder createCopyBuilder(ContainerElement parent)
	    {
	    return builder(parent);
    	}
	}
