/*
 * Wraps a user id string fixed at construction and answers whether it matches another user or the
 * activation user.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.AccessRights;

public class DocumentUser {

    private final String userId;

    public DocumentUser(String id) {
        userId = id;
    }

    public String getGuid() {
        return userId;
    }

    public boolean isSameUser(DocumentUser user) {
        if (user == null) {
            // A null argument counts as the same user; otherwise the ids must be equal under
            // String.compareTo.
            return true;
        }
        if (userId.compareTo(user.getGuid()) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether or not this user represents the activation user.
     */
    public boolean isActivationUser() {
        return AccessRights.isActivationUserGuid(getGuid());
    }

    @Override
    public String toString() {
        return userId;
    }

}
