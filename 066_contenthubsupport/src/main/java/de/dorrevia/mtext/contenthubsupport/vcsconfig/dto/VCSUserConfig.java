package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSVariableResolverException;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean class that contains repositories and authentication information for one or more admin/impl gates.
 * Cannot overwrite a value from {@link VCSGlobalConfig}.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VCSUserConfig {

    /**
     * Config version needed for future compatibility, initial format will be 1
     */
    private String mVersion;

    /**
     * Protected so that VCSRoleConfig can fill it after calling the super constructor.
     */
    protected List<GitHostRef> mHostRefs;

    public VCSUserConfig(String version, List<GitHostRef> hostRefs) {
        mVersion = version;
        mHostRefs = hostRefs;
    }

    /**
     * Creates empty {@link VCSUserConfig} with latest config version already set.
     * Can be used on a place where the {@link VCSUserConfig} must exist but there is no
     * actual configuration data.
     */
    public static VCSUserConfig getEmptyWithLatestVersion() {
        final VCSUserConfig config = new VCSUserConfig();
        // Keep equal to VCSGlobalConfig.getEmptyWithLatestVersion, since VCSConfig compares both
        // versions.
        config.setVersion("1");
        return config;
    }

    /**
     *  Default constructor needed by the Jackson to work correctly.
     *  (It uses a POJO mapper so it needs an empty constructor or you can also use annotations, but it is much simpler
     *  this way.)
     */
    public VCSUserConfig() {
        // Empty version and list instead of null. With NON_EMPTY inclusion, Jackson writes neither
        // out while they are still empty.
        mVersion = "";
        mHostRefs = new ArrayList<>();
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public List<GitHostRef> getHostRefs() {
        return mHostRefs;
    }

    public void setHostRefs(List<GitHostRef> hostRefs) {
        mHostRefs = hostRefs;
    }

    /**
     * Returns the first reference with a matching host id, or null. A null id in an earlier entry
     * throws NullPointerException.
     */
    public GitHostRef getHostRef(final String hostId) {
        for (GitHostRef gitHostRef : mHostRefs) {
            if (gitHostRef.getHostId().equals(hostId)) {
                return gitHostRef;
            }
        }
        return null;
    }

    /**
     * Uses the {@link VCSConfigVariableResolver} to resolve all configured variables for user infos below this user config object
     */
    public void resolveVariables(VCSConfigVariableResolver resolver) throws VCSVariableResolverException {
        // Walks the host refs and then each host's repo refs. A null repo ref list throws
        // NullPointerException, and a resolver failure aborts with earlier infos already resolved.
        for (GitHostRef gitHostRef : mHostRefs) {
            GitUserInfo userInfo = gitHostRef.getUserInfo();
            if (userInfo != null) {
                userInfo.resolve(resolver);
            }
            for (GitRepositoryRef gitRepoRef : gitHostRef.getRepoRefs()) {
                userInfo = gitRepoRef.getUserInfo();
                if (userInfo != null) {
                    userInfo.resolve(resolver);
                }
            }
        }
    }
}
