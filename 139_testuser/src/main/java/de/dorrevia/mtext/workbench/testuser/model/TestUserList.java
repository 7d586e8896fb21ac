/*
 * Holds the ordered list of test users plus the index of the selected one, and JAXB writes both.
 * Users are unique by server id and GUID, and addItem, get and removeItem all search by that pair.
 * removeItem shifts the index so that it keeps pointing at the same user, or at a neighbour when
 * the selected user is removed.
 */
package de.dorrevia.mtext.workbench.testuser.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
public class TestUserList {

    /**
     * Index into mItems of the current user, or -1 when none is selected; stored as an XML
     * attribute.
     */
    @XmlAttribute
    int mCurrentUserId = -1;

    private final List<TestUser> mItems = new ArrayList<TestUser>();

    public boolean addItem(String loginId, String presentationName, String guid, String serverId) {
        TestUser testUser = get(serverId, guid);
        // testuser schon vorhanden
        if (testUser != null) {
            return false;
        }
        mItems.add(new TestUser(loginId, guid, presentationName, serverId));
        return true;
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * Linear scan. The argument order is server id then GUID, the reverse of removeItem.
     */
    public TestUser get(String serverId, String guid) {
        for (TestUser user : mItems) {
            if (user.getGUID().equals(guid) && user.getServerId().equals(serverId)) {
                return user;
            }
        }
        return null;
    }

    public TestUser getCurrentUser() {
        if (mCurrentUserId >= 0 && mCurrentUserId < mItems.size()) {
            return mItems.get(mCurrentUserId);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the live list, so callers and the unmarshaller change this object's contents
     * directly.
     */
    @XmlElement(name = "testUser")
    public List<TestUser> getItems() {
        return mItems;
    }

    public boolean removeItem(String guid, String serverId) {
        TestUser testUser = get(serverId, guid);
        if (testUser != null) {
            int idx = mItems.indexOf(testUser);
            mItems.remove(testUser);
            // Example: with [A, B, C] and C current at index 2, removing A (index 0) moves the
            // index to 1, which is still C.
            if (mCurrentUserId > idx) {
                if (mCurrentUserId > 0) {
                    mCurrentUserId--;
                }
            }
            // Removing the last user while it is current clamps the index to the new last user.
            // For example, removing C at index 2 from [A, B, C] gives 1 (B), and emptying the list
            // gives -1.
            if (mCurrentUserId >= mItems.size()) {
                mCurrentUserId = mItems.size() - 1;
            }
            return true;
        }
        return false;
    }

    @XmlTransient
    public void setCurrentUser(TestUser user) {
        // indexOf uses TestUser.equals, so any user with the same GUID and server id matches. An
        // unknown user leaves the selection unchanged.
        int idx = mItems.indexOf(user);
        if (idx != -1) {
            mCurrentUserId = idx;
        }
    }

}
