/*
 * Base for extension elements that hang under a part reference and keep their children in a
 * DefaultElementList. Each copy links back to the extension it was copied from through mOriginal.
 * Setters write to the copy and then to every original down the chain, while isReassignNeeded and
 * the getOriginal* getters read from the first original. A ContextRegistry entry, pushed by
 * disableStoreOriginal or by clone(parent, false) and later popped, makes Builder.copyFrom skip
 * that link and take children from the last changed definition instead. Deletion is an operation
 * that removes the extension from its part reference on redo and adds it back on undo.
 */
package de.dorrevia.mtext.tonic.dom.extensions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public abstract class Extension<P extends PartRef, C extends Element, E extends Extension>
	extends AbstractElement<P, C, E>
	{
	/**
	 * Builder used for both fresh builds and copies; subclasses supply createInstance.
	 */
	public static abstract class Builder<T extends Extension, B extends Builder, P extends PartRef> extends
		AbstractElement.Builder<T, B, P>
	    {
	    protected Builder(P parent)
	    	{
	    	super(parent);
        	}

	    @Override
	    public B copyFrom(T instanceToCopy)
	        {
	        super.copyFrom(instanceToCopy);
	        // The flag is read from the ContextRegistry on every copy, so it is decided by
	        // whatever context is pushed at the time of the call.
	        if (!DisableStoreOriginalContext.isStoreOriginalDisabled())
	            {
	            getBuiltInstance().setLastChangedExtensionDef(instanceToCopy.getLastChangedExtensionDef());
	            getBuiltInstance().setAssignedExtensionDef(instanceToCopy.getAssignedExtensionDef());
	            // Linking the copy to its source makes later setter calls on the copy also reach
	            // the source.
	            getBuiltInstance().mOriginal = instanceToCopy;
	            }
	        // otherwise copy the children of the last changed definition into the new element
	        else if (instanceToCopy.getLastChangedExtensionDef() != null)
	        	{
	        	// Clears whatever children the built instance has, so it ends up with exactly the
	        	// clones of the definition's children and no others.
	        	getBuiltInstance().clearChildren();
	        	// Each child is cloned with the built instance as its new parent; the cast expects
	        	// every child to be an AbstractVisitableParent.
	        	for (Object child : instanceToCopy.getLastChangedExtensionDef().getChildren())
	                {
	                ((AbstractVisitableParent)child).clone(getBuiltInstance());
	                }
	        	}
	        return (B) this;
	        }

	    // no parent
	    @Override
	    public void addToParent(T builtInstance)
	        {
	        }
	    }

    /**
     * Set through setLastChangedExtensionDef, which also writes it to every original in the chain.
     */
    private ExtensionDef<P, C, ?> mLastChangedExtensionDef;
	/**
	 * Read by isReassignNeeded only when this extension has no original; copies read the first
	 * original's flag instead.
	 */
	private boolean mReassignNeeded = false;
	protected Extension<P, C, E> mOriginal;
    private ExtensionDef<P, C, ?> mAssignedExtensionDef;

    /**
     * Each extension gets its own new child list.
     */
    protected Extension(P parent)
		{
		super(parent, new DefaultElementList());
		}

	/**
	 * Example: B is copied from A and C from B; C.isReassignNeeded() asks B, which asks A, so A's
	 * flag is returned.
	 */
	public boolean isReassignNeeded()
		{
		if (mOriginal != null)
			{
			return mOriginal.isReassignNeeded();
			}
		else
			{
			return mReassignNeeded;
			}
		}

	/**
	 * Writes this object and then each original in turn, so the whole chain back to the first
	 * original agrees.
	 */
	public void setReassignNeeded(boolean reassignNeeded)
		{
		mReassignNeeded = reassignNeeded;
		if (mOriginal != null)
			{
			mOriginal.setReassignNeeded(reassignNeeded);
			}
		}

	public void setLastChangedExtensionDef(ExtensionDef<P, C, ?> extensionDef)
		{
		mLastChangedExtensionDef = extensionDef;
		if (mOriginal != null)
            {
            mOriginal.setLastChangedExtensionDef(extensionDef);
            }
		}

	/**
	 * Returns this object's own field, so a value set directly on an original is not seen through
	 * its copies.
	 */
	public ExtensionDef<P, C, ?> getLastChangedExtensionDef()
		{
		return mLastChangedExtensionDef;
		}

    /**
     * Walks the mOriginal chain and returns the first original's value.
     */
    public ExtensionDef<P, C, ?> getOriginalLastChangedExtensionDef()
        {
        if (mOriginal == null)
            {
            return mLastChangedExtensionDef;
            }
        else
            {
            return mOriginal.getOriginalLastChangedExtensionDef();
            }
        }

    public void setAssignedExtensionDef(ExtensionDef<P, C, ?> extensionDef)
        {
        mAssignedExtensionDef = extensionDef;
        if (mOriginal != null)
            {
            mOriginal.setAssignedExtensionDef(extensionDef);
            }
        }

    public ExtensionDef<P, C, ?> getAssignedExtensionDef()
        {
        return mAssignedExtensionDef;
        }

    public ExtensionDef<P, C, ?> getOriginalAssignedExtensionDef()
    	{
    	if (mOriginal == null)
    		{
    		return mAssignedExtensionDef;
    		}
    	else
    		{
    		return mOriginal.getOriginalAssignedExtensionDef();
    		}
    	}

    /**
     * Compares by identity against the definitions of the parent part reference, so a copy counts
     * only if a definition holds that exact object.
     */
    public boolean isAssigned()
        {
        for (Object extensionDef : ((PartRef)getParent()).getExtensionDefinitions())
            {
            if (((ExtensionDef) extensionDef).getExtension() == this)
                {
                return true;
                }
            }
        return false;
        }

	public Extension getOriginal()
		{
		return mOriginal;
		}

	/**
	 * Returns this when there is no original; otherwise follows mOriginal until it reaches an
	 * extension without one.
	 */
	public Extension getFirstOriginal()
		{
		Extension result = this;
		while (result.getOriginal() != null)
			{
			result = result.getOriginal();
			}
		return result;
		}

	@Override
	public String toString()
		{
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append("\nChildren:\n");
		for (Element child : getChildren())
            {
            result.append(child.toString());
            result.append("\n");
            }
		return result.toString();
		}

	/**
	 * mExtension is set only when the deleted element is an Extension, which delete() always
	 * provides.
	 */
	private static class DeleteExtensionOperation extends DeleteOperation
        {
        private Extension mExtension;

        protected DeleteExtensionOperation(final TreePosition position, AbstractElement toDelete)
            {
            super(position, toDelete);
            if (toDelete instanceof Extension)
                {
                mExtension = (Extension) toDelete;
                }
            }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException
            {
            // The parent is read when the operation runs; when it is not a PartRef, nothing is
            // removed and only the recorded position is returned.
            Element parent = mExtension.getParent();
            if (parent instanceof PartRef)
                {
                ((PartRef) parent).removeExtension(mExtension);
                }
            return getPosition();
            }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException
            {
            // Undo puts the same extension object back into its part reference.
            Element parent = mExtension.getParent();
            if (parent instanceof PartRef)
                {
                ((PartRef) parent).addExtension(mExtension);
                }
            return getPosition();
            }
        }

    @Override
    public Operation delete()
        {
        // The position is taken from the current parent when delete() is called.
        return new DeleteExtensionOperation(new TreePosition(getParent()), this);
        }

    @Override
    public void reparent(P parent) {
        super.reparent(parent);
    }

    /**
     * Stores no data: store-original counts as disabled whenever any instance of this class is
     * registered.
     */
    private static class DisableStoreOriginalContext implements Context
    	{
    	public static boolean isStoreOriginalDisabled()
    		{
    		if (ContextRegistry.getInstance().get(DisableStoreOriginalContext.class) != null)
    			{
    			return true;
    			}
    		else
    			{
    			return false;
    			}
    		}
    	}

    /**
  	  * Stops copies of extensions from being linked to the extension they were copied from,
  	  * until {@link #enableStoreOriginal()} is called.
  	  */
  	 public static void disableStoreOriginal()
  		{
  		ContextRegistry.getInstance().push(DisableStoreOriginalContext.class, new DisableStoreOriginalContext());
  		}

  	 /**
  	  * Pops the context pushed by disableStoreOriginal, so each disable call needs exactly one
  	  * matching enable call.
  	  */
  	 public static void enableStoreOriginal()
  		{
  		ContextRegistry.getInstance().pop(DisableStoreOriginalContext.class);
        }

  	 /**
  	  * Clones this extension; if storeOriginal is false, the clone is not linked to this
  	  * extension as its original.
  	  */
  	 public E clone(P parent, boolean storeOriginal)
  		{
  		// The context is pushed only when linking must be suppressed; with true, the clone follows
  		// whatever context is already active.
  		if (!storeOriginal)
  			{
  			ContextRegistry.getInstance().push(DisableStoreOriginalContext.class, new DisableStoreOriginalContext());
  			}
  		try
	  		{
	  		// Any Builder.copyFrom that runs during this call reads the pushed context and takes
	  		// the branch that does not link the copy.
	  		return (E) super.clone(parent);
	  		}
  		finally
  			{
  			// Popping in finally keeps pushes and pops balanced even when cloning throws.
  			if (!storeOriginal)
  				{
  				ContextRegistry.getInstance().pop(DisableStoreOriginalContext.class);
  				}
  			}
  		}

    public static class ExtensionException extends UncategorizedException
        {
        private Extension mRelatedExtension;
        private DocumentName mRelatedDocumentName;

        public ExtensionException(String message, Extension relatedExtension)
            {
            super(message);
            mRelatedExtension = relatedExtension;
            // The document name is resolved once, when the exception is created.
            mRelatedDocumentName = findRelatedDocumentName();
            }

        private DocumentName findRelatedDocumentName()
            {
            // Starts from the first original's parent, because copies may sit under another part
            // reference; that parent is cast to PartRef.
            PartRef extensionParent = (PartRef) mRelatedExtension.getFirstOriginal().getParent();
            // ElementFinder looks for the part reference enclosing the extension's own part
            // reference; when none is found, the document name stays null.
            PartRef parent = ElementFinder.getParentPartRef(extensionParent.getParent());
            if (parent != null)
                {
                return DocumentName.fromResourceName(parent.getUri());
                }
            else
                {
                return null;
                }
            }

        public Extension getRelatedExtension()
            {
            return mRelatedExtension;
            }

        public DocumentName getDocumentName()
            {
            return mRelatedDocumentName;
            }
        }
	}
