/*
 * Maps template item types to designer object classes and holds the shared steps that add actions
 * use to create and report new objects. createDesignerObject builds an object through
 * DesignerObjectFactory, places it before or after a sibling and then updates its source code
 * position. The flagged notifyActionExecuted first fills newly added model, include and insertion
 * point objects from the two protected fields and only then informs the listeners.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.actions;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseDefaultObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElseBlockObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DesignerObjectFactory;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.IncludeObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.InsertionPointObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.LoopObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ModelObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SetObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SwitchObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.WithObject;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAddItemAction extends AbstractAction {
	/**
	 * Static table from item type to the designer object class to create; a single map filled once
	 * in the static block and shared by all subclasses.
	 */
	protected static Map<DocumentTemplateObject.DocumentTemplateItemType, Class> CONTENT_ELEMENT_CLASSES = new HashMap<DocumentTemplateObject.DocumentTemplateItemType, Class>();
	
	/**
	 * When not null, this name is given to an InsertionPointObject as its resource name while an
	 * ADD is reported.
	 */
	protected String mRulesResourceName;
	
	/**
	 * When not null, its full name from getFullName(true) is turned back into a DocumentName and
	 * set as the model file of an added ModelObject or the include file of an added IncludeObject.
	 */
	protected DocumentName mCreatedDocumentName;
	
	static {
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.MODEL, ModelObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.INCLUDE, IncludeObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.LOOP, LoopObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.SET, SetObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.WITH, WithObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.CONDITION, ConditionObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.CONDITION_ELSE, ConditionElseBlockObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.INSERTION_POINT, InsertionPointObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.SWITCH, SwitchObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.CASE, CaseObject.class);
		CONTENT_ELEMENT_CLASSES.put(DocumentTemplateObject.DocumentTemplateItemType.CASE_DEFAULT, CaseDefaultObject.class);
	}
	
	/**
	 * Notifies all listeners about done actions.
	 * @param o The object some operation has been executed on.
	 * @param t The type of change.
	 * @param notifyListeners If true the listeners are notified.
	 */
	protected void notifyActionExecuted(final Object o, final IContentActionListener.DesignerObjectChangeType t, boolean notifyListeners) {
		// Only ADD changes fill in the object; every other change type goes straight to the
		// listener step.
		if (t.equals(IContentActionListener.DesignerObjectChangeType.ADD)) {
			if (o instanceof ModelObject) {
				if (mCreatedDocumentName != null) {
					((ModelObject) o).setModelFile(DocumentName.fromPath(mCreatedDocumentName.getFullName(true)));
				}
			}
			else if (o instanceof IncludeObject) {
				if (mCreatedDocumentName != null) {
					((IncludeObject) o).setIncludeFile(DocumentName.fromPath(mCreatedDocumentName.getFullName(true)));
				}
			}
			else if (o instanceof InsertionPointObject && mRulesResourceName != null) {
				final InsertionPointObject ip = (InsertionPointObject) o;
				ip.setResourceName(mRulesResourceName);
			}
		}
		// With false the object is still filled in, but no listener hears of it.
		if (notifyListeners) {
			notifyActionExecuted(o, t);
		}
	}
	
	/**
	 * Creates an designer object with a given parent for the given child class.
	 * 
	 * @param parent The parent object.
	 * @param elementClass The designer object class.
	 * @param sibling The sibling for insert at or null.
	 * @param insertBefore Insert before sibling flag (is used only when a sibling is given)
	 * @return The new object or null.
	 */
	protected AbstractDesignerObject createDesignerObject(AbstractDesignerObject parent, final Class elementClass, final AbstractDesignerObject sibling, final boolean insertBefore) {
		AbstractDesignerObject realParent = parent;
		// When a case or default block is the chosen parent and the new element is a case or
		// default (isAssignableFrom also accepts a supertype of either), the object is created in
		// the enclosing switch instead; this expects the case's parent to be a SwitchObject. For
		// example, adding a CaseObject while a CaseObject is chosen makes the new case a sibling
		// inside the same switch.
		if ((parent instanceof CaseObject) || parent instanceof CaseDefaultObject) {
			if (elementClass.isAssignableFrom(CaseObject.class) || elementClass.isAssignableFrom(CaseDefaultObject.class)) {
				realParent = (SwitchObject) parent.getParent();
			}
		}
		final AbstractDesignerObject createdObject = DesignerObjectFactory.createDesignerObject(realParent, elementClass);
		// A null from the factory skips placing and returns null.
		if (createdObject != null) {
			// Without a sibling the object stays where the factory put it.
			if (sibling != null) {
				if (insertBefore) {
					realParent.moveChildBefore(createdObject, sibling);
				}
				else {
					realParent.moveChildAfter(createdObject, sibling);
				}
			}
			// This runs after the move, so the source position is taken from the object's final
			// place.
			createdObject.updateSourceCodePosition();
		}
		return createdObject;
	}
}
