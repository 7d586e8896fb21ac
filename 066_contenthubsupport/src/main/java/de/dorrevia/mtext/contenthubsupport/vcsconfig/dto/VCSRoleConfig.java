package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Bean class that contains repositories and authentication information for a role.
 */
public class VCSRoleConfig extends VCSUserConfig {

    /**
    * The role this list is for
    */
    private String mRoleName;

    /**
     * True if this role config was created as a copy of the global config.
     */
    private boolean mIsGlobalCopy = false;

    /**
     * Shares the version and the host reference list of config without copying, and mIsGlobalCopy
     * stays false.
     */
    public VCSRoleConfig(VCSUserConfig config, String roleName) {
        super(config.getVersion(), config.getHostRefs());
        mRoleName = roleName;
    }

    /**
     * Creates a role configuration that is an equivalent copy
     * of the global configuration: every global host and repository
     * is turned into a reference with the same authentication,
     * user info and permission.
     *
     * @param globalConfig Global repo config to copy
     */
    public VCSRoleConfig(final VCSGlobalConfig globalConfig) {
        // The empty list is replaced right away, which works because mHostRefs is protected in
        // VCSUserConfig.
        super(globalConfig.getVersion(), Collections.emptyList());
        mIsGlobalCopy = true;
        // One host ref per global host and one repo ref per repository, in the same order.
        // mRoleName stays null for such copies.
        mHostRefs = globalConfig.getHosts().stream().map(h ->
            new GitHostRef(
                    h.getHostId(),
                    h.getAuth(),
                    h.getUserInfo(),
                    h.getPermission(),
                    h.getRepos().stream().map(r ->
                            new GitRepositoryRef(r.getRepoId(), r.getDefaultBranch(), r.getUserInfo(), r.getAuth(), r.getPermission())
                    ).collect(Collectors.toList())
            )
        ).collect(Collectors.toList());
    }

    public String getRoleName() {
        return mRoleName;
    }

    public boolean isIsGlobalCopy() {
        return mIsGlobalCopy;
    }

}
