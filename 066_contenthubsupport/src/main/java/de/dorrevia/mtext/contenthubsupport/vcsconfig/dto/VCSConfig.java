/*
 * Holds one global VCS config, one user config and a list of role configs as a single unit.
 * assertVersionsMatch can check that the global and user configs agree on their version. The
 * no-argument constructor builds empty global and user configs that both carry version "1", so a
 * config made that way always passes that check.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import java.util.ArrayList;
import java.util.List;

public class VCSConfig {
    private final VCSGlobalConfig mGlobalConfig;
    private final VCSUserConfig mUserConfig;

    /**
     * Role configs take no part in assertVersionsMatch, so their versions are never compared here.
     */
    private final List<VCSRoleConfig> mRoleConfigs;

    /**
     * The list is stored as given, not copied, and may be null; the two shorter constructors
     * always start with a new empty list.
     */
    public VCSConfig(final VCSGlobalConfig globalConfig, final VCSUserConfig userConfig, final List<VCSRoleConfig> roleConfigs) {
        mGlobalConfig = globalConfig;
        mUserConfig = userConfig;
        mRoleConfigs = roleConfigs;
    }

    public VCSConfig(final VCSGlobalConfig globalConfig, final VCSUserConfig userConfig) {
        mGlobalConfig = globalConfig;
        mUserConfig = userConfig;
        mRoleConfigs = new ArrayList<>();
    }

    public VCSConfig() {
        mGlobalConfig = VCSGlobalConfig.getEmptyWithLatestVersion();
        mUserConfig = VCSUserConfig.getEmptyWithLatestVersion();
        mRoleConfigs = new ArrayList<>();
    }

    public VCSGlobalConfig getGlobalConfig() {
        return mGlobalConfig;
    }

    public VCSUserConfig getUserConfig() {
        return mUserConfig;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this config.
     */
    public List<VCSRoleConfig> getRoleConfigs() {
        return mRoleConfigs;
    }

    /**
     * Throws IllegalStateException only when both configs exist and both versions are non-empty
     * but different. For example, "1" and "2" throws, while "1" and "" passes.
     */
    public void assertVersionsMatch() {
        if (mGlobalConfig == null || mUserConfig == null) {
            // If at least one is null there are no objects...so don't do the version match
            return;
        }
        final String globalVersion = mGlobalConfig.getVersion();
        final String userVersion = mUserConfig.getVersion();
        // A null or empty version on either side counts as unknown and skips the comparison.
        if (globalVersion != null && !globalVersion.isEmpty() && userVersion != null && !userVersion.isEmpty()) {
            if (!globalVersion.equals(userVersion)) {
                throw new IllegalStateException(
                        String.format(
                                "Incompatible versions of global (v%s) and user (v%s) VCS config versions)",
                                globalVersion,
                                userVersion
                        )
                );
            }
        }
    }

    public enum ConfigType {
        GLOBAL,
        ROLE,
        USER
    }
}
