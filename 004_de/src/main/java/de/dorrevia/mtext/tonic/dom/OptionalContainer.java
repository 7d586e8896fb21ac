/*
 * Provides a section container tagged with a group id string. The id can be written directly on
 * the instance during building, or changed later through setGroupId. That method returns an
 * Operation built by setProperty from the old value, the new value and GROUPID_SETTER. The
 * remaining members create builders, copies and undelete helpers, and dispatch to the visitor's
 * optional-container callbacks.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class OptionalContainer extends AbstractSectionContainer<OptionalContainer,OptionalContainerStyle> implements SectionChild<ContainerParent,ContainerChild> {

    /** The id to group specific optional container */
    protected String mGroupId;
    
    /**
     * Property name that GROUPID_SETTER reports for group id changes.
     */
    public final static String GROUPID_PROPERTY = "OptionalContainer.GroupId";
    

    /**
     * Restore helper whose builder starts with a null parent; the parent comes in separately
     * through the constructor.
     */
    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<OptionalContainer,OptionalContainer.Builder> {

        protected UndeleteImpl( OptionalContainer element, Element parent) {
            super(element, parent);
        }

        protected Builder createBuilder() {
            return new OptionalContainer.Builder(null);
        }
    }

    public static class Builder extends AbstractContainer.Builder<OptionalContainer,OptionalContainer.Builder> {

        Builder( ContainerParent parent) {
            super( parent);
        }

        protected OptionalContainer createInstance() {
            return new OptionalContainer(mParent);
        }

        /**
         * Writes the field on the instance being built directly, with no operation involved.
         */
        public Builder setGroupId( String groupId) {
        	getBuiltInstance().mGroupId = groupId;
        	return this;
        }
    }

    protected OptionalContainer( ContainerParent parent) {
        super(parent);
    }
    
    

    
    @Attribute
    public String getGroupId() {
		return mGroupId;
	}

	public Class getStyleType() {
    	return OptionalContainerStyle.class;
    }
    
    protected OptionalContainerStyle createEmptyStyle() {
    	return OptionalContainerStyle.builder().setElement(this).build();
    }

    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitOptionalContainerStart( this, userData);
	}

    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
		throws DOMVisitorException
	{
		return visitor.visitOptionalContainerEnd( this, currentResult);
	}

	/**
	 * Does not assign the field itself. It hands the current value, the new value and the setter
	 * to setProperty and returns the resulting Operation. The field changes only through
	 * GROUPID_SETTER.
	 */
	public Operation setGroupId( String groupId) {
        return setProperty( mGroupId, groupId, GROUPID_SETTER);
    }
    
    /**
     * Single shared setter with no state of its own; it writes straight into the given element's
     * field.
     */
    private final static PropertySetter<OptionalContainer,String> GROUPID_SETTER = 
    				new PropertySetter<OptionalContainer,String>() {
    public void setProperty( OptionalContainer element, String value) {
    	element.mGroupId = value;
    }
    
    public String getPropertyName() {
    	return GROUPID_PROPERTY;
    }
    };

    
	public Builder getBuilder(ContainerParent parent) {
		return builder(parent);
	}

	public static Builder builder(ContainerParent parent) {
		return new Builder(parent);
	} 
	
	protected Builder createCopyBuilder( ContainerParent parent) {
		return OptionalContainer.builder(parent);
	}

	/**
	 * The helper captures the current parent from getParent.
	 */
	public Undelete<OptionalContainer> createUndelete() {
		return new UndeleteImpl( this, getParent());
	}

}
