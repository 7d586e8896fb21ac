/*
 * Supplies the property source for the users section. It first asks the operation handler to
 * request the object's USERS property. Only while connected does it build a tree-mode
 * UsersPropertySource over the object's user properties; otherwise the section gets null.
 */
package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Manages the User properties in the lower part of the Property View for user and office.
 * 
 */
public class UsersPropertySection extends MUserAdvancedPropertySection
{
    @Override
    IPropertySource getKeyBasePropertySource(MUserObject userObj)
    {
        MUserOperationHandler operationHandler = getOperationHandler();
        operationHandler.requestKeyBasedProperty(userObj, UserProperty.USERS);
        if (operationHandler.isConnected())
        {
            // Uses the role dictionary root key, the same key the roles section starts from.
            Integer userRoleDicitionaryRootKey = getMUserRoleDicitionaryRootKey();
            return new UsersPropertySource(userObj, userObj.getUserProperties(), UserProperty.USERS, true, userRoleDicitionaryRootKey);
        }

        return null;
    }
}
