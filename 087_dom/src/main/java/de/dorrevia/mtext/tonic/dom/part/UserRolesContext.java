/*
 * Carries the user roles of the current serialization context and serves them through the
 * ContextRegistry; when no such context is registered, an empty array is returned instead.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class UserRolesContext implements Context
{

    public UserRolesContext(String[] userRoles)
    {
        // A null role list is stored as an empty array, so getUserRolesFromContext never returns
        // null.
        mUserRoles = userRoles == null ? new String[0] : userRoles;
    }

    private String[] getUserRoles()
    {
        return mUserRoles;
    }

    private final String[] mUserRoles;

    public static final String[] EMPTY = new String[0];

    public static String[] getUserRolesFromContext()
    {
        UserRolesContext context = ContextRegistry.getInstance().get(UserRolesContext.class);
        return context == null ? UserRolesContext.EMPTY : context.getUserRoles();
    }
}
