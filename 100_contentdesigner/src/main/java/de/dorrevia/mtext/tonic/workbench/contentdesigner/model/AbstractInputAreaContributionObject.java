/*
 * Tree object for an input area contribution model that keeps contributions of this kind together
 * among their siblings. Its object properties use the shared plain-object descriptor set. A move
 * up or down is permitted only when the inherited check passes and the neighbour in that direction
 * is also an input area contribution.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.InputAreaContributionModel;

/**
 * Base class for an input area contribution object
 * 
 * 
 * @param <E>
 *            element
 */
public abstract class AbstractInputAreaContributionObject<E extends InputAreaContributionModel> extends AbstractUIContributionObject<E> implements
        UIContributionAwareObject {

    /**
     * @param pElement
     *            input area contribution element
     * @param pParent
     *            parent object
     * @param pDesigner
     *            designer
     */
    public AbstractInputAreaContributionObject(final E pElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
        super(pElement, pParent, pDesigner);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AbstractObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
    
    @Override
    public boolean canMoveUp() {
    	boolean canMove = super.canMoveUp();
    	if (canMove) {
    		// The sibling just above is found through this object's index in the parent's children
    		// and must be an input area contribution, otherwise the move is refused.
    		if (!(getParent().getChildren().get(getParent().getChildren().indexOf(this)-1) instanceof AbstractInputAreaContributionObject)) {
    			canMove = false;
    		}
    	}
    	
    	return canMove;
    }
    
    @Override
    public boolean canMoveDown() {
    	boolean canMove = super.canMoveDown();
    	if (canMove) {
    		// The same check applies to the sibling just below, at index plus one.
    		if (!(getParent().getChildren().get(getParent().getChildren().indexOf(this)+1) instanceof AbstractInputAreaContributionObject)) {
    			canMove = false;
    		}
    	}
    	
    	return canMove;
    }
    
}
