package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;

import java.util.List;

/**
 * This class describes the UI of a context menu.
 * 
 */
public class ContextMenu extends UIElementContainer<Action> {

	public ContextMenu() {
	}

	/**
	 * The raw child list, optional flag and name go straight to UIElementContainer.
	 */
	public ContextMenu(List children, Boolean optional, String name) {
		super(children, optional, name);
	}

	@Override
	public List<Action> getChildren() {
		return _getChildren();
	}
}
