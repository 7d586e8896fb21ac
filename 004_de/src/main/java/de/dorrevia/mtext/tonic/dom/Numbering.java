/*
 * Implements a list definition element that paragraphs point to by id through their numbering
 * reference. Its style holds the list's levels. getReferencedPars walks the parent content element
 * with a visitor and uses isReferencedBy to collect the matching paragraphs. Builder and
 * UndeleteImpl create instances for construction, copying and restoring. Style edits pass through
 * getStyleChangeOperation, which may bundle an extra changeStyleName step, and through
 * createChangeStylePropertyOperation, which ignores original values that this style does not hold
 * itself.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Defines a list of numbered paragraphs.
 *
 */
public class Numbering extends LeafContentElement<ContainerElement,Numbering,NumberingStyle,Container> 
																implements ContainerChild<ContainerElement,EmptyListElement> {

    /**
     * Restore helper whose builder starts with a null parent; the parent to restore into is handed
     * separately to the superclass constructor.
     */
    private static class UndeleteImpl extends ContentElementUndeleteImpl<Numbering,Numbering.Builder> {

        protected UndeleteImpl( Numbering element, ContainerElement parent ) {
            super(element, parent);
        }

        protected Builder createBuilder() {
            return Numbering.builder(null);
        }
    }

    public static class Builder extends ContentElement.Builder<Numbering,Numbering.Builder,ContainerElement> {

        private Builder(ContainerElement parent) {
            super(parent);
        }

        /**
         * The cast holds for any parent set through the Builder constructor, which accepts only a
         * ContainerElement.
         */
        protected Numbering createInstance() {
            return new Numbering((ContainerElement)mParent);
        }
    }

    protected Numbering(ContainerElement parent) {
    	super(parent);
    }
    
    protected NumberingStyle createEmptyStyle() {
    	return NumberingStyle.builder().setElement(this).build();
    }
    
    public Class<NumberingStyle> getStyleType() {
    	return NumberingStyle.class;
    }

    public Builder getBuilder(ContainerElement parent) {
		return builder(parent);
	}
    
	public static Builder builder( ContainerElement parent) {
		return new Builder(parent);
	} 

	public Undelete<Numbering> createUndelete() {
		return new UndeleteImpl(this, (ContainerElement)getParent());
	}

	public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitNumberingStart( this, userData);
	}

	public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitNumberingEnd( this, currentResult);
	}

	/**
	 * Builds a new list on each call, in the order the visitor meets the paragraphs. If the visit
	 * throws, the exception is logged as a warning and the paragraphs found so far are still
	 * returned, so the result can be empty or partial.
	 */
	public List<Par> getReferencedPars() {
		final List<Par> result = new ArrayList<Par>();
		DOMVisitor visitor = new DOMVisitorAdapter( false, new PartInstancePath()) {
			    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
			    	if( Numbering.this.isReferencedBy( element)) {
							result.add( element);
						}
						// Children of every paragraph are skipped, whether or not it matched, so
						// only the paragraph nodes themselves are tested.
						return DOMVisitorResult.SKIP_CHILDREN;
					}
			};
		try {
			getParentContentElement().accept( visitor, null);
		} catch (DOMVisitorException e) {
			StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * A match needs a non-null reference and a non-null id that equal each other. For example, id
	 * "n1" with a reference id "n1" gives true. A paragraph with no numbering reference, or a
	 * numbering without an id, gives false.
	 */
	public boolean isReferencedBy( Par par) {
		NumberingRef numberingRef = par.getNumberingRef();
		if( numberingRef != null && getId() != null) {
			if( getId().equals( numberingRef.getNumberingId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns on the first level whose definition type is the same constant, compared with ==. An
	 * empty level set gives false.
	 */
	public boolean hasNumberingType( NumberingType type) {
	    for (Level level : getStyle().getLevels().getLevels()) {
	        if( level.getDefinition().getNumberingType() == type) {
	    		return true;
	    	}
	    }
	    return false;
    }
	
	/**
	 * Copies into a new list, so callers can add to or remove from the result without touching the
	 * shared defaults. The style objects themselves are still the shared ones.
	 */
	public static Collection<NumberingStyle> getDefaultStyles() {
		List<NumberingStyle> result = new ArrayList<NumberingStyle>();
		result.addAll( getNumberingDefaultStyles());
		return result;
	}
	
	public static Collection<NumberingStyle> getNumberingDefaultStyles() {
		return NumberingDefaultStyles.getDefaultValues();
	}

	protected Builder createCopyBuilder( ContainerElement parent) {
		return Numbering.builder(parent);
	}

	@Override
	public Operation getStyleChangeOperation( TreePosition caretPosition, PropertyValues newValue) throws OperationFailedException {
		// A null from the superclass means there is nothing to change, and it is passed back
		// unchanged.
		Operation styleChangeOperation = super.getStyleChangeOperation(caretPosition, newValue);
		if( styleChangeOperation != null) {
			String currentStyleName = getStyle().getName();
			// The extra step is needed only while the style carries a non-empty name.
			if( !Utils.isEmpty( currentStyleName)) {
				Operation styleRemoveOperation = getStyle().changeStyleName(getParentContentElement(), null, null);
				if( styleRemoveOperation != null) {
					// Both steps must run as one operation. A single operation is wrapped in a new
					// ComplexOperation anchored at the caret, with the style change first and the
					// name change second. An existing ComplexOperation simply gets the name change
					// appended last.
					if( !(styleChangeOperation instanceof ComplexOperation)) {
						ComplexOperation complexOperation = new ComplexOperation(false, caretPosition, caretPosition);
						complexOperation.addOperation(styleChangeOperation);
						complexOperation.addOperation(styleRemoveOperation);
						styleChangeOperation = complexOperation;
					} else {
						((ComplexOperation) styleChangeOperation).addOperation(styleRemoveOperation);
					}
				}
			}
		}
		return styleChangeOperation;
	}
	
	
	@Override
    protected <T, X extends PropertyGroup> Operation createChangeStylePropertyOperation( TreePosition position,
			TreePosition caretPosition, AbstractStyle.BuilderFactory builderFactory, Property<T, X> property,
			T originalValue, T newValue) {
		// If the style has no local value for this property, the original value comes from
		// elsewhere. It is then passed on as null, so the operation does not record it as this
		// style's own prior value.
		if( originalValue != null) {
			T localValue = ((NumberingStyle)getStyle()).getLocalProperty( property);
			if( localValue == null) {
				originalValue = null;
			}
		}
		return super.createChangeStylePropertyOperation(position, caretPosition, builderFactory, property, originalValue, newValue);
	}

}
