package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

import java.util.Objects;
import java.util.stream.Stream;

/**
 * The permissions which a ContentHub role can have when accessing
 * repositories.
 * Higher permissions imply lower ones but not vice versa.
 */
public enum RepoPermission {
    /**
     * No specific permission configured.
     * <b>Note:</b> The default permission must be the smallest one!
     */
    @JsonEnumDefaultValue
    NOT_CONFIGURED("Permission.NotConfigured", 0),
    /**
     * The Git repository is not accessible at all by a user with the role.
     */
    INACCESSIBLE("Permission.Inaccessible", 1),
    /**
     * The Git repository is accessible by a user with the role but only
     * for read-access (fetching).
     */
    READ_ONLY("Permission.ReadOnly", 2),
    /**
     * The Git repository is fully accessible with the current role
     * (read- and write-access. Pull, commit, push).
     * <b>Note:</b> The highest permission must be set here!
     */
    MODIFIABLE("Permission.Modifiable", 3);

    private String mId;
    /**
     * Rank orders the permissions, and the comparisons use it rather than ordinal(), so ranks must
     * keep rising with access level.
     */
    private int mRank;

    RepoPermission(String id, int rank) {
        mId = id;
        mRank = rank;
    }

    @Override
    public String toString() {
        return mId;
    }

    /**
     * Returns the highest permission ({@link #MODIFIABLE} is highest) among the given permissions,
     * or {@link #NOT_CONFIGURED} if there is none.
     */
    public static RepoPermission findHighestPermission(final Stream<RepoPermission> permissions) {
        // Null entries are skipped, and an empty or all-null stream yields NOT_CONFIGURED, which
        // is why it must rank lowest. Example: {READ_ONLY, null, INACCESSIBLE} gives READ_ONLY.
        return permissions
                .filter(Objects::nonNull)
                .max((p1, p2) -> Integer.compare(p1.mRank, p2.mRank))
                .orElse(NOT_CONFIGURED);
    }

    /**
     * Returns the higher of two permissions
     */
    public static RepoPermission getHigherPermission(final RepoPermission permission1, final RepoPermission permission2) {
        // On equal ranks permission2 is returned. Both arguments must be non-null, or reading
        // mRank throws NullPointerException.
        return permission1.mRank > permission2.mRank ? permission1 : permission2;
    }

}
