/*
 * Picks, from a DynamicStyleRefObject's property objects, the one whose name equals a given name,
 * so it can be selected again.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefObject;

public class StyleViewStyleTreeModelUtils extends StyleTreeModelUtils {
	
	/**
	 * Matching is exact and case-sensitive through String.equals. lastPropertyObjectName must not
	 * be null because equals is called on it, while child names may be null. Returns null when no
	 * child matches.
	 */
	public static AbstractDynamicStyleRefPropertyObject getAdditionalPropertyObjectToSelectByName(String lastPropertyObjectName, DynamicStyleRefObject parentPropertyObject) {
        AbstractDynamicStyleRefPropertyObject additionalPropertyObjectToselect = null;
        for(AbstractDynamicStyleRefPropertyObject child : parentPropertyObject.getPropertyObjects()) {
            if(lastPropertyObjectName.equals(child.getName())) {
                additionalPropertyObjectToselect = child;
                // With duplicate names, the first child in iteration order wins.
                break;
            }
        }
        return additionalPropertyObjectToselect;					
	}

}
