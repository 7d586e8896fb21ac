package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

/**
 * An abstract base class for all kinds of supported authentication methods.
 */
public abstract class EffectiveAuth {

	/**
	 * VALID_PER_HOST marks credentials from a host ref or host entry, and VALID_PER_REPO marks
	 * credentials from a repo ref or repo entry.
	 */
	public enum EffectiveAuthInfo {
		VALID_PER_HOST, VALID_PER_REPO
	}

	private final EffectiveAuthInfo mAuthInfo;

	/**
	 * Initialize authentication with info, whether these credentials address the
	 * complete host or a single repository.
	 * @param authInfo information, whether these credentials can be used per host or per repo.
	 */
	protected EffectiveAuth(EffectiveAuthInfo authInfo) {
		mAuthInfo = authInfo;
	}

	public EffectiveAuthInfo getAuthInfo() {
		return mAuthInfo;
	}
}
