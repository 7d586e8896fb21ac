/*
 * Holds one dynamic style reference shown in the style view, together with the property objects
 * that edit it. Each change method builds an operation for the element that is active in the
 * StyleViewManager, addressed by a TreePosition of that element. It then runs the operation
 * through executeStyleViewOperation with the context from the info provider. The property objects
 * call these methods from their applyValue through getParent.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;

import java.util.ArrayList;
import java.util.List;

public class DynamicStyleRefObject {
	
	/**
	 * Filled by addPropertyObject in insertion order. getPropertyObjects returns this same list,
	 * not a copy.
	 */
	private List<AbstractDynamicStyleRefPropertyObject> mProperties = new ArrayList<AbstractDynamicStyleRefPropertyObject>();
	private DynamicStyleRef mDynamicStyleRef;
	private StyleViewManager mStyleViewManager;
	private AbstractStylesCTabItem.StyleViewInfoProvider mInfoProvider;

	public DynamicStyleRefObject(DynamicStyleRef dynamicStyleRef, StyleViewManager manager, 
			AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		mDynamicStyleRef = dynamicStyleRef;
		mStyleViewManager = manager;
		mInfoProvider = infoProvider;
	}

	public StyleViewManager getStyleViewManager() {
		return mStyleViewManager;
	}
	
	public void addPropertyObject(AbstractDynamicStyleRefPropertyObject propertyObject) {
		mProperties.add(propertyObject);
	}

	public List<AbstractDynamicStyleRefPropertyObject> getPropertyObjects() {
		return mProperties;
	}
	
	public void changeDynamicRefStyle(Style value) {
		// The reference itself creates the operation, and only then does the manager execute it.
		// If the active element is not an AbstractElement, the cast throws ClassCastException.
		AbstractDynamicStyleRefOperation changeDynamicRefParentOperation = mDynamicStyleRef.changeDynamicStyleParent(new TreePosition((AbstractElement) mStyleViewManager.getActiveObject().getElement()),
				(AbstractStyle) value);
		mStyleViewManager.executeStyleViewOperation(changeDynamicRefParentOperation, mInfoProvider.getContext());		
	}
	
	public void changeDynamicRefScript(String value) {
		AbstractDynamicStyleRefOperation changeDynamicRefScriptOperation = mDynamicStyleRef.changeDynamicStyleVisibleIf(new TreePosition((AbstractElement) mStyleViewManager.getActiveObject().getElement()),
				value);
		mStyleViewManager.executeStyleViewOperation(changeDynamicRefScriptOperation, mInfoProvider.getContext());
	}
	
	public void deleteDynamicStyleRef() {
		AbstractElement ActiveElement = (AbstractElement) mStyleViewManager.getActiveObject().getElement();
		
		// The removal is requested from the content element that owns the reference, not from the
		// reference.
		ContentElement parentElement = mDynamicStyleRef.getParent();	
		// When the active element is not a ContentElement, nothing is removed and no operation
		// runs.
		if (ActiveElement instanceof ContentElement) {
			AbstractDynamicStyleRefOperation deleteDynamicStyleRefOperation = parentElement.removeDynamicStyleRef(new TreePosition(ActiveElement),
						mDynamicStyleRef);
			mStyleViewManager.executeStyleViewOperation(deleteDynamicStyleRefOperation, mInfoProvider.getContext());	
		}
	}
	
	public DynamicStyleRef getDynamicStyleRef(){
		return mDynamicStyleRef;
	}

}
