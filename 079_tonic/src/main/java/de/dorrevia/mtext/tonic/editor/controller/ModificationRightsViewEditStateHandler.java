/*
 * Decides whether a view may be edited. It maps the view to its part instance through the injected
 * provider, then asks that part whether the current context's user roles allow the EDIT operation.
 * Both that permission and free-text insertion on the holder are required.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.view.ParentedView;

public class ModificationRightsViewEditStateHandler implements ViewEditStateHandler {

	private final PartInstanceProvider mInstanceProvider;

	public ModificationRightsViewEditStateHandler(PartInstanceProvider instanceProvider) {
		mInstanceProvider = instanceProvider;
	}

	@Override
	public boolean isEditable(ParentedView view) {
		AbstractPartInstance instance = mInstanceProvider.getPartInstance(view);
		if (instance != null) {
			AbstractPart part = instance.getPart();
			if (part != null) {
				// Fresh holder passed into isAllowed and queried afterwards; the free-text check
				// reads from it, not from the part itself.
				AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
				boolean editAllowed = part.isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT, partWithInsertionPointRules);
				return editAllowed && partWithInsertionPointRules.isFreetextInsertionEnabled();
			}
		}
		// No part instance, or an instance without a part, means not editable.
		return false;
	}
}
