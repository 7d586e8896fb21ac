/*
 * Tree node for a page-number marker whose position and scope are edited as list indexes. Both
 * enums are shown as their ordinals, with -1 when the value is null. On write, -1 is skipped, and
 * any other index is turned back into the enum constant and applied with the enclosing span.
 * Afterwards every property id, handled or not, is also passed to the superclass.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class PageNumberObject extends AbstractSpanItemObject<PageNumber> {
	
	public PageNumberObject(PageNumber aElement, AbstractObject aParent, ContentDesigner aEditor) {
		super(aElement, aParent, aEditor);
	}

	@Override
	public Long getGeneratedId() {
		// Page-number markers get no generated id.
		return null;
	}

	@Override
	public PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		return PropertyDescriptors.PageNumberPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	public Object getPropertyValue(Object aId) {
		if (PropertyDescriptors.PAGE_NUMBER_POSITION_PROPERTY.equals(aId)) {
			PageNumberPosition tPageNumberPosition = mElement.getPosition();
			// The ordinal is the index into PageNumberPosition.values() that applyPropertyValue
			// expects back, so the enum's declaration order defines the list order.
			return tPageNumberPosition == null ? -1 : tPageNumberPosition.ordinal();
		} else if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(aId)) {
			PageNumberScope tPageNumberScope = mElement.getScope();
			return tPageNumberScope == null ? -1 : tPageNumberScope.ordinal();
		} 
		return super.getPropertyValue(aId);
	}

	@Override
	public void applyPropertyValue(Object aId, Object aValue) {
		if (PropertyDescriptors.PAGE_NUMBER_POSITION_PROPERTY.equals(aId)) {
			int tPageNumberPositionIndex = ((Integer) aValue);
			// An index of -1 keeps the current position. Example: index 0 selects
			// PageNumberPosition.values()[0].
			if (tPageNumberPositionIndex != -1) {
				PageNumberPosition tPageNumberPosition = PageNumberPosition.values()[tPageNumberPositionIndex];
				changePropertyValue(mElement.setPosition(getSpan(), tPageNumberPosition));
			}
		} else if (PropertyDescriptors.PAGE_NUMBER_SCOPE_PROPERTY.equals(aId)) {
			int tPageNumberScopeIndex = ((Integer) aValue);
			// Same convention as for position: -1 leaves the scope unchanged, and other values
			// must be valid ordinals.
			if (tPageNumberScopeIndex != -1) {
				PageNumberScope tPageNumberScope = PageNumberScope.values()[tPageNumberScopeIndex];
				changePropertyValue(mElement.setScope(getSpan(), tPageNumberScope));
			}
		} 
		
		// Called after either branch as well, so the superclass sees every property id.
		super.applyPropertyValue(aId, aValue);
	}
}
