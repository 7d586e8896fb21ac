/*
 * A UserInformation that reports no user at all: both lookups return null and never throw
 * UserLoadPendingException.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

public class DummyUserInformation implements UserInformation {

    @Override
    public DataWithDefinition getCurrentUserDataWithDefinition() throws UserLoadPendingException {
        return null;
    }

    @Override
    public DataWithDefinition getUserDataWithDefinitionByloginId(String loginId) throws UserLoadPendingException {
        return null;
    }

}
