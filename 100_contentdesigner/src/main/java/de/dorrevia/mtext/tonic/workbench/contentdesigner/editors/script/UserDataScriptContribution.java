/*
 * Script contribution whose initial script is a UserData entry's expression. Its parameter name is
 * that entry's name, read again on each call.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.oms.UserData;

public class UserDataScriptContribution extends ScriptContribution
{
    private UserData mUserData;

    public UserDataScriptContribution( ScriptContributor contributor, UserData userData, IScriptContributionId id )
    {
        super(contributor, id, userData.getExpression());
        mUserData = userData;
    }

    @Override
    public String getParameterName()
    {
        return mUserData.getName();
    }
}
