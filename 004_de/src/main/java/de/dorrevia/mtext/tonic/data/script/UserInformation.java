package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Provide user information.
 */
public interface UserInformation extends Context {

    /**
     * @return A DataWithDefinition representing all data the current user has.
     * @throws UserLoadPendingException if the user loading is pending.
     * Only returns null if there is no current user.
     */
    DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException;

    /**
     * @param loginId Login id/user name to look up the User data by.
     * @return A DataWithDefinition representing all data the requested user has.
     * @throws UserLoadPendingException if the user loading is pending.
     */
    DataWithDefinition getUserDataWithDefinitionByloginId(String loginId) throws UserLoadPendingException;

    static de.dorrevia.mtext.tonic.data.DataNode getCurrentUser() {
        UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);
        if (userInformation == null) { return null; }
        try {
            DataWithDefinition dataWithDefinition = userInformation.getCurrentUserDataWithDefinition();
            return (dataWithDefinition == null ? null : dataWithDefinition.getData());
        } catch (UserLoadPendingException e) {
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }

    static String getCurrentUserLoginId() {
        UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);
        if (userInformation != null) {
            try {
                DataWithDefinition userWithDef = userInformation.getCurrentUserDataWithDefinition();
                if (userWithDef == null) { return null; }

                de.dorrevia.mtext.tonic.data.DataNode loginIdDataNode = userWithDef.getData().getChildByPath("loginId");
                String loginId = (loginIdDataNode == null || loginIdDataNode.getRawValue() == null ? null : loginIdDataNode.getRawValue().toString());
                // if the returned string is empty, we default to null.
                if (loginId != null && loginId.length() == 0) {
                    loginId = null;
                }
                return loginId;
            } catch (UserLoadPendingException e) {
                UserLoadPendingException.globalHandler(e);
            }
        }
        return null;
    }
}
