package de.dorrevia.mtext.workbench.forms.selection;

import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.GroupObject;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.GroupEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.VirtualGroupEditorPart;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the interface AbstractSelectionUtil for
 * editor environement.
 * We have to find out, if currently selected objects do
 * contain objects which are also child objects of group objects
 * also contained in the currently selected objects.
 * 
 */
public class EditorPartSelectionUtil extends AbstractSelectionUtil {
	public EditorPartSelectionUtil() {
		
	}
	
	/**
	 * True only if child is a direct member of the parent's child list and the parent is a
	 * GroupObject or VirtualGroupObject; other containers give false.
	 */
	public boolean isChildIncludedInGroup(ContainerObject parent, DesignerObject child) {
		boolean isGroupChild = parent.getChildList().contains(child);
		
		if (isGroupChild && 
			(parent instanceof GroupObject || parent instanceof VirtualGroupObject)) { 
			return true;
		}
		
		return false;
	}
	
	/**
	 * Implementation of abstract method from parent class.
	 * Check given object to be of type GroupEditorPart or VirtualGroupEditorPart.
	 * 
	 * @return true, if instance is of type GroupEditorPart or VirtualGroupEditorPart
	 */
	protected boolean isGroupRelatedObject(Object obj) {
		if (!( obj instanceof GroupEditorPart || obj instanceof VirtualGroupEditorPart)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Implementation of the abstract method from our parent
	 * class to retrieve group kids for editor parts.
	 * 
	 * @param obj the candidate for being a part representant of a group
	 * @return list of child objects for the given object or an empty list, if the passed
	 * object is no designer editor part with a container model
	 */
	protected List<DesignerEditorPart> getGroupRepresentantKids(Object obj) {
		// Starts as an empty list so a non-part object, or a model that is no ContainerObject,
		// yields no kids instead of null, which the base class requires.
		List<DesignerEditorPart> groupKids = new ArrayList<DesignerEditorPart>();

		DesignerObject model = null;

		if (obj instanceof DesignerEditorPart) {
			model = ((DesignerEditorPart) obj).getModel();
		}

		if (model instanceof ContainerObject) {
			groupKids = ((ContainerObject) model).getChildList();
		}

		return groupKids;
	}

	@Override
	protected DesignerObject getSelectedItemModel(Object obj) {
		// Items that are not designer parts have no model and yield null.
		if (obj instanceof DesignerEditorPart) {
			return ((DesignerEditorPart) obj).getModel();
		}
		return null;
	}
	
}
