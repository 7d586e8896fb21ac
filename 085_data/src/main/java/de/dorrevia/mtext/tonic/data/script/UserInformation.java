/*
 * Gives static access to the current user's data through the UserInformation context in the
 * registry. Both helpers return null when no context is registered, when no user data comes back,
 * or when the load is still pending. In the pending case the exception is first passed to
 * UserLoadPendingException.globalHandler, which throws a RuntimeException if no
 * UserExceptionHandler is registered.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Context containing the current user (logged in)
 */
public interface UserInformation extends Context
{
    DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException;
    DataWithDefinition getUserDataWithDefinitionByloginId(String loginId) throws UserLoadPendingException;

    static de.dorrevia.mtext.tonic.data.DataNode getCurrentUser()
    {
        UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);

        if(userInformation == null)
            return null;

        try
        {
            DataWithDefinition dataWithDefinition = userInformation.getCurrentUserDataWithDefinition();

            // Returns the data node itself, without its definition.
            return (dataWithDefinition == null) ? null : dataWithDefinition.getData();
        }
        catch(UserLoadPendingException e)
        {
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }

    static String getCurrentUserLoginId()
    {
        UserInformation userInformation = ContextRegistry.getInstance().get(UserInformation.class);

        if(userInformation == null)
            return null;

        try
        {
            DataWithDefinition dataWithDefinition = userInformation.getCurrentUserDataWithDefinition();

            if(dataWithDefinition == null)
                return null;

            // The loginId child's raw value is converted with toString(), so e.g. a numeric raw
            // value 42 yields "42"; a missing child, a null raw value or an empty string yields
            // null.
            de.dorrevia.mtext.tonic.data.DataNode loginId = dataWithDefinition.getData().getChildByPath("loginId");
            if(loginId != null && loginId.getRawValue() != null)
            {
                String str = loginId.getRawValue().toString();
                return (str.length() == 0) ? null : str;
            }

            return null;
        }
        catch(UserLoadPendingException e)
        {
            UserLoadPendingException.globalHandler(e);
            return null;
        }
    }
}
