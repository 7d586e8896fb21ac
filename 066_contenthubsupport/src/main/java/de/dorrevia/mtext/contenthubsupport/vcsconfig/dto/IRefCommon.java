package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

/**
 * Interface for common properties providing access to authentication
 * and permission information.
 */
public interface IRefCommon {
    GitAuth getAuth();

    /**
     * Combine permissions with RepoPermission.getHigherPermission or findHighestPermission, which
     * compare by rank.
     */
    RepoPermission getPermission();

    GitUserInfo getUserInfo();
}
