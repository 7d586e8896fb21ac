package de.dorrevia.mtext.workbench.testuser;

import de.dorrevia.mtext.workbench.testuser.model.TestUser;

/**
 * Can be used by views etc. which show the test user selections and want to be updated if they change.
 */
public interface ITestUserChangeListener
{
    /**
     * the test users have been reloaded / completely reset
     */
    void testUsersReloaded();
    
    /**
     * the details of the given user have been updated
     *
     * @param aUser user which changed, maybe <code>null</code>
     */
    void testUserUpdated(TestUser aUser);
    
    /**
     * the roles/users have been updated            
     */
    public void updateRolesUsersProposals();
}
