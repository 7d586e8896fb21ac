/*
 * Tree object for a guide area contribution model that stays in a run with its guide area
 * siblings. A move up or down is allowed only when the inherited check passes and the neighbouring
 * sibling in that direction is also a guide area contribution. Only guide area contributions are
 * accepted as children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;

public abstract class AbstractGuideAreaContributionObject<E extends GuideContributionModel> extends AbstractUIContributionObject<E> implements UIContributionAwareObject {

    /**
     * @param pElement
     *            guide area contribution element
     * @param pParent
     *            parent object
     * @param pDesigner
     *            designer
     */
    public AbstractGuideAreaContributionObject(final E pElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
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
    		// The sibling directly above is found through this object's index in the parent's
    		// children and must be a guide area contribution, otherwise the move is refused.
    		if (!(getParent().getChildren().get(getParent().getChildren().indexOf(this)-1) instanceof AbstractGuideAreaContributionObject)) {
    			canMove = false;
    		}
    	}
    	
    	return canMove;
    }
    
    @Override
    public boolean canMoveDown() {
    	boolean canMove = super.canMoveDown();
    	if (canMove) {
    		// The same rule applies to the sibling directly below, at index plus one.
    		if (!(getParent().getChildren().get(getParent().getChildren().indexOf(this)+1) instanceof AbstractGuideAreaContributionObject)) {
    			canMove = false;
    		}
    	}
    	
    	return canMove;
    }
    
    @Override
    public boolean canAcceptChild(final AbstractObject pChild) {
        return pChild instanceof AbstractGuideAreaContributionObject;
    }
}
