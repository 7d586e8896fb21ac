/*
 * UserRolesContext carries a user's role names as a serialization context. The static getter
 * fetches the instance registered in ContextRegistry, falling back to a shared empty array when
 * none is registered, so callers never receive null.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class UserRolesContext implements Context
{
    private final String[] mUserRoles;

    public UserRolesContext(String[] userRoles)
    {
        super();
        // A null argument becomes an empty array, so getUserRoles never returns null.
        mUserRoles = (userRoles != null ? userRoles : new String[0]);
    }

    private String[] getUserRoles()
    {
        return mUserRoles;
    }

    public static final String[] EMPTY = new String[0];

    public static String[] getUserRolesFromContext()
    {
        UserRolesContext context = ContextRegistry.getInstance().get(UserRolesContext.class);
        // Returns the stored array itself, not a copy.
        return context == null ? EMPTY : context.getUserRoles();
    }
}
