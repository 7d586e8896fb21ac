package de.dorrevia.mtext.contenthubsupport.vcsconfig.effective;

/**
 * This is an abstract class for the effective authorization, which represents the currently used method for
 * authentications in a GitHost. This can either be an OAuth authentication or a personal access token.
 * The [EffectiveAuth] is part of an [EffectiveConfig].
 */
public abstract class EffectiveAuth {

    private final EffectiveAuthInfo mAuthInfo;

    /**
     * The auth info is final and has no setter, so subclasses pass it once through here. Null is
     * not rejected.
     */
    protected EffectiveAuth(EffectiveAuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public EffectiveAuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    public enum EffectiveAuthInfo {
        VALID_PER_HOST,
        VALID_PER_REPO
    }

}
