package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is connecting all Hosts with their depending [EffectiveRepo]s to provide them to the code.
 *
 * @see EffectiveRepo
 * @see EffectiveHost
 */
public class EffectiveConfig {

    /**
     * Host order is kept as given. Lookups return the first match, so duplicate host ids shadow
     * later ones.
     */
    private List<EffectiveHost> mHosts;

    public EffectiveConfig() {
        mHosts = new ArrayList<>();
    }

    /**
     * The list is stored as passed and shared with the caller. A null list makes lookups and
     * toString throw.
     */
    public EffectiveConfig(List<EffectiveHost> hosts) {
        mHosts = hosts;
    }

    public List<EffectiveHost> getHosts() {
        return mHosts;
    }

    public void setHosts(List<EffectiveHost> hosts) {
        mHosts = hosts;
    }

    /**
     * Returns an [EffectiveHost] by looking for it in the [EffectiveHost] list.
     *
     * @param hostId the host id for which the [EffectiveHost] should be returned
     * @return the found [EffectiveHost], or null if there is none
     */
    public EffectiveHost getHost(String hostId) {
        for (EffectiveHost effectiveHost : mHosts) {
            if (effectiveHost.getId().equals(hostId)) {
                return effectiveHost;
            }
        }
        return null;
    }

    /**
     * Returns an [EffectiveRepo] that is assigned to an [EffectiveHost] by looking for them in the [EffectiveRepo] list.
     *
     * @param hostId the host id to which the repo is assigned to
     * @param repoId the repo id for which the [EffectiveRepo] should be returned
     * @return the found [EffectiveRepo], or null if the host or the repo does not exist
     */
    public EffectiveRepo getRepo(final String hostId, final String repoId) {
        EffectiveHost effHost = getHost(hostId);
        if (effHost != null) {
            // A missing host and a missing repo both give null, so callers cannot tell them apart
            // from the result.
            return effHost.getRepo(repoId);
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (final EffectiveHost effectiveHost : mHosts) {
            b.append(effectiveHost);
        }
        return b.toString();
    }
}
