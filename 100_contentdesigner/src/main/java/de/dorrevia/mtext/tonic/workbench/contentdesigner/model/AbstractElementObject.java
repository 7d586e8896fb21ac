/*
 * Base for designer tree objects that wrap one DOM element of type E, and supplies its label, id,
 * generated id and element-type text from the element and the message bundle. Id reads and writes
 * go through getPropertyValue and applyPropertyValue. An edit is turned into an operation by
 * modifyId and handed to changePropertyValue. It also stops an element from moving up past a
 * leading UI contribution, allows only comment children and clones the wrapped element together
 * with the object.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.List;

/**
 * Abstract base class providing an editable element and a name for the base element.
 * 
 * 
 * @param <E>
 *            element type
 */
public abstract class AbstractElementObject<E extends AbstractElement> extends AbstractObject {
	private static final String ELEMENT_TYPE_PROPERTY_PREFIX = "AbstractElementLabel.";
	
	protected E mElement;
	
	/**
	 * Default constructor.
	 * 
	 * @param pElement	element
	 * @param pParent	parent object
	 * @param pDesigner	designer
	 */
	public AbstractElementObject(final E pElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
		super(pParent, pDesigner);
		mElement = pElement;
	}
	
	@Override
	protected String getObjectName() {
        // The label key is the element's simple class name plus ".Label", so an element of class
        // Foo looks up "Foo.Label".
        String key = mElement.getClass().getSimpleName() + ".Label";
        return Messages.getString(key);		
	}

    protected String getElementType() {
    	// Class.toString() yields "class pkg.Foo", and the text after the last dot gives the key
    	// "AbstractElementLabel.Foo".
    	String elementType = mElement.getClass().toString();
    	elementType = ELEMENT_TYPE_PROPERTY_PREFIX + elementType.substring(elementType.lastIndexOf('.')+1);
    	return Messages.getString(elementType);
    }
    
	@Override
	protected String getId() {
		return mElement.getId();
	}
	
    @Override
    public E getElement() {
        return mElement;
    }

    @Override
    public Long getGeneratedId() {
        // Since E extends AbstractElement, this test fails only when mElement is null, and in that
        // case the method returns null.
        if (mElement instanceof AbstractElement) {
        	return ((AbstractElement)mElement).getGeneratedId();
        }
        else {
            return null;
        }
    }
    
    @Override
    protected Operation modifyId(final String pValue) {
    	return mElement.setId(pValue);
    }
    
    @Override
    public boolean canMoveUp() {
    	boolean canMove = super.canMoveUp();
    	if (canMove) {
    		// A UI contribution object at index 0 stays first, because the child at index 1 may
    		// not move up past it.
    		List<AbstractObject> children = mParent.getChildren();
    		int index = children.indexOf(this);
    		if (index == 1 && children.get(0) instanceof UIContributionObject) {
    			canMove = false;
    		}
    	}
    	
    	return canMove;
    }
    
    @Override
    public boolean canExtractToModel() {
		return true;
	}
    
	@Override
	public Object getPropertyValue(final Object pKey) {
		if (PropertyDescriptors.ID_PROPERTY.equals(pKey)) {
			String value = getId();
			// A null id or element type is shown as an empty string in the property sheet.
			return (value != null) ? value : "";
		}
		else if (PropertyDescriptors.ELEMENT_TYPE_PROPERTY.equals(pKey)) {
			String value = getElementType();
			return (value != null) ? value : "";
		}
		else {
		    return super.getPropertyValue(pKey);
		}
    }
	
	@Override
	public void applyPropertyValue(final Object pKey, final Object pValue) {
		if (PropertyDescriptors.ID_PROPERTY.equals(pKey)) {
			// Only the id is writable at this level, and other keys are ignored here.
			changePropertyValue(modifyId((String)pValue));
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public AbstractElementObject clone() {
		AbstractElementObject clone = (AbstractElementObject) super.clone();
		// Replaces the element reference carried over by super.clone() with the result of
		// mElement.clone(null), so the copy holds its own element.
		clone.mElement = (E) mElement.clone(null);
		return clone;
	}
	
    @Override
    public boolean canAcceptChild(final AbstractObject pChild) {
    	// Only comment objects may be nested under an element object.
    	return pChild instanceof CommentObject;
    }
}
