package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSVariableResolverException;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean class that contains all hosts with their repositories, including authentication information which can be
 * referenced by the {@link VCSUserConfig}
 */
public class VCSGlobalConfig {

    private String mVersion;

    private List<GitHost> mHosts;

    public VCSGlobalConfig(String version, List<GitHost> hosts) {
        mVersion = version;
        mHosts = hosts;
    }

    /**
     *  Default constructor needed by the Jackson to work correctly.
     *  (It uses a POJO mapper so it needs an empty constructor or you can also use annotations, but it is much simpler
     *  this way.)
     */
    public VCSGlobalConfig() {
        // Empty version rather than null, so assertVersionsMatch treats it as unset.
        mVersion = "";
        mHosts = new ArrayList<>();
    }

    /**
     * Creates empty {@link VCSGlobalConfig} with latest config version already set.
     * Can be used on a place where the {@link VCSGlobalConfig} must exist but there is no
     * actual configuration data.
     */
    public static VCSGlobalConfig getEmptyWithLatestVersion() {
        final VCSGlobalConfig config = new VCSGlobalConfig();
        // Must equal the version set in VCSUserConfig.getEmptyWithLatestVersion, or a default
        // VCSConfig fails assertVersionsMatch.
        config.setVersion("1");
        return config;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public List<GitHost> getHosts() {
        return mHosts;
    }

    public void setHosts(List<GitHost> hosts) {
        mHosts = hosts;
    }

    public boolean hasHost(final String hostId) {
        // A host with a null id or a null host list throws NullPointerException. A null hostId
        // never matches.
        return mHosts.stream().anyMatch(h -> h.getHostId().equals(hostId));
    }

    /**
     * Returns the first host with a matching id, or null, so duplicate ids hide later entries.
     */
    public GitHost getHost(final String hostId) {
        for (GitHost host : mHosts) {
            if (host.getHostId().equals(hostId)) {
                return host;
            }
        }
        return null;
    }

    /**
     * Uses the {@link VCSConfigVariableResolver} to resolve all configured variables for user infos below this global config object
     */
    public void resolveVariables(VCSConfigVariableResolver resolver) throws VCSVariableResolverException {
        // Host-level user info is resolved before that host's repositories. A resolver exception
        // stops the walk with earlier entries already resolved.
        for (GitHost gitHost : mHosts) {
            GitUserInfo userInfo = gitHost.getUserInfo();
            if (userInfo != null) {
                userInfo.resolve(resolver);
            }
            for (GitRepository gitRepo : gitHost.getRepos()) {
                userInfo = gitRepo.getUserInfo();
                if (userInfo != null) {
                    userInfo.resolve(resolver);
                }
            }
        }
    }
}
