package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.view.ParentedView;

/**
 * This implementation checks if the part is allowed for user and freetext editing is enabled.
 * <ul>
 * <li>Checks if the part is allowed for user</li>
 * <li>Checks if freetext editing for the part is enabled</li>
 * </ul>
 * 
 * 
 */
public class ModificationRightsViewEditStateHandler implements ViewEditStateHandler
{
    private final PartInstanceProvider mInstanceProvider;

    public ModificationRightsViewEditStateHandler(PartInstanceProvider instProv)
    {
        mInstanceProvider = instProv;
    }

    @Override
    public boolean isEditable(ParentedView view)
    {
        // A missing part instance or a part without a definition leaves the view read-only.
        AbstractPartInstance partInst = mInstanceProvider.getPartInstance(view);
        if (partInst != null)
        {
            AbstractPart part = partInst.getPart();
            if (part != null)
            {
                AbstractPart.Holder holder = new AbstractPart.Holder();
                // The holder is read only after isAllowed has received it. Editing needs both the
                // EDIT right for the current user roles and freetext insertion to be enabled.
                boolean isAllowed = part.isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT, holder);
                if (isAllowed && holder.isFreetextInsertionEnabled())
                    return true;
            }
        }
        // This is reached whenever any one of the checks fails.
        return false;
    }
}
