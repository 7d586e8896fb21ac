/*
 * Serializable pair of server id and user GUID; the list matches test users against these
 * package-visible fields and hands the pair to storage.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

import java.io.Serializable;

public class TestUserFileInfo implements Serializable {

	final String mServerId;

	final String mGuid;

	public TestUserFileInfo(String serverId, String guid) {
		mServerId = serverId;
		mGuid = guid;
	}
}
