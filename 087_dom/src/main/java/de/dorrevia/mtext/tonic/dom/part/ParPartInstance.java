package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.HashSet;
import java.util.Map;

/**
 * The <code>ParPartInstance</code> provides access to parts in a {@link ParPart}
 * tree structure.  
 * 
 */
public class ParPartInstance extends AbstractPartInstance<ParPartInstance> {

    /** Set containing the ids for all starting markers generated only for this clone */
    private HashSet<String> mGeneratedMarkerStart;
	
	
	/**
	 * Creates a new instance with the given parent.
	 * @param parent the parent for the part instance (not <code>null</code>).
	 */
	protected ParPartInstance(final AbstractPartInstanceParent parent) {
		// The generated-marker set stays null until the first marker is added.
		super(parent);
	}
	
    @Override
    public DOMVisitorResult startVisit(final DOMVisitor visitor, final Map userData)
            throws DOMVisitorException {
        return visitor.visitParPartInstanceStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(final DOMVisitor visitor, final DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return visitor.visitParPartInstanceEnd(this, currentResult);
    }
    
    
    public static Builder builder(final AbstractPartInstanceParent parent) {
        return new Builder(parent);
    }
	
	/**
	 * Builder for part instances 
	 * 
	 * 
	 */
	public static final class Builder extends AbstractPartInstance.Builder<ParPartInstance,Builder> {
		
		/**
		 * Creates a new builder with the given parent element.
		 * @param parent the parent (not <code>null</code>)
		 */
		protected Builder(final AbstractPartInstanceParent parent) {
		    super(parent);	    
		}

		@Override
        protected ParPartInstance createInstance() {
            // The builder's parent becomes the parent of the new instance.
            return new ParPartInstance(mParent);
        }

    }

	@Override
	public Undelete<ParPartInstance> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}
	
	/**
	 * Undelete implementation for par part instances.
	 * 
	 * 
	 */
	public static final class UndeleteImpl extends AbstractPartInstanceUndeleteImpl<ParPartInstance, Builder> {
	    
	    /**
	     * Creates a new undelete for the given part instance and its parent element.
	     * @param element the part instance to be restored (not <code>null</code>).
	     * @param parent the parent the part instance is restored.   
	     */
	    protected UndeleteImpl(final ParPartInstance element, final Element parent) {
	        super(element, parent);	   
	    }

        @Override
        protected Builder createBuilder() {
            // Created with a null parent; the cast types the null argument for the builder
            // factory.
            return ParPartInstance.builder((AbstractPartInstanceParent) null);
            
        }
	    
	}
	
    /**
     * Add a startmarker identified by the specified id which was generated again
     * in this clone.
     * 
     * @param id the startmarker identifier
     */
    public void addGeneratedMarkerStart(final String id) {
        // The set is created lazily; null means no marker has been recorded.
        if (mGeneratedMarkerStart == null) {
            mGeneratedMarkerStart = new HashSet<String>();
        }
        mGeneratedMarkerStart.add(id);
    }

    /**
     * Check if a start marker with the passed identifier is generated again.
     * 
     * @param id the start marker name to check
     * @return true if the start marker identified by the id is generated again in this clone
     */
    public boolean isGeneratedMarkerStart(final String id) {
        // Returns false when no marker was ever added or the set was cleared.
        return (mGeneratedMarkerStart != null && mGeneratedMarkerStart.contains(id));
    }

    /**
     * Drops the whole set rather than emptying it, returning to the lazily uninitialised state.
     */
    public void clearGeneratedMarkerStart() {
        mGeneratedMarkerStart = null;
    }    	

}
