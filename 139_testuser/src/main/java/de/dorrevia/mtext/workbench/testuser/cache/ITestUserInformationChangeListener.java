/*
 * Callback that receives a test user's information after it is loaded from disk or refreshed.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

public interface ITestUserInformationChangeListener {
	void testUserInformationChanged(TestUserInformation testUserInformation);
}
