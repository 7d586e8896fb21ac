/*
 * Caches test user information in memory and on disk, keyed by test user. Lookups try the
 * in-memory map first, then a stored file found through the file-info list read once in the
 * constructor, and otherwise return an uncached placeholder built from the test user. Updates read
 * fresh data from the active server through the reader, then cache and write it and notify
 * registered listeners. Listeners are also notified when data is first loaded from a file.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestUserInformationList {

	private List<TestUserFileInfo> mTestUserFileInfoList;

	/**
	 * Notified in registration order; a listener added twice is called twice.
	 */
	private List<ITestUserInformationChangeListener> mTestUserInformationChangeListener = new ArrayList<>();

	/*
	 * In-memory cache of loaded test user information.
	 */
	private HashMap<TestUser, TestUserInformation> mUserInfoMap = new HashMap<>();

	public TestUserInformationList() {

		// Read stored test user file infos
		mTestUserFileInfoList = TestUserInformationStorage.readTestUserInfo();
	}

	/**
	 * @param testUser
	 * @return Returns null if no testuserinformation file could be found
	 */
	public TestUserFileInfo getTestUserFileInfo(TestUser testUser) {

		TestUserFileInfo fileInfo = null;

		// Linear scan returning the first entry whose GUID and server id both equal the test
		// user's; null when none match.
		for (TestUserFileInfo testUserFileInfo : mTestUserFileInfoList) {
			if (testUserFileInfo.mGuid.equals(testUser.getGUID()) && testUserFileInfo.mServerId.equals(testUser.getServerId())) {
				fileInfo = testUserFileInfo;
				break;
			}
		}

		return fileInfo;
	}

	/**
	 * @param testUser Get TestUserInformation
	 * @return Returns a dummy if the information could not be found
	 */
	public TestUserInformation getTestUserInformation(TestUser testUser) {

		TestUserInformation testUserInformation = null;
		try {

			// From internal map
			testUserInformation = this.mUserInfoMap.get(testUser);

			if (testUserInformation != null) {
				return testUserInformation;
			}

			// Filesystem
			TestUserFileInfo testUserFileInfo = this.getTestUserFileInfo(testUser);

			if (testUserFileInfo != null) {
				// If loading throws IOException, the catch below logs it and the method returns
				// null, not a placeholder.
				testUserInformation = TestUserInformationStorage.loadTestUserInfo(testUserFileInfo);
				this.mUserInfoMap.put(testUser, testUserInformation);
				// Loading from disk counts as a change, so listeners hear about the first access
				// per test user.
				this.userInformationUpdated(testUserInformation);
				return testUserInformation;
			}

			// Not found: return dummy data built from the test user, without caching it
			testUserInformation = new TestUserInformation();
			testUserInformation.setGuid(testUser.getGUID());
			testUserInformation.setLoginId(testUser.getLoginId());
			testUserInformation.setPresentationName(testUser.getPresentationName());
			return testUserInformation;

		} catch (IOException e) {
			CommonPlugin.logError(e.getClass(), e.getMessage(), e);
		}

		return testUserInformation;
	}

	/*
	 * Remove Cached Test User info
	 */
	public void removeCachedData(TestUser testUser) {
		// The memory entry is dropped even when no file exists; the file-info entry is removed
		// only after the file is deleted, so a failed delete leaves it for a later retry.
		this.mUserInfoMap.remove(testUser);
		TestUserFileInfo fileInfo = this.getTestUserFileInfo(testUser);
		if (fileInfo != null) {
			try {
				TestUserInformationStorage.removeTestUserFile(fileInfo);
				mTestUserFileInfoList.remove(fileInfo);
			} catch (IOException e) {
				CommonPlugin.logError(e.getClass(), e.getMessage(), e);
			}
		}
	}

	/*
	 * Update TestUser info
	 */
	public void updateOrCreateCachedData(TestUser testUser, IServerDescriptor activeServerDescriptor) {

		// Does nothing unless the active server's resource name equals the test user's server id
		// and its getMText() is non-null.
		if (testUser == null || activeServerDescriptor == null || activeServerDescriptor.getMText() == null
				|| !activeServerDescriptor.getResourceName().equals(testUser.getServerId())) {
			return;
		}

		// Reusing the cached instance updates it in place, so holders of the earlier reference see
		// the new values.
		TestUserInformation testUserInformation = this.mUserInfoMap.get(testUser);

		if (testUserInformation == null) {
			testUserInformation = new TestUserInformation();
		}

		// False means the server has no user with that GUID; then nothing is cached, written or
		// announced. When no operation handler exists for the server, the reader returns true
		// without filling anything.
		boolean isValid = TestUserInformationReader.loadUserInfo(activeServerDescriptor, testUser.getGUID(), testUserInformation);
		// User not found
		if (isValid == false) {
			return;
		}

		// Cached before writing, so memory holds the new data and listeners are still notified
		// even when the write fails.
		this.mUserInfoMap.put(testUser, testUserInformation);
		try {

			TestUserFileInfo testUserFileInfo = this.getTestUserFileInfo(testUser);

			if (testUserFileInfo == null) {
				testUserFileInfo = new TestUserFileInfo(testUser.getServerId(), testUser.getGUID());
				mTestUserFileInfoList.add(testUserFileInfo);
			}
			TestUserInformationStorage.writeTestUserInfo(testUserInformation, testUserFileInfo);
		} catch (IOException e) {
			CommonPlugin.logError(e.getClass(), e.getMessage(), e);
		}
		this.userInformationUpdated(testUserInformation);
	}

	private void userInformationUpdated(TestUserInformation testUserInformation) {
		// Iterates the live list, so a listener that registers or unregisters during notification
		// causes a ConcurrentModificationException.
		for (ITestUserInformationChangeListener listener : mTestUserInformationChangeListener) {
			listener.testUserInformationChanged(testUserInformation);
		}
	}

	/*
	 * Internal Handling of model changes
	 */
	public void addTestUserInformationChangeListener(ITestUserInformationChangeListener listener) {
		mTestUserInformationChangeListener.add(listener);
	}

	public void removeTestUserInformationChangeListener(ITestUserInformationChangeListener listener) {
		mTestUserInformationChangeListener.remove(listener);
	}
}
