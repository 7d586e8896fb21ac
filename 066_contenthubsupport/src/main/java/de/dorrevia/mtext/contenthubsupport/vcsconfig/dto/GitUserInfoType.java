package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

/**
 * This enumeration allows to define the git user info should be used
 * or if it should be loaded from the effective configuration.
 */
public enum GitUserInfoType {
    /**
     * User info should be loaded from the effective configuration.
     */
    INHERIT("GitUserInfoType.Inherit"),

    /**
     * User info should be taken from the [GitUserInfo] object.
     */
    CONFIGURED("GitUserInfoType.Configured");

    private String mId;

    GitUserInfoType(String id) {
        mId = id;
    }

    /**
     * toString yields the id given to the constructor, e.g. "GitUserInfoType.Inherit" for INHERIT,
     * not the constant name.
     */
    @Override
    public String toString() {
        return mId;
    }
}
