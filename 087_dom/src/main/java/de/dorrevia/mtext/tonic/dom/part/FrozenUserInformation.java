package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

/**
 * A {@link UserInformation} implementation that only offers the current user set during construction
 * and treats lookups of other users as unsupported operation.
 */
public class FrozenUserInformation implements UserInformation
{
    private DataWithDefinition mFrozenCurrentUser;

    /**
     * Returns the given user as is on every call. Nothing is loaded, so UserLoadPendingException
     * is never thrown here.
     */
    public FrozenUserInformation(DataWithDefinition frozenCurrentUser)
    {
        mFrozenCurrentUser = frozenCurrentUser;
    }

    @Override
    public DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException
    {
        return mFrozenCurrentUser;
    }

    public DataWithDefinition getUserDataWithDefinitionByloginId(String loginId) throws UserLoadPendingException
    {
        // Every lookup by login ID fails.
        throw new UnsupportedOperationException();
    }
}
