package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.AccessRights;

public class DocumentUser {

    private final String userId;

    public DocumentUser(String id) {
        userId = id;
    }

    public String getGuid() {
        return(userId);
    }

    /**
     * A null argument counts as the same user. Otherwise the GUIDs must match exactly, case
     * included.
     */
    public boolean isSameUser(DocumentUser user) {
        if (user == null) {
            return true;
        }
        return userId.compareTo(user.getGuid())==0;
    }

    /**
     * A convenience method to quickly tell if this user is the activation user. Logic is
     * delegated to {@link AccessRights#isActivationUserGuid(String)}
     *
     * @return ActivationUser.
     */
    public boolean isActivationUser() {
        return AccessRights.isActivationUserGuid(this.getGuid());
    }

    @Override
    public String toString() {
        return(userId);
    }

}
