/*
 * Builds the model object that the style view edits for a dynamic style reference: a
 * DynamicStyleRefObject that holds the reference, manager and info provider, with exactly two
 * child property objects. The "Parent" entry is added first and the visible-if script entry
 * second. The public entry point only delegates to the private builder, which reads the reference
 * once and returns the finished object.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories;

import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DynamicStyleRefPropertiesNames;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefParentPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefScriptPropertyObject;

public class DynamicStyleRefPropertyObjectFactory {
	public static DynamicStyleRefObject createModelDynamicStyleObjectTree(DynamicStyleRef dynamicStyleRef, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		return createDynamicStyleObject(dynamicStyleRef, manager, infoProvider);
	}	

	private static DynamicStyleRefObject createDynamicStyleObject(DynamicStyleRef dynamicStyleRef, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		DynamicStyleRefObject dynamicStyleObject = new DynamicStyleRefObject(dynamicStyleRef, manager, infoProvider);
		Style parentStyle = dynamicStyleRef.getStyle();
		// The parent entry gets both the style returned by getStyle() and the reference's
		// getParent() value, and uses the new dynamicStyleObject as its owner.
		DynamicStyleRefParentPropertyObject dynamicStyleParentPropertyObject = new DynamicStyleRefParentPropertyObject("Parent", parentStyle, dynamicStyleObject, dynamicStyleRef.getParent());
		dynamicStyleObject.addPropertyObject(dynamicStyleParentPropertyObject);

		String visibleIf = dynamicStyleRef.getVisibleIf();
		// The visible-if text is passed on unchanged, null included, together with the info
		// provider's defined-context flag.
		DynamicStyleRefScriptPropertyObject dynamicStyleScriptPropertyObject = new DynamicStyleRefScriptPropertyObject(DynamicStyleRefPropertiesNames.VISIBLEIF_DYNAMIC_STYLE_REF_PROPERTY, visibleIf, dynamicStyleObject, infoProvider.isInDefinedContext());
		dynamicStyleObject.addPropertyObject(dynamicStyleScriptPropertyObject);

		return dynamicStyleObject;
	}
}
