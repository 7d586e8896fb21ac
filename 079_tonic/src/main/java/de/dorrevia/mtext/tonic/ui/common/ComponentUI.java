/*
 * Holds the actions of one UI component as a container whose children are Action objects. The
 * component is identified by a UIComponentKey that is given at construction and fixed afterwards.
 * Looking up an action by code walks the children in order.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;

import java.util.Iterator;
import java.util.List;

/**
 * This class describes the UI of components, such as trees or panels.
 * 
 */
public class ComponentUI extends UIElementContainer<Action> {

	public enum UIComponentKey {
		TEMPLATE_TREE, DOCUMENT_TREE, EDITOR_CONTAINER, MENU, COMMON
	}

	public enum ComponentParameter {
		DETAIL_PANEL, DETAIL_NAME, DETAIL_DESCRIPTION, DETAIL_DATASOURCES, DETAIL_METADATA
	}

	private final UIComponentKey mCode;

	public ComponentUI(UIComponentKey code) {
		mCode = code;
	}

	public UIComponentKey getCode() {
		return mCode;
	}

	@Override
	public List<Action> getChildren() {
		return _getChildren();
	}

	public Action getAction(ActionCode code) {
		Iterator<Action> iterator = iterator();
		while (iterator.hasNext()) {
			Action action = iterator.next();
			// Codes are compared by identity, which works for enum constants. The first match
			// wins, and null is returned when no child has the code.
			if (action.getCode() == code)
				return action;
		}
		return null;
	}
}
