package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a set of all repositories and git host access
 * information from which Content Hub can clone.
 */
public class EffectiveConfig {

	/**
	 * The hosts which are handled by this configuration.
	 */
	private List<EffectiveHost> mHosts;

	/**
	 * Initialize empty VCS configuration.
	 */
	public EffectiveConfig() {
		mHosts = new ArrayList<>();
	}

	/**
	 * Initialize VCS configuration with a given list of hosts. 
	 * @param hosts the hosts handled by this configuration
	 */
	public EffectiveConfig(List<EffectiveHost> hosts) {
		// The list is stored as given, not copied, and getHost and toString iterate it, so it must
		// not be null.
		mHosts = hosts;
	}

	/**
	 * Get information about all hosts included in this configuration.
	 * @return the hosts managed by this VCS configuration
	 */
	public List<EffectiveHost> getHosts() {
		// This returns the live list, and the factory adds each built host through it.
		return mHosts;
	}

	/**
	 * Set all information about the git hosts included in this configuration.
	 * @param hosts the VCS configuration for the given git hosts
	 */
	public void setHosts(List<EffectiveHost> hosts) {
		mHosts = hosts;
	}

	/**
	 * Get the host configuration for a specific host ID.
	 * @param hostId requested host ID
	 * @return the configuration for the provided {@code hostID} or {@code null}
	 * if the host is not configured
	 */
	public EffectiveHost getHost(String hostId) {
		for (var host : mHosts) {
			// The first host with an equal ID wins. A stored host with a null ID throws
			// NullPointerException, while a null hostId simply matches nothing.
			if (host.getId().equals(hostId)) {
				return host;
			}
		}
		return null;
	}
	
	/**
	 * Retrieve the configuration for a given repository ID on a specific host ID.
	 * @param hostId requested host ID
	 * @param repoId requested repository ID on the host
	 * @return the configuration for the given repository on the given host, or
	 * {@code null} if the host or repository are not configured
	 */
	public EffectiveRepo getRepo(String hostId, String repoId) {
		var effHost = getHost(hostId);
		if (effHost != null) {
			return effHost.getRepo(repoId);
		}
		return null;
	}
	
	@Override
	public String toString() {
		var b = new StringBuilder();
		// Each host's text already ends with a newline, so no separator is added here.
		for (var host : mHosts) {
			b.append(host);
		}
		return b.toString();
	}	
}
