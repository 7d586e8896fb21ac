package de.dorrevia.mtext.workbench.forms.selection;

import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for checking presence of group child items in currently
 * selected components (elements).
 * The task is done generically for components given through an implementation
 * on the client level, which provides in some sense accessor methods to the
 * components' model data, that is designer objects.
 *
 */
public abstract class AbstractSelectionUtil {
	/**
	 * Returns a list of elements representing the contents of the input list.
	 * <br>In case the input list contains any group elements, like text groups
	 * or virtual groups, for these represantives their respective child 
	 * elements are removed from the list.
	 * <p>The test is based on the underlying components' data elements (designer
	 * objects), the elements in the input list itself are not changed.
	 * 
	 * @param allSelectedObjects the list of components to be considered
	 * @return the reduced list
	 */
	public List excludeGroupChildren(List allSelectedObjects) {
		// Working on a copy leaves the caller's list unchanged; an empty input gives an empty
		// result.
		List modifiedSelection = new ArrayList(allSelectedObjects);
		
		// Groups are taken from the full input, so a nested group still removes its own children
		// even after an outer group has removed it.
		List<Object> groups = findGroupRelatedObjects(allSelectedObjects);
		
		for (Object groupRepresentant : groups) {
			removeElementsIncludedInGivenGroup(groupRepresentant,
					modifiedSelection);
		}
		
		return modifiedSelection;
	}
	
	/**
	 * Return all elements within the input list which represent groups (text
	 * groups or virtual groups) from the client perspective.
	 * <br>The decision, is made via the <code>isGroupRelatedObject</code> method
	 * defined by this class, client has to beware about what kind of
	 * objects he is operating with here (passing in group related objects
	 * only or not). 
	 * 
	 * @param allSelectedObjects the elements to be checked
	 * @return list of filtered elements
	 */
	private List<Object> findGroupRelatedObjects(List allSelectedObjects) {
		List<Object> groups = new ArrayList<Object>();
		
		for (Object potentialGroupItem : allSelectedObjects) {
			if (isGroupRelatedObject(potentialGroupItem)) {
				groups.add(potentialGroupItem);
			}
		}
		
		return groups;
	}
	
	/**
	 * Has to be implemented on client level to specify if passed
	 * object is a representant of a (text or virtual) group.
	 * 
	 * @param obj the object to check
	 * @return true, if the object represents a virtual or text group
	 */
	protected abstract boolean isGroupRelatedObject(Object obj);
	
	/**
	 * Should be implemented on client level to get the currently
	 * existing list of child objects of the given group representant,
	 * if it actually is a valid object.
	 * <br>The representants of the child objects must be the ones used by 
	 * the client for storing child elements.
	 * 
	 * @param obj the object,from which the child list should be retrieved
	 * @return list of child objects within the group represented by the given group instance
	 */
	protected abstract List getGroupRepresentantKids(Object obj);
	
	/**
	 * Should be implemented on client level to return the model instance
	 * of the given object if one exists.
	 * @param selectedItem the element, which should be represented by a designer object later on
	 * @return the associated DesignerObject if existing, otherwise
	 * null
	 */
	protected abstract DesignerObject getSelectedItemModel(Object selectedItem);
	
	
	/**
	 * Checks if they are any objects within the given list, which actually are 
	 * children in the group represented by the passed object instance  and
	 * if yes, the corresponding ones are removed from the list.
	 * 
	 * @param groupRepresentant representant of a (virtual or text group) object
	 * @param selectedObjects list of selected objects to be checked
	 */
	private void removeElementsIncludedInGivenGroup(Object groupRepresentant,
			List selectedObjects) {
		// Subclasses must return a non-null list, since contains is called on it. The list must
		// hold models, as it is matched against getSelectedItemModel results.
		List groupKids = getGroupRepresentantKids(groupRepresentant);

		// Walking from the end keeps the indices still to be visited valid when an element is
		// removed.
		for (int index = selectedObjects.size() - 1; index >= 0; index--) {
			Object selectedItem = selectedObjects.get(index);
			
			// An item without a model yields null and is removed only if the kid list contains
			// null.
			DesignerObject model = getSelectedItemModel(selectedItem);
			
			if (groupKids.contains(model)) {
				selectedObjects.remove(selectedItem);
			}
		}
	}
}
