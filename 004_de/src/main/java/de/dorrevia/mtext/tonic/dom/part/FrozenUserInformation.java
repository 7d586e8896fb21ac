/*
 * Provides user information from a fixed value. The current user's data is whatever was passed to
 * the constructor, and looking up users by login id is not supported.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

public class FrozenUserInformation implements UserInformation
{

    /**
     * No null check is made, so a null value here is returned as is.
     */
    private DataWithDefinition mFrozenCurrentUser;

    public FrozenUserInformation(DataWithDefinition frozenCurrentUser)
    {
	mFrozenCurrentUser = frozenCurrentUser;
    }

    @Override
    public DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException
    {
	return mFrozenCurrentUser;
    }

    @Override
    public DataWithDefinition getUserDataWithDefinitionByloginId(String loginId)
	    throws UserLoadPendingException
    {
	// Any lookup by login id fails, whatever the id.
	throw new UnsupportedOperationException();
    }

}
